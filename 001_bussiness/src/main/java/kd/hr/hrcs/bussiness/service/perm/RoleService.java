package kd.hr.hrcs.bussiness.service.perm;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Roles: the platform's operation log of a role page (bos_log: operation, business object, app,
 * user, time, description).
 */
public class RoleService {

    /**
     * One helper serves every log this class writes.
     */
    private static final HRBaseServiceHelper OPERATION_LOG_HELPER = new HRBaseServiceHelper("bos_log");

    private RoleService() {
    }

    /** logs that the operation on the business object of the app succeeded */
    public static void commonWriteLog4Success(String opName, String entityNumber, String appId) {
        DynamicObject log = OPERATION_LOG_HELPER.generateEmptyDynamicObject();
        log.set("opname", opName);
        log.set("bizobj", entityNumber);
        log.set("bizapp", appId);
        // The log is recorded for the user of the current request.
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("opdate", new Date());
        // The description is the localised resource text with opName in place of %s.
        log.set("opdescription", String.format(ResManager.loadKDString("%s成功", "RoleService_0", "hrmp-hrcs-business"), opName));
        OPERATION_LOG_HELPER.saveOne(log);
    }
}
