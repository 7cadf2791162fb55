// Stand-in for the host platform's permission service (kd.bos): the names of its buttons used
// in permission logs.
package kd.bos.permission.cache.helper;

public class ConstantsHelper {

    private ConstantsHelper() {
    }

    public static String getSave() {
        return "save";
    }
}
