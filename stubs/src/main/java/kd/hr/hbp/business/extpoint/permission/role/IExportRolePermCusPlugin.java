// Stand-in for the HR base platform (kd.hr.hbp): extension point of the role member export that
// narrows the exported user-role relations.
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.orm.query.QFilter;

public interface IExportRolePermCusPlugin {

    /** A filter on the exported user-role relations (hrcs_userrolerelat); null adds none. */
    QFilter buildPermFileFilter();
}
