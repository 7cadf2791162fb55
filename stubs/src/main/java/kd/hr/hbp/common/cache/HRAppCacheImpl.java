// Stand-in for the HR base platform (kd.hr.hbp): the application cache, kept in this process.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCacheImpl implements IHRAppCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
