// Stand-in for the HR base platform (kd.hr.hbp): entity facts from the metadata.
package kd.hr.hbp.business.servicehelper;

import kd.bos.host.Meta;

public class HREntityHelper {
    /** The entity's table (metadata "table"). */
    public static String getTableName(String entityNumber) {
        return Meta.entityType(entityNumber).getAlias();
    }
}
