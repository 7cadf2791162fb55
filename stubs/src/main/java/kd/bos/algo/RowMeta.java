// Stand-in for the host platform (kd.bos): the fields of a data set, in order.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() { return fields.clone(); }

    public int getFieldCount() { return fields.length; }

    public Field getField(int index) { return fields[index]; }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) return i;
        }
        if (failIfMissing) throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(getFieldNames()));
        return -1;
    }

    public DataType getDataType(int index) { return fields[index].getDataType(); }
}
