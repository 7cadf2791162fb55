// Stand-in for the host platform (kd.bos): the run mode's black lists of apps and clouds, set by
// the settings runmode.app.blacklist and runmode.cloud.blacklist (comma separated ids; empty by default).
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {

    private RunModeServiceHelper() {
    }

    public static String getAppIdFromBlacklist() {
        return System.getProperty("runmode.app.blacklist", "");
    }

    public static String getCloudIdsFromBlackList() {
        return System.getProperty("runmode.cloud.blacklist", "");
    }
}
