// Stand-in for the HR base platform (kd.hr.hbp): one row of a batch role assignment to users.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class UserRoleBatchAssignBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long orgId;
    private String roleNumber;
    private Date validStart;
    private Date validEnd;
    private boolean customData;
    private Long creatorId;
    private Map<Long, UserBucaPermDataParam> bucaPermData;

    public UserRoleBatchAssignBean() {
    }

    public UserRoleBatchAssignBean(Long userId, Long orgId, String roleNumber, Date validStart, Date validEnd, boolean customData, Long creatorId) {
        this.userId = userId;
        this.orgId = orgId;
        this.roleNumber = roleNumber;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customData = customData;
        this.creatorId = creatorId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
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

    public boolean isCustomData() {
        return customData;
    }

    public void setCustomData(boolean customData) {
        this.customData = customData;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public void setBucaPermData(Map<Long, UserBucaPermDataParam> bucaPermData) {
        this.bucaPermData = bucaPermData;
    }

    @Override
    public String toString() {
        return "UserRoleBatchAssignBean{" + "userId=" + userId + ", " + "orgId=" + orgId + ", " + "roleNumber=" + roleNumber + ", " + "validStart=" + validStart + ", " + "validEnd=" + validEnd + ", " + "customData=" + customData + ", " + "creatorId=" + creatorId + ", " + "bucaPermData=" + bucaPermData + "}";
    }
}
