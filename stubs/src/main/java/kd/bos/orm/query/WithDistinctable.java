// Stand-in for the host platform (kd.bos): asks a query for distinct rows.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() { return INSTANCE; }
}
