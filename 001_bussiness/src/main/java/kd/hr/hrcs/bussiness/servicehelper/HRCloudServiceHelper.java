package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR clouds (development-portal clouds of HR applications) that the permission screens work
 * on, as registered in hrcs_hrcloud (cloud id, display order).
 */
public class HRCloudServiceHelper {

    private HRCloudServiceHelper() {
    }

    /** The ids of all HR clouds. */
    public static Set<String> getAllHRCloudId() {
        // The LinkedHashSet keeps the display order of the list.
        return new LinkedHashSet<>(getAllHRPermCloudOrderByAsc());
    }

    /** The ids of all HR clouds in their display order. */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_hrcloud");
        DynamicObject[] clouds = helper.queryOriginalArray("bizcloud,seq", new QFilter[0], "seq asc");
        List<String> cloudIds = new ArrayList<>(clouds.length);
        for (DynamicObject cloud : clouds) {
            String cloudId = cloud.getString("bizcloud");
            // Rows without a cloud are skipped. A cloud listed twice keeps the place of its lowest
            // seq.
            if (cloudId != null && !cloudId.isEmpty() && !cloudIds.contains(cloudId)) {
                cloudIds.add(cloudId);
            }
        }
        return cloudIds;
    }
}
