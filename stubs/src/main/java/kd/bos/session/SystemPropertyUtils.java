// Stand-in for the host platform (kd.bos): tenant settings; here read from Java system properties.
package kd.bos.session;

public class SystemPropertyUtils {

    /**
     * The setting for the tenant: the system property "key" (a tenant-specific
     * "tenantId.key" wins when set).
     */
    public static String getProptyByTenant(String key, String tenantId) {
        String specific = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        return specific != null ? specific : System.getProperty(key);
    }
}
