// Stand-in for the host platform (kd.bos): a row of the AlgoX engine, its values by column index.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this.values = new Object[size];
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    public Long getLong(int index) {
        Object value = values[index];
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInteger(int index) {
        Object value = values[index];
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object value = values[index];
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Boolean getBoolean(int index) {
        Object value = values[index];
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }

    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
