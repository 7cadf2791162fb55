// Stand-in for the host platform (kd.bos): the permission module's form helper: the names of the
// business objects in the user's language (t_meta_entitydesign and its _l table).
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormHelper {

    /** entity number -> its name in the language (else its design name) */
    public static Map<String, String> getAllEntityNameMap(String lang) {
        return DB.query(DBRoute.meta, "select e.fnumber, coalesce(l.fname, e.fname) from t_meta_entitydesign e "
                + "left join t_meta_entitydesign_l l on l.fid = e.fid and l.flocaleid = ?", new Object[]{lang}, rs -> {
                    Map<String, String> names = new HashMap<>();
                    while (rs.next()) {
                        names.put(rs.getString(1), rs.getString(2));
                    }
                    return names;
                });
    }
}
