// Stand-in for the host platform (kd.bos): the rows a data set hands out.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class ArrayRow extends AbstractRow {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object[] values() { return values; }

    @Override
    public RowMeta getRowMeta() { return meta; }
}
