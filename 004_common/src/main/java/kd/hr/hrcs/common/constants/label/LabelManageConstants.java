/*
 * Control keys, operation keys, page-cache keys and parameter-source codes for the label
 * maintenance page and the labelling-scheme configuration. The explicit public static final
 * modifiers repeat what every interface field already has. All values are String compile-time
 * constants, so each is copied into the classes that read it.
 */
package kd.hr.hrcs.common.constants.label;

/**
 * 标签维护界面相关常量
 */
public interface LabelManageConstants {

	public static final String MODIFY_TIPS = "modifytip";
	public static final String MODIFY_ID = "modifyid";
	public static final String LABEL = "label";
	public static final String LABEL_VALUE = "labelvalue";
	public static final String LABEL_VALUE_DESC = "labelvaluedesc";
	public static final String LABEL_VALUE_FACT = "labelvaluefact";
	public static final String LABEL_VALUE_FACT_DESC = "labelvaluedescfact";
	public static final String LABEL_OBJECT = "labelobject";
	public static final String LABEL_OBJ = "labelobj";
	public static final String LABEL_POLICY = "labelpolicy";
	/**
	 * labelobject_id here and LABEL_OBJECTID below (labelobject.id) are different strings and
	 * cannot stand in for each other.
	 */
	public static final String LABEL_OBJECT_ID = "labelobject_id";
	public static final String TASK_STATUS = "taskstatus";
	public static final String ENTRY_ENTITY_RANGE = "entryentityrange";
	public static final String ENTRY_ENTITY_LABEL_VALUE = "entryentitylabelvalue";
	public static final String ADD_RANGE = "addrange";
	public static final String DEL_RANGE = "delrange";
	public static final String ADD_VALUE_MODEL = "addvaluemodel";
	public static final String DEL_VALUE_MODEL = "delvaluemodel";
	public static final String ADD_VALUE_FACT = "addvaluefact";
	public static final String DEL_VALUE_FACT = "delvaluefact";

	public static final String BRM_TARGET = "brmtarget";

	public static final String BRM_SCENE = "brmscene";

	public static final String SCENE = "scene";

	public static final String CONTROL_SEARCH_FUNCTION = "searchfunction";

	/**
	 * LABEL_TIME, LABEL_RESULT and LABEL_PERSON are capitalised, unlike the other keys, and match
	 * only with that exact case.
	 */
	public static final String LABEL_TIME = "LabelTime";

	public static final String LABEL_RESULT = "LabelResult";

	public static final String LABEL_PERSON = "LabelPerson";
	public static final String LABEL_OBJECTID = "labelobject.id";
	public static final String COMMIT_EXPRESSION_FLAG = "commit_expression_flag";
	public static final String CLOSED_BY_CONFIRM = "closedByConfirm";
	//参数来源的
	public static final String PARAM_SOURCE_LABEL_CREATION = "10";//标签创建时的参数配置
	/**
	 * CONFIG_TYPE, SERVICE and IS_TYPE_CHANGED below carry the same values as the like-named
	 * fields in LblStrategyConstants, so either interface yields the same key.
	 */
	public static final String PARAM_SOURCE_STRATEGY_CREATION = "20";//打标方案配置时的参数配置

	//打标方案-配置类型
	public static final String CONFIG_TYPE = "configtype";

	//打标方案-服务插件
	public static final String SERVICE = "service";

	//打标方案-是否类型变化
	public static final String IS_TYPE_CHANGED = "isTypeChanged";


	//打标方案-数据集合大小
	public static final String DATA_LIST_SIZE = "dataListSize";

}
