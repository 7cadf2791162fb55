// Stand-in for the host platform (kd.bos): a page's string cache; caches on the same page id share their values.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public PageCache(String pageId, boolean isNew) {
        this(pageId);
    }

    private Map<String, String> values() {
        synchronized (PAGES) {
            return PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
        }
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        synchronized (PAGES) {
            return values().get(key);
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (PAGES) {
            if (value == null) {
                values().remove(key);
            } else {
                values().put(key, value);
            }
        }
    }

    @Override
    public void put(Map<String, String> map) {
        if (map != null) {
            map.forEach(this::put);
        }
    }

    @Override
    public void remove(String key) {
        synchronized (PAGES) {
            values().remove(key);
        }
    }

    @Override
    public void batchRemove(List<String> keys) {
        if (keys != null) {
            keys.forEach(this::remove);
        }
    }

    @Override
    public Map<String, String> getAll() {
        synchronized (PAGES) {
            return new LinkedHashMap<>(values());
        }
    }

    @Override
    public String getBigObject(String key) {
        return get("big:" + key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put("big:" + key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove("big:" + key);
    }

    /** Forgets a closed page's values. */
    public static void release(String pageId) {
        synchronized (PAGES) {
            PAGES.remove(pageId);
        }
    }
}
