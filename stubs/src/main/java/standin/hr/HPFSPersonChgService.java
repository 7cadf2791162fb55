// Stand-in for the HR suite's person-change service (hpfs, IHPFSPersonChgService): the change records
// kept in the store (hpfs_chgrecord: billid, billsource, billno, and the ids the change touched:
// depemp, depempvid, chgmode, employee, person, cmpemp), answered as the service answers.
package standin.hr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HPFSPersonChgService {

    /** {success, data: {billId, billSource, billNo, data: [{hrpi_depemp: {boid, vid, chgmode}, ...}]}}; unknown: success false. */
    public Map<String, Object> getChgInfoByRecordId(Object recordId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject record = recordId == null ? null : QueryServiceHelper.queryOne("hpfs_chgrecord",
            "id,billid,billsource,billno,depemp,depempvid,chgmode,employee,person,cmpemp",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(recordId.toString()))});
        if (record == null) {
            result.put("success", false);
            result.put("errorMsg", "change record not found: " + recordId);
            return result;
        }
        Map<String, Object> four = new HashMap<>();
        Map<String, Object> depemp = section(record.getLong("depemp"));
        depemp.put("vid", record.getLong("depempvid"));
        depemp.put("chgmode", record.getString("chgmode"));
        four.put("hrpi_depemp", depemp);
        four.put("hrpi_employee", section(record.getLong("employee")));
        four.put("hrpi_person", section(record.getLong("person")));
        four.put("hrpi_cmpemp", section(record.getLong("cmpemp")));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(four);
        Map<String, Object> data = new HashMap<>();
        data.put("billId", record.getLong("billid"));
        data.put("billSource", record.getString("billsource"));
        data.put("billNo", record.getString("billno"));
        data.put("data", rows);
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> section(long boid) {
        Map<String, Object> section = new HashMap<>();
        section.put("boid", boid);
        return section;
    }
}
