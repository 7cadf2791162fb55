// Stand-in for the host platform (kd.bos): hands out the host's services by interface
// (registered in metadata/service/<InterfaceSimpleName>.json, see kd.bos.host.Services).
package kd.bos.service;

import kd.bos.host.Services;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        return type.cast(Services.instance(type.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        return Services.instance(serviceName);
    }
}
