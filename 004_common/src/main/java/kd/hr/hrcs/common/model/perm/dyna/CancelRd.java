package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 撤权信息：ApplyRd 使用的名称，内容同 CancelRecord
 */
public class CancelRd extends CancelRecord {
}
