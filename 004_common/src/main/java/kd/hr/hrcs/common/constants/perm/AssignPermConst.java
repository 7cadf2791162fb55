package kd.hr.hrcs.common.constants.perm;

/**
 * 分配权限常量
 */
public interface AssignPermConst {
}
