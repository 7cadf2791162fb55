// Stand-in for the host platform (kd.bos): one row of a data set.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.host.Values;

public class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() { return meta; }

    public Object[] values() { return values; }

    public Object get(int index) { return values[index]; }

    public Object get(String field) { return values[meta.getFieldIndex(field)]; }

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

    public int size() { return values.length; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(meta.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
