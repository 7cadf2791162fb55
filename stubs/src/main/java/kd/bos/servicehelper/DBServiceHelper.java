<<<<<<< HEAD
// Stand-in for the host platform (kd.bos): ids from the one id sequence.
package kd.bos.servicehelper;

import kd.bos.host.Ids;
=======
// Stand-in for the host platform (kd.bos): ids for new rows, from the host's one id sequence.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;
>>>>>>> main

public class DBServiceHelper {

    public static long genGlobalLongId() {
<<<<<<< HEAD
        return Ids.next();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.next();
        }
        return ids;
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(Ids.next());
        }
        return ids;
=======
        return ORM.create().genLongId(null);
    }

    public static long[] genLongIds(String entityName, int count) {
        return ORM.create().genLongIds(entityName, count);
    }

    public static String[] genStringIds(String entityName, int count) {
        return ORM.create().genStringIds(entityName, count);
>>>>>>> main
    }
}
