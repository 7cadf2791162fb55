// Stand-in for the HR base platform (kd.hr.hbp): direct superiors, from the "superior" (an
// hrpi_person) of the positions in hrpi_depemp.
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRPIWorkRoleServiceHelper {

    /** By person id: the superiors of the person's positions, as maps with "person.id". */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return superiors(new QFilter("person.id", "in", personIds), "person");
    }

    /** By position id: the superiors of the positions, as maps with "person.id". */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        return superiors(new QFilter("id", "in", depempIds), null);
    }

    private static Map<Long, List<Map<String, Object>>> superiors(QFilter filter, String keyField) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_depemp").loadDynamicObjectArray(new QFilter[]{filter})) {
            Long key = keyField == null ? row.getLong("id") : row.getDynamicObject(keyField).getLong("id");
            List<Map<String, Object>> list = result.computeIfAbsent(key, k -> new ArrayList<>());
            DynamicObject superior = row.getDynamicObject("superior");
            if (superior != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("person.id", superior.getLong("id"));
                list.add(map);
            }
        }
        return result;
    }
}
