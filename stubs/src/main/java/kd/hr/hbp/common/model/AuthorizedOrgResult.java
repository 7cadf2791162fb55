// Stand-in for the HR base platform (kd.hr.hbp): the admin orgs a user may use: all, or these.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;

    private final List<Long> hasPermOrgs;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public static AuthorizedOrgResult allOrg() {
        return new AuthorizedOrgResult(true, new ArrayList<>());
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    @Override
    public String toString() {
        return "AuthorizedOrgResult{hasAllOrgPerm=" + hasAllOrgPerm + ", hasPermOrgs=" + hasPermOrgs + "}";
    }
}
