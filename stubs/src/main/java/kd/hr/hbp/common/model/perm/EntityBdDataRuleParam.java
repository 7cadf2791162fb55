// Stand-in for the HR base platform (kd.hr.hbp): a base-data rule of a role assignment on one entity field.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class EntityBdDataRuleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntityNumber;
    private Long dataRuleId;

    public EntityBdDataRuleParam() {
    }

    public EntityBdDataRuleParam(String appId, String entityNumber, String propKey, String propEntityNumber, Long dataRuleId) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.propKey = propKey;
        this.propEntityNumber = propEntityNumber;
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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntityNumber() {
        return propEntityNumber;
    }

    public void setPropEntityNumber(String propEntityNumber) {
        this.propEntityNumber = propEntityNumber;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    @Override
    public String toString() {
        return "EntityBdDataRuleParam{" + "appId=" + appId + ", " + "entityNumber=" + entityNumber + ", " + "propKey=" + propKey + ", " + "propEntityNumber=" + propEntityNumber + ", " + "dataRuleId=" + dataRuleId + "}";
    }
}
