package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Function-permission helpers for HR roles.
 */
public class HRRoleFunctionPermHelper {

    private HRRoleFunctionPermHelper() {
    }

    /**
     * The business objects that carry their own HR business function (instead of their
     * application's one): entity number -> function id (hbss_hrbucafunc). When an entity is bound
     * twice, the first binding wins.
     */
    public static Map<String, Long> getAllEntitySpecFunc() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_entitybusinesstype");
        DynamicObjectCollection rows = helper.queryOriginalCollection("entitytype,businesstype.controlfuntype", new QFilter[0]);
        Map<String, Long> entitySpecFunc = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String entityNumber = row.getString("entitytype");
            long funcId = row.getLong("businesstype.controlfuntype");
            if (entityNumber != null && !entityNumber.isEmpty() && funcId != 0L) {
                entitySpecFunc.putIfAbsent(entityNumber, funcId);
            }
        }
        return entitySpecFunc;
    }
}
