// Stand-in for the host platform's licence service (kd.bos): no licence can be had here, so
// every request for one is refused.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /**
     * Would give the users the licence groups of the given applications' business objects
     * (app id -> entity numbers). Always refused.
     */
    public static LicenseCheckResult addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntity) {
        return new LicenseCheckResult(false, "No licence is available.");
    }
}
