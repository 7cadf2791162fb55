// Stand-in for the HR base platform (kd.hr.hbp): extension point that adds filters to the list
// of a role's members.
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IRoleMemCusListPlugin {

    /** Extra filters on the role's member rows; null adds none. */
    List<QFilter> filterRoleMemList();
}
