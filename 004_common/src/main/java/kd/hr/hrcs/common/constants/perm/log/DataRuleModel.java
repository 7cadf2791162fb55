/*
 * Carries one function-level data rule reference for permission logging: the application, entity
 * and business function id, plus the current rule id and the one it replaced. It keys on
 * permItemId instead of a field. The constructor leaves beforeDataRuleId unset, and as a primitive
 * long it reads 0 until setBeforeDataRuleId is called.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

public class DataRuleModel implements Serializable {
    private static final long serialVersionUID = -4681064392953180766L;

    private String appId;
    private String entityNum;
    private String permItemId;
    private long dataRuleId;
    private long beforeDataRuleId;

    public long getBeforeDataRuleId() {
        return beforeDataRuleId;
    }

    public void setBeforeDataRuleId(long beforeDataRuleId) {
        this.beforeDataRuleId = beforeDataRuleId;
    }

    public DataRuleModel() {
    }

    /**
     * Parameter order is appId, entityNum, permItemId; all three are Strings, so swapped arguments
     * still compile.
     */
    public DataRuleModel(String appId, String entityNum, String permItemId, long dataRuleId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
        this.dataRuleId = dataRuleId;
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
