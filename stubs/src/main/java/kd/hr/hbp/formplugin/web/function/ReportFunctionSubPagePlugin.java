// Stand-in for the HR base platform (kd.hr.hbp): a form plug-in that hosts the function-expression editor in a panel, parses and trial-runs its expression.
package kd.hr.hbp.formplugin.web.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * The expression is written with field references as $number$ ("$amount$ * 2 > 10"). It is the
 * text of the model field "expr" when the form has one, else the expression the panel was opened
 * with. A trial run knows numbers, "texts", true/false/null, + - * / %, comparisons
 * (= == != <> > < >= <=), and/or/not (&& || !) and parentheses; a function call is an error.
 */
public class ReportFunctionSubPagePlugin extends HRDynamicFormBasePlugin {
    /** The characters that end a token of an expression. */
    protected final Set<Character> specialChar = new HashSet<>(Arrays.asList(
        ' ', '(', ')', ',', '+', '-', '*', '/', '%', '"', '=', '>', '<', '!', '&', '|'));
    /** A number literal. */
    protected final Pattern numberPattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    /** Set once the form handed its result back, so closing needs no confirmation. */
    protected boolean closeConfirmStatus;

    /** Shows the expression editor in the panel: the fields it offers, the service that runs functions, the expression. */
    protected void initFuncPageView(String panelKey, List<Map<String, Object>> fields, String executeServiceClass, String expr) {
        Control panel = getView().getControl(panelKey);
        panel.setProperty("expr", expr);
        panel.setProperty("fields", fields == null ? 0 : fields.size());
        getPageCache().put("funcPage.fields", JSON.toJSONString(fields));
        getPageCache().put("funcPage.service", executeServiceClass);
        getPageCache().put("funcPage.expr", expr);
        // the editor's fields by number, as the function pages read them back ("fieldMapKey")
        Map<String, Object> byNumber = new java.util.LinkedHashMap<>();
        if (fields != null) {
            for (Map<String, Object> f : fields) {
                byNumber.put(String.valueOf(f.get("fieldNumber")), f);
            }
        }
        getPageCache().put("fieldMapKey", JSON.toJSONString(byNumber));
    }

    private String currentExpr() {
        boolean hasField = getModel().getDataEntity() != null
                && getModel().getDataEntity().getDynamicObjectType().getProperty("expr") != null;
        Object v = hasField ? getModel().getValue("expr") : null;
        return v != null && !String.valueOf(v).trim().isEmpty() ? String.valueOf(v) : getPageCache().get("funcPage.expr");
    }

    /**
     * The written expression, checked: {"expr", "runExpr", "viewExpr" (as written),
     * "refFieldNums" (the $...$ references), "isUseFunc"}; null (with the reason in errorMsg) when
     * brackets or quotes are not closed.
     */
    protected Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        String text = currentExpr() == null ? "" : currentExpr().trim();
        Set<String> refs = new LinkedHashSet<>();
        boolean useFunc = false;
        int depth = 0;
        boolean quoted = false;
        StringBuilder token = new StringBuilder();
        for (char c : (text + " ").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (quoted || c != '"' && !specialChar.contains(c)) {
                if (!quoted) {
                    token.append(c);
                }
                continue;
            }
            String t = token.toString();
            token.setLength(0);
            if (t.length() > 2 && t.startsWith("$") && t.endsWith("$")) {
                refs.add(t.substring(1, t.length() - 1));
            } else if (c == '(' && !t.isEmpty() && !numberPattern.matcher(t).matches()) {
                useFunc = true;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                errorMsg.append("The expression closes a bracket it never opened.");
                return null;
            }
        }
        if (quoted || depth != 0) {
            errorMsg.append(quoted ? "The expression leaves a quote open." : "The expression leaves a bracket open.");
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("expr", text);
        m.put("runExpr", text);
        m.put("viewExpr", text);
        m.put("refFieldNums", refs);
        m.put("isUseFunc", useFunc);
        return m;
    }

    /** Runs the expression on sample values ($number$ -> value); null (with the reason in errorMsg) when it cannot run. */
    protected Object preExecuteExpr(String expr, Map<String, Object> values, StringBuilder errorMsg) {
        try {
            Eval e = new Eval(tokens(expr), values);
            Object v = e.or();
            if (e.pos != e.tokens.size()) {
                throw new IllegalArgumentException("unexpected " + e.tokens.get(e.pos));
            }
            return v;
        } catch (RuntimeException ex) {
            errorMsg.append(ex.getMessage());
            return null;
        }
    }

    private static List<String> tokens(String s) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = s.indexOf('"', i + 1);
                list.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (c == '$') {
                int end = s.indexOf('$', i + 1);
                list.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (i + 1 < s.length() && Arrays.asList(">=", "<=", "==", "!=", "<>", "&&", "||").contains(s.substring(i, i + 2))) {
                list.add(s.substring(i, i + 2));
                i += 2;
            } else if ("()+-*/%=<>!,".indexOf(c) >= 0) {
                list.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                if (start == i) {
                    throw new IllegalArgumentException("unexpected '" + c + "'");
                }
                list.add(s.substring(start, i));
            }
        }
        return list;
    }

    private static final class Eval {
        private final List<String> tokens;
        private final Map<String, Object> values;
        private int pos;

        Eval(List<String> tokens, Map<String, Object> values) {
            this.tokens = tokens;
            this.values = values == null ? new HashMap<>() : values;
        }

        private boolean eat(String... ops) {
            if (pos < tokens.size()) {
                for (String op : ops) {
                    if (op.equalsIgnoreCase(tokens.get(pos))) {
                        pos++;
                        return true;
                    }
                }
            }
            return false;
        }

        Object or() {
            Object v = and();
            while (eat("or", "||")) {
                boolean right = bool(and());
                v = bool(v) || right;
            }
            return v;
        }

        Object and() {
            Object v = not();
            while (eat("and", "&&")) {
                boolean right = bool(not());
                v = bool(v) && right;
            }
            return v;
        }

        Object not() {
            if (eat("not", "!")) {
                return !bool(not());
            }
            return compare();
        }

        Object compare() {
            Object l = sum();
            if (pos < tokens.size()) {
                String op = tokens.get(pos);
                if (Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<=").contains(op)) {
                    pos++;
                    Object r = sum();
                    int c = cmp(l, r);
                    switch (op) {
                        case "=": case "==": return c == 0;
                        case "!=": case "<>": return c != 0;
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case ">=": return c >= 0;
                        default: return c <= 0;
                    }
                }
            }
            return l;
        }

        Object sum() {
            Object v = product();
            while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
                String op = tokens.get(pos++);
                Object r = product();
                if ("+".equals(op) && (v instanceof String || r instanceof String)) {
                    v = String.valueOf(v) + r;
                } else {
                    v = "+".equals(op) ? num(v).add(num(r)) : num(v).subtract(num(r));
                }
            }
            return v;
        }

        Object product() {
            Object v = unary();
            while (pos < tokens.size() && "*/%".contains(tokens.get(pos)) && tokens.get(pos).length() == 1) {
                String op = tokens.get(pos++);
                BigDecimal r = num(unary());
                v = "*".equals(op) ? num(v).multiply(r) : "/".equals(op) ? num(v).divide(r, MathContext.DECIMAL64)
                        : num(v).remainder(r);
            }
            return v;
        }

        Object unary() {
            if (eat("-")) {
                return num(unary()).negate();
            }
            return atom();
        }

        Object atom() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("the expression ends too early");
            }
            String t = tokens.get(pos++);
            if ("(".equals(t)) {
                Object v = or();
                if (!eat(")")) {
                    throw new IllegalArgumentException("a bracket is not closed");
                }
                return v;
            }
            if (t.startsWith("\"")) {
                return t.substring(1, t.length() - 1);
            }
            if (t.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(t);
            }
            if (pos < tokens.size() && "(".equals(tokens.get(pos))) {
                throw new IllegalArgumentException("unknown function " + t);
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            String name = t.startsWith("$") ? t.substring(1, t.length() - 1) : t;
            if (!values.containsKey(name)) {
                throw new IllegalArgumentException("unknown field " + name);
            }
            Object v = values.get(name);
            return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
        }

        private static boolean bool(Object v) {
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            throw new IllegalArgumentException("not a true/false value: " + v);
        }

        private static BigDecimal num(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(v.toString());
            }
            throw new IllegalArgumentException("not a number: " + v);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int cmp(Object l, Object r) {
            if (l == null || r == null) {
                return l == r ? 0 : l == null ? -1 : 1;
            }
            if ((l instanceof Number || l instanceof BigDecimal) && (r instanceof Number || r instanceof BigDecimal)) {
                return num(l).compareTo(num(r));
            }
            if (l instanceof Comparable && l.getClass() == r.getClass()) {
                return ((Comparable) l).compareTo(r);
            }
            return String.valueOf(l).compareTo(String.valueOf(r));
        }
    }
}
