// Stand-in for the host platform's permission service (kd.bos): its permission caches. This
// stand-in caches nothing (every check reads the store), so there is nothing to drop.
package kd.bos.permission.cache;

public class CacheMrg {

    private CacheMrg() {
    }

    public static void clearAllCache() {
        // nothing is cached
    }
}
