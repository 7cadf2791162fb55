// Stand-in for the host platform (kd.bos): the session's open views by page id and its key-value store.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private boolean requestThread;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public synchronized void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized void removeView(String pageId) {
        views.remove(pageId);
    }

    public synchronized List<IFormView> getViews() {
        return new ArrayList<>(views.values());
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }

    /** Closes every view and forgets the session's values (a fresh start). */
    public synchronized void clear() {
        views.clear();
        values.clear();
    }
}
