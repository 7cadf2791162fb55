// Stand-in for the host platform (kd.bos): a query filter, evaluated for real against rows of the store
// (=, !=, <>, >, <, >=, <=, in, not in, like, ftlike, is null, is not null, and/or nesting, dotted paths).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    /** Set when the left side is a literal (QFilter.of("1 = 1")). */
    private boolean leftLiteral;
    /** A parenthesised group (from QFilter.of), tested in place of property/cp/value. */
    private QFilter group;
    private boolean negate;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, QEmptyValue.value);
    }

    private QFilter() {
    }

    public QFilter and(QFilter filter) {
        if (filter != null) nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, QEmptyValue.value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, QEmptyValue.value);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter ftlike(String value, String... properties) {
        QFilter f = null;
        for (String p : properties) {
            QFilter one = new QFilter(p, QCP.ftlike, value);
            f = f == null ? one : f.or(one);
        }
        return f;
    }

    public String getProperty() { return property; }

    public void setProperty(String property) { this.property = property; }

    public String getCP() { return cp; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    /** The value as given; for "like", without the % at its ends (see getQFilterHint). */
    public Object getOriginValue() {
        if (value instanceof String && cp != null && cp.endsWith("like")) {
            String v = (String) value;
            if (v.startsWith("%")) v = v.substring(1);
            if (v.endsWith("%")) v = v.substring(0, v.length() - 1);
            return v;
        }
        return value;
    }

    public Object getQFilterHint() {
        if (value instanceof String && cp != null && cp.endsWith("like")) {
            String v = (String) value;
            return new LikeHint(v.startsWith("%"), v.length() > 1 && v.endsWith("%"));
        }
        return null;
    }

    public void __setProperty(String property) { this.property = property; }

    public void __setCP(String cp) { this.cp = cp == null ? null : cp.trim().toLowerCase(); }

    public void __setValue(Object value) { this.value = value; }

    /** Puts a nest before the others. */
    public QFilter addFirstNest(QFilter filter, String op) {
        if (filter != null) nests.add(0, new QFilterNest(op, filter));
        return this;
    }

    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) return new ArrayList<>(nests);
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public void clearNests() { nests.clear(); }

    public QFilter copy() { return fromSerializedString(toSerializedString()); }

    // ---------- evaluation ----------

    public static boolean test(QFilter[] filters, DynamicObject row) {
        return test(filters, row, null);
    }

    public static boolean test(QFilter[] filters, DynamicObject row, Map<String, DynamicObject> bound) {
        if (filters == null) return true;
        for (QFilter f : filters) {
            if (f != null && !f.test(row, bound)) return false;
        }
        return true;
    }

    /**
     * Evaluates the filter in memory against a single row, where the platform instead passes
     * filters to its ORM, which turns them into SQL for the database.
     */
    public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean r = group != null ? group.test(row, bound) : testSelf(row, bound);
        if (negate) r = !r;
        for (QFilterNest n : nests) {
            boolean other = n.getFilter().test(row, bound);
            r = n.isAnd() ? r && other : r || other;
        }
        return r;
    }

    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> bound) {
        List<Object> lefts;
        if (leftLiteral) {
            lefts = new ArrayList<>();
            lefts.add(literal(property));
        } else {
            lefts = Paths.values(row, property, bound);
        }
        for (Object v : lefts) {
            if (compare(v, cp, value)) return true;
        }
        return false;
    }

    private static Object literal(String s) {
        if (s.startsWith("'")) return s.substring(1, s.length() - 1).replace("''", "'");
        try {
            return new java.math.BigDecimal(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static boolean isZero(Object value) {
        return value instanceof Number && new java.math.BigDecimal(value.toString()).signum() == 0;
    }

    private static boolean isNull(Object v) {
        return v == null || (v instanceof String && ((String) v).isEmpty()) || v == QEmptyValue.value
                || (v instanceof kd.bos.dataentity.entity.ILocaleString && ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() == null);
    }

    static List<Object> list(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) return out;
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) out.add(Array.get(value, i));
        } else {
            out.add(value);
        }
        return out;
    }

    static boolean compare(Object v, String cp, Object value) {
        switch (cp) {
            case "=": case "==":
                if (value == null || value == QEmptyValue.value) return isNull(v);
                if (v == null && isZero(value)) return true; // an empty reference or number is stored as 0
                return !isNull(v) && Values.eq(v, value);
            case "!=": case "<>":
                if (value == null || value == QEmptyValue.value) return !isNull(v);
                if (v == null && isZero(value)) return false;
                return v != null && !Values.eq(v, value);
            case ">": return v != null && value != null && Values.compare(v, value) > 0;
            case "<": return v != null && value != null && Values.compare(v, value) < 0;
            case ">=": return v != null && value != null && Values.compare(v, value) >= 0;
            case "<=": return v != null && value != null && Values.compare(v, value) <= 0;
            case "in":
                if (v == null) return false;
                for (Object o : list(value)) {
                    if (Values.eq(v, o)) return true;
                }
                return false;
            case "not in":
                if (v == null) return false;
                for (Object o : list(value)) {
                    if (Values.eq(v, o)) return false;
                }
                return true;
            case "like": case "ilike": return v != null && likeMatch(Values.toStr(Values.plain(v)), Values.toStr(value));
            case "not like": return v != null && !likeMatch(Values.toStr(Values.plain(v)), Values.toStr(value));
            // Both operators here only test whether the row's text, lower-cased, contains the
            // value with every % removed. The platform instead runs "ftlike" as a full-text search
            // in the database.
            case "ftlike": case "match": {
                if (v == null || value == null) return false;
                String needle = Values.toStr(value).replace("%", "").toLowerCase();
                return Values.toStr(Values.plain(v)).toLowerCase().contains(needle);
            }
            case "is null": return isNull(v);
            case "is not null": return !isNull(v);
            default: throw new IllegalArgumentException("QFilter: unknown compare operator " + cp);
        }
    }

    private static boolean likeMatch(String s, String pattern) {
        if (s == null || pattern == null) return false;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    // ---------- text forms ----------

    /** Parses a filter expression: a = ?, b in (1,2), c like 'x%', d is not null, AND/OR/NOT and parentheses. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params, null).parse();
    }

    /** Host stand-in: a filter expression whose right-hand names are looked up in {@code named} (data-set filters). */
    public static QFilter ofNamed(String expression, Map<String, Object> named) {
        return new Parser(expression, new Object[0], named).parse();
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject js = new JSONObject(true);
        if (group != null) {
            js.put("group", group.toJson());
        } else {
            js.put("p", property);
            js.put("cp", cp);
            js.put("v", value == QEmptyValue.value ? null : value);
            if (value != null && value.getClass().isArray()) js.put("v", list(value));
            if (leftLiteral) js.put("lit", true);
        }
        if (negate) js.put("not", true);
        if (!nests.isEmpty()) {
            JSONArray ns = new JSONArray();
            for (QFilterNest n : nests) {
                JSONObject o = new JSONObject(true);
                o.put("op", n.getOp());
                o.put("f", n.getFilter().toJson());
                ns.add(o);
            }
            js.put("nests", ns);
        }
        return js;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject js) {
        QFilter f = new QFilter();
        if (js.containsKey("group")) {
            f.group = fromJson(js.getJSONObject("group"));
        } else {
            f.property = js.getString("p");
            f.cp = js.getString("cp");
            f.value = js.get("v");
            if (f.value == null && f.cp != null && f.cp.startsWith("is ")) f.value = QEmptyValue.value;
            f.leftLiteral = js.getBooleanValue("lit");
        }
        f.negate = js.getBooleanValue("not");
        JSONArray ns = js.getJSONArray("nests");
        if (ns != null) {
            for (Object o : ns) {
                JSONObject n = (JSONObject) o;
                f.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (negate) sb.append("NOT ");
        if (group != null) {
            sb.append('(').append(group).append(')');
        } else {
            sb.append(property).append(' ').append(cp);
            if (value != QEmptyValue.value) {
                Object v = value != null && value.getClass().isArray() ? list(value) : value;
                sb.append(' ').append(v instanceof String ? "'" + v + "'" : String.valueOf(v));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One "AND"/"OR" step of a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }

        public boolean isAnd() { return "AND".equalsIgnoreCase(op); }

        public QFilter getFilter() { return filter; }

        @Override
        public String toString() { return op + " " + filter; }
    }

    /** A small recursive-descent parser for QFilter.of. */
    private static final class Parser {
        private final List<String> toks = new ArrayList<>();
        private final Object[] params;
        private final Map<String, Object> named;
        private int pos;
        private int param;

        Parser(String s, Object[] params, Map<String, Object> named) {
            this.params = params == null ? new Object[0] : params;
            this.named = named;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder("'");
                    while (j < s.length()) {
                        if (s.charAt(j) == '\'' && j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                            sb.append("''");
                            j += 2;
                        } else if (s.charAt(j) == '\'') {
                            break;
                        } else {
                            sb.append(s.charAt(j++));
                        }
                    }
                    toks.add(sb.append('\'').toString());
                    i = j + 1;
                } else if ("()?,".indexOf(c) >= 0) {
                    toks.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    int j = i + 1;
                    while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) j++;
                    toks.add(s.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()?,=!<>'".indexOf(s.charAt(j)) < 0) j++;
                    toks.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        private String peek() { return pos < toks.size() ? toks.get(pos) : null; }

        private boolean kw(String k) {
            if (k.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private String next() {
            if (pos >= toks.size()) throw new IllegalArgumentException("QFilter.of: unexpected end of " + toks);
            return toks.get(pos++);
        }

        QFilter parse() {
            QFilter f = or();
            if (pos < toks.size()) throw new IllegalArgumentException("QFilter.of: unexpected " + peek() + " in " + toks);
            return f;
        }

        private QFilter or() {
            QFilter f = and();
            while (kw("or")) {
                QFilter r = and();
                f = wrap(f).or(r);
            }
            return f;
        }

        private QFilter and() {
            QFilter f = unary();
            while (kw("and")) {
                QFilter r = unary();
                f = wrap(f).and(r);
            }
            return f;
        }

        private QFilter wrap(QFilter f) {
            if (f.nests.isEmpty()) return f;
            QFilter g = new QFilter();
            g.group = f;
            return g;
        }

        private QFilter unary() {
            if (kw("not")) {
                QFilter g = new QFilter();
                g.group = unary();
                g.negate = true;
                return g;
            }
            if ("(".equals(peek())) {
                pos++;
                QFilter inner = or();
                if (!")".equals(next())) throw new IllegalArgumentException("QFilter.of: ) expected");
                QFilter g = new QFilter();
                g.group = inner;
                return g;
            }
            return comparison();
        }

        private Object operand() {
            String t = next();
            if ("?".equals(t)) return params[param++];
            if (t.startsWith("'")) return t.substring(1, t.length() - 1).replace("''", "'");
            if (named != null && named.containsKey(t)) return named.get(t);
            try {
                return new java.math.BigDecimal(t);
            } catch (NumberFormatException e) {
                return t;
            }
        }

        private QFilter comparison() {
            String left = next();
            boolean lit = left.startsWith("'") || left.matches("-?\\d+(\\.\\d+)?");
            QFilter f;
            if (kw("is")) {
                boolean not = kw("not");
                if (!kw("null")) throw new IllegalArgumentException("QFilter.of: null expected");
                f = new QFilter(left, not ? QCP.is_notnull : QCP.is_null, QEmptyValue.value);
            } else {
                boolean not = kw("not");
                if (kw("in")) {
                    List<Object> vs = new ArrayList<>();
                    if (!"(".equals(peek())) {
                        vs.addAll(list(operand()));
                    } else {
                        pos++;
                        while (!")".equals(peek())) {
                            Object o = operand();
                            vs.addAll(list(o));
                            if (",".equals(peek())) pos++;
                        }
                        pos++;
                    }
                    f = new QFilter(left, not ? QCP.not_in : QCP.in, vs);
                } else if (kw("like")) {
                    f = new QFilter(left, not ? QCP.not_like : QCP.like, operand());
                } else if (kw("ftlike")) {
                    f = new QFilter(left, QCP.ftlike, operand());
                } else {
                    String op = next();
                    f = new QFilter(left, op, operand());
                }
            }
            f.leftLiteral = lit;
            if (lit) f.property = left;
            return f;
        }
    }
}
