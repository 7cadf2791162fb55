// Stand-in for the HR base platform (kd.hr.hbp): the function-expression editor's service. An
// expression is shown with field names in brackets ("[Age] > 30") and run with field numbers
// between dollars ("$age$ > 30"). A trial run evaluates it with sample values: numbers, "strings",
// true/false, + - * /, comparisons (= != <> > < >= <=), and/or, parentheses.
package kd.hr.hbp.business.service.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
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
            return new Evaluator(expr == null ? "" : expr, paramMap == null ? Collections.emptyMap() : paramMap).run();
        } catch (RuntimeException e) {
            errorMsg.append("表达式执行失败：").append(e.getMessage());
            return null;
        }
    }

    /** A small recursive-descent evaluator over the run expression. */
    private static final class Evaluator {
        private final List<String> tokens = new ArrayList<>();
        private final Map<String, Object> params;
        private int pos;

        Evaluator(String expr, Map<String, Object> params) {
            this.params = params;
            Matcher m = Pattern.compile("\\s*(\"[^\"]*\"|\\$[^$]+\\$|\\d+(?:\\.\\d+)?|>=|<=|!=|<>|[-+*/()=<>]|[A-Za-z_][A-Za-z0-9_]*)").matcher(expr);
            int at = 0;
            while (at < expr.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (!expr.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("无法识别“" + expr.substring(at).trim() + "”");
            }
        }

        Object run() {
            if (tokens.isEmpty()) {
                return null;
            }
            Object v = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("多余的“" + tokens.get(pos) + "”");
            }
            return v;
        }

        private boolean accept(String t) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
            return false;
        }

        private Object or() {
            Object v = and();
            while (accept("or")) {
                Object r = and();
                v = bool(v) || bool(r);
            }
            return v;
        }

        private Object and() {
            Object v = cmp();
            while (accept("and")) {
                Object r = cmp();
                v = bool(v) && bool(r);
            }
            return v;
        }

        private Object cmp() {
            Object v = add();
            for (String op : new String[]{">=", "<=", "!=", "<>", "=", ">", "<"}) {
                if (accept(op)) {
                    Object r = add();
                    int c = compare(v, r);
                    switch (op) {
                        case ">=": return c >= 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case "=": return c == 0;
                        default: return c != 0;
                    }
                }
            }
            return v;
        }

        private Object add() {
            Object v = mul();
            while (true) {
                if (accept("+")) {
                    Object r = mul();
                    v = v instanceof String || r instanceof String ? String.valueOf(v) + r : num(v).add(num(r));
                } else if (accept("-")) {
                    v = num(v).subtract(num(mul()));
                } else {
                    return v;
                }
            }
        }

        private Object mul() {
            Object v = unary();
            while (true) {
                if (accept("*")) {
                    v = num(v).multiply(num(unary()));
                } else if (accept("/")) {
                    BigDecimal d = num(unary());
                    if (d.signum() == 0) {
                        throw new ArithmeticException("除数为0");
                    }
                    v = num(v).divide(d, MathContext.DECIMAL64);
                } else {
                    return v;
                }
            }
        }

        private Object unary() {
            if (accept("-")) {
                return num(unary()).negate();
            }
            return primary();
        }

        private Object primary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("表达式不完整");
            }
            String t = tokens.get(pos++);
            if ("(".equals(t)) {
                Object v = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("缺少“)”");
                }
                return v;
            }
            if (t.startsWith("\"")) {
                return t.substring(1, t.length() - 1);
            }
            if (t.startsWith("$")) {
                String key = t.substring(1, t.length() - 1);
                if (!params.containsKey(key)) {
                    throw new IllegalArgumentException("字段" + key + "没有值");
                }
                Object v = params.get(key);
                return v instanceof Number ? new BigDecimal(v.toString()) : v;
            }
            if (t.matches("\\d+(\\.\\d+)?")) {
                return new BigDecimal(t);
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            throw new IllegalArgumentException("无法识别“" + t + "”");
        }

        private static BigDecimal num(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            try {
                return new BigDecimal(String.valueOf(v));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("“" + v + "”不是数值");
            }
        }

        private static boolean bool(Object v) {
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            throw new IllegalArgumentException("“" + v + "”不是条件");
        }

        private static int compare(Object a, Object b) {
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return num(a).compareTo(num(b));
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
