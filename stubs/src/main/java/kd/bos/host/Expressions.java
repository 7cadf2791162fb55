// Stand-in for the HR base platform's formula engine (kd.hr.hbp), shared by the stand-ins that run
// expressions: numbers, "text" or 'text', true/false/null, names from the given values (also as
// $number$), + - * / %, comparisons (= == != <> > < >= <=), and/or/not (also && || !), parentheses
// and if(condition, then, else). Anything else is an error.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Expressions {

    private Expressions() {
    }

    /** The expression's value on the given values. */
    public static Object eval(String expr, Map<String, Object> values) {
        Eval e = new Eval(tokens(expr), values);
        Object v = e.or();
        if (e.pos != e.tokens.size()) {
            throw new IllegalArgumentException("unexpected " + e.tokens.get(e.pos));
        }
        return v;
    }

    private static List<String> tokens(String s) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in " + s);
                }
                list.add('"' + s.substring(i + 1, end + 1));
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
            if ("if".equalsIgnoreCase(t) && eat("(")) {
                Object c = or();
                expect(",");
                Object a = or();
                expect(",");
                Object b = or();
                expect(")");
                return bool(c) ? a : b;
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

        private void expect(String tok) {
            if (!eat(tok)) {
                throw new IllegalArgumentException("missing '" + tok + "'");
            }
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
