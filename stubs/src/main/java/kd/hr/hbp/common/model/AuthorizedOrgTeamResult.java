// Stand-in for the HR base platform (kd.hr.hbp): the org teams a user may use: all, or per structure
// project the permitted teams.
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;

    private final Map<Long, List<Long>> hasPermOrgTeams;

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm) {
        this(hasAllOrgPerm, new HashMap<>());
    }

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm, Map<Long, List<Long>> hasPermOrgTeams) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeams = hasPermOrgTeams == null ? new HashMap<>() : hasPermOrgTeams;
    }

    public static AuthorizedOrgTeamResult allOrg() {
        return new AuthorizedOrgTeamResult(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeams() {
        return hasPermOrgTeams;
    }
}
