// Stand-in for the host platform (kd.bos): ids for new rows, from the host's one id sequence.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ORM.create().genLongId(null);
    }

    public static long[] genLongIds(String entityName, int count) {
        return ORM.create().genLongIds(entityName, count);
    }

    public static String[] genStringIds(String entityName, int count) {
        return ORM.create().genStringIds(entityName, count);
    }
}
