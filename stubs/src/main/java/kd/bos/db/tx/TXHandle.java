// Stand-in for the host platform (kd.bos): a transaction scope; a scope marked for rollback puts the
// store back as it was when the scope began.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle(boolean newScope) {
        this.snapshot = newScope ? Store.snapshot() : null;
    }

    public void markRollback() { rollback = true; }

    public void commit() { }

    @Override
    public void close() {
        if (rollback && snapshot != null) Store.restore(snapshot);
        TX.end(this);
    }
}
