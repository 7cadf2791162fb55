/*
 * Mutable holder for one revocation: the permission file, role, scheme and user, the dynamic
 * grant's validity window, an operation note and the reason. CancelRd extends it without adding
 * fields. There is no equals or hashCode override, so two records are equal only when they are the
 * same object.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Date;

/**
 * 撤权信息
 */
public class CancelRecord {

    /**
     * 档案id
     */
    private Long permFile;

    /**
     * 角色ID
     */
    private String roleId;

    /**
     * 方案id
     */
    private Long schemeId;

    /**
     * 动态授权有效开始时间
     */
    private Date validStart;

    /**
     * 动态授权有效结束时间
     */
    private Date validEnd;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 操作说明
     */
    private String desc;

    /**
     * 撤权原因
     */
    private String reason;

    public Long getPermFile() {
        return this.permFile;
    }

    public void setPermFile(Long permFile) {
        this.permFile = permFile;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getSchemeId() {
        return this.schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Date getValidStart() {
        return this.validStart;
    }

    public void setValidStart(Date validStart) {
        // Stores the given Date instance without a copy, so changes the caller makes later show in
        // this record; the same holds for validEnd.
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return this.validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null' and an empty
        // one as '', which keeps the two apart in logs.
        return "CancelRecord{permFile=" + permFile + ", roleId='" + roleId + "', schemeId=" + schemeId
                + ", validStart=" + validStart + ", validEnd=" + validEnd + ", userId=" + userId
                + ", desc='" + desc + "', reason='" + reason + "'}";
    }
}
