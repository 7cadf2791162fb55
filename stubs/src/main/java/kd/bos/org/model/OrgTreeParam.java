// Stand-in for the host platform (kd.bos): which org view (structure) a tree of orgs is read from.
package kd.bos.org.model;

import java.io.Serializable;

public class OrgTreeParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orgViewNumber;
    private long orgViewId;
    private boolean includeDisable;
    private boolean includeFreeze;

    public String getOrgViewNumber() { return orgViewNumber; }

    public void setOrgViewNumber(String orgViewNumber) { this.orgViewNumber = orgViewNumber; }

    public long getOrgViewId() { return orgViewId; }

    public void setOrgViewId(long orgViewId) { this.orgViewId = orgViewId; }

    public boolean isIncludeDisable() { return includeDisable; }

    public void setIncludeDisable(boolean includeDisable) { this.includeDisable = includeDisable; }

    public boolean isIncludeFreeze() { return includeFreeze; }

    public void setIncludeFreeze(boolean includeFreeze) { this.includeFreeze = includeFreeze; }
}
