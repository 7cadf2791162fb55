package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * One function permission of a role: application, business object and permission item.
 */
public class RoleFuncInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The three values are final and have no getters; they are fixed at construction.
     */
    private final String appId;
    private final String entityNum;
    private final String permItemId;

    public RoleFuncInfo(String appId, String entityNum, String permItemId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

}
