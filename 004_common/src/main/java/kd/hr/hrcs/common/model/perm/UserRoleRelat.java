/*
 * Value object for one user-role relation row that a dynamic scheme may cancel; it is filled
 * through the four-argument constructor or setters, and the cancel reason is set afterwards.
 * Equality and hashing use only id, so in a set or map two objects for the same row collapse into
 * one whatever their other fields. All objects whose id is null equal each other.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A user-role relation (hrcs_userrolerelat row) a dynamic scheme may cancel, with the reason.
 */
public class UserRoleRelat implements Serializable {

    private static final long serialVersionUID = -6902175409138164511L;

    private Long id;

    private Long permFileId;

    private Long userId;

    private String roleId;

    private Long schemeId;

    private String assignType;

    /**
     * Boxed, so it may be null, and a caller that tests it as a boolean would unbox it and get a
     * NullPointerException.
     */
    private Boolean customRange;

    private Date validStart;

    private Date validEnd;

    private String cancelReason;

    public UserRoleRelat() {
    }

    /**
     * Leaves schemeId, assignType, customRange, the validity dates and cancelReason null for the
     * setters to fill.
     */
    public UserRoleRelat(Long id, Long permFileId, Long userId, String roleId) {
        this.id = id;
        this.permFileId = permFileId;
        this.userId = userId;
        this.roleId = roleId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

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

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public Boolean getCustomRange() {
        return customRange;
    }

    public void setCustomRange(Boolean customRange) {
        this.customRange = customRange;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        // Stores the caller's Date instance itself, so later changes to that Date show here.
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a
        // UserRoleRelat even when the ids match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only id counts: two objects for relation id 10 with different cancel reasons are equal.
        return Objects.equals(id, ((UserRoleRelat) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Leaves out assignType, customRange and the validity dates.
        return "UserRoleRelat{id=" + id + ", permFileId=" + permFileId + ", userId=" + userId + ", roleId=" + roleId
                + ", schemeId=" + schemeId + ", cancelReason=" + cancelReason + "}";
    }
}
