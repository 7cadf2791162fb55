package kd.hr.hrcs.common.constants.perm.log;

/**
 * A role affected by a change of a base-data rule: the application, entity type and field the rule is used for, and the role's id, name and number.
 */
public class BDDataRuleLogRoleModel {

    /**
     * This plain bean has only the default constructor, so every field is null until its setter
     * runs.
     */
    private String app;

    private String entityType;

    private String field;

    /**
     * field and fieldName are set separately, and nothing here keeps them in step.
     */
    private String fieldName;

    private String roleNum;

    private String roleName;

    /**
     * roleNumDisplay is stored apart from roleNum and is not derived from it here.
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

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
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
