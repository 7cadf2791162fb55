// Stand-in for the host platform (kd.bos): the developer portal's business apps (bos_devportal_bizapp
// rows of the store), as the micro-service "BizAppService".
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppService {

    /** The id of the app with that number, or null. */
    public String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
