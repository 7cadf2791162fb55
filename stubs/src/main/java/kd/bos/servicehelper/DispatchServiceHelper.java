// Stand-in for the host platform (kd.bos): calls a micro-service of an app by name (see kd.bos.host.Services).
package kd.bos.servicehelper;

import kd.bos.host.Services;

public class DispatchServiceHelper {
    /**
     * This stub ignores cloudId and appId; the platform uses them to reach that app's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }

    public static <T> T invokeService(String factoryName, String appId, String serviceName, String methodName, Object... params) {
        @SuppressWarnings("unchecked")
        T t = (T) Services.invoke(serviceName, methodName, params);
        return t;
    }
}
