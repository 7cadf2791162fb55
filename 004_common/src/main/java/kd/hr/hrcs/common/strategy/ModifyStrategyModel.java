/*
 * Reads, from a loosely typed parameter map, the description of a change to an organization team.
 * It records the team id, whether the parent changed and the new parent id, and whether the
 * organization type changed along with the new and old type ids. After construction the fields are
 * plain mutable properties.
 */
package kd.hr.hrcs.common.strategy;

import java.util.Map;

public class ModifyStrategyModel {
    private Long id;
    private boolean parentChange;
    private Long parentId;
    private boolean orgTypeChange;
    private Long orgTypeId;
    private Long oldOrgTypeId;
    /**
     * Keys that are missing leave the Long fields null and the two flags false. A present value of
     * the wrong type throws ClassCastException; for example, an Integer stored under "orgTeamId"
     * fails the Long cast instead of being widened.
     */
    public ModifyStrategyModel(Map<String, Object> param) {
        this.id = (Long)param.get("orgTeamId");
        Object parentChangeVal = param.get("parentChange");
        // Casting an Object to boolean unboxes through Boolean, so only a Boolean value is
        // accepted here; a string "true" would throw ClassCastException.
        this.parentChange = parentChangeVal == null ? false : (boolean) parentChangeVal;
        // The parent id is read whether or not parentChange is true, so it can be non-null even
        // when no parent change is flagged.
        this.parentId = (Long) param.get("parentOrgTeamId");
        Object orgTypeChangeVal = param.get("orgTypeChange");
        this.orgTypeChange = orgTypeChangeVal == null ? false : (boolean) orgTypeChangeVal;
        this.orgTypeId = (Long) param.get("orgTypeId");
        // The old type id is kept next to the new one so the two can be compared.
        this.oldOrgTypeId = (Long) param.get("oldOrgTypeId");
    }
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public boolean isParentChange() {
        return parentChange;
    }

    public void setParentChange(final boolean parentChange) {
        this.parentChange = parentChange;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    public boolean isOrgTypeChange() {
        return orgTypeChange;
    }

    public void setOrgTypeChange(final boolean orgTypeChange) {
        this.orgTypeChange = orgTypeChange;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(final Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    public Long getOldOrgTypeId() {
        return oldOrgTypeId;
    }

    public void setOldOrgTypeId(final Long oldOrgTypeId) {
        this.oldOrgTypeId = oldOrgTypeId;
    }

    @Override
    public String toString() {
        return "ModifyStrategyModel{" +
                "id=" + id +
                ", parentChange=" + parentChange +
                ", parentId=" + parentId +
                ", orgTypeChange=" + orgTypeChange +
                ", orgTypeId=" + orgTypeId +
                ", oldOrgTypeId=" + oldOrgTypeId +
                '}';
    }
}
