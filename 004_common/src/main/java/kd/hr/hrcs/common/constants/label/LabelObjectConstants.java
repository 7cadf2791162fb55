/*
 * Keys and codes for label-object data: JSON field names for conditions and for main or child
 * table types, entity and status keys, publish-status values, and keys for fact-model entity names
 * that are attached dynamically. All values are String constants copied into callers at compile
 * time.
 */
package kd.hr.hrcs.common.constants.label;

/**
 * 标签对象常量类
 */
public interface LabelObjectConstants {

	public static final String CONDITION = "condition";// json字段：条件表达式
	public static final String TYPE = "type";// json字段：单表还是 主子表
	/**
	 * TYPE_MAIN and TYPE_CHILD are the values stored under the TYPE key. They are kept as the
	 * strings 0 and 1, not as numbers.
	 */
	public static final String TYPE_MAIN = "0";// json字段：type标识为主表
	public static final String TYPE_CHILD = "1";// json字段：type标识为子表
	public static final String PARENT = "parent";// json字段：父表
	/**
	 * mainbo here and KEY_MAIN_BO (mainBo) differ only in case and are separate keys under
	 * case-sensitive lookups.
	 */
	public static final String MAIN_BO = "mainbo";// json字段：主表标识
	public static final String LABEL_OBJECT_ID = "labelObjectId";// 标签对象Id
	public static final String LABEL_OBJECT = "labelobject";  //标签对象实体
	public static final String LABEL = "label"; //标签实体
	public static final String STATUS_PUBLISH = "publishstatus"; //标签发布状态标识
	public static final String PUBLISH_STATUS_ENABLE = "enablestatus";//标签发布状态-已发布
	public static final String PUBLISH_STATUS_DISABLE = "disablestatus"; //标签发布状态-待发布
	public static final String DATA_JOIN_ENTITY = "entityNodes"; // 数据传输实体
	public static final String DATA_FIELD = "queryFields"; // 数据传输实体属性
	public static final String UN_SLC_FIELDS = "unSlcFields";
	public static final String KEY_MAIN_BO = "mainBo";
	public static final String CONDITION_FIELD = "conditionField";
	public static final String MAIN_LABEL_OBJ_REL = "mainLabelObjRel";
	public static final String MAIN_LABEL_OBJ_BO = "mainLabelObjBo";	
	public static final String FREQUENCY = "frequency";	
	
	/*
	 * 事实模型-实体名称
	 * 属于动态挂载的值 
	 */
	public static final String KEY_ENTITY_NAME = "entityName"; 
	
	/*
	 * 事实模型-原始实体名称
	 * 属于动态挂载的值 
	 */
	public static final String KEY_ORI_ENTITY_NAME = "oriEntityName"; 
}
