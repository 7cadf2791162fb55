/*
 * Holds an orgId with an includeSubOrg flag under a buCaFunc for one scheme and role entry.
 * hasEquals treats two instances as the same when those three values agree. It ignores scheme,
 * roleId, roleEntryId and userrolerealtId.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import org.apache.commons.lang.builder.EqualsBuilder;

public class SchemeOrg {

	private Long scheme;
	private String roleId;
	private Long buCaFunc;
	private Long orgId;
	/**
	 * A primitive, so it defaults to false and is never null, unlike the Long ids.
	 */
	private boolean includeSubOrg;
	private Long roleEntryId;
	private Long userrolerealtId;

	public Long getUserrolerealtId() {
		return userrolerealtId;
	}

	public void setUserrolerealtId(Long userrolerealtId) {
		this.userrolerealtId = userrolerealtId;
	}

	public Long getScheme() {
		return scheme;
	}

	public void setScheme(Long scheme) {
		this.scheme = scheme;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public Long getBuCaFunc() {
		return buCaFunc;
	}

	public void setBuCaFunc(Long buCaFunc) {
		this.buCaFunc = buCaFunc;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public boolean isIncludeSubOrg() {
		return includeSubOrg;
	}

	public void setIncludeSubOrg(boolean includeSubOrg) {
		this.includeSubOrg = includeSubOrg;
	}

	public Long getRoleEntryId() {
		return roleEntryId;
	}

	public void setRoleEntryId(Long roleEntryId) {
		this.roleEntryId = roleEntryId;
	}

	/**
	 * 比较两个Scheme是否一致
	 */
	public boolean hasEquals(Object obj) {
		SchemeOrg schemeOrg = (SchemeOrg)obj;
		// Null-safe through EqualsBuilder, so two null orgIds match. The same buCaFunc and orgId
		// with includeSubOrg true on one side and false on the other gives false. A null or
		// non-SchemeOrg obj throws at the cast or field read.
		return new EqualsBuilder().append(this.buCaFunc, schemeOrg.buCaFunc).append(this.orgId, schemeOrg.orgId)
			.append(this.includeSubOrg, schemeOrg.includeSubOrg).isEquals();
	}

	@Override
	public String toString() {
		return "SchemeOrg{" + "scheme=" + scheme + ", roleId='" + roleId + '\'' + ", buCaFunc=" + buCaFunc + ", orgId="
			+ orgId + ", includeSubOrg=" + includeSubOrg + ", roleEntryId=" + roleEntryId + ", userrolerealtId="
			+ userrolerealtId + '}';
	}
}
