package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * A user's relation to a role: the relation id, whether the relation carries its own (custom)
 * data permission, and whether the role's data ranges are intersected.
 */
public class UserRoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * userId, roleId and relatId are null until set.
     */
    private Long userId;
    private String roleId;
    private Long relatId;
    private boolean customenable;
    private boolean dataIntersection;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getRelatId() {
        return relatId;
    }

    public void setRelatId(Long relatId) {
        this.relatId = relatId;
    }

    /**
     * Named getCustomenable with a get-prefix even though the field is a primitive boolean; it
     * returns false until set.
     */
    public boolean getCustomenable() {
        return customenable;
    }

    public void setCustomenable(boolean customenable) {
        this.customenable = customenable;
    }

    public boolean isDataIntersection() {
        return dataIntersection;
    }

    /**
     * Both setIntersection overloads write dataIntersection, so the last call wins.
     */
    public void setIntersection(boolean dataIntersection) {
        this.dataIntersection = dataIntersection;
    }

    /** The role's isintersection as stored: "1" or "2" intersect the ranges. */
    public void setIntersection(String isIntersection) {
        // For example, "1" or "2" give true, while "0" or null give false; calling equals on the
        // literals keeps null from throwing.
        this.dataIntersection = "1".equals(isIntersection) || "2".equals(isIntersection);
    }
}
