// Stand-in for the host platform (kd.bos): resource texts; the text given in the code is the text used.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text != null && args != null && args.length > 0) {
            try {
                return String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
