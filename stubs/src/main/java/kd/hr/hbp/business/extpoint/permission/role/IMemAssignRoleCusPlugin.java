// Stand-in for the HR base platform (kd.hr.hbp): extension point that adjusts the role list a
// member is assigned roles from.
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

public interface IMemAssignRoleCusPlugin {

    /** Adjusts the role list's show parameter (filters, caption ...) before it opens. */
    default void customRoleF7(ListShowParameter showParameter) {
    }
}
