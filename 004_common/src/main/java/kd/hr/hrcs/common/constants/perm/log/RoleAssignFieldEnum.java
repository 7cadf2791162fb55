/*
 * Seven field codes for role assignment records, each with a multilingual label. Each constant
 * stores a code string identical to its own name and a MultiLangEnumRoleAssign built from a
 * default text, a resource key and a project name. getDescription turns the label into display
 * text when asked.
 */
package kd.hr.hrcs.common.constants.perm.log;

public enum RoleAssignFieldEnum {
    /**
     * Resource keys follow declaration order from RoleAssignFieldEnum_0 to RoleAssignFieldEnum_6,
     * and each key is distinct.
     */
    number("number", new MultiLangEnumRoleAssign("工号", "RoleAssignFieldEnum_0", "hrmp-hrcs-common")),
    name("name", new MultiLangEnumRoleAssign("姓名", "RoleAssignFieldEnum_1", "hrmp-hrcs-common")),
    hrbu("hrbu", new MultiLangEnumRoleAssign("HR管理组织", "RoleAssignFieldEnum_2", "hrmp-hrcs-common")),
    rolenumber("rolenumber", new MultiLangEnumRoleAssign("角色编码", "RoleAssignFieldEnum_3", "hrmp-hrcs-common")),
    rolename("rolename", new MultiLangEnumRoleAssign("角色名称", "RoleAssignFieldEnum_4", "hrmp-hrcs-common")),
    dataproperty("dataproperty", new MultiLangEnumRoleAssign("角色成员范围属性", "RoleAssignFieldEnum_5", "hrmp-hrcs-common")),
    effectivedaterange("effectivedaterange", new MultiLangEnumRoleAssign("有效期", "RoleAssignFieldEnum_6", "hrmp-hrcs-common"));
    private String code;
    private MultiLangEnumRoleAssign description;

    RoleAssignFieldEnum(String code, MultiLangEnumRoleAssign description) {
        this.code = code;
        this.description = description;
    }

    //get and set
    public String getCode() {
        return code;
    }
    /**
     * An enum constant is a single shared instance, so a code set here is seen by every later
     * caller of getCode.
     */
    public void setCode(String code) {
        this.code = code;
    }
    /**
     * Calls loadKDString on the stored description each time; this enum caches nothing. A null
     * passed to setDescription would make this call throw NullPointerException.
     */
    public String getDescription() {
        return description.loadKDString();
    }
    public void setDescription(MultiLangEnumRoleAssign description) {
        this.description = description;
    }
}
