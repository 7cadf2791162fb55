/*
 * Mutable value for a user-role relation as the event-driven permission service handles it, filled
 * through setters only. Unlike UserRoleRelat, it compares id, fileId and roleId together, so two
 * objects with the same id but different roles are distinct. userId, assignType and the dates take
 * no part in equality.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A user-role relation as the event-driven permission service handles it: the relation id, the
 * user's permission file, the role, how it was assigned and its validity.
 */
public class UserRoleRelat2 implements Serializable {

    private static final long serialVersionUID = 7712409925508826301L;

    private Long id;

    private Long fileId;

    private Long userId;

    private String roleId;

    private String assignType;

    /**
     * The start and end dates store the caller's Date instances as given, with no copy.
     */
    private Date startDate;

    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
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

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserRoleRelat2 that = (UserRoleRelat2) o;
        // Example: id 5, file 7, role r1 equals id 5, file 7, role r1 with another userId, but not
        // id 5, file 7, role r2.
        return Objects.equals(id, that.id) && Objects.equals(fileId, that.fileId) && Objects.equals(roleId, that.roleId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal objects share a hash; null fields are
        // allowed.
        return Objects.hash(id, fileId, roleId);
    }

    @Override
    public String toString() {
        // Leaves out assignType and both dates.
        return "UserRoleRelat2{id=" + id + ", fileId=" + fileId + ", userId=" + userId + ", roleId=" + roleId + "}";
    }
}
