// Stand-in for the HR base platform (kd.hr.hbp): a role assigned to a user's permission file, with its validity and data range.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;

public class UserRoleAssignParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long permFileId;
    private String roleId;
    private Date validStart;
    private Date validEnd;
    private Long creatorId;
    private String assignType;
    private boolean customData;
    private PermDataRangeParam dataRangeParam = new PermDataRangeParam();
    private String obType;
    private String pageSource;
    private Long relateId;
    private Long beforeRelateId;
    private Long schemeId;
    private UserRoleAssignParam userRoleAssignParamBefore;

    public UserRoleAssignParam() {
    }

    public UserRoleAssignParam(Long permFileId, String roleId, Date validStart, Date validEnd, Long creatorId) {
        this.permFileId = permFileId;
        this.roleId = roleId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.creatorId = creatorId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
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

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public boolean isCustomData() {
        return customData;
    }

    public void setCustomData(boolean customData) {
        this.customData = customData;
    }

    public PermDataRangeParam getDataRangeParam() {
        return dataRangeParam;
    }

    public void setDataRangeParam(PermDataRangeParam dataRangeParam) {
        this.dataRangeParam = dataRangeParam;
    }

    public String getObType() {
        return obType;
    }

    public void setObType(String obType) {
        this.obType = obType;
    }

    public String getPageSource() {
        return pageSource;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    public Long getBeforeRelateId() {
        return beforeRelateId;
    }

    public void setBeforeRelateId(Long beforeRelateId) {
        this.beforeRelateId = beforeRelateId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public UserRoleAssignParam getUserRoleAssignParamBefore() {
        return userRoleAssignParamBefore;
    }

    public void setUserRoleAssignParamBefore(UserRoleAssignParam userRoleAssignParamBefore) {
        this.userRoleAssignParamBefore = userRoleAssignParamBefore;
    }

    @Override
    public String toString() {
        return "UserRoleAssignParam{" + "permFileId=" + permFileId + ", " + "roleId=" + roleId + ", " + "validStart=" + validStart + ", " + "validEnd=" + validEnd + ", " + "creatorId=" + creatorId + ", " + "assignType=" + assignType + ", " + "customData=" + customData + ", " + "dataRangeParam=" + dataRangeParam + ", " + "obType=" + obType + ", " + "pageSource=" + pageSource + ", " + "relateId=" + relateId + ", " + "beforeRelateId=" + beforeRelateId + ", " + "schemeId=" + schemeId + ", " + "userRoleAssignParamBefore=" + userRoleAssignParamBefore + "}";
    }
}
