/*
 * Mirrors SchemeField member for member, with the same serialVersionUID value and the same
 * hasEquals rules, but as a separate type, so hasEquals here accepts only a SchemeFiled. Two
 * groups match when app and entityType agree and their field lists have the same size and pair up
 * through Field.hasEquals. scheme, roleId, roleEntryId and userrolerealtId are ignored.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;

public class SchemeFiled implements Serializable {
	private static final long serialVersionUID = 7177273348575804160L;
	private Long scheme;
	private String roleId;
	private String app;
	private String entityType;
	private Long roleEntryId;
	/**
	 * Starts as an empty list so hasEquals can take its size; setFieldList replaces it with the
	 * caller's list by reference.
	 */
	private List<Field> fieldList = Lists.newArrayListWithExpectedSize(16);
	private Long userrolerealtId;

	/**
	 * 比较两个Scheme是否一致
	 */
	public boolean hasEquals(Object obj) {
		SchemeFiled schemeFiled = (SchemeFiled)obj;
		boolean result =
			new EqualsBuilder().append(this.app, schemeFiled.app).append(this.entityType, schemeFiled.entityType)
				.isEquals();
		if (!result) {
			return false;
		}

		if (this.fieldList.size() != schemeFiled.fieldList.size()) {
			return false;
		}
		for (Field field : fieldList) {
			// noneMatch is true only when no entry of the other list matches this field, which
			// ends the comparison with false; Field.hasEquals runs on the other list's entry with
			// this list's field as argument.
			boolean match = schemeFiled.fieldList.stream().noneMatch(it -> it.hasEquals(field));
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

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public Long getScheme() {
		return scheme;
	}

	public void setScheme(Long scheme) {
		this.scheme = scheme;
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

	public Long getRoleEntryId() {
		return roleEntryId;
	}

	public void setRoleEntryId(Long roleEntryId) {
		this.roleEntryId = roleEntryId;
	}

	public List<Field> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<Field> fieldList) {
		this.fieldList = fieldList;
	}

	@Override
	public String toString() {
		return "SchemeFiled{" + "scheme=" + scheme + ", roleId='" + roleId + '\'' + ", app='" + app + '\''
			+ ", entityType='" + entityType + '\'' + ", roleEntryId=" + roleEntryId + ", fieldList=" + fieldList
			+ ", userrolerealtId=" + userrolerealtId + '}';
	}
}
