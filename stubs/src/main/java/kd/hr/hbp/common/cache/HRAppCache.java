// Stand-in for the HR base platform (kd.hr.hbp): one application cache per app name.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, name -> new HRAppCacheImpl());
    }
}
