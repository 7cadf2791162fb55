// Stand-in for the host platform (kd.bos): a row over an array of values and a RowMeta.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.Values;

public abstract class AbstractRow implements Row {
    private static final long serialVersionUID = 1L;

    public abstract Object[] values();

    public abstract RowMeta getRowMeta();

    @Override
    public Object get(int index) { return values()[index]; }

    @Override
    public Object get(String field) { return get(getRowMeta().getFieldIndex(field)); }

    public void set(int index, Object value) { values()[index] = value; }

    @Override
    public int size() { return values().length; }

    public String getString(int i) { return Values.toStr(get(i)); }

    public String getString(String f) { return Values.toStr(get(f)); }

    public Long getLong(int i) { Object v = get(i); return v == null ? null : Values.toLong(v); }

    public Long getLong(String f) { Object v = get(f); return v == null ? null : Values.toLong(v); }

    public Integer getInteger(int i) { Object v = get(i); return v == null ? null : (int) Values.toLong(v); }

    public Integer getInteger(String f) { Object v = get(f); return v == null ? null : (int) Values.toLong(v); }

    public Boolean getBoolean(int i) { Object v = get(i); return v == null ? null : Values.toBool(v); }

    public Boolean getBoolean(String f) { Object v = get(f); return v == null ? null : Values.toBool(v); }

    public BigDecimal getBigDecimal(int i) { Object v = get(i); return v == null ? null : Values.toDecimal(v); }

    public BigDecimal getBigDecimal(String f) { Object v = get(f); return v == null ? null : Values.toDecimal(v); }

    public Date getDate(int i) { return Values.toDate(get(i)); }

    public Date getDate(String f) { return Values.toDate(get(f)); }

    public Timestamp getTimestamp(String f) { Date d = getDate(f); return d == null ? null : new Timestamp(d.getTime()); }

    public Double getDouble(String f) { Object v = get(f); return v == null ? null : Values.toDecimal(v).doubleValue(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        Object[] vs = values();
        for (int i = 0; i < vs.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(getRowMeta().getField(i).getName()).append('=').append(vs[i]);
        }
        return sb.append('}').toString();
    }
}
