/*
 * Gives the entity key, page key and field keys of scene calculation fields, plus the values some
 * of those fields take and the page-cache keys used while editing them. Field keys are lowercase
 * entity names; CACHE_ keys are camel-case names for cached page data. A calculation field row
 * records where it came from through the source and sourceid pair, and refers to other fields
 * through the reffieldentry rows.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 场景计算字段
 * <p>
 * WarnCalFieldConstants
 */
public interface WarnCalFieldConstants {

    // 场景计算字段
    String ENTITY_CAL_FIELD = "hrcs_warncalfield";
    // 场景计算字段配置界面
    String PAGE_WARNING_CAL_CONFIG = "hrcs_warncalconfig";
    // 顺序
    String FIELD_INDEX = "index";
    // 内容类型
    String FIELD_TYPE = "type";
    // 值类型
    String FIELD_VALUE_TYPE = "valuetype";
    // 控件类型
    String FIELD_CONTROL_TYPE = "controltype";
    // 表达式
    String FIELD_EXPR = "expr";
    // 前端表达式
    String FIELD_VIEW_EXPR = "viewexpr";
    // order by
    String FIELD_ORDER = "order";
    // 是否选择
    String FIELD_IS_SELECTED = "isselected";
    // 隐藏字段
    String FIELD_HIDE_FIELD = "hidefield";

    /**
     * Holds the ID of the record named by FIELD_SOURCE.
     */
    String FIELD_SOURCE_ID = "sourceid";

    /**
     * The SOURCE_ constants below are the values this field takes.
     */
    String FIELD_SOURCE = "source";

    String SOURCE_TYPE_FIELD = "warnfield";

    /**
     * Same strings as the warnscene and warnscheme keys in EarlyWarnLogConstants.
     */
    String SOURCE_WARN_SCENE = "warnscene";

    String SOURCE_WARN_CONDITION = "warncondition";

    String SOURCE_WARN_SCHEME = "warnscheme";

    // 引用字段分录
    String FIELD_REF_FIELD_ENTRY = "reffieldentry";
    // 引用字段类型
    String FIELD_REF_TYPE = "reftype";
    // 引用字段alias
    String REF_FIELD_ALIAS = "reffieldalias";

    /**
     * Key inside the reffieldentry rows, beside FIELD_REF_TYPE and REF_FIELD_ALIAS.
     */
    String FIELD_REF_CAL_FIELD = "refcalfield";
    //引用类型-实体字段
    String VALUE_REF_TYPE_ENTITY_FIELD = "entityfield";
    //引用类型-场景计算字段
    String VALUE_REF_TYPE_CAL_FIELD = "calfield";

    /**
     * Page-cache key, camel-case unlike the lowercase entity field keys above.
     */
    String CACHE_FIELDS = "fields";

    String CACHE_CAL_FIELDS = "calFields";
    // 当前选中场景计算字段
    String CACHE_CURRENT_CAL_FIELD = "currentCalField";
    // 内容类型:复杂
    String TYPE_COMPLEX = "complex";
    // 内容类型:简单
    String TYPE_SIMPLE = "simple";

    // 计算方式
    String FIELD_CAL_METHOD = "calmethod";

    // 类型:整体计算
    String CAL_METHOD_NORMAL = "normal";

    // 类型:分类汇总
    String CAL_METHOD_SUMMARY = "summary";

    /**
     * 字段名前缀
     */
    // 穿透统计字段
    String DIM_COUNT_CALCULATE_SUFFIX = "RPTDIMCOUNT_";

}
