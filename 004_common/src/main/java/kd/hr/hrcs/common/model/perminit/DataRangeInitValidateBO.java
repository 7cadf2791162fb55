/*
 * Serializable carrier for one result of the batch role-configuration upload check: the numbers of
 * roles that failed data-range validation, stored and returned as passed, null until set.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Set;

/**
 * 权限角色配置批量上传校验：数据范围校验错误的角色信息
 */
public class DataRangeInitValidateBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 校验出错的角色编号
     */
    private Set<String> allErrorRoleNumSet;

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
