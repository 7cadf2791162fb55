// Stand-in for the host platform (kd.bos): a form page's string cache.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    Map<String, String> getAll();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    /** Writes the page's changes through (they are kept at once here). */
    default void saveChanges() {
    }
}
