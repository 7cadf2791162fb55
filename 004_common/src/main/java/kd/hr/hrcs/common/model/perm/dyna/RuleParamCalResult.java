/*
 * Carries one rule parameter calculation as a mutable bean with no logic besides accessors and
 * toString. It holds the scheme id, the parameter ids, the depempId and the calculation mode. It
 * also holds the app number, the service class and method, the input sent, the raw result and the
 * final value, the last five as plain strings.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.List;

/**
 * 规则参数计算结果
 */
public class RuleParamCalResult implements Cloneable {

	private Long schemeId;
	/**
	 * Stored and returned by reference, so a caller that edits the list it passed in or got back
	 * changes this object too.
	 */
	private List<Long> ruleParamIds;
	private Long depempId;
	private String calMode;
	private String appNumber;
	private String mserviceClass;
	private String mserviceMethod;
	private String apiInParam;
	private String apiResult;
	private String ruleParamVal;

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public List<Long> getRuleParamIds() {
		return ruleParamIds;
	}

	public void setRuleParamIds(List<Long> ruleParamIds) {
		this.ruleParamIds = ruleParamIds;
	}

	public String getCalMode() {
		return calMode;
	}

	public void setCalMode(String calMode) {
		this.calMode = calMode;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public String getMserviceClass() {
		return mserviceClass;
	}

	public void setMserviceClass(String mserviceClass) {
		this.mserviceClass = mserviceClass;
	}

	public String getMserviceMethod() {
		return mserviceMethod;
	}

	public void setMserviceMethod(String mserviceMethod) {
		this.mserviceMethod = mserviceMethod;
	}

	public String getApiInParam() {
		return apiInParam;
	}

	public void setApiInParam(String apiInParam) {
		this.apiInParam = apiInParam;
	}

	public String getApiResult() {
		return apiResult;
	}

	public void setApiResult(String apiResult) {
		this.apiResult = apiResult;
	}

	public String getRuleParamVal() {
		return ruleParamVal;
	}

	public void setRuleParamVal(String ruleParamVal) {
		this.ruleParamVal = ruleParamVal;
	}

	public Long getDepempId() {
		return depempId;
	}

	public void setDepempId(Long depempId) {
		this.depempId = depempId;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes and ids and the list are not, so a null
		// calMode prints as calMode='null' while a null schemeId prints as schemeId=null.
		return "RuleParamCalResult{" + "schemeId=" + schemeId + ", ruleParamIds=" + ruleParamIds + ", depempId="
			+ depempId + ", calMode='" + calMode + '\'' + ", appNumber='" + appNumber + '\'' + ", mserviceClass='"
			+ mserviceClass + '\'' + ", mserviceMethod='" + mserviceMethod + '\'' + ", apiInParam='" + apiInParam
			+ '\'' + ", apiResult='" + apiResult + '\'' + ", ruleParamVal='" + ruleParamVal + '\'' + '}';
	}

}
