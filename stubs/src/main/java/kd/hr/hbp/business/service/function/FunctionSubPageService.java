// Stand-in for the HR base platform (kd.hr.hbp): the function-expression editor's service. An
// expression is shown with field names in brackets ("[Age] > 30") and run with field numbers
// between dollars ("$age$ > 30"). A trial run evaluates it with sample values, through the shared
// expression evaluator kd.bos.host.Expressions.
package kd.hr.hbp.business.service.function;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Expressions;

public class FunctionSubPageService {

    private static final Pattern NAME_REF = Pattern.compile("\\[([^\\[\\]]+)]");
    private static final Pattern NUMBER_REF = Pattern.compile("\\$([^$]+)\\$");

    /** The shown form of a run expression: each $number$ becomes [name] (fields: fieldName, fieldNumber). */
    public String replaceFieldName(String expr, List<Map<String, Object>> fields) {
        if (expr == null || fields == null) {
            return expr;
        }
        Map<String, String> numberToName = new HashMap<>();
        for (Map<String, Object> f : fields) {
            numberToName.put(String.valueOf(f.get("fieldNumber")), String.valueOf(f.get("fieldName")));
        }
        Matcher m = NUMBER_REF.matcher(expr);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = numberToName.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(name == null ? m.group() : "[" + name + "]"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String viewExpr, String fieldStr) {
        return parseFunctionExpr(errorMsg, viewExpr, fieldStr, Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * The run form of a shown expression: "expr", "runExpr" and "viewExpr" (the stored form, shown
     * again through replaceFieldName) with $number$ for each [name], "isUseFunc", and "refFieldNums" (the numbers used). fieldStr is JSON: [name] (or name) -> number. An unknown
     * name is an error: its message goes to errorMsg and the result is null.
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String viewExpr, String fieldStr,
            Map<String, String> baseDataMap, Map<String, String> enumEntityNumMap) {
        Map<String, Object> nameToNumber = fieldStr == null || fieldStr.isEmpty() ? Collections.emptyMap() : JSON.parseObject(fieldStr);
        Set<String> refs = new LinkedHashSet<>();
        String view = viewExpr == null ? "" : viewExpr;
        Matcher m = NAME_REF.matcher(view);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // callers key the map by the bracketed name as the editor shows it ("[Age]")
            Object number = nameToNumber.containsKey(m.group()) ? nameToNumber.get(m.group()) : nameToNumber.get(m.group(1));
            if (number == null) {
                errorMsg.append("字段[").append(m.group(1)).append("]不存在。");
                return null;
            }
            refs.add(String.valueOf(number));
            m.appendReplacement(sb, Matcher.quoteReplacement("$" + number + "$"));
        }
        m.appendTail(sb);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("expr", sb.toString().trim());
        result.put("runExpr", sb.toString().trim());
        result.put("viewExpr", sb.toString().trim());
        result.put("refFieldNums", refs);
        // a function is used when a name stands right before "(" outside quotes
        result.put("isUseFunc", Pattern.compile("[A-Za-z_][A-Za-z0-9_]*\\(").matcher(sb.toString().replaceAll("\"[^\"]*\"", "")).find());
        result.put("baseDataMap", baseDataMap);
        result.put("enumEntityNumMap", enumEntityNumMap);
        return result;
    }

    /** A trial run with the given field values; a failure's message goes to errorMsg and null is returned. */
    public Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg, String executeServiceClass) {
        try {
            return expr == null || expr.trim().isEmpty() ? null : Expressions.eval(expr, paramMap);
        } catch (RuntimeException e) {
            errorMsg.append("表达式执行失败：").append(e.getMessage());
            return null;
        }
    }
}
