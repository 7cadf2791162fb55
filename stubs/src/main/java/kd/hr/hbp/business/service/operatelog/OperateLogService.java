// Stand-in for the HR base platform (kd.hr.hbp): the operation log; each entry is a row of "hbp_operatelog"
// in the store (and a "[log] ..." line of the host log, so a run can print it).
package kd.hr.hbp.business.service.operatelog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.HostLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperateLogService {

    public static void commonWriteLog(String opName, String opDescription, String entityNumber, String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("hbp_operatelog");
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("bizobjid", entityNumber);
        log.set("bizappid", appId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        HostLog.add("[log] " + entityNumber + " " + opName + ": " + opDescription);
    }
}
