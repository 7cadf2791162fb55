/*
 * Identifies a role whose organization scope is affected by a dimension setting: the role id, the
 * business unit id, the dimension id it was assigned by, and the function tag that scopes it. Both
 * id fields are primitive longs, so an unset value reads 0, while roleId and opType are Strings
 * and stay null until set.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

public class DimRoleInfoModel implements Serializable {
    private static final long serialVersionUID = 1437967074228121656L;
    /**
     * 角色ID
     */
    private String roleId;
    /**
     * 业务单元ID
     */
    private long buId;
    /**
     * 按分组或多个维度分配的组织运营视角ID
     */
    private long dimensionId;

    /**
     * 功能标识，按功能控制角色组织范围的功能
     */
    private String opType;


    public DimRoleInfoModel() {
    }

    /**
     * buId and dimensionId are both long, so swapping them still compiles.
     */
    public DimRoleInfoModel(String roleId, long buId, long dimensionId, String opType) {
        this.roleId = roleId;
        this.buId = buId;
        this.dimensionId = dimensionId;
        this.opType = opType;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public long getBuId() {
        return buId;
    }

    public void setBuId(long buId) {
        this.buId = buId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
