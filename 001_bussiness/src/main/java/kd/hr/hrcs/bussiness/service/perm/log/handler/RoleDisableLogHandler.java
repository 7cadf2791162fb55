package kd.hr.hrcs.bussiness.service.perm.log.handler;

/**
 * @Description 禁用角色处理日志处理器
 */
public class RoleDisableLogHandler extends RoleStatusConvertLogHandler {
}
