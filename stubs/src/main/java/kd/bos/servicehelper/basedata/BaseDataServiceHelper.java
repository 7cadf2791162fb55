// Stand-in for the host platform (kd.bos): base-data control, the filter that keeps the base data
// of an entity that the given organisations may use (its "useorg", else its "createorg").
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** The filter on the entity's rows usable by the organisations; null when there are none. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeUseOrg) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String orgField = includeUseOrg && type != null && type.getProperty("useorg") != null ? "useorg" : "createorg";
        return new QFilter(orgField + ".id", "in", orgIds);
    }
}
