// Stand-in for the host platform (kd.bos): the developer portal's helper for the app a form
// belongs to (the "bizappid" of its bos_formmeta row).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the app of the form with that number, or null when the form is unknown. */
    public static String getAppIdByFormNum(String formNum) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter[]{new QFilter("number", "=", formNum)});
        return form == null ? null : form.getString("bizappid");
    }
}
