// Stand-in for the HR base platform (kd.hr.hbp): typed values in a form's page cache, kept there
// as JSON text.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The value kept under the key, read as the type; null when none is kept. */
    public <T> T get(String key, Class<T> type) {
        String json = pageCache.get(key);
        if (json == null) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, JSON.toJSONString(value));
        }
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
