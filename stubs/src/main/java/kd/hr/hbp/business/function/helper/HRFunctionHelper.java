// Stand-in for the HR base platform (kd.hr.hbp): the formula engine, reduced to the logical
// expressions the project evaluates: true/false, variables from the given map, AND/OR/NOT
// (any case, or &&, ||, !) and parentheses. Anything else is an error.
package kd.hr.hbp.business.function.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HRFunctionHelper {

    public static Object executeFunction(String expression, Map<String, Object> params) {
        if (expression == null) {
            throw new IllegalArgumentException("no expression");
        }
        Parser parser = new Parser(tokenize(expression), params);
        boolean value = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in " + expression);
        }
        return value;
    }

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == '!') {
                tokens.add(String.valueOf(c));
                i++;
            } else if ((c == '&' || c == '|') && i + 1 < s.length() && s.charAt(i + 1) == c) {
                tokens.add(c == '&' ? "and" : "or");
                i += 2;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(s.substring(start, i));
            } else {
                throw new IllegalArgumentException("unexpected '" + c + "' in " + s);
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<String> tokens;
        private final Map<String, Object> params;
        private int pos;

        Parser(List<String> tokens, Map<String, Object> params) {
            this.tokens = tokens;
            this.params = params;
        }

        private boolean is(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        boolean or() {
            boolean v = and();
            while (is("or")) {
                pos++;
                boolean r = and();
                v = v || r;
            }
            return v;
        }

        boolean and() {
            boolean v = not();
            while (is("and")) {
                pos++;
                boolean r = not();
                v = v && r;
            }
            return v;
        }

        boolean not() {
            if (is("not") || is("!")) {
                pos++;
                return !not();
            }
            return atom();
        }

        boolean atom() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("expression ends too early");
            }
            String t = tokens.get(pos++);
            if ("(".equals(t)) {
                boolean v = or();
                if (!is(")")) {
                    throw new IllegalArgumentException("missing ')'");
                }
                pos++;
                return v;
            }
            String lower = t.toLowerCase(Locale.ROOT);
            if ("true".equals(lower)) {
                return true;
            }
            if ("false".equals(lower)) {
                return false;
            }
            if (params != null && params.get(t) instanceof Boolean) {
                return (Boolean) params.get(t);
            }
            throw new IllegalArgumentException("unknown value '" + t + "'");
        }
    }
}
