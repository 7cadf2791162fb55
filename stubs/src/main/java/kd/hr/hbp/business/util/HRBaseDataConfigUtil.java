// Stand-in for the HR base platform (kd.hr.hbp): the base-data configuration of a form, kept as
// hbp_basedataconfig rows (number = form id, isaudit). A form without a row does not audit.
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    /** Whether edits of this form's data go through audit. */
    public static boolean getAudit(String formId) {
        DynamicObject config = QueryServiceHelper.queryOne("hbp_basedataconfig", "number,isaudit",
                new QFilter[]{new QFilter("number", "=", formId)});
        return config != null && config.getBoolean("isaudit");
    }
}
