/*
 * Carries one entity data rule of a business object and the permission items it covers.
 * RoleDataRuleMainModel stores these in its dataRuleMap, keyed by rule id.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.List;

/**
 * A data rule of a business object with the permission items it applies to.
 */
public class RoleDataRuleEntryModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String businessObject;
    /**
     * The constructor and setter store the caller's list itself, so later changes to that list
     * show here; it is null after the no-arg constructor.
     */
    private List<String> permItem;
    private String dataRuleId;

    public RoleDataRuleEntryModel() {
    }

    /**
     * The two String parameters are businessObject first and dataRuleId last, so swapping them
     * still compiles.
     */
    public RoleDataRuleEntryModel(String businessObject, List<String> permItem, String dataRuleId) {
        this.businessObject = businessObject;
        this.permItem = permItem;
        this.dataRuleId = dataRuleId;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public List<String> getPermItem() {
        return permItem;
    }

    public void setPermItem(List<String> permItem) {
        this.permItem = permItem;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
