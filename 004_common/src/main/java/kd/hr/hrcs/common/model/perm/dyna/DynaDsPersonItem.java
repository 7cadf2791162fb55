/*
 * Configures where a data source finds the persons to authorize. personType selects the user or
 * department type, personClass says whether the persons come from an entity property or from the
 * message, and entityNumber with propKey locate the value. DynaDs holds a list of these items.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 功能描述：动态权限方案受托管理人员配置对象
 */
public class DynaDsPersonItem {
	/**
	 * 人员配置id
	 */
	private Long personItemId;
	/**
	 * 人员类型
	 * {@link DynaPermConsts#PERSONTYPE_USER}
	 * {@link DynaPermConsts#PERSONTYPE_DEP}
	 */
	private String personType;
	/**
	 * 人员来源，属性、消息
	 * {@link DynaPermConsts#PERSONSRC_PROP}、{@link DynaPermConsts#PERSONSRC_MSG}
	 */
	private String personClass;
	/**
	 * 实体标识
	 */
	private String entityNumber;
	/**
	 * 属性标识
	 */
	private String propKey;


	/**
	 * Expected to be PERSONSRC_PROP or PERSONSRC_MSG; no check is made here.
	 */
	public String getPersonClass() {
		return personClass;
	}

	public void setPersonClass(String personClass) {
		this.personClass = personClass;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getPropKey() {
		return propKey;
	}

	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}

	public String getPersonType() {
		return personType;
	}

	public void setPersonType(String personType) {
		this.personType = personType;
	}

	public Long getPersonItemId() {
		return personItemId;
	}

	public void setPersonItemId(Long personItemId) {
		this.personItemId = personItemId;
	}
}
