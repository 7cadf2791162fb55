// Stand-in for the host platform (kd.bos): a data set: rows in memory, read once (hasNext/next), with
// filter, select, groupBy, join, orderBy, union, distinct, copy done for real.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Rows from maps (field order of the first map, or the given names). */
    public static DataSet of(String[] names, List<Object[]> rows) {
        Field[] fs = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            Object sample = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    sample = r[i];
                    break;
                }
            }
            fs[i] = new Field(names[i], DataType.of(sample));
        }
        return new DataSet(new RowMeta(fs), rows);
    }

    public RowMeta getRowMeta() { return meta; }

    private List<Object[]> rest() { return rows.subList(Math.min(pos, rows.size()), rows.size()); }

    @Override
    public boolean hasNext() { return pos < rows.size(); }

    @Override
    public Row next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        return new kd.bos.algo.dataset.ArrayRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() { return this; }

    @Override
    public void close() {
        pos = rows.size();
    }

    public boolean isEmpty() { return !hasNext(); }

    public DataSet copy() { return new DataSet(meta, new ArrayList<>(rest())); }

    public DataSet top(int n) { return new DataSet(meta, new ArrayList<>(rest().subList(0, Math.min(n, rest().size())))); }

    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        if (!distinct) {
            int n = 0;
            for (Object[] r : rest()) if (r[i] != null) n++;
            return n;
        }
        Set<Object> seen = new HashSet<>();
        for (Object[] r : rest()) if (r[i] != null) seen.add(Values.plain(r[i]));
        return seen.size();
    }

    /** A row as a row of the store, so that filters evaluate on it. */
    private DynamicObject asObject(Object[] r) {
        DynamicObjectType t = new DynamicObjectType("row");
        DynamicObject d = new DynamicObject(t);
        for (int i = 0; i < r.length; i++) {
            d.values().put(meta.getField(i).getName().toLowerCase(), r[i]);
        }
        return d;
    }

    public DataSet filter(String expr) { return filter(expr, null); }

    public DataSet filter(String expr, Map<String, Object> params) {
        QFilter f = QFilter.ofNamed(expr, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (f.test(asObject(r), null)) out.add(r);
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String expr) { return filter(expr); }

    public DataSet where(QFilter filter) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (filter.test(asObject(r), null)) out.add(r);
        }
        return new DataSet(meta, out);
    }

    /** "a", "a as b", "a b", "'text' as c", "1 as d". */
    public DataSet select(String... exprs) {
        List<String> all = new ArrayList<>();
        for (String e : exprs) {
            for (String p : e.split(",")) if (!p.trim().isEmpty()) all.add(p.trim());
        }
        Field[] fs = new Field[all.size()];
        int[] idx = new int[all.size()];
        Object[] consts = new Object[all.size()];
        for (int k = 0; k < all.size(); k++) {
            String[] ws = all.get(k).split("(?i)\\s+as\\s+|\\s+");
            String src = ws[0];
            String alias = ws.length > 1 ? ws[ws.length - 1] : src;
            int i = meta.getFieldIndex(src, false);
            idx[k] = i;
            if (i < 0) {
                consts[k] = src.startsWith("'") ? src.substring(1, src.length() - 1) : src.matches("-?\\d+") ? Long.valueOf(src) : null;
                if (consts[k] == null && !"null".equalsIgnoreCase(src)) meta.getFieldIndex(src);
            }
            fs[k] = new Field(alias, i >= 0 ? meta.getField(i).getDataType() : DataType.of(consts[k]));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] n = new Object[fs.length];
            for (int k = 0; k < fs.length; k++) n[k] = idx[k] >= 0 ? r[idx[k]] : consts[k];
            out.add(n);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    public DataSet addField(String expr, String alias) {
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        names.add(expr + " as " + alias);
        return select(names.toArray(new String[0]));
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(rest());
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] ws = f.trim().split("\\s+");
            int i = meta.getFieldIndex(ws[0]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            if (ws.length > 1 && "desc".equalsIgnoreCase(ws[1])) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) Collections.sort(out, cmp);
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        for (DataSet o : others) out.addAll(o.rest());
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet other) { return union(new DataSet[]{other}); }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            List<Object> key = new ArrayList<>();
            for (Object v : r) key.add(Values.plain(v));
            seen.putIfAbsent(key, r);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    public GroupbyDataSet groupBy(String[] fields) { return new GroupbyDataSet(this, fields == null ? new String[0] : fields); }

    public GroupbyDataSet groupBy() { return groupBy(new String[0]); }

    public JoinDataSet join(DataSet other) { return new JoinDataSet(this, other, JoinType.INNER); }

    public JoinDataSet join(DataSet other, JoinType type) { return new JoinDataSet(this, other, type); }

    public JoinDataSet leftJoin(DataSet other) { return new JoinDataSet(this, other, JoinType.LEFT); }

    /** The rows not yet read (for the joins and groupings of this package). */
    List<Object[]> remaining() { return rest(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rest()) sb.append('\n').append(Arrays.toString(r));
        return sb.toString();
    }
}
