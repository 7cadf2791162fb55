// Stand-in for the HR base platform (kd.hr.hbp): an application-wide cache.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** Stores the value under the key; a null value removes the key. */
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}
