/*
 * Collects the string codes shared by the dynamic permission models, grouped by the field each
 * group belongs to, plus entity numbers for the person lists and one fixed rule parameter id.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 功能描述：动态权限常量
 */
public interface DynaPermConsts {
	/**
	 * 授权行为::授权、撤权、授权&撤权
	 */
	String AUTHACTION_ASSIGN = "1";
	/**
	 * The same code string recurs across groups, so "1" is AUTHACTION_ASSIGN, PERSONTYPE_USER and
	 * FETCHMODE_PUBLISHERDS alike; a value means something only next to the field it belongs to.
	 */
	String AUTHACTION_CANCEL = "2";
	String AUTHACTION_ASSIGNCANCEL = "3";

	/**
	 * 配置授权人、取消授权人人员：
	 * 手工添加、规则生成
	 */
	String ASSIGNTYPE_MAN = "1";
	String ASSIGNTYPE_DYNA = "2";

	/**
	 * 人员配置来源：
	 * 属性、消息
	 */
	String PERSONSRC_PROP = "1";
	String PERSONSRC_MSG = "2";

	/**
	 * 受托管理的人员配置中支持的人员类型
	 */
	String PERSONTYPE_USER = "1";
	String PERSONTYPE_DEP = "4";

	/**
	 * 人员授权配置页签 -人员列表 - 人员类型 - 实体
	 */
	String ENTITYNUMBER_USER = "bos_user";
	String ENTITYNUMBER_DEP = "hrpi_depempf7query";

	/**
	 * 取值方式（规则参数）：消息发布数据源、公式
	 */
	String FETCHMODE_PUBLISHERDS = "1";
	String FETCHMODE_FORMULAL = "2";

	/**
	 * 取值方式 - 取值类型 - 实体/Api
	 */
	String FETCHSOURCE_ENTITY = "1";
	String FETCHSOURCE_API = "2";

	/**
	 * 消息发布数据源的数据类型：基础数据、Api
	 */
	String PUBLISHERDS_SOURCECLASSIFY_ENTITY = "1";
	String PUBLISHERDS_SOURCECLASSIFY_API = "2";

	/**
	 * 干部管理规则参数Id
	 */
	Long RULEPARAMID_ISCADRE = 1956492616027744256L;
}
