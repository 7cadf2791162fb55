// Stand-in for the HR base platform (kd.hr.hbp): the HR apps among the host's business apps
// (t_meta_bizapp): those of the HR clouds.
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRAppServiceHelper {

    public static Set<String> getAllHRAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (String cloudId : HRCloudServiceHelper.getAllHRCloudId()) {
            ids.addAll(DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fbizcloudid = ? order by fseq, fid",
                    new Object[]{cloudId}, rs -> {
                        List<String> appIds = new java.util.ArrayList<>();
                        while (rs.next()) {
                            appIds.add(rs.getString(1));
                        }
                        return appIds;
                    }));
        }
        return ids;
    }
}
