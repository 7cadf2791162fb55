// Stand-in for the host platform (kd.bos): who is calling (user, org, account); one admin user by
// default, set by the launcher or a test.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    public static final long ADMIN_USER_ID = 1L;
    public static final long ROOT_ORG_ID = 100000L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext defaults = new RequestContext();

    private String userId = String.valueOf(ADMIN_USER_ID);
    private String userName = "administrator";
    private long orgId = ROOT_ORG_ID;
    private String accountId = "acct";
    private String tenantId = "tenant";
    private String traceId = UUID.randomUUID().toString();
    private Lang lang = Lang.zh_CN;
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = defaults.copy();
            CURRENT.set(c);
        }
        return c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the context of the current thread (and, for new threads, the default). */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
        defaults = ctx.copy();
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() { return Long.parseLong(userId); }

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public long getOrgId() { return orgId; }

    public void setOrgId(long orgId) { this.orgId = orgId; }

    public String getAccountId() { return accountId; }

    public void setAccountId(String accountId) { this.accountId = accountId; }

    public String getTenantId() { return tenantId; }

    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    public String getTraceId() { return traceId; }

    public Lang getLang() { return lang; }

    public void setLang(Lang lang) { this.lang = lang; }

    public String getClientFullContextPath() { return clientFullContextPath; }

    public void setClientFullContextPath(String p) { this.clientFullContextPath = p; }
}
