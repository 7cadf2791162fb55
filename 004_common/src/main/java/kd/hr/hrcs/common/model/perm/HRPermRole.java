/*
 * Groups role-user records under a role id, collecting them through the add methods into one list
 * that lasts as long as the role.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HRPermRole implements Serializable {

    private static final long serialVersionUID = -4576521015820894428L;
    private String roleId;
    /**
     * Final and never replaced; duplicates are kept and the order of addition is preserved.
     */
    private final List<HRPermRoleUser> roleUsers = new ArrayList<>();


    public HRPermRole() {
    }

    public HRPermRole(String roleId) {
        this.roleId = roleId;
    }

    public void addPermUser(HRPermRoleUser roleUser) {
        this.roleUsers.add(roleUser);
    }

    public void addPermUsers(List<HRPermRoleUser> roleUsers) {
        this.roleUsers.addAll(roleUsers);
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * Returns the live list, so changes made through it change this role.
     */
    public List<HRPermRoleUser> getRoleUsers() {
        return roleUsers;
    }

}
