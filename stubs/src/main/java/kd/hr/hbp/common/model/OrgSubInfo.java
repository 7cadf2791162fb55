// Stand-in for the HR base platform (kd.hr.hbp): a permitted admin org, whether its sub-orgs are
// permitted too, and the structure project it was granted in.
package kd.hr.hbp.common.model;

import java.io.Serializable;

public class OrgSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;

    private boolean containsSub;

    private Long structProjectId;

    private String longStructNumber;

    private String structNumber;

    public OrgSubInfo(Long orgId, boolean containsSub) {
        this.orgId = orgId;
        this.containsSub = containsSub;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }
}
