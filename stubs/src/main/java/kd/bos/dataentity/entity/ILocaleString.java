// Stand-in for the host platform (kd.bos): a text kept per language.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A map from language key to text, whose default helpers read and write entries by key directly.
 */
public interface ILocaleString extends Map<String, String>, Serializable {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getDefaultItem();

    default String getLocaleValue_zh_CN() { return get("zh_CN"); }

    default String getLocaleValue_en() { return get("en_US"); }

    default void setLocaleValue_zh_CN(String value) { put("zh_CN", value); }

    default void setLocaleValue_en(String value) { put("en_US", value); }

    default String getItem(String lang) { return get(lang); }

    default void setItem(String lang, String value) { put(lang, value); }
}
