/*
 * Handles role-status change logs by passing the log record unchanged to
 * PermLogRoleStatusServiceHelper.processPermLogMsg, keeping no state of its own.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogHandler;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogRoleStatusServiceHelper;

/**
 * <p>角色状态变更处理器</p>
 * <p>{@link PermLogHandler}</p>
 */
public class RoleStatusConvertLogHandler extends PermLogHandler {

    @Override
    public void doHandler(DynamicObject permLog) {
        PermLogRoleStatusServiceHelper.processPermLogMsg(permLog);
    }
}
