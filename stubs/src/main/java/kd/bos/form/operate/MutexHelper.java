// Stand-in for the host platform (kd.bos): network mutexes on data being edited (one process: a set of held locks).
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;

public class MutexHelper {
    private static final Set<String> HELD = new HashSet<>();

    public static synchronized boolean require(String entity, Object pk, String opKey) {
        return HELD.add(entity + "|" + pk + "|" + opKey);
    }

    public static synchronized boolean release(String entity, String opKey, String pk) {
        return HELD.remove(entity + "|" + pk + "|" + opKey);
    }

    /** Releases every lock taken for the view's data. */
    public static synchronized void release(IFormView view) {
        Object pk = view.getModel() == null ? null : view.getModel().getPKValue();
        HELD.removeIf(k -> k.startsWith(view.getEntityId() + "|" + pk + "|"));
    }
}
