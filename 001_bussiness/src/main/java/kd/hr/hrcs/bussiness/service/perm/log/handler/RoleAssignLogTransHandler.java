/*
 * Routes a role-assignment log record to the add or modify handler according to the operation type
 * stored in its after snapshot. The two delegates are held in static fields and shared by every
 * call.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogHandler;
import kd.hr.hrcs.common.constants.perm.HRPermLogConst;

/**
 * @Description: 角色分配日志按操作类型转交处理类
 */
public class RoleAssignLogTransHandler extends RoleAssignLogHandler implements HRPermLogConst {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignLogTransHandler.class);
    private static RoleAssignAddLogHandler roleAssignAddLogHandler = new RoleAssignAddLogHandler();
    private static RoleAssignModifyLogHandler roleAssignModifyLogHandler =new RoleAssignModifyLogHandler();

    @Override
    public void doHandler(DynamicObject dyn) {
        try {
            // Only the operation type is read here; the chosen delegate parses afteropdata again
            // on its own.
            String afterOpData = dyn.getString("afteropdata");
            UserRoleAssignParam afterRoleAssignInfo = SerializationUtils.fromJsonString(afterOpData, UserRoleAssignParam.class);
            String obType = afterRoleAssignInfo.getObType();
            // Only "userRoleAdd" and "userRoleModify" are dispatched; for any other obType nothing
            // is written and the record is not saved here.
            if (HRStringUtils.equals(obType, "userRoleAdd")) {
                roleAssignAddLogHandler.doHandler(dyn);
            } else if (HRStringUtils.equals(obType, "userRoleModify")){
                roleAssignModifyLogHandler.doHandler(dyn);
            }
        } catch (Exception exception) {
            // RoleAssignAddLogHandler catches its own exceptions, so this catch covers reading and
            // parsing afteropdata and anything the modify delegate lets escape.
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAssignLogTransHelper.doHandler error", exception);
        }
    }

}
