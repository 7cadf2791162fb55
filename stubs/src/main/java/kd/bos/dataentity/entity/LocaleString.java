// Stand-in for the host platform (kd.bos): a multi-language text; the current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Text lookup tries zh_CN, then "GLang", then the first non-null entry in HashMap iteration order,
 * which is unspecified; toString gives an empty string instead of null.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            put(CURRENT, value);
        }
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> s.put(k, v == null ? null : String.valueOf(v)));
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null) {
            v = get("GLang");
        }
        if (v == null && !isEmpty()) {
            v = values().stream().filter(x -> x != null).findFirst().orElse(null);
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String getDefaultItem() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
