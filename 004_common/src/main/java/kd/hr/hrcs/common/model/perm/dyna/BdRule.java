/*
 * Holds a property key, a property number and a data-rule id, and offers hasEquals to compare two
 * rules on those three values.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import org.apache.commons.lang.builder.EqualsBuilder;

public class BdRule {


	private String propKey;
	private String propNum;
	private Long dataRule;

	/**
	 * obj must be a non-null BdRule: another type throws ClassCastException, and null throws on
	 * field access. A null field matches only null.
	 */
	public boolean hasEquals(Object obj) {
		EqualsBuilder builder = new EqualsBuilder();
		BdRule dimVal = (BdRule) obj;
		return builder.append(this.propKey, dimVal.propKey).append(this.dataRule, dimVal.dataRule).append(this.propNum,dimVal.propNum).isEquals();
	}

	public String getPropKey() {
		return this.propKey;
	}

	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}

	public String getPropNum() {
		return this.propNum;
	}

	public void setPropNum(String propNum) {
		this.propNum = propNum;
	}

	public Long getDataRule() {
		return this.dataRule;
	}

	public void setDataRule(Long dataRule) {
		this.dataRule = dataRule;
	}
}
