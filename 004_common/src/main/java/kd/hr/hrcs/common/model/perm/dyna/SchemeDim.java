/*
 * Groups the dynamic dimensions of one scheme and role entry. hasEquals tells whether two groups
 * are the same by buCaFunc and dimList alone, ignoring scheme, roleId, roleEntryId and
 * userrolerealtId. equals is not overridden, so hash sets and maps still compare by identity.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Lists;

import java.util.List;

public class SchemeDim {

	private Long scheme;
	private String roleId;
	private Long buCaFunc;
	private Long roleEntryId;
	/**
	 * Starts as an empty list, so hasEquals can read its size unless setDimList stored null.
	 */
	private List<DynDim> dimList = Lists.newArrayListWithExpectedSize(16);
	private Long userrolerealtId;

	/**
	 * 比较两个Scheme是否一致
	 */
	public boolean hasEquals(Object obj) {
		SchemeDim schemeDim = (SchemeDim)obj;
		// equals is called on this side's buCaFunc, so it must be non-null here; a null on the
		// other side just gives false.
		if (!this.buCaFunc.equals(schemeDim.buCaFunc)) {
			return false;
		}
		if (this.dimList.size() != schemeDim.dimList.size()) {
			return false;
		}
		// Only checks that each of this list's dims has some match in the other: with equal sizes,
		// [a, a] against [a, b] passes because b is never looked for.
		for (DynDim dim : dimList) {
			boolean match = schemeDim.dimList.stream().noneMatch(it -> it.hasEquals(dim));
			if (match) {
				return false;
			}
		}
		return true;
	}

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

	public Long getRoleEntryId() {
		return roleEntryId;
	}

	public void setRoleEntryId(Long roleEntryId) {
		this.roleEntryId = roleEntryId;
	}

	public List<DynDim> getDimList() {
		return dimList;
	}

	public void setDimList(List<DynDim> dimList) {
		this.dimList = dimList;
	}

	@Override
	public String toString() {
		return "SchemeDim{" + "scheme=" + scheme + ", roleId='" + roleId + '\'' + ", buCaFunc=" + buCaFunc
			+ ", roleEntryId=" + roleEntryId + ", dimList=" + dimList + ", userrolerealtId=" + userrolerealtId + '}';
	}
}
