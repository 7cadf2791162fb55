// Stand-in for the host platform (kd.bos): the languages of the platform.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public java.util.Locale getLocale() { return java.util.Locale.forLanguageTag(name().replace('_', '-')); }

    public static Lang get() { return kd.bos.context.RequestContext.get().getLang(); }

    public static Lang from(String s) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(s)) return l;
        }
        return zh_CN;
    }
}
