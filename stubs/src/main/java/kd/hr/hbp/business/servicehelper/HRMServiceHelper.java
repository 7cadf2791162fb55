// Stand-in for the HR base platform (kd.hr.hbp): calls a micro-service of an HR app by name (see kd.bos.host.Services).
package kd.hr.hbp.business.servicehelper;

import kd.bos.host.Services;

/**
 * Ignores every cloud and app id, which the platform uses to route the call.
 */
public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName, methodName, params);
    }
}
