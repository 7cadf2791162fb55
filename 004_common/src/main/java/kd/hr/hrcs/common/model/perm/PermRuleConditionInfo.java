/*
 * Bundles a list of conditions with a type and a text form of the expression that combines them;
 * the class holds no logic.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.List;

public class PermRuleConditionInfo {
    /**
     * Null until set, and the setter keeps the caller's list rather than a copy. Unlike its
     * neighbours, this class is not Serializable.
     */
    private List<PermConditionInfo> conditionList;

    private String conditionExpressType;

    private String conditionExpressStr;

    public List<PermConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<PermConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public String getConditionExpressType() {
        return conditionExpressType;
    }

    public void setConditionExpressType(String conditionExpressType) {
        this.conditionExpressType = conditionExpressType;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }
}
