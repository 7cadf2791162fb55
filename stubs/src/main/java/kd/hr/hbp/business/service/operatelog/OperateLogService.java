// Stand-in for the HR base platform (kd.hr.hbp): the business operation log; each entry is kept
// as a row of bos_log_operation (operation name, description, business object, app, user, time).
package kd.hr.hbp.business.service.operatelog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperateLogService {

    private OperateLogService() {
    }

    public static void commonWriteLog(String opName, String opDescription, String entityNumber, String appId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_log_operation");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("bizobjid", entityNumber);
        log.set("bizappid", appId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        helper.saveOne(log);
    }
}
