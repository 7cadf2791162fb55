// Stand-in for the HR base platform (kd.hr.hbp): extension point of the role member assignment
// screen: changes the permission-file list opened to pick members.
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

public interface IRoleAssignMemCusPlugin {

    /** Changes the parameters of the permission-file list before it opens. */
    default void customPermFileF7(ListShowParameter listShowParameter) {
    }
}
