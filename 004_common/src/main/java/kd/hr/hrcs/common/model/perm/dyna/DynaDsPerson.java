/*
 * Represents one resolved person from a data source: the person item it came from, its type, the
 * user or department-related id and the attached PersonInfo. DynaPermConsumeContext collects these
 * in its data source person list.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import kd.hr.hrcs.common.model.perm.PersonInfo;

/**
 * 功能描述：动态权限方案人员对象
 */
public class DynaDsPerson {
	/**
	 * 人员配置id
	 */
	private Long personItemId;
	/**
	 * 人员类型
	 */
	private String personType;
	/**
	 * 用户或员工ID
	 */
	private Long userOrDepId;
	/**
	 * 人员信息
	 */
	private PersonInfo personInfo;

	public String getPersonType() {
		return personType;
	}

	public void setPersonType(String personType) {
		this.personType = personType;
	}

	public Long getUserOrDepId() {
		return userOrDepId;
	}

	public void setUserOrDepId(Long userOrDepId) {
		this.userOrDepId = userOrDepId;
	}

	public Long getPersonItemId() {
		return personItemId;
	}

	public void setPersonItemId(Long personItemId) {
		this.personItemId = personItemId;
	}

	public PersonInfo getPersonInfo() {
		return personInfo;
	}

	public void setPersonInfo(PersonInfo personInfo) {
		this.personInfo = personInfo;
	}

	@Override
	public String toString() {
		// Builds a debug string from all four fields; personInfo is rendered through its own
		// toString, and null fields print as null.
		return "DynaDsPerson{" +
				"personItemId=" + personItemId +
				", personType='" + personType + '\'' +
				", userOrDepId=" + userOrDepId +
				", personInfo=" + personInfo +
				'}';
	}
}
