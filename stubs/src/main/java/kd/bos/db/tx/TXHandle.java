// Stand-in for the host platform (kd.bos): a transaction scope; a scope marked for rollback puts the
// store back as it was when the scope began; a scope that joined an open one marks that one.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private final TXHandle joined;
    private boolean rollback;

    TXHandle(TXHandle joined) {
        this.joined = joined;
        this.snapshot = joined == null ? Store.snapshot() : null;
    }

    public void markRollback() {
        if (joined != null) joined.markRollback();
        else rollback = true;
    }

    public void commit() { }

    @Override
    public void close() {
        if (rollback && snapshot != null) Store.restore(snapshot);
        TX.end(this);
    }
}
