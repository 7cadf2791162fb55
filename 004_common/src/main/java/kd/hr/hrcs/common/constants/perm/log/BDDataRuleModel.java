/*
 * Carries one field-level data rule reference for permission logging: the application, entity and
 * field it belongs to, plus the rule id now in force and the one it replaced. Callers build it
 * with the five-argument constructor and, when a change is being logged, set the previous rule id
 * separately. Both ids are primitive longs, so an id that was never set reads as 0 rather than
 * null.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

public class BDDataRuleModel implements Serializable {

    /**
     * Fixed stream identifier; changing it makes instances serialized before the change fail to
     * deserialize.
     */
    private static final long serialVersionUID = 5089140233037742699L;

    private String appId;
    private String entityNum;
    private String fieldNumber;
    private String fieldName;
    private long dataRuleId;
    /**
     * Neither constructor sets this, so it stays 0 until setBeforeDataRuleId is called.
     */
    private long beforeDataRuleId;

    public long getBeforeDataRuleId() {
        return beforeDataRuleId;
    }

    public void setBeforeDataRuleId(long beforeDataRuleId) {
        this.beforeDataRuleId = beforeDataRuleId;
    }

    public BDDataRuleModel() {
    }

    public BDDataRuleModel(String appId, String entityNum, String fieldNumber, String fieldName, long dataRuleId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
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

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
