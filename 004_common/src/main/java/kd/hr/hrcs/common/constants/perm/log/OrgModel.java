/*
 * Serializable holder that pairs an organization's id and name with a buCaFuncId and a flag for
 * whether sub-organizations are included. It has no behaviour beyond plain getters and setters.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;

/**
 * 角色维度信息更新Model
 */
public class OrgModel implements Serializable {

    private static final long serialVersionUID = -1421554878285061659L;
    private Long orgId;
    private String orgName;
    private Long buCaFuncId;
    private boolean containsSub;

    /**
     * The arguments come in the order orgId, buCaFuncId, orgName, containsSub, which differs from
     * the field order. The first two are both Long, so swapping them still compiles.
     */
    public OrgModel(Long orgId, Long buCaFuncId, String orgName, boolean containsSub) {
        this.orgId = orgId;
        this.buCaFuncId = buCaFuncId;
        this.orgName = orgName;
        this.containsSub = containsSub;
    }

    /**
     * Leaves both ids and the name null, and containsSub false, until the setters run.
     */
    public OrgModel() {

    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean getContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
