// Stand-in for the host platform (kd.bos): opens transaction scopes.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle h = new TXHandle(OPEN.get().peek());
        OPEN.get().push(h);
        return h;
    }

    public static TXHandle required(String name) { return required(); }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null);
        OPEN.get().push(h);
        return h;
    }

    public static TXHandle requiresNew(String name) { return requiresNew(); }

    static void end(TXHandle h) { OPEN.get().remove(h); }
}
