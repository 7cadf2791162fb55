// Stand-in for the host platform (kd.bos): distributed cache without session, kept in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** Adds one to the counter under the key and returns the new value (1 for a new key). */
    public synchronized Long inc(String key, int timeoutSeconds) {
        Object old = values.get(key);
        long next = (old instanceof Number ? ((Number) old).longValue() : 0L) + 1;
        values.put(key, next);
        return next;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * The timeout is ignored here: the value stays until removed.
     */
    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
