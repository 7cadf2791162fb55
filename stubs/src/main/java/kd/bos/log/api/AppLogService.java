// Stand-in for the host platform (kd.bos): the application operation log; each entry is a
// "bos_log" row of the store and a "[log] ..." line of the host log.
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.HostLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppLogService implements ILogService {

    @Override
    public void addLog(AppLogInfo appLogInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("opname", appLogInfo.getOpName());
        log.set("opdescription", appLogInfo.getOpDescription());
        log.set("bizobjid", appLogInfo.getBizObjID());
        log.set("bizappid", appLogInfo.getBizAppID());
        log.set("user", appLogInfo.getUserID());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        HostLog.add("[log] " + appLogInfo.getBizObjID() + " " + appLogInfo.getOpName() + ": " + appLogInfo.getOpDescription());
    }
}
