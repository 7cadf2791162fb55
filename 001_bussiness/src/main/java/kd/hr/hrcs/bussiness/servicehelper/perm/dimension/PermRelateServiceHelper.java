package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Related permissions (hrcs_permrelat) name their permission items by number, the role's function
 * permissions by id: this helper reads the permission items to turn one into the other.
 */
public class PermRelateServiceHelper {

    private PermRelateServiceHelper() {
    }

    /** All permission items (perm_permitem): number -> id. */
    public static Map<String, String> queryPermItems() {
        // Reads every permission item, with no filter.
        DynamicObject[] items = new HRBaseServiceHelper("perm_permitem").query("id,number", new QFilter[0]);
        Map<String, String> numberIdMap = new HashMap<>(items.length);
        for (DynamicObject item : items) {
            // If two items share a number, the later row overwrites the earlier one.
            numberIdMap.put(item.getString("number"), item.getString("id"));
        }
        return numberIdMap;
    }

    /**
     * The permission items that are granted on their own, never through a related permission
     * (perm_independentperm): app id -> business object number -> permission item ids.
     */
    public static Map<String, Map<String, List<String>>> queryAllIndependentPerm() {
        DynamicObject[] rows = new HRBaseServiceHelper("perm_independentperm").query("bizapp,entity,permitem", new QFilter[0]);
        Map<String, Map<String, List<String>>> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // The app and business object maps are created on first use. A permission item listed
            // twice under the same object appears twice, since the list does not drop duplicates.
            result.computeIfAbsent(row.getString("bizapp.id"), k -> new HashMap<>(16))
                    .computeIfAbsent(row.getString("entity.id"), k -> new ArrayList<>(4))
                    .add(row.getString("permitem.id"));
        }
        return result;
    }
}
