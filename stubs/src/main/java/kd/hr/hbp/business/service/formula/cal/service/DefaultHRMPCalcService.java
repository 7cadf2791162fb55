// Stand-in for the HR base platform (kd.hr.hbp): the formula engine, reduced to what a formula of the
// project runs: statements "item = expression" (separated by ';' or new lines) over the items of a
// parameter row: numbers, 'text', true/false/null, item names, + - * /, comparisons (== != <> > <
// >= <=), and/or/not (also && || !), parentheses and if(condition, then, else). Each assigned item
// is a result of the row. Anything else is an error.
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;

public class DefaultHRMPCalcService {

    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    /** the results of the formulas for each of the given parameter rows, by row id */
    public Map<String, CalResultDetailVO> calc(CalAllParamVO param, List<String> paramIds) {
        Map<String, CalResultDetailVO> results = new LinkedHashMap<>();
        for (String paramId : paramIds) {
            Map<String, Object> row = param.getParamIdToParamMap() == null ? null : param.getParamIdToParamMap().get(paramId);
            Map<String, Object> vars = row == null ? new HashMap<>() : new HashMap<>(row);
            CalResultDetailVO detail = new CalResultDetailVO();
            if (param.getFormulaVOList() != null) {
                for (FormulaVO formula : param.getFormulaVOList()) {
                    run(formula.getExecuteCode(), vars, detail);
                }
            }
            results.put(paramId, detail);
        }
        return results;
    }

    private static void run(String code, Map<String, Object> vars, CalResultDetailVO detail) {
        if (code == null) {
            return;
        }
        for (String statement : code.split("[;\\n]")) {
            String s = statement.trim();
            if (s.isEmpty()) {
                continue;
            }
            int eq = assignment(s);
            if (eq < 0) {
                throw new IllegalArgumentException("not an assignment: " + s);
            }
            String name = s.substring(0, eq).trim();
            Object value = new Parser(tokens(s.substring(eq + 1)), vars).expression();
            vars.put(name, value);
            detail.getSumResultMap().put(name, new CalResultVO(name, value));
        }
    }

    /** the position of the first lone '=' (not ==, !=, <=, >=) */
    private static int assignment(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '=' && (i + 1 >= s.length() || s.charAt(i + 1) != '=')
                    && (i == 0 || "=!<>".indexOf(s.charAt(i - 1)) < 0)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in " + s);
                }
                out.add("'" + s.substring(i + 1, end));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(s.substring(start, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
                    i++;
                }
                out.add(s.substring(start, i));
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    out.add(two);
                    i += 2;
                } else if ("+-*/()<>!,".indexOf(c) >= 0) {
                    out.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in " + s);
                }
            }
        }
        return out;
    }

    private static final class Parser {
        private final List<String> t;
        private final Map<String, Object> vars;
        private int p;

        Parser(List<String> t, Map<String, Object> vars) {
            this.t = t;
            this.vars = vars;
        }

        private boolean is(String... words) {
            if (p >= t.size()) {
                return false;
            }
            for (String w : words) {
                if (t.get(p).equalsIgnoreCase(w)) {
                    return true;
                }
            }
            return false;
        }

        private String next() {
            if (p >= t.size()) {
                throw new IllegalArgumentException("expression ends too early");
            }
            return t.get(p++);
        }

        Object expression() {
            Object v = or();
            if (p != t.size()) {
                throw new IllegalArgumentException("unexpected '" + t.get(p) + "'");
            }
            return v;
        }

        private Object or() {
            Object v = and();
            while (is("or", "||")) {
                p++;
                Object r = and();
                v = bool(v) || bool(r);
            }
            return v;
        }

        private Object and() {
            Object v = not();
            while (is("and", "&&")) {
                p++;
                Object r = not();
                v = bool(v) && bool(r);
            }
            return v;
        }

        private Object not() {
            if (is("not", "!")) {
                p++;
                return !bool(not());
            }
            return compare();
        }

        private Object compare() {
            Object v = sum();
            if (is("==", "!=", "<>", ">", "<", ">=", "<=")) {
                String op = next();
                Object r = sum();
                if ("==".equals(op) || "!=".equals(op) || "<>".equals(op)) {
                    boolean same = v instanceof BigDecimal && r instanceof BigDecimal
                            ? ((BigDecimal) v).compareTo((BigDecimal) r) == 0 : Objects.equals(v, r);
                    return "==".equals(op) == same;
                }
                int c = num(v).compareTo(num(r));
                return ">".equals(op) ? c > 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : c <= 0;
            }
            return v;
        }

        private Object sum() {
            Object v = product();
            while (is("+", "-")) {
                String op = next();
                Object r = product();
                if ("+".equals(op) && (v instanceof String || r instanceof String)) {
                    v = String.valueOf(v) + r;
                } else {
                    v = "+".equals(op) ? num(v).add(num(r)) : num(v).subtract(num(r));
                }
            }
            return v;
        }

        private Object product() {
            Object v = unary();
            while (is("*", "/")) {
                String op = next();
                Object r = unary();
                v = "*".equals(op) ? num(v).multiply(num(r)) : num(v).divide(num(r), MathContext.DECIMAL64);
            }
            return v;
        }

        private Object unary() {
            if (is("-")) {
                p++;
                return num(unary()).negate();
            }
            return atom();
        }

        private Object atom() {
            String tok = next();
            if ("(".equals(tok)) {
                Object v = or();
                expect(")");
                return v;
            }
            if (tok.startsWith("'")) {
                return tok.substring(1);
            }
            if (Character.isDigit(tok.charAt(0))) {
                return new BigDecimal(tok);
            }
            if ("true".equalsIgnoreCase(tok) || "false".equalsIgnoreCase(tok)) {
                return Boolean.valueOf(tok);
            }
            if ("null".equalsIgnoreCase(tok)) {
                return null;
            }
            if ("if".equalsIgnoreCase(tok) && is("(")) {
                p++;
                Object c = or();
                expect(",");
                Object a = or();
                expect(",");
                Object b = or();
                expect(")");
                return bool(c) ? a : b;
            }
            if (!vars.containsKey(tok)) {
                throw new IllegalArgumentException("unknown item '" + tok + "'");
            }
            Object v = vars.get(tok);
            return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
        }

        private void expect(String tok) {
            if (!tok.equals(next())) {
                throw new IllegalArgumentException("missing '" + tok + "'");
            }
        }

        private static boolean bool(Object v) {
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            throw new IllegalArgumentException("not a truth value: " + v);
        }

        private static BigDecimal num(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Number || v instanceof String) {
                return new BigDecimal(v.toString());
            }
            throw new IllegalArgumentException("not a number: " + v);
        }
    }
}
