/*
 * Describes one role within a scene: its number, id and custom flag, two optional entry ids, and
 * four lists of org, rule, dimension and field schemes. The lists start empty, so callers can add
 * to them at once or replace them whole through the setters. Only the three identifying strings go
 * into toString.
 */
package kd.hr.hrcs.common.model.perm;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;

public class SceneRoleInfo implements Serializable {

    private static final long serialVersionUID = -2032489654444138351L;

    private String roleNumber;

    private String customEnable;

    private String roleId;

    /**
     * Boxed, so this field and userrolerealtId stay null until set.
     */
    private Long roleEntryId;

    private Long userrolerealtId;

    public Long getUserrolerealtId() {
        return userrolerealtId;
    }

    public void setUserrolerealtId(Long userrolerealtId) {
        this.userrolerealtId = userrolerealtId;
    }

    public Long getRoleEntryId() {
        return roleEntryId;
    }

    public void setRoleEntryId(Long roleEntryId) {
        this.roleEntryId = roleEntryId;
    }

    // 组织方案
    public List<SchemeOrg> getRoleBuLst() {
        return roleBuLst;
    }

    /**
     * Replaces the list; passing null makes getRoleBuLst return null, and the same holds for the
     * other three list setters.
     */
    public void setRoleBuLst(List<SchemeOrg> roleBuLst) {
        this.roleBuLst = roleBuLst;
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this list
     * exists even though it is declared after its accessors; 16 is only a capacity hint.
     */
    private List<SchemeOrg> roleBuLst = Lists.newArrayListWithExpectedSize(16);

    // 规则方案
    public List<SchemeRule> getRoleRuleLst() {
        return roleRuleLst;
    }

    public void setRoleRuleLst(List<SchemeRule> roleRuleLst) {
        this.roleRuleLst = roleRuleLst;
    }

    private List<SchemeRule> roleRuleLst = Lists.newArrayListWithExpectedSize(16);

    // 维度方案
    public List<SchemeDim> getRoleDimLst() {
        return roleDimLst;
    }

    public void setRoleDimLst(List<SchemeDim> roleDimLst) {
        this.roleDimLst = roleDimLst;
    }

    private List<SchemeDim> roleDimLst = Lists.newArrayListWithExpectedSize(16);

    // 字段方案
    public List<SchemeField> getRoleFieldLst() {
        return roleFieldLst;
    }

    public void setRoleFieldLst(List<SchemeField> roleFieldLst) {
        this.roleFieldLst = roleFieldLst;
    }

    private List<SchemeField> roleFieldLst = Lists.newArrayListWithExpectedSize(16);

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * The only constructor, so every instance needs these three values up front; the scheme lists
     * are already empty at this point.
     */
    public SceneRoleInfo(String roleNumber, String customEnable, String roleId) {
        this.roleNumber = roleNumber;
        this.customEnable = customEnable;
        this.roleId = roleId;
    }

    /**
     * 角色编号
     */
    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    @Override
    public String toString() {
        // Leaves out the entry ids and the scheme lists, so when SchemeInfo.toString prints its
        // roles, each appears by these three fields only.
        return "SceneRoleInfo{" +
                "roleNumber='" + roleNumber + '\'' +
                ", customEnable='" + customEnable + '\'' +
                ", roleId='" + roleId + '\'' +
                '}';
    }
}
