package kd.hr.hrcs.common.model.perm.dyna;

import java.io.Serializable;
import java.util.Date;

/**
 * A role a dynamic scheme took away from a user: which scheme, role and permission file, the
 * validity the relation had, and why.
 */
public class CancelRecord implements Serializable {

    private static final long serialVersionUID = 3390567812245360918L;

    private Long schemeId;

    private Long userId;

    private String roleId;

    private Long permFile;

    private Date validStart;

    private Date validEnd;

    private String reason;

    private String desc;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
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

    public Long getPermFile() {
        return permFile;
    }

    public void setPermFile(Long permFile) {
        this.permFile = permFile;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "CancelRecord{schemeId=" + schemeId + ", userId=" + userId + ", roleId=" + roleId + ", permFile="
                + permFile + ", reason=" + reason + "}";
    }
}
