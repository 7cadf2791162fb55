/*
 * Wraps one dataset row as a serializable AbstractRow. It keeps the row metadata alongside an
 * object array of the field values, and reads and writes them by field index.
 */
package kd.hr.hrcs.common.model.earlywarn.ds;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * 预警row对象封装
 *
 *
 */
public class WarnDataRow extends AbstractRow {

    private static final long serialVersionUID = -7486597307417394124L;
    private final RowMeta rowMeta;
    private final Object[] values;

    public WarnDataRow(RowMeta rowMeta, Row row) {
        this.rowMeta = rowMeta;
        // For an AbstractRow source, the array returned by its values() is used as it is.
        if (row instanceof AbstractRow) {
            this.values = ((AbstractRow)row).values();
        } else {
            // For any other row, one value per metadata field is read by index, so size() equals
            // rowMeta.getFieldCount().
            Object[] valuesTemp = new Object[rowMeta.getFieldCount()];
            for(int i = 0; i < rowMeta.getFieldCount(); ++i) {
                valuesTemp[i] = row.get(i);
            }
            this.values = valuesTemp;
        }
    }

    @Override
    public Object[] values() {
        return this.values;
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public int size() {
        return this.values.length;
    }

    public Object get(int i) {
        return this.values[i];
    }

    /**
     * Writes in place with no type check against rowMeta. An index outside 0..size()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void set(int i, Object value) {
        this.values[i] = value;
    }
}
