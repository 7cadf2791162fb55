// Stand-in for the HR suite's person service (hrpi, IHRPIPersonService): the system user of each person
// kept in the store (hrpi_person.user).
package standin.hr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRPIPersonService {

    /** {success, data: {personId: {person, user}}} for the persons of idMaps ("person" -> ids); persons without a user are left out. */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        List<Long> personIds = idMaps == null ? null : idMaps.get("person");
        if (personIds != null && !personIds.isEmpty()) {
            for (DynamicObject person : QueryServiceHelper.query("hrpi_person", "id,user",
                new QFilter[] {new QFilter("id", "in", personIds)})) {
                if (person.getLong("user") != 0L) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("person", person.getLong("id"));
                    info.put("user", person.getLong("user"));
                    data.put(person.getLong("id"), info);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
