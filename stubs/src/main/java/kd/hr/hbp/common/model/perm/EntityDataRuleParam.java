// Stand-in for the HR base platform (kd.hr.hbp): a data rule of a role assignment on one entity and permission item.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class EntityDataRuleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String permItemId;
    private Long dataRuleId;

    public EntityDataRuleParam() {
    }

    public EntityDataRuleParam(String appId, String entityNumber, String permItemId, Long dataRuleId) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
        this.dataRuleId = dataRuleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    @Override
    public String toString() {
        return "EntityDataRuleParam{" + "appId=" + appId + ", " + "entityNumber=" + entityNumber + ", " + "permItemId=" + permItemId + ", " + "dataRuleId=" + dataRuleId + "}";
    }
}
