/*
 * Serializable snapshot of one role for permission logging. It holds the role's basic attributes
 * as strings, the ids, numbers and names of its group and creating admin group, and nine lists of
 * related models. The lists cover fields, function items, dimensions, data ranges, two kinds of
 * data rules, field permissions, admin scopes and user files. Three coded attributes
 * (roleProperty, roleCBisIntersection and useScope) each have a Str twin holding separate text,
 * and nothing here keeps each pair in step. Every list starts as an empty ArrayList, so a new
 * instance returns non-null lists until a setter passes null.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 角色日志实体类
 */
public class RoleInfoLogModel implements Serializable {

    /**
     * Kept fixed so that serialized forms stay readable across compatible class changes. A
     * different value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4314554871980150381L;

    /**
     * 角色编码
     */
    private String roleNumber;

    /**
     * 角色名称
     */
    private String roleName;

    /**
     * 角色类型  用户唯一 增量；角色唯一 非增量
     */
    private String roleType;

    /**
     * 角色描述
     */
    private String roleRemark;

    /**
     * 角色分组id
     */
    private String roleGroupId;

    /**
     * 角色分组number
     */
    private String roleGroupNumber;

    /**
     * 角色分组name
     */
    private String roleGroupName;

    /**
     * 角色成员范围属性  全体可见 按组可见 按分配者范围可见
     */
    private String roleProperty;

    /**
     * 成员范围授权与被授权者范围关系 是 否
     */
    private String roleCBisIntersection;
    /**
     * 角色成员范围属性
     */
    private String rolePropertyStr;

    /**
     * 角色成员范围关系
     */
    private String roleCBisIntersectionStr;

    /**
     * 使用范围 集团 组织
     */
    private String useScope;

    /**
     * 使用范围
     */
    private String useScopeStr;

    /**
     * 创建角色管理组id
     */
    private Long createAdminGrpId;

    /**
     * 创建角色管理组number
     */
    private String createAdminGrpNumber;

    /**
     * 创建角色管理组名称
     */
    private String createAdminGrpName;

    /**
     * 修改账号
     */
    private String roleModifier;

    /**
     * 修改时间
     */
    private String roleModifyTime;

    /**
     * 角色字段权限model集合
     */
    private List<FieldModel> fieldModelList = new ArrayList<>();

    /**
     * 角色功能权限日志信息集合
     */
    private List<FunctionItemLogModel> functionItemLogModelList = new ArrayList<>();

    /**
     * 角色维度日志信息集合
     */
    private List<RoleDimLogModel> roleDimLogModelList = new ArrayList<>();

    /**
     * 角色数据权限日志信息集合
     */
    private List<DataRangeLogModel> dataRangeLogModelList = new ArrayList<>();

    /**
     * 角色企业数据权限日志信息集合
     */
    private List<BDDataRuleModel> bdDataRuleModelList = new ArrayList<>();

    /**
     * 角色HR数据权限日志信息集合
     */
    private List<DataRuleModel> dataRuleModelList = new ArrayList<>();
    /**
     * 角色字段数据权限日志信息集合
     */
    private List<FieldPermLogModel> fieldPermLogModelList = new ArrayList<>();

    /**
     * 角色维护管理员范围Model集合
     */
    private List<ScopeModel> scopeModelList = new ArrayList<>();

    /**
     * Holds RoleUserFileModel entries, each tying a role id to a permission file id with validity
     * times, data property and scheme. Like the other lists, it starts empty.
     */
    private List<RoleUserFileModel> roleUserFileModelList = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers that add to it change this model
     * directly. The same holds for every list getter in this class.
     */
    public List<RoleUserFileModel> getRoleUserFileModelList() {
        return roleUserFileModelList;
    }

    /**
     * Stores the given reference as is. Passing null makes the getter return null, and any later
     * attempt to add to the list then throws.
     */
    public void setRoleUserFileModelList(List<RoleUserFileModel> roleUserFileModelList) {
        this.roleUserFileModelList = roleUserFileModelList;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * roleType is free text; this class does not check it against any fixed set of values.
     */
    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(String roleRemark) {
        this.roleRemark = roleRemark;
    }

    /**
     * The group id is a String while createAdminGrpId is a Long, so copying one id into the other
     * needs a conversion.
     */
    public String getRoleGroupId() {
        return roleGroupId;
    }

    public void setRoleGroupId(String roleGroupId) {
        this.roleGroupId = roleGroupId;
    }

    public String getRoleGroupNumber() {
        return roleGroupNumber;
    }

    public void setRoleGroupNumber(String roleGroupNumber) {
        this.roleGroupNumber = roleGroupNumber;
    }

    public String getRoleGroupName() {
        return roleGroupName;
    }

    public void setRoleGroupName(String roleGroupName) {
        this.roleGroupName = roleGroupName;
    }

    /**
     * Holds the coded member-scope property. The readable form goes in rolePropertyStr and has to
     * be set separately.
     */
    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    /**
     * Holds the coded intersection choice; its text twin is roleCBisIntersectionStr, set through
     * its own setter.
     */
    public String getRoleCBisIntersection() {
        return roleCBisIntersection;
    }

    public void setRoleCBisIntersection(String roleCBisIntersection) {
        this.roleCBisIntersection = roleCBisIntersection;
    }

    /**
     * useScope holds the code and useScopeStr holds the text. Either can be null while the other
     * is set.
     */
    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public Long getCreateAdminGrpId() {
        return createAdminGrpId;
    }

    public void setCreateAdminGrpId(Long createAdminGrpId) {
        this.createAdminGrpId = createAdminGrpId;
    }

    public String getCreateAdminGrpNumber() {
        return createAdminGrpNumber;
    }

    public void setCreateAdminGrpNumber(String createAdminGrpNumber) {
        this.createAdminGrpNumber = createAdminGrpNumber;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getRoleModifier() {
        return roleModifier;
    }

    public void setRoleModifier(String roleModifier) {
        this.roleModifier = roleModifier;
    }

    /**
     * The modify time is a String, so its format is whatever the caller wrote; no parsing or
     * ordering happens here.
     */
    public String getRoleModifyTime() {
        return roleModifyTime;
    }

    public void setRoleModifyTime(String roleModifyTime) {
        this.roleModifyTime = roleModifyTime;
    }

    public List<RoleDimLogModel> getRoleDimLogModelList() {
        return roleDimLogModelList;
    }

    public void setRoleDimLogModelList(List<RoleDimLogModel> roleDimLogModelList) {
        this.roleDimLogModelList = roleDimLogModelList;
    }

    public List<ScopeModel> getScopeModelList() {
        return scopeModelList;
    }

    public void setScopeModelList(List<ScopeModel> scopeModelList) {
        this.scopeModelList = scopeModelList;
    }

    public List<BDDataRuleModel> getBdDataRuleModelList() {
        return bdDataRuleModelList;
    }

    public List<FieldModel> getFieldModelList() {
        return fieldModelList;
    }

    public void setFieldModelList(List<FieldModel> fieldModelList) {
        this.fieldModelList = fieldModelList;
    }

    /**
     * Setter for the list returned by getBdDataRuleModelList; the field-model accessors sit
     * between the two.
     */
    public void setBdDataRuleModelList(List<BDDataRuleModel> bdDataRuleModelList) {
        this.bdDataRuleModelList = bdDataRuleModelList;
    }

    public List<DataRuleModel> getDataRuleModelList() {
        return dataRuleModelList;
    }

    public void setDataRuleModelList(List<DataRuleModel> dataRuleModelList) {
        this.dataRuleModelList = dataRuleModelList;
    }

    public List<FunctionItemLogModel> getFunctionItemLogModelList() {
        return functionItemLogModelList;
    }

    public void setFunctionItemLogModelList(List<FunctionItemLogModel> functionItemLogModelList) {
        this.functionItemLogModelList = functionItemLogModelList;
    }

    public List<DataRangeLogModel> getDataRangeLogModelList() {
        return dataRangeLogModelList;
    }

    public void setDataRangeLogModelList(List<DataRangeLogModel> dataRangeLogModelList) {
        this.dataRangeLogModelList = dataRangeLogModelList;
    }

    public List<FieldPermLogModel> getFieldPermLogModelList() {
        return fieldPermLogModelList;
    }

    public void setFieldPermLogModelList(List<FieldPermLogModel> fieldPermLogModelList) {
        this.fieldPermLogModelList = fieldPermLogModelList;
    }

    public String getUseScopeStr() {
        return useScopeStr;
    }

    public void setUseScopeStr(String useScopeStr) {
        this.useScopeStr = useScopeStr;
    }

    /**
     * Display text for roleProperty. It is not derived from that field, so a caller that updates
     * one should also update the other.
     */
    public String getRolePropertyStr() {
        return rolePropertyStr;
    }

    public void setRolePropertyStr(String rolePropertyStr) {
        this.rolePropertyStr = rolePropertyStr;
    }

    public String getRoleCBisIntersectionStr() {
        return roleCBisIntersectionStr;
    }

    public void setRoleCBisIntersectionStr(String roleCBisIntersectionStr) {
        this.roleCBisIntersectionStr = roleCBisIntersectionStr;
    }
}
