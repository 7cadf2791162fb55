// Stand-in for the host platform (kd.bos): a join of two data sets being built: on(...), select(...), finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        Field[] fs = new Field[lf.length + rf.length];
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        for (int i = 0; i < lf.length; i++) {
            String name = alias(lf[i])[0];
            if (lm.getFieldIndex(name, false) < 0 && rm.getFieldIndex(name, false) >= 0) {
                // a field the left side lacks is taken from the joined right side (kept as -(index + 1))
                int r = rm.getFieldIndex(name);
                li[i] = -(r + 1);
                fs[i] = new Field(alias(lf[i])[1], rm.getField(r).getDataType());
                continue;
            }
            li[i] = lm.getFieldIndex(name);
            fs[i] = new Field(alias(lf[i])[1], lm.getField(li[i]).getDataType());
        }
        for (int i = 0; i < rf.length; i++) {
            ri[i] = rm.getFieldIndex(alias(rf[i])[0]);
            fs[lf.length + i] = new Field(alias(rf[i])[1], rm.getField(ri[i]).getDataType());
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            lk[k] = lm.getFieldIndex(on.get(k)[0]);
            rk[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        List<Object[]> rights = new ArrayList<>(right.remaining());
        List<Object[]> out = new ArrayList<>();
        boolean[] rightUsed = new boolean[rights.size()];
        for (Object[] l : left.remaining()) {
            boolean matched = false;
            for (int j = 0; j < rights.size(); j++) {
                Object[] r = rights.get(j);
                boolean ok = true;
                for (int k = 0; k < lk.length && ok; k++) {
                    ok = l[lk[k]] != null && r[rk[k]] != null && Values.eq(l[lk[k]], r[rk[k]]);
                }
                if (ok) {
                    matched = true;
                    rightUsed[j] = true;
                    out.add(combine(l, r, li, ri));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) out.add(combine(l, null, li, ri));
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rights.size(); j++) {
                if (!rightUsed[j]) out.add(combine(null, rights.get(j), li, ri));
            }
        }
        return new DataSet(new RowMeta(fs), out);
    }

    private static String[] alias(String expr) {
        String[] ws = expr.trim().split("(?i)\\s+as\\s+|\\s+");
        return new String[]{ws[0], ws[ws.length - 1]};
    }

    private static Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
        Object[] n = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            n[i] = li[i] < 0 ? (r == null ? null : r[-li[i] - 1]) : (l == null ? null : l[li[i]]);
        }
        for (int i = 0; i < ri.length; i++) n[li.length + i] = r == null ? null : r[ri[i]];
        return n;
    }
}
