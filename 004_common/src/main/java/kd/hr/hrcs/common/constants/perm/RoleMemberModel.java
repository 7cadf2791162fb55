/*
 * Groups the members to assign to one role: the role id and its RoleMemberDetailModel entries.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A role with the members to assign to it.
 */
public class RoleMemberModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleId;
    /**
     * Starts as an empty list, so callers can add to getDetails() without a null check; setDetails
     * replaces it and may set null.
     */
    private List<RoleMemberDetailModel> details = new ArrayList<>();

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<RoleMemberDetailModel> getDetails() {
        return details;
    }

    public void setDetails(List<RoleMemberDetailModel> details) {
        this.details = details;
    }
}
