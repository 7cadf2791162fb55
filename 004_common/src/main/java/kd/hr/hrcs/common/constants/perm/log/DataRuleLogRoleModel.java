package kd.hr.hrcs.common.constants.perm.log;

/**
 * A role affected by a change of a data rule: the application, entity type and permission item the rule is used for, and the role's id, name and number.
 */
public class DataRuleLogRoleModel {

    /**
     * Only the default constructor exists, so every field is null until its setter runs.
     */
    private String app;

    private String entityType;

    /**
     * This holds a single permission item as one string, whereas RoleDataRuleEntryModel holds a
     * list.
     */
    private String permItem;

    private String roleNum;

    private String roleName;

    /**
     * roleNumDisplay is set independently of roleNum; nothing derives one from the other.
     */
    private String roleNumDisplay;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleNumDisplay() {
        return roleNumDisplay;
    }

    public void setRoleNumDisplay(String roleNumDisplay) {
        this.roleNumDisplay = roleNumDisplay;
    }
}
