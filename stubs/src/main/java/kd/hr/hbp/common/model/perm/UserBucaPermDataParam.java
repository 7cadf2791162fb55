// Stand-in for the HR base platform (kd.hr.hbp): a user's data range in one business unit function: organisations (id -> with subordinates) and dimension groups.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UserBucaPermDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bucaId;
    private Map<Long, Boolean> orgInfos;
    private List<DimGroupParam> userDimGroupData;

    public UserBucaPermDataParam() {
    }

    public UserBucaPermDataParam(Long bucaId) {
        this.bucaId = bucaId;
    }

    public Long getBucaId() {
        return bucaId;
    }

    public void setBucaId(Long bucaId) {
        this.bucaId = bucaId;
    }

    public Map<Long, Boolean> getOrgInfos() {
        return orgInfos;
    }

    public void setOrgInfos(Map<Long, Boolean> orgInfos) {
        this.orgInfos = orgInfos;
    }

    public List<DimGroupParam> getUserDimGroupData() {
        return userDimGroupData;
    }

    public void setUserDimGroupData(List<DimGroupParam> userDimGroupData) {
        this.userDimGroupData = userDimGroupData;
    }

    @Override
    public String toString() {
        return "UserBucaPermDataParam{" + "bucaId=" + bucaId + ", " + "orgInfos=" + orgInfos + ", " + "userDimGroupData=" + userDimGroupData + "}";
    }
}
