// Stand-in for the host platform (kd.bos): network mutexes on data being edited (one process: a set of held locks).
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;

public class MutexHelper {
    private static final Set<String> HELD = new HashSet<>();
    private static final Map<IFormView, Set<String>> BY_VIEW = new IdentityHashMap<>();

    public static synchronized boolean require(String entity, Object pk, String opKey) {
        return HELD.add(entity + "|" + pk + "|" + opKey);
    }

    public static synchronized boolean release(String entity, String opKey, String pk) {
        return HELD.remove(entity + "|" + pk + "|" + opKey);
    }

    /** Takes the lock for the view; when another holds it, says so in errorInfo. */
    public static synchronized boolean require(IFormView view, String entity, Object pk, String opKey,
                                               boolean isStrict, StringBuilder errorInfo) {
        String key = entity + "|" + pk + "|" + opKey;
        if (BY_VIEW.getOrDefault(view, new HashSet<>()).contains(key)) {
            // the page holds this lock already
            return true;
        }
        if (!HELD.add(key)) {
            if (errorInfo != null) {
                errorInfo.append("The data is locked by another operation: ").append(key);
            }
            return false;
        }
        BY_VIEW.computeIfAbsent(view, v -> new HashSet<>()).add(key);
        return true;
    }

    /** Releases every lock taken for the view's data, and every lock the view took. */
    public static synchronized void release(IFormView view) {
        Object pk = view.getModel() == null ? null : view.getModel().getPKValue();
        HELD.removeIf(k -> k.startsWith(view.getEntityId() + "|" + pk + "|"));
        Set<String> taken = BY_VIEW.remove(view);
        if (taken != null) {
            HELD.removeAll(taken);
        }
    }
}
