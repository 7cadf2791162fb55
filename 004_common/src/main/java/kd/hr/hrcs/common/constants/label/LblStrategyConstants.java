/*
 * Keys and codes for label strategies: strategy and factor keys, filter-control and parameter
 * keys, strategy parameter fields, the code set for task-frequency options, page-cache keys,
 * expression property keys, and the keys that switch between easy and plugin configuration.
 * Members declared without modifiers, such as FILTER_BASE_DATA_ID, are public static final like
 * the rest, as every interface field is. Some values repeat across names, for instance label in
 * both LABEL and FREQUENCY_LABEL, so string comparisons cannot tell those names apart.
 */
package kd.hr.hrcs.common.constants.label;

/**
 * 标签策略常量
 */
public interface LblStrategyConstants {

    public static final String KEY_STRATEGY = "lblstrategy";

    public static final String KEY_FACTOR = "lblfactor";

    public static final String VALUE = "value";

    /**
     * 基础资料自定义过滤控件参数ID
     */
    String FILTER_BASE_DATA_ID = "filterbasedataid";

    public static final String CONDITIONS = "conditions";

    public static final String LABEL = "label";

    public static final String LABEL_OBJ = "labelobject";

    public static final String KEY_FILTER = "hrFilterKey";

    public static final String KEY_FILTER_LBL = "hrFilterLblValue";

    /**
     * 策略参数相关字段
     */
    public static final String WORK_TYPE = "worktype";

    public static final String START_DATE = "startdate";

    public static final String END_DATE = "enddate";

    public static final String PUBLISH_TYPE = "publishtype";

    /**
     * 任务频率参数设置
     */
    public static final String FREQUENCY_LABEL = "label";

    public static final String FREQUENCY_VALUE = "value";

    public static final String FREQUENCY_CHILDREN = "children";

    /**
     * Each weekday code is the prefix 2_ followed by a digit from 0 to 6, running from
     * FREQUENCY_WEEK_MON to FREQUENCY_WEEK_SUN in that order. FREQUENCY_WEEK_TUE, for example, is
     * 2_1.
     */
    public static final String FREQUENCY_WEEK_MON = "2_0";

    public static final String FREQUENCY_WEEK_TUE = "2_1";

    public static final String FREQUENCY_WEEK_WEN = "2_2";

    public static final String FREQUENCY_WEEK_THU = "2_3";

    public static final String FREQUENCY_WEEK_FRI = "2_4";

    public static final String FREQUENCY_WEEK_SAT = "2_5";

    public static final String FREQUENCY_WEEK_SUN = "2_6";

    /**
     * Unlike the complete weekday codes above, this is only a prefix ending in an underscore. It
     * matches a full code through a prefix test such as startsWith, never through equals.
     */
    public static final String FREQUENCY_DAY_PRE = "3_";

    /**
     * Same value as LabelConstants.PREFIX_HAS_FILTER, so both name one key.
     */
    public static final String HAS_FILTER = "hasfilter";

    public static final String FILTER_VALUE = "filterValue";

    /**
     * 参数key
     */
    public static final String KEY_FILTER_IMPORT = "importFilter";

    public static final String KEY_DELETE = "deletestrategy";

    public static final String LAST_TASK_NUMBER = "lasttasknumber";

    /**
     * LABEL_VALUE_Id (labelValueId) and LABEL_VALUE (labelValue) are distinct keys.
     */
    public static final String LABEL_VALUE_Id = "labelValueId";

    public static final String LABEL_VALUE = "labelValue";

    /**
     * 字段控件类型相关参数
     */
    public static final String KEY_FIELD_PROP_TYPE = "fieldPropType";

    /**
     * 业务对象ID
     */
    public static final String KEY_BIZ_ID = "bizId";

    /**
     * 数据匹配参数
     */
    public static final String KEY_PAGE_CACHE = "dataPageCache";

    public static final String KEY_LABEL_DATA = "labelData";

    /**
     * 手动任务编号后缀
     */
    public static final String TASK_NUMBER_SUFFIX_HAND = "hand";

    /**
     *是否锁定日期，不随着打标范围而变动
     */
    public static final String IS_LOCK = "isLock";

    /**
     *表达式相关人事业务对象参数
     */
    public static final String KEY_RPO_TYPE = "propType";
    public static final String KEY_RPO_NAME = "propName";
    public static final String KEY_DEL_LABEL_DATA = "delData";
    /**
     * 表达式相关人事业务常量key
     */
    public static final String DATE_RANGE_FIELD = "daterangefield";
    public static final String TAB_PAGE_KEY = "tabPageKey";
    public static final String KEY_RPO_ITEMS = "propItems";
    public static final String KEY_RPO_ITEMS_VALUE = "propItemsValue";
    public static final String KEY_RPO_ITEMS_CAPTION = "propItemsCaption";
    public static final String TAB_SELECT = "tabSelect";
    public static final String KEY_LABEL_OBJ_FILTER = "labelObjFilter";


    /**
     * 打标方式
     */
    public static final String RADIO_EASY = "easy";
    /**
     * This value, and those of SERVICE and IS_TYPE_CHANGED below, match the like-named fields in
     * LabelManageConstants.
     */
    public static final String CONFIG_TYPE = "configtype";//配置类型
    public static final String RADIO_PLUGIN = "plugin";
    public static final String ENTRY_ENTITY_DISPLAY = "entryentitydisplay";
    public static final String LABEL_VALUE_DISPLAY = "labelvaluedisplay";
    public static final String SERVICE_DISPLAY = "servicedisplay";
    public static final String SERVICE = "service";
    public static final String IS_LOAD_EASY = "isLoadEasy";
    public static final String IS_LOAD_PLUGIN = "isLoadPlugin";
    public static final String IS_TYPE_CHANGED = "isTypeChanged";

    public static final String KEY_SPLIT = "_dm6h7z_";

    public static final String KEY_ORIGIN_DATA = "originESData";

}
