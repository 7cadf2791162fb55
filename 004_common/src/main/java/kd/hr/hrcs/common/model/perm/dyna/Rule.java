/*
 * Pairs a permission item id with a data rule id.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * 功能描述：权限项数据规则
 */
public class Rule {

	/**
	 * 权限项ID
	 */
	private String permItemId;

	/**
	 * 规则Id
	 */
	private Long dataRule;

	/**
	 * Returns true when permItemId and dataRule both match by equals, two nulls counting as equal;
	 * the argument must be a non-null Rule, or the cast or the field read throws.
	 */
	public boolean hasEquals(Object object) {
		Rule other = (Rule) object;
		return new EqualsBuilder().append(this.permItemId, other.permItemId)
				.append(this.dataRule,other.dataRule)
				.isEquals();
	}

	public String getPermItemId() {
		return permItemId;
	}

	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}

	public Long getDataRule() {
		return dataRule;
	}

	public void setDataRule(Long dataRule) {
		this.dataRule = dataRule;
	}
}
