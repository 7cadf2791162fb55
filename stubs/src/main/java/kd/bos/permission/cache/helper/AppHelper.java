// Stand-in for the host platform's permission service (kd.bos): business apps and their clouds on
// the store (bos_devportal_bizapp: name, bizcloud -> number, name).
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppHelper {

    private AppHelper() {
    }

    /** app id -> app name, every app. */
    public static Map<String, String> getAllAppIdNameMap() {
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,name", new QFilter[0])) {
            result.put(app.getString("id"), app.getString("name"));
        }
        return result;
    }

    /** app id -> "cloudId|cloudNumber|cloudName" of the given apps (every app when null). */
    public static Map<String, String> getAppCloudInfo(Set<String> appIds) {
        QFilter[] filters = appIds == null ? new QFilter[0] : new QFilter[] {new QFilter("id", "in", appIds)};
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp",
            "id,bizcloud,bizcloud.number,bizcloud.name", filters)) {
            String cloudId = app.getString("bizcloud");
            if (cloudId != null && !cloudId.isEmpty() && !"0".equals(cloudId)) {
                result.put(app.getString("id"),
                    cloudId + "|" + app.getString("bizcloud.number") + "|" + app.getString("bizcloud.name"));
            }
        }
        return result;
    }
}
