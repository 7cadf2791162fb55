// Stand-in for the HR base platform (kd.hr.hbp): person information - positions held
// (entity hrpi_depemp: person, employee, adminorg, superior, isprimary, startdate, enddate).
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIDepempServiceHelper {

    /** Ids around one position: person_id, employee_id, adminorg_id; empty when there is no such position. */
    public static Map<String, Long> getDepempIds(Long depempId) {
        Map<String, Long> ids = new HashMap<>();
        DynamicObject depemp = new HRBaseServiceHelper("hrpi_depemp").loadSingle(depempId);
        if (depemp == null) {
            return ids;
        }
        put(ids, "person_id", depemp.getDynamicObject("person"));
        put(ids, "employee_id", depemp.getDynamicObject("employee"));
        put(ids, "adminorg_id", depemp.getDynamicObject("adminorg"));
        return ids;
    }

    private static void put(Map<String, Long> ids, String key, DynamicObject ref) {
        if (ref != null) {
            ids.put(key, ref.getLong("id"));
        }
    }
}
