// Stand-in for the HR base platform (kd.hr.hbp): the shared cache of an app, by app name.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {

    private static final Map<String, HRAppCacheImpl> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, HRAppCacheImpl::new);
    }
}
