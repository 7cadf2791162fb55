// Stand-in for the HR base platform (kd.hr.hbp): an app's shared cache.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> clazz);

    void remove(String key);
}
