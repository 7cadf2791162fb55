// Stand-in for the HR base platform (kd.hr.hbp): turns the condition of an HR filter control into
// a QFilter. The condition is JSON {"logic": "and"|"or", "conditions": [{"fieldAlias", "compareType",
// "value"}]}; a condition's field is its query field's alias. An empty condition gives null.
package kd.hr.hbp.business.service.labelandreport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class HRFilterUtil {

    public static QFilter condition2QFilter4HRReport(String conditionJson, String queryFieldsJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        JSONObject condition = JSON.parseObject(conditionJson);
        JSONArray rows = condition.getJSONArray("conditions");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        boolean or = "or".equalsIgnoreCase(condition.getString("logic"));
        QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String cp = row.getString("compareType");
            QFilter filter = new QFilter(row.getString("fieldAlias"), cp == null ? "=" : cp, row.get("value"));
            if (result == null) {
                result = filter;
            } else if (or) {
                result.or(filter);
            } else {
                result.and(filter);
            }
        }
        return result;
    }
}
