// Stand-in for the HR base platform (kd.hr.hbp): the application cache, kept in this process; entries may expire.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCacheImpl implements IHRAppCache {

    private final String appName;
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public HRAppCacheImpl() {
        this(null);
    }

    public HRAppCacheImpl(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    /** Stores the value under the key; a null value removes the key. */
    @Override
    public void put(String key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Object[] {value, Long.MAX_VALUE});
        }
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return type.cast(entry[0]);
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
