/*
 * Describes an API source as a plain holder: an id, a type string, cloud and app numbers, an isv
 * string, a service class name, a method name, a publisher data-source id and a list of
 * DynaApiInParam entries. All fields start null and are stored as given. Nothing here resolves the
 * class or method.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.List;

public class DynaApiInfo {
	//id
	private Long apiSourceId;
	//类型
	private String type;
	//云
	private String cloudNumber;
	//应用
	private String appNumber;
	//isv
	private String isv;
	//服务类
	private String serviceClass;
	//方法名
	private String method;
	//发布者数据源id
	private Long publisherDsId;
	//入参
	private List<DynaApiInParam> apiInParams;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Returns the live list, or null when it was never set; its order is the stored order,
	 * independent of each entry's seq value.
	 */
	public List<DynaApiInParam> getApiInParams() {
		return apiInParams;
	}

	public void setApiInParams(List<DynaApiInParam> apiInParams) {
		this.apiInParams = apiInParams;
	}

	public String getCloudNumber() {
		return cloudNumber;
	}

	public void setCloudNumber(String cloudNumber) {
		this.cloudNumber = cloudNumber;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public Long getApiSourceId() {
		return apiSourceId;
	}

	public void setApiSourceId(Long apiSourceId) {
		this.apiSourceId = apiSourceId;
	}

	public Long getPublisherDsId() {
		return publisherDsId;
	}

	public void setPublisherDsId(Long publisherDsId) {
		this.publisherDsId = publisherDsId;
	}

	@Override
	public String toString() {
		// Parameters print through DynaApiInParam.toString, so the whole parameter list appears
		// inline.
		return "DynaApiInfo{" +
				"apiSourceId=" + apiSourceId +
				", type='" + type + '\'' +
				", cloudNumber='" + cloudNumber + '\'' +
				", appNumber='" + appNumber + '\'' +
				", isv='" + isv + '\'' +
				", serviceClass='" + serviceClass + '\'' +
				", method='" + method + '\'' +
				", publisherDsId=" + publisherDsId +
				", apiInParams=" + apiInParams +
				'}';
	}
}
