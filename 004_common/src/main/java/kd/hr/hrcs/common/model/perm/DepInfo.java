/*
 * Holds a department id, its bu id and the result of a rule match with its message, and can be
 * copied with clone.
 */
package kd.hr.hrcs.common.model.perm;

/**
 * 部门信息
 */
public class DepInfo implements Cloneable{
    private Long depId;

    private Long buId;

    /**
     * Primitive, so it reads as false until set, and the getter never returns null.
     */
    private boolean isMatchRule;

    private String matchRuleMsg;

    public Long getDepId() {
        return depId;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public Long getBuId() {
        return buId;
    }

    public void setBuId(Long buId) {
        this.buId = buId;
    }

    public Boolean getIsMatchRule() {
        return isMatchRule;
    }

    /**
     * The argument is unboxed into the primitive field, so it must not be null.
     */
    public void setIsMatchRule(Boolean isMatchRule) {
        this.isMatchRule = isMatchRule;
    }

    public String getMatchRuleMsg() {
        return matchRuleMsg;
    }

    public void setMatchRuleMsg(String matchRuleMsg) {
        this.matchRuleMsg = matchRuleMsg;
    }

    @Override
    public String toString() {
        return "DepInfo{" +
            "depId=" + depId +
            ", buId=" + buId +
            ", isMatchRule=" + isMatchRule +
            ", matchRuleMsg='" + matchRuleMsg + '\'' +
            '}';
    }

    @Override
    public Object clone(){
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError("Can't clone CloneInstance", ex);
        }
    }
}
