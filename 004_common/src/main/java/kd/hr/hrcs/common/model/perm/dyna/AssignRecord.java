/*
 * Describes one assignment entry with the same ten fields as AssignRd: a file id, a String role
 * id, a scheme id, a validity window of two Date values, deal-way and change-type strings, a
 * description, a role entry id and a user id. ApplyRecord keeps a list of these. It is a plain
 * mutable holder: setters store values as given, in any order, with no checks, and every field
 * starts null.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Date;

/**
 * 分配信息
 * notice 有用到userId字段时，请更换多维、动态的底层组件
 */
public class AssignRecord {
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
     * 档案的处理方式
     */
    private String dealWay;
    /**
     * 档案变更动作
     */
    private String fileChangeType;
    /**
     * 操作说明
     */
    private String desc;
    /**
     * 角色条目id
     */
    private Long roleEntryId;
    /**
     * 用户id
     */
    private Long userId;

    /**
     * 获取设置 用户id
     */
    public Long getUserId() {
        return this.userId;
    }


    /**
     * ApplyRecord has no single userId field, so a per-entry user id is carried here; it is stored
     * as given, null included.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * 获取设置 档案id
     */
    public Long getPermFile() {
        return this.permFile;
    }


    public void setPermFile(Long permFile) {
        this.permFile = permFile;
    }

    /**
     * 获取设置 角色ID
     */

    public String getRoleId() {
        return this.roleId;
    }


    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 获取设置 方案id
     */
    public Long getSchemeId() {
        return this.schemeId;
    }


    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * 获取设置 动态授权有效开始时间
     */

    public Date getValidStart() {
        return this.validStart;
    }


    public void setValidStart(Date validStart) {
        // Keeps the caller's Date reference, not a copy, so later changes to that Date object show
        // through; no check orders it against validEnd.
        this.validStart = validStart;
    }

    /**
     * 获取设置 动态授权有效结束时间
     */

    public Date getValidEnd() {
        return this.validEnd;
    }


    public void setValidEnd(Date validEnd) {
        // Like validStart, this is held by reference and not compared with the start.
        this.validEnd = validEnd;
    }

    /**
     * 获取设置 档案的处理方式
     */

    public String getDealWay() {
        return this.dealWay;
    }


    public void setDealWay(String dealWay) {
        this.dealWay = dealWay;
    }

    /**
     * 获取设置 档案变更动作
     */

    public String getFileChangeType() {
        return this.fileChangeType;
    }


    public void setFileChangeType(String fileChangeType) {
        this.fileChangeType = fileChangeType;
    }

    /**
     * 获取设置 操作说明
     */

    public String getDesc() {
        return this.desc;
    }


    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 获取设置 角色条目id
     */
    public Long getRoleEntryId() {
        return this.roleEntryId;
    }


    public void setRoleEntryId(Long roleEntryId) {
        this.roleEntryId = roleEntryId;
    }

    @Override
    public String toString() {
        // Output begins with the label AssignRd, so entries from this class and from AssignRd look
        // alike in logs; dates print through Date.toString in the JVM default time zone.
        return "AssignRd{" +
                "permFile=" + permFile +
                ", roleId='" + roleId + '\'' +
                ", schemeId=" + schemeId +
                ", validStart=" + validStart +
                ", validEnd=" + validEnd +
                ", dealWay='" + dealWay + '\'' +
                ", fileChangeType='" + fileChangeType + '\'' +
                ", desc='" + desc + '\'' +
                ", roleEntryId=" + roleEntryId +
                ", userId=" + userId +
                '}';
    }
}
