package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Which micro-service of a business app is told about signing results
 * (hrcs_econtnotify: cloud, appnum, servname).
 */
public class EContNotifyService {

    private EContNotifyService() {
    }

    /**
     * The name of the notification service the app registered, or null.
     */
    public static String querySignNotifyServName(String cloud, String appNum) {
        DynamicObject row = new HRBaseServiceHelper("hrcs_econtnotify").queryOne("servname",
            new QFilter[] {new QFilter("cloud", "=", cloud), new QFilter("appnum", "=", appNum)});
        // Only servname is read. Without a registration for the cloud and app pair, the answer is
        // null.
        return row == null ? null : row.getString("servname");
    }
}
