// Stand-in for the host platform (kd.bos): a row that keeps its own values.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;

public abstract class AbstractRow extends Row {

    private static final long serialVersionUID = 1L;

    protected AbstractRow() {
        super();
    }

    @Override
    public abstract Object[] values();
}
