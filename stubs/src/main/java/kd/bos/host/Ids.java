// Stand-in for the host platform (kd.bos): the one sequence that gives every new row its long id.
package kd.bos.host;

import java.util.concurrent.atomic.AtomicLong;

public final class Ids {
    private static final AtomicLong SEQ = new AtomicLong(1_000_000L);

    private Ids() {
    }

    public static long next() {
        return SEQ.incrementAndGet();
    }

    /** Keeps the sequence above an id that came from outside (loaded rows). */
    public static void seen(long id) {
        SEQ.accumulateAndGet(id, Math::max);
    }
}
