/*
 * Holds one row of a role-assignment view for field permission logs, joining a permission file and
 * its organization, a role, the application, entity and field, and the business function. Every
 * field is a String or a boxed Long with no initializer, so any value not set reads as null. The
 * only constructor is the implicit no-argument one, so rows are filled entirely through setters.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * 字段权限-角色分配视图
 *
 */
@SuppressWarnings("serial")
public class DataRuleLogRoleAssignModel {

    // 方案ID
    private Long permFile;

    // 角色ID
    private String role;

    // 角色编码
    private String roleNum;

    // 角色名称
    private String roleName;

    // 是否已取交集
    private String isInterSection;

    // 取交集标签
    private String intersection;

    // 方案组织
    private String permFileOrgNum;

    // 方案组织名称
    private String permFileOrgName;

    // 启用或停用
    private String customEnable;

    // 业务应用
    private String app;

    // 实体ID
    private Long relateId;

    // 实体编号
    private String entityType;

    // 字段标识
    private String fieldKey;

    // 业务功能
    private String permItem;

    // 字段名称
    private String fieldName;

    /**
     * Kept apart from isInterSection: one holds the label text and the other the flag text, both
     * free strings, and nothing here ties their values together.
     */
    public String getIntersection() {
        return intersection;
    }

    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }

    public String getPermFileOrgNum() {
        return permFileOrgNum;
    }

    public void setPermFileOrgNum(String permFileOrgNum) {
        this.permFileOrgNum = permFileOrgNum;
    }

    public String getPermFileOrgName() {
        return permFileOrgName;
    }

    public void setPermFileOrgName(String permFileOrgName) {
        this.permFileOrgName = permFileOrgName;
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

    /**
     * Entity id as a boxed Long, while entityType holds the entity number as text.
     */
    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    /**
     * Enabled state is kept as a String, not a boolean, so its values come from whoever fills the
     * row and are not checked here.
     */
    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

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

    public Long getPermFile() {
        return permFile;
    }

    public void setPermFile(Long permFile) {
        this.permFile = permFile;
    }

    /**
     * The role id is a String while the permission file id is a Long; keep these types when
     * mapping query results, since changing one changes the getter type for every caller.
     */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * The getter is named getIsInterSection, so bean-style introspection sees the property as
     * isInterSection; renaming the method changes that property name.
     */
    public String getIsInterSection() {
        return isInterSection;
    }

    public void setIsInterSection(String isInterSection) {
        this.isInterSection = isInterSection;
    }
}
