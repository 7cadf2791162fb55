package kd.hr.hrcs.bussiness.service.perm.log.handler;

/**
 * @Description 启用角色处理日志处理器
 */
public class RoleEnableLogHandler extends RoleStatusConvertLogHandler {
}
