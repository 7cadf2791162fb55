/*
 * Names the entities, controls, buttons, wizard steps, entry field keys, page parameters and cache
 * keys of the warning-scene setup pages, with a nested group for the side bar. Every member is a
 * string constant, and several names share one value, so code may test the same key under either
 * name.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public interface WarningSceneConstants {
	
	/*--------------- 实体常量 ---------------*/
	String ENTITY_WARNING_OBJ = "hrcs_warnscene";
	/**
	 * 预警对象关联实体 子单据
	 */
	String ENTITY_JOIN_ENTITY = "hrcs_warnscenejoinentity";
	/**
	 * 预警对象查询字段 子单据
	 */
	String ENTITY_QUERY_FIELD = "hrcs_warnscenequeryfield";
	/**
	 * 预警对象实体关系 子单据
	 */
	String ENTITY_ENTITY_RELATION = "hrcs_warnsceneentityrel";
	/**
	 * 预警月度事件
	 */
	String ENTITY_MONTH_EVENT = "hrcs_warnmonthevent";

	/**
	 * 缓存key
	 */
	String CACHE_KEY_OLD_OBJ_TPL_ID = "CACHE_KEY_OLD_OBJ_TPL_ID";
	/**
	 * Both cache keys hold their own constant names as values.
	 */
	String CACHE_KEY_CANCEL_CHANGE_OBJ_TPL = "CACHE_KEY_CANCEL_CHANGE_OBJ_TPL";

	/**
	 * CONTROL_MAIN_TAB_AP and CONTROL_TAB_AP match WarnSchemeFieldConstants.CONTROL_TAB and TABAP.
	 */
	String CONTROL_MAIN_TAB_AP = "maintabap";
	String WIZARD_TAB_INDEX = "wizardTabIndex";
	String CONTROL_TAB_AP = "tabap";

	/**
	 * 步骤常量
	 */
	String TAB_OBJECT_DEFINE = "0";
	/**
	 * The step codes are the digit strings "0", "1" and "2"; compare them with equals, not
	 * numerically.
	 */
	String TAB_FIELD_DEFINE = "1";
	String TAB_DATA_FILTER = "2";

	/**
	 * BTN_NEXT and BTN_PREV hold the same strings as BTN_NEXT_STEP and BTN_LAST_STEP further down,
	 * so a key check against either name matches the same button.
	 */
	String BTN_NEXT = "nextstepbtn";
	String BTN_PREV = "laststepbtn";
	String BTN_SAVE = "bar_save";
	String BTN_DATA_PREVIEW = "bar_datapreview";
	/**
	 * 业务应用
	 * bizApp
	 */
	String BIZ_APP = "bizapp";
	String INDEX = "index";
	String ENTITY_NUMBER = "entitynumber";
	String ENTITY_ALIAS = "entityalias";
	String FIELD_NAME = "fieldname";
	String FIELD_ALIAS = "fieldalias";
	String FIELD_PATH = "fieldpath";
	String TYPE = "type";
	/**
	 * TYPE_MAIN and TYPE_SUB further down are the two type values named here.
	 */
	String TYPE_MAIN = "main";
	String LONG_NUMBER = "longnumber";
	String COMPLEX_TYPE = "complextype";
	String CONTROL_TYPE = "controltype";
	String VALUE_TYPE = "valuetype";
	String ENTITY_ID = "entityid";
	String JOIN_TYPE = "jointype";
	String JOIN_ENTITY_ID = "joinentityid";
	String ENTRY_JOIN_CONDITION = "joinconditions";
	String LEFT_PROP = "leftprop";
	String COMPARE_TYPE = "comparetype";
	String RIGHT_PROP = "rightprop";
	String RIGHT_PROP_TYPE = "rightproptype";
	/**
	 * The two right-side type values declared here are "field" and "value".
	 */
	String RIGHT_PROP_TYPE_FIELD = "field";
	String RIGHT_PROP_TYPE_VAL = "value";
	String RIGHT_PROP_VAL = "rightpropval";
	String LOGIC_TYPE = "logictype";
	String COMMON_CONDITION = "commoncondition";
	String KEY_JOIN_ENTITIES = "joinEntities";
	String KEY_QUERY_FIELDS = "queryFields";
	String KEY_ALL_QUERY_FIELDS = "allQueryFields";
	String CACHE_KEY_QUERY_FIELDS = "queryFieldTreeCache";
	String KEY_ORIGIN_QUERY_FIELDS = "originQueryFields";
	String KEY_ENTITY_RELATIONS = "entityRelations";
	String KEY_CAL_FIELDS = "calculateFields";
	String KEY_ALL_FIELD_TREE_NODES = "allFieldTreeNodes";
	String KEY_WARN_OBJ_REF_BY_SCHEME = "warnObjRefByScheme";

	String VERSION = "version";
	String TYPE_SUB = "sub";
	String FIELD_ORIGIN_NAME = "fieldoriginname";
	String FIELD_NUMBER = "fieldnumber";
	String DIM_COUNT = "dimcount";
	String STORE_FIELD = "storefield";
	String IS_SELECTED = "isselected";

	String JOIN_ENTITY_ALIAS = "joinentityalias";
	String LEFT_DISPLAY_NAME = "leftdisplayname";
	String RIGHT_DISPLAY_NAME = "rightdisplayname";
	String KEY_DATASOURCE_LIST = "datasourceList";
	String CLOSE_FOR_CAL_FIELD_CONFIG = "closeForAddCalFieldConfig";

	/*
	 * 引导页index标识
	 */
	String STEP_1 = "defineobj";
	String STEP_2 = "definefield";
	String STEP_3 = "filterdata";

	/**
	 * A single "!" separator; passed to String.split it needs no escaping, since "!" is not a
	 * regex metacharacter.
	 */
	String FLAG_SPLIT_ENTITY_LONG_NUMBER = "!";

	String PAGE_SET_ENTITY_RELATION = "hbp_setentityrelation";

	String PAGE_MODIFY_FIELD_NAME = "hbp_modifyfieldname";

	/**
	 * 查询字段存储状态字段
	 */
	String STORE_STATUS = "storestatus";

	/*--------------- 操作码 ---------------*/
	String OP_PREVIEW_DATA = "previewdata";
	String BTN_NEXT_STEP = "nextstepbtn";
	String BTN_LAST_STEP = "laststepbtn";
	String BTN_PREVIEW = "previewbtn";
	String OP_NEXT_STEP = "nextstep";
	String OP_LAST_STEP = "laststep";
	String OP_ADD_RC = "addrc";
	String OP_DELETE_RC = "deleteentry_rc";

	String DATA_FILTER_CONTROL = "anobjdatafiltercontrol";

	/**
	 * 缓存 - 预警对象与预警方案关联的缓存key
	 */
	String CACHE_WARN_SCENE_REF_SCHEME_ID_PREFIX = "WarnSceneIdRefSchemeId#";
	/**
	 * 缓存 - 预警对象与预警方案关联的指定字段ids
	 */
	String CACHE_REF_WARNSCENE_FIELD_SUFFIX = "WarnSceneFieldRefByScheme#";
	/**
	 * WARN_OBJ has the same value, "warnscene", as WarnSchemeFieldConstants.WARN_TPL.
	 */
	String WARN_OBJ = "warnscene";
	String WARN_INIT_COMPLETED = "initCompleted";

	String PAGE_WARN_SCENE_RC_RELATION = "hrcs_warnscenerrcrelation";

	String PARAM_BIZ_APP_ID = "bizAppId";
	/**
	 * PARAM_WARN_SCENE_ID equals WarningConstants.WARN_SCENE_ID.
	 */
	String PARAM_WARN_SCENE_ID = "warnSceneId";
	String PARAM_COPY = "copy";

	String CUR_FOCUS_TEXT_KEY = "CurFocusTextKey";
	String TITLE_LINE = "titleline";
	String DATA_LINE = "dataline";
	String SEQ_RULE = "seqrule";

	String CACHE_KEY_MSGTAB_SELECT = "CACHE_KEY_MSGTAB_SELECT";
	String CACHE_KEY_MSG_INIT = "CACHE_KEY_MSG_INIT";

	String CACHE_KEY_NAMETOALIAS = "cache_key_nameToAlias";


	/**
	 * A nested interface is implicitly static, so its members are read as
	 * WarningSceneConstants.SideBarConstants.INDEX and so on; its INDEX, TYPE and
	 * FLAG_SPLIT_ENTITY_LONG_NUMBER hold the same strings as the outer ones, and editing one copy
	 * does not change the other.
	 */
	interface SideBarConstants {
		String ENTITY_SIDE_BAR = "hrptmc_anobjsidebar";
		String INDEX = "index";
		String TYPE = "type";
		String GROUP_FIELD = "groupfield";
		String KEY_SIDE_BAR = "sideBar";
		String FLAG_SPLIT_ENTITY_LONG_NUMBER = "!";
	}
}
