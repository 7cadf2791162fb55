/*
 * Serializable row linking a role, given as a String id, to a permission file id. It also holds
 * validity start and end, a data property and its text, a creation time, and the scheme's id,
 * number, name and creator id. All times are Strings, so their format is set by whoever fills the
 * model. It is filled either through the ten-argument constructor or field by field through the
 * setters.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

public class RoleUserFileModel implements Serializable {

    private static final long serialVersionUID = -8671910980657553578L;
    /**
     * 角色
     */
    private String roleId;

    /**
     * 权限文件Id
     */
    private Long permFileId;

    /**
     * 开始时间
     */
    private String startTime;

    /**
     * 结束时间
     */
    private String endTime;

    /**
     * 数据属性
     */
    private String dataProperty;

    /**
     * 数据属性
     */
    private String dataPropertyStr;

    /**
     * 创建时间
     */
    private String createTime;

    /**
     * 职责Id
     */
    private Long schemeId;

    /**
     * 职责名称
     */
    private String schemeName;

    /**
     * 职责编码
     */
    private String schemeNumber;

    /**
     * 职责创建者
     */
    private Long creatorId;

    /**
     * Every field stays null here, including the Long ids, so unboxing getPermFileId, getSchemeId
     * or getCreatorId to long without a null check would throw.
     */
    public RoleUserFileModel() {
    }

    /**
     * Sets ten of the eleven fields; dataPropertyStr stays null until setDataPropertyStr is
     * called. schemeNumber comes before schemeName, the reverse of their field order, and both are
     * Strings, so swapping them compiles silently.
     */
    public RoleUserFileModel(String roleId, Long permFileId, String startTime, String endTime, String dataProperty, String createTime, Long schemeId,
                             String schemeNumber, String schemeName, Long creatorId) {
        this.roleId = roleId;
        this.permFileId = permFileId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dataProperty = dataProperty;
        this.createTime = createTime;
        this.schemeId = schemeId;
        this.schemeNumber = schemeNumber;
        this.schemeName = schemeName;
        this.creatorId = creatorId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDataProperty() {
        return dataProperty;
    }

    public void setDataProperty(String dataProperty) {
        this.dataProperty = dataProperty;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Text form of dataProperty. It is stored independently, so the two can disagree if only one
     * of them is changed.
     */
    public String getDataPropertyStr() {
        return dataPropertyStr;
    }

    public void setDataPropertyStr(String dataPropertyStr) {
        this.dataPropertyStr = dataPropertyStr;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }
}
