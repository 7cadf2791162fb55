// Stand-in for the host platform (kd.bos): the cloud an app belongs to (the "bizcloud" reference of
// its bos_devportal_bizapp row), as the micro-service "BizCloudService".
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudService {

    /** The app's cloud row, or null when the app or its cloud is unknown. */
    public DynamicObject getBizCloudByAppID(String appId) {
        if (appId == null) {
            return null;
        }
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null || app.getDynamicObjectType().getProperty("bizcloud") == null ? null : app.getDynamicObject("bizcloud");
    }
}
