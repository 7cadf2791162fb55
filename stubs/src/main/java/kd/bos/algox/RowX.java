// Stand-in for the host platform (kd.bos): a row of the distributed data-set engine, by field index.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.host.Values;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) { return values[index]; }

    public void set(int index, Object value) { values[index] = value; }

    public String getString(int index) { return Values.toStr(values[index]); }

    public Long getLong(int index) { return values[index] == null ? null : Values.toLong(values[index]); }

    public int size() { return values.length; }
}
