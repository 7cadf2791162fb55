/*
 * Holds one base-data rule entry: the business object, the rule id and the property it is bound
 * to. RoleDataRuleMainModel keeps these in its bdDataRuleMap, and a role's RoleDataPermModel
 * reaches that map through appEntity2DataRules.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * A base-data rule on one property of a business object: the property key and the entity it
 * refers to.
 */
public class RoleBdDataRuleEntryModel implements Serializable {
    /**
     * Fixed at 1; changing it stops instances serialized earlier from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String businessObject;
    private String dataRuleId;
    private String property;
    private String propertyNum;

    /**
     * Leaves every field null until the setters fill it.
     */
    public RoleBdDataRuleEntryModel() {
    }

    /**
     * All four parameters are Strings in the order businessObject, dataRuleId, property,
     * propertyNum, so swapped arguments still compile.
     */
    public RoleBdDataRuleEntryModel(String businessObject, String dataRuleId, String property, String propertyNum) {
        this.businessObject = businessObject;
        this.dataRuleId = dataRuleId;
        this.property = property;
        this.propertyNum = propertyNum;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyNum() {
        return propertyNum;
    }

    public void setPropertyNum(String propertyNum) {
        this.propertyNum = propertyNum;
    }
}
