// Stand-in for the host platform (kd.bos): a grouping of a data set being built: sum/count/max/min, finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Values;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) { return sum(field, field); }

    public GroupbyDataSet sum(String field, String alias) { aggs.add(new String[]{"sum", field, alias}); return this; }

    public GroupbyDataSet count() { return count("count"); }

    public GroupbyDataSet count(String alias) { aggs.add(new String[]{"count", null, alias}); return this; }

    public GroupbyDataSet max(String field) { return max(field, field); }

    public GroupbyDataSet max(String field, String alias) { aggs.add(new String[]{"max", field, alias}); return this; }

    public GroupbyDataSet min(String field) { return min(field, field); }

    public GroupbyDataSet min(String field, String alias) { aggs.add(new String[]{"min", field, alias}); return this; }

    public DataSet finish() {
        RowMeta m = source.getRowMeta();
        int[] ki = new int[keys.length];
        List<Field> fs = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            ki[i] = m.getFieldIndex(keys[i]);
            fs.add(m.getField(ki[i]));
        }
        for (String[] a : aggs) {
            fs.add(new Field(a[2], "count".equals(a[0]) ? DataType.LongType
                    : "sum".equals(a[0]) ? DataType.BigDecimalType : m.getField(m.getFieldIndex(a[1])).getDataType()));
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.remaining()) {
            List<Object> k = new ArrayList<>();
            for (int i : ki) k.add(Values.plain(r[i]));
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            Object[] n = new Object[fs.size()];
            for (int i = 0; i < ki.length; i++) n[i] = g.get(0)[ki[i]];
            int c = ki.length;
            for (String[] a : aggs) {
                if ("count".equals(a[0])) {
                    n[c++] = (long) g.size();
                    continue;
                }
                int fi = m.getFieldIndex(a[1]);
                Object acc = null;
                for (Object[] r : g) {
                    Object v = r[fi];
                    if (v == null) continue;
                    if ("sum".equals(a[0])) acc = (acc == null ? BigDecimal.ZERO : (BigDecimal) acc).add(Values.toDecimal(v));
                    else if (acc == null || ("max".equals(a[0]) ? Values.compare(v, acc) > 0 : Values.compare(v, acc) < 0)) acc = v;
                }
                n[c++] = acc;
            }
            out.add(n);
        }
        return new DataSet(new RowMeta(fs.toArray(new Field[0])), out);
    }
}
