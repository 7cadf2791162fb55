// Stand-in for the host platform (kd.bos): the developer portal's helper for the cloud an app
// belongs to (the "bizcloud" reference of its bos_devportal_bizapp row).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.BizCloudService;

public class BizCloudServiceHelp {

    private BizCloudServiceHelp() {
    }

    /** The app's cloud row, or null when the app or its cloud is unknown. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        return new BizCloudService().getBizCloudByAppID(appId);
    }
}
