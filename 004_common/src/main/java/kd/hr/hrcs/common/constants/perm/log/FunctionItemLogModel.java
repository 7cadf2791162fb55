/*
 * Identifies one business function for a log entry by its function id, application and entity
 * number, all Strings that are null when the no-argument constructor is used.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

/**
 * 业务功能日志model
 */
public class FunctionItemLogModel implements Serializable {

    private static final long serialVersionUID = 1821960179866411500L;
    private String permItemId;
    private String appId;
    private String entityNum;

    public FunctionItemLogModel() {

    }

    /**
     * Order here is permItemId first, while the function-level data rule model takes appId first;
     * all three are Strings, so a mix-up compiles silently.
     */
    public FunctionItemLogModel(String permItemId, String appId, String entityNum) {
        this.permItemId = permItemId;
        this.appId = appId;
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }
}
