// Stand-in for the HR base platform (kd.hr.hbp): turns the condition of an HR filter control into
// a QFilter. The condition is the HR filter's JSON {"conditionList": [{"param", "operators",
// "value"}]}, its rows joined by "and"; a row's param is a query field's HR filter param (entity
// number "." field path) and stands for that field's alias. An empty condition gives null.
package kd.hr.hbp.business.service.labelandreport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class HRFilterUtil {

    public static QFilter condition2QFilter4HRReport(String conditionJson, String queryFieldsJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        JSONArray rows = JSON.parseObject(conditionJson).getJSONArray("conditionList");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<String, String> aliases = new HashMap<>();
        for (QueryFieldCommonBo field : JSON.parseArray(queryFieldsJson, QueryFieldCommonBo.class)) {
            aliases.put(field.getHRFilterParam(), field.getFieldAlias());
        }
        QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String param = row.getString("param");
            QFilter filter = filter(aliases.getOrDefault(param, param), row.getString("operators"), row.getString("value"));
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static QFilter filter(String field, String operator, String value) {
        switch (operator) {
            case "EQUAL": return new QFilter(field, "=", value);
            case "NOT_EQUAL": return new QFilter(field, "!=", value);
            case "GREATER_THAN": return new QFilter(field, ">", value);
            case "GREATER_OR_EQUAL": return new QFilter(field, ">=", value);
            case "LESS_THAN": return new QFilter(field, "<", value);
            case "LESS_OR_EQUAL": return new QFilter(field, "<=", value);
            case "IN": return new QFilter(field, "in", Arrays.asList(value.split(",")));
            case "NOT_IN": return new QFilter(field, "not in", Arrays.asList(value.split(",")));
            case "CONTAINS": return new QFilter(field, "like", "%" + value + "%");
            case "NOT_CONTAINS": return new QFilter(field, "not like", "%" + value + "%");
            case "STARTS_WITH": return new QFilter(field, "like", value + "%");
            case "ENDS_WITH": return new QFilter(field, "like", "%" + value);
            case "IS_NULL": return QFilter.isNull(field);
            case "IS_NOT_NULL": return QFilter.isNotNull(field);
            default: throw new IllegalArgumentException("HR filter operator not supported: " + operator);
        }
    }
}
