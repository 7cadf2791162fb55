// Stand-in for the host platform (kd.bos): the key of an app's system parameters (app id, org).
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    private Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
