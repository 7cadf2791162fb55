/*
 * Shared keys and codes for label management: page identifiers, page-cache variable names, fixed
 * node and group IDs, callback tags, control keys, label-value generation codes, and the prefixes
 * and suffixes that name filter controls by field type. Members are implicitly public static
 * final. The String and int values are copied into callers at compile time, while the two Long IDs
 * are boxed objects read at run time.
 */
package kd.hr.hrcs.common.constants.label;

/**
 *标签常量类
 */
public interface LabelConstants {

	/**
	 * 标签 单据标识
	 */
	String PAGE_TAG_LABEL_OBJECT = "hrcs_labelobject";
	String PAGE_TAG_LABEL_GROUP = "hrcs_labelgroup";
	String PAGE_TAG_LABEL_PARAM = "hrcs_labelparam";
	String PAGE_TAG_LABEL_STRATEGY = "hrcs_lblstrategy";
	String PAGE_TAG_LABEL_VALUE = "hrcs_labelvalue";
	String PAGE_TAG_LABEL_VALUE_RULE = "hrcs_labelvaluerule";
	String PAGE_TAG_LABEL_SCENE = "hrcs_labelscene";
	String PAGE_TAG_FIELD_TYPE = "hrcs_lblfieldtype";
	String PAGE_TAG_POLICY_TASK = "hrcs_labelpolicytask";
	String PAGE_TAG_ASSIGN_TYPE = "hrcs_lblassignfieldtype";
	String PAGE_TAG_OBJECT_FIELD = "hrcs_lblobjectfield";
	String PAGE_TAG_DIMENSION = "hrcs_lbldimension";
	String PAGE_TAG_LABEL_REL_DIMENSION = "hrcs_labelobjectrel";
	String PAGE_TAG_LABEL = "hrcs_label";
	
	/**
	 * 缓存关键key
	 * */
	String VAR_LABEL_OBJECT_ID = "label_object_id";
	String VAR_LABEL_OBJECT_NAME = "label_object_name";
	String VAR_FIELD_ID_LIST = "field_id_list";
	String VAR_DIMENSION_ID = "dimension_id";
	String VAR_TREE_ROOT_ID = "treeRootId";
	String VAR_BIZAPP_ID = "biz_app_id";
	/**
	 * The tree root ID is kept as the string -1, unlike the Long node and group IDs below, so it
	 * matches only string forms of an ID.
	 */
	String VAL_TREE_ROOT_ID = "-1";
	Long   VAL_DEFAULT_NODE_ID = 1569058191361223680L;
	Long VAL_PUBLIC_LABEL_GROUP_ID = 1000000000000000000L;

	/**
	 * 标签编码字段最大长度
	 */
	int VAL_NUMBER_MAX_LENGHT = 50;
	
	/**
	 * 回调字符串关键key
	 * */
	String CBK_TAG_CHG_FIELD_TYPE = "CHG_FIELD_TYPE_CALLBACK";
	String CBK_TAG_CHG_LABEL_DIMENSION = "CHG_LABEL_DIMENSION_CALLBACK";
	String CBK_TAG_ASSIGN_FIELD_TYPE = "ASSIGN_FIELD_TYPE_CALLBACK";
	String CBK_TAG_NEW = "NEW_CALLBACK";
	
	/**
	 * key
	 * */
	String KEY_BTN_NEW = "btnnew";
	String KEY_BTN_EDIT = "btnedit";
	String KEY_BTN_DEL = "btndel";
	String KEY_BTN_SEARCH = "searchap";
	String BAR_SAVE = "bar_save";
	String ENTRY_ENTITY_RANGE = "entryentityrange";
	String TYPE = "type";


	/**
	 * 1：标签值生成方式：10-模型生成；20-事实生成
	 */
	String TYPE_MOD = "10";
	/**
	 * These codes reuse the strings 10 and 20 that LabelManageConstants uses for parameter
	 * sources, so a code from one set also matches the other under string equality.
	 */
	String TYPE_FACT = "20";

	/**
	 * 2：当前字段值
	 */
	String VALUE = "value";

	/**
	 * 3：事实元数据配置 ，字段数据类型
	 */
	String FIELD_KEY = "fieldkey";

	/**
	 * 4：字段过滤条件map
	 */
	String FILTER_MAP = "filterMap";

	/**
	 * 字段属性过滤条件map
	 */
	String KEY_PROP_FILTER = "filterPropMap";

	/**
	 * 3：字段属性控件类型标识 过滤控件标识
	 */
	String PREFIX_HAS_FILTER = "hasfilter";
	String PREFIX_BASE_DATA = "basedatafield";
	String PREFIX_COMBO = "mulcombofield";
	/**
	 * PREFIX_DATE equals DATE_RANGE_FIELD in LblStrategyConstants, and PREFIX_START_DATE and
	 * PREFIX_END_DATE equal START_DATE and END_DATE there.
	 */
	String PREFIX_DATE = "daterangefield";
	String PREFIX_START_DATE = "startdate";
	String PREFIX_END_DATE = "enddate";
	String PREFIX_INTEGER = "integer";
	String PREFIX_DECIMAL = "decimal";
	String SUFFIX_NUMBER_LEFT = "left";
	String SUFFIX_NUMBER_RIGHT = "right";
	String PREFIX_TEXT = "text";

	/**
	 * 3：字段属性控件类型标识 表达式标识
	 */
	String KEY_EXPR = "expr";
}
