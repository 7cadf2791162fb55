// Stand-in for the host platform (kd.bos): the languages and the current one (zh_CN by default,
// settable with the system property "lang").
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    zh_TW(Locale.TRADITIONAL_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        String name = System.getProperty("lang");
        if (name != null) {
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(name)) {
                    return lang;
                }
            }
        }
        return zh_CN;
    }

    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(name)) {
                return lang;
            }
        }
        return null;
    }
}
