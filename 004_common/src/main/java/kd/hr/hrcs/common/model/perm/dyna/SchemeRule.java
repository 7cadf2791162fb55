/*
 * Holds the Rule and BdRule lists that one scheme and role entry sets for an app and entity
 * number. In hasEquals, appId and entityNumber must agree, both lists must have equal sizes, and
 * every Rule and BdRule here must find a match on the other side. buCaFunc, scheme, roleId,
 * roleEntryId and userrolerealtId take no part, and equals is not overridden.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;

public class SchemeRule {

	private Long scheme;
	private String roleId;
	private String appId;
	private String entityNumber;
	private Long buCaFunc;
	private Long roleEntryId;
	/**
	 * Both lists start empty, so hasEquals can read their sizes without a null check unless a
	 * setter stored null.
	 */
	private List<Rule> ruleList = Lists.newArrayListWithExpectedSize(16);
	private List<BdRule> bdRuleList = Lists.newArrayListWithExpectedSize(16);
	private Long userrolerealtId;

	/**
	 * 比较两个Scheme是否一致
	 */
	public boolean hasEquals(Object obj) {
		SchemeRule schemeRule = (SchemeRule)obj;
		boolean equals =
			new EqualsBuilder().append(this.appId, schemeRule.appId).append(this.entityNumber, schemeRule.entityNumber)
				.isEquals();
		if (!equals) {
			return false;
		}
		// Both size checks run before any element search, so a count mismatch in either list
		// returns false without calling Rule.hasEquals or BdRule.hasEquals.
		if (this.ruleList.size() != schemeRule.ruleList.size()) {
			return false;
		}
		if (this.bdRuleList.size() != schemeRule.bdRuleList.size()) {
			return false;
		}

		for (Rule rule : ruleList) {
			boolean match = schemeRule.ruleList.stream().noneMatch(it -> it.hasEquals(rule));
			if (match) {
				return false;
			}
		}
		// Runs only after every Rule found a match; duplicates are not counted, so [r, r] against
		// [r, s] still passes the first loop.
		for (BdRule bdRule : bdRuleList) {
			boolean match = schemeRule.bdRuleList.stream().noneMatch(it -> it.hasEquals(bdRule));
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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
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

	public List<Rule> getRuleList() {
		return ruleList;
	}

	public void setRuleList(List<Rule> ruleList) {
		this.ruleList = ruleList;
	}

	public List<BdRule> getBdRuleList() {
		return bdRuleList;
	}

	public void setBdRuleList(List<BdRule> bdRuleList) {
		this.bdRuleList = bdRuleList;
	}

	@Override
	public String toString() {
		return "SchemeRule{" + "scheme=" + scheme + ", roleId='" + roleId + '\'' + ", appId='" + appId + '\''
			+ ", entityNumber='" + entityNumber + '\'' + ", buCaFunc=" + buCaFunc + ", roleEntryId=" + roleEntryId
			+ ", ruleList=" + ruleList + ", bdRuleList=" + bdRuleList + ", userrolerealtId=" + userrolerealtId + '}';
	}
}
