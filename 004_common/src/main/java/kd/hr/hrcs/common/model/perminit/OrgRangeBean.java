/*
 * Serializable record of one organization entry in a batch data-range setup. It ties a function id
 * to an organization id and a flag for whether the range also covers that organization's
 * subordinates.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * 机构数据范围明细（批量初始化）BO
 */
public class OrgRangeBean implements Serializable {
    private static final long serialVersionUID = 1795166628385431552L;
    /**
     * 功能自定义
     */
    private Long bucaFuncId;
    /**
     * 机构id
     */
    private Long orgId;
    /**
     * 是否包含下级
     */
    private boolean includeSub;

    public OrgRangeBean() {
    }

    /**
     * includeSub is a boxed Boolean unboxed into a primitive field, so passing null throws
     * NullPointerException; the no-arg constructor leaves it false.
     */
    public OrgRangeBean(Long bucaFuncId, Long orgId, Boolean includeSub) {
        this.bucaFuncId = bucaFuncId;
        this.orgId = orgId;
        this.includeSub = includeSub;
    }


    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Named getIncludeSub rather than isIncludeSub, so bean tools see it as a getter of a boolean
     * property through the get prefix.
     */
    public boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public void setBucaFuncId(Long bucaFuncId) {
        this.bucaFuncId = bucaFuncId;
    }

    @Override
    public String toString() {
        return "OrgRangeBean{" +
                "bucaFuncId=" + bucaFuncId +
                ", orgId=" + orgId +
                ", includeSub=" + includeSub +
                '}';
    }
}
