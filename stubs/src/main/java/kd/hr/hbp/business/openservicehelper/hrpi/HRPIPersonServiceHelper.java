// Stand-in for the HR base platform (kd.hr.hbp): person information over the store
// (hrpi_depemp positions; hrpi_person with its user and employee).
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIPersonServiceHelper {

    /** The people holding a position in one of the orgs on the date: maps with person, depemp, adminorg. */
    public static List<Map<String, Object>> getPersonByOrgteams(List<Long> orgIds, Date date) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_depemp").loadDynamicObjectArray(
                new QFilter[]{new QFilter("adminorg.id", "in", orgIds)});
        for (DynamicObject row : rows) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if ((start != null && date.before(start)) || (end != null && date.after(end)) || row.getDynamicObject("person") == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("person", row.getDynamicObject("person").getLong("id"));
            map.put("depemp", row.getLong("id"));
            map.put("adminorg", row.getDynamicObject("adminorg").getLong("id"));
            result.add(map);
        }
        return result;
    }

    /** The org of the person's primary position (else of the first one), or null. */
    public static Long getPersonMainOrgId(Long personId) {
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_depemp").loadDynamicObjectArray(
                new QFilter[]{new QFilter("person.id", "=", personId)});
        DynamicObject chosen = null;
        for (DynamicObject row : rows) {
            if (chosen == null || row.getBoolean("isprimary")) {
                chosen = row;
            }
        }
        return chosen == null || chosen.getDynamicObject("adminorg") == null ? null : chosen.getDynamicObject("adminorg").getLong("id");
    }

    /** {success: true, data: {person, employee}} for the person bound to the user; data is null when none is. */
    public static Map<String, Object> getPersonModelIdByUserId(Long userId) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        DynamicObject person = new HRBaseServiceHelper("hrpi_person").loadDynamicObject(
                new QFilter[]{new QFilter("user.id", "=", userId)});
        if (person != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("person", person.getLong("id"));
            DynamicObject employee = person.getDynamicObject("employee");
            data.put("employee", employee == null ? null : employee.getLong("id"));
            result.put("data", data);
        } else {
            result.put("data", null);
        }
        return result;
    }
}
