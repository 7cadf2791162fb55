/*
 * Describes one user's permission row as a serializable holder. It carries user and file ids, a
 * validity window, a scheme id, a role id, a role entry id and a custom flag string. It also
 * carries org ranges, dimension values, and four scheme-based lists of orgs, rules, dimensions and
 * fields. Every field starts null, and accessors store and return references as given, with no
 * copying or checks. toString prints every field, including the nested lists.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

/**
 * <动态用户维度权限模型 用于推送到列表>
 */
public class DynUserDimModel implements Serializable {
	/**
	 * Fixed serialization id; changing it makes previously serialized instances unreadable by this
	 * class. Java serialization of an instance also needs each list and its elements to be
	 * serializable, which depends on the element classes.
	 */
	private static final long serialVersionUID = 3785793732872633919L;
	/**
	 * 动态组人员
	 */
	private Long userId;
	/**
	 * 人员档案id
	 */
	private Long fileId;
	/**
	 * 授权有效日期
	 */
	private Date validStart;
	/**
	 * 授权失效日期
	 */
	private Date validEnd;
	/**
	 * 权限方案
	 */
	private Long schemeId;
	/**
	 * 系统角色
	 */
	private String roleId;
	/**
	 * 角色分录Id
	 */
	private Long roleEntryId;
	/**
	 * 是否自定义
	 */
	private String customEnable;
	/**
	 * 行政组织
	 */
	private List<OrgRangeBean> orgRangeBeanList;
	/**
	 * 多维
	 */
	private List<DimValueBean> dimValues;

	/**
	 * Four lists typed by scheme element classes; they start null and are set and read through
	 * their own accessors.
	 */
	private List<SchemeOrg> roleBuLst;
	private List<SchemeRule> roleRuleLst;
	private List<SchemeDim> roleDimLst;
	private List<SchemeField> roleFieldLst;

	public List<SchemeOrg> getRoleBuLst() {
		return roleBuLst;
	}

	public void setRoleBuLst(List<SchemeOrg> roleBuLst) {
		this.roleBuLst = roleBuLst;
	}

	public List<SchemeRule> getRoleRuleLst() {
		return roleRuleLst;
	}

	public void setRoleRuleLst(List<SchemeRule> roleRuleLst) {
		this.roleRuleLst = roleRuleLst;
	}

	public List<SchemeDim> getRoleDimLst() {
		return roleDimLst;
	}

	public void setRoleDimLst(List<SchemeDim> roleDimLst) {
		this.roleDimLst = roleDimLst;
	}

	public List<SchemeField> getRoleFieldLst() {
		return roleFieldLst;
	}

	public void setRoleFieldLst(List<SchemeField> roleFieldLst) {
		this.roleFieldLst = roleFieldLst;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public Date getValidStart() {
		return validStart;
	}

	/**
	 * The Date is held by reference, and no check orders validStart before validEnd.
	 */
	public void setValidStart(Date validStart) {
		this.validStart = validStart;
	}

	public Date getValidEnd() {
		return validEnd;
	}

	public void setValidEnd(Date validEnd) {
		this.validEnd = validEnd;
	}

	/**
	 * customEnable is a String, not a boolean, so the flag holds whatever text the caller stores.
	 */
	public String getCustomEnable() {
		return customEnable;
	}

	public void setCustomEnable(String customEnable) {
		this.customEnable = customEnable;
	}

	public List<OrgRangeBean> getOrgRangeBeanList() {
		return orgRangeBeanList;
	}

	public void setOrgRangeBeanList(List<OrgRangeBean> orgRangeBeanList) {
		this.orgRangeBeanList = orgRangeBeanList;
	}

	public List<DimValueBean> getDimValues() {
		return dimValues;
	}

	public void setDimValues(List<DimValueBean> dimValues) {
		this.dimValues = dimValues;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Long getRoleEntryId() {
		return roleEntryId;
	}

	public void setRoleEntryId(Long roleEntryId) {
		this.roleEntryId = roleEntryId;
	}

	@Override
	public String toString() {
		// Nested lists print through their elements' toString, so the output grows with the size
		// of the scheme lists.
		return "DynUserDimModel{" +
				"userId=" + userId +
				", fileId=" + fileId +
				", validStart=" + validStart +
				", validEnd=" + validEnd +
				", schemeId=" + schemeId +
				", roleId='" + roleId + '\'' +
				", roleEntryId=" + roleEntryId +
				", customEnable='" + customEnable + '\'' +
				", orgRangeBeanList=" + orgRangeBeanList +
				", dimValues=" + dimValues +
				", roleBuLst=" + roleBuLst +
				", roleRuleLst=" + roleRuleLst +
				", roleDimLst=" + roleDimLst +
				", roleFieldLst=" + roleFieldLst +
				'}';
	}
}
