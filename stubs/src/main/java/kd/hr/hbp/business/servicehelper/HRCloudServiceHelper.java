// Stand-in for the HR base platform (kd.hr.hbp): the HR clouds among the host's business clouds
// (t_meta_bizcloud): those whose number starts with "HR".
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRCloudServiceHelper {

    public static List<String> getAllHRCloudId() {
        return DB.query(DBRoute.meta, "select fid from t_meta_bizcloud where upper(fnumber) like ? order by fseq, fid",
                new Object[]{"HR%"}, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
    }

    /** the HR cloud ids quoted and comma-separated, for an SQL in-list */
    public static String getAllHRCloudIdInStr() {
        return getAllHRCloudId().stream().map(id -> "'" + id.replace("'", "''") + "'").collect(Collectors.joining(","));
    }

    /** the HR cloud ids, in the clouds' order */
    public static List<String> getAllHRCommonCloudIdsSort() {
        return getAllHRCloudId();
    }

    /** the HR clouds whose permissions are assigned, in ascending order (sequence, then id) */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        return getAllHRCloudId();
    }
}
