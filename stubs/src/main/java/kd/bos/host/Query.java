// Stand-in for the host platform (kd.bos): queries on the store: "select fields" with aliases,
// filters, order by, top; flat rows (one per entry row when an entry field is selected) or whole rows.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected field: its path and the name it gets in the result. */
    public static final class Field {
        public final String path;
        public final String alias;

        Field(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    /** "id, name, org.number as orgnum" -> fields. */
    public static List<Field> parseSelect(String select) {
        List<Field> out = new ArrayList<>();
        if (select == null) return out;
        for (String part : splitTop(select)) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            String[] ws = s.split("(?i)\\s+as\\s+");
            if (ws.length == 2) {
                out.add(new Field(ws[0].trim(), ws[1].trim()));
            } else {
                String[] sp = s.split("\\s+");
                out.add(sp.length == 2 ? new Field(sp[0], sp[1]) : new Field(s, s));
            }
        }
        return out;
    }

    static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /** A row with, maybe, one collection (entry) row fixed. */
    static final class Tuple {
        final DynamicObject row;
        final Map<String, DynamicObject> bound;

        Tuple(DynamicObject row, Map<String, DynamicObject> bound) {
            this.row = row;
            this.bound = bound;
        }
    }

    /** Matching stored rows (copies, references resolved), sorted, from {@code start}, at most {@code limit} (-1: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<Tuple> ts = new ArrayList<>();
        for (DynamicObject row : Store.rawMatching(entity, filters)) {
            ts.add(new Tuple(row, null));
        }
        sort(ts, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (int i = Math.max(start, 0); i < ts.size() && (limit < 0 || out.size() < limit); i++) {
            out.add(Store.copy(ts.get(i).row, Store.DEPTH, false));
        }
        return out;
    }

    /** Flat rows of the selected fields, named by their aliases. */
    public static DynamicObjectCollection flat(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Field> fields = parseSelect(select);
        MainEntityType mainType = Meta.entityType(entity);
        if (fields.isEmpty()) {
            for (IDataEntityProperty p : mainType.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) fields.add(new Field(p.getName(), p.getName()));
            }
        }
        List<Tuple> ts = tuples(entity, fields, filters);
        sort(ts, orderBy);
        DynamicObjectType rt = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        for (Tuple t : ts) {
            if (top >= 0 && out.size() >= top) break;
            DynamicObject d = new DynamicObject(rt);
            for (Field f : fields) {
                d.set(f.alias, flatValue(Paths.first(t.row, f.path, t.bound)));
            }
            out.add(d);
        }
        return out;
    }

    /** The matching (row, entry row) pairs of an entity for the selected fields. */
    static List<Tuple> tuples(String entity, List<Field> fields, QFilter[] filters) {
        List<Tuple> ts = new ArrayList<>();
        for (DynamicObject row : Store.rawRows(entity)) {
            String axis = null;
            for (Field f : fields) {
                axis = Paths.collectionPrefix(row, f.path);
                if (axis != null) break;
            }
            if (axis == null) {
                if (QFilter.test(filters, row, null)) ts.add(new Tuple(row, null));
                continue;
            }
            List<DynamicObject> items = Paths.collectionRows(row, axis);
            if (items.isEmpty()) {
                Map<String, DynamicObject> b = new HashMap<>();
                b.put(axis, null);
                if (QFilter.test(filters, row, b)) ts.add(new Tuple(row, b));
            }
            for (DynamicObject item : items) {
                Map<String, DynamicObject> b = new HashMap<>();
                b.put(axis, item);
                if (QFilter.test(filters, row, b)) ts.add(new Tuple(row, b));
            }
        }
        return ts;
    }

    /** Values of flat rows are plain: references by id, texts in the current language. */
    public static Object flatValue(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof ILocaleString) return ((ILocaleString) v).getLocaleValue();
        if (v instanceof DynamicObjectCollection) return null;
        return v;
    }

    static void sort(List<Tuple> ts, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) return;
        Comparator<Tuple> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] ws = part.trim().split("\\s+");
            if (ws[0].isEmpty()) continue;
            String path = ws[0];
            boolean desc = ws.length > 1 && "desc".equalsIgnoreCase(ws[1]);
            Comparator<Tuple> c = (a, b) -> Values.compare(flatValue(Paths.first(a.row, path, a.bound)),
                    flatValue(Paths.first(b.row, path, b.bound)));
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) Collections.sort(ts, cmp);
    }

}
