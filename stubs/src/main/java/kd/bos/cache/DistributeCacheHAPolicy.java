// Stand-in for the host platform (kd.bos): high-availability policy of the distributed cache.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean ha;
    private final boolean local;

    public DistributeCacheHAPolicy(boolean ha, boolean local) {
        this.ha = ha;
        this.local = local;
    }

    public boolean isHa() {
        return ha;
    }

    public boolean isLocal() {
        return local;
    }
}
