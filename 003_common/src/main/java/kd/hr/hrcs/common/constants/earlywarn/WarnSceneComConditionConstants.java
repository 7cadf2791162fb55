/*
 * Keys for the common-condition part of the scene template: the calculation-field config page,
 * control and tab keys, event names raised on the custom hrwarnscene control, JS function names,
 * operation keys and the source kinds a condition value can come from. Event names and JS names
 * are camel-case strings, while page and control keys are lowercase.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 通用条件
 * <p>
 * WarnSceneComConditionConstants
 */
public interface WarnSceneComConditionConstants {

    /**
     * 页面
     */
    // 通用条件计算字段配置界面
    String PAGE_WARN_COM_CD_CAL_CONFIG = "hrcs_warncomcdcalconfig";

    /**
     * 控件 key
     */
    // 预警场景模板tab控件 key
    String CONTROL_SCENE_TPL_TAB_TAG = "maintabap";
    // 高级过滤-通用条件 tabPageId
    String CONTROL_COMMON_CONDITION_TAB_TAG = "commonconditiontab";
    // 预警场景自定义控件
    String CONTROL_HR_WARN_SCENE = "hrwarnscene";

    /**
     * 事件名
     */
    // 初始化控件
    String EVENT_NAME_INIT_CONTROL = "initControl";
    // 重绘控件
    String EVENT_NAME_RE_RENDER_CONTROL = "reRenderControl";
    // 重绘控件并且清空过滤条件
    String EVENT_NAME_RE_RENDER_CONTROL_AND_CLEAR_CONDITION = "reRenderControlAndClearCondition";

    /**
     * Event that opens the F7 for a default value; JS_FUNCTION_SET_DEFAULT_VALUE_CALL_BACK is its
     * matching callback name.
     */
    String EVENT_NAME_OPEN_DEFAULT_VALUE_F7 = "openDefaultValueF7";

    /**
     * Event that opens the F7 for an optional range; JS_FUNCTION_SET_OPTIONAL_RANGE_CALL_BACK is
     * its matching callback name.
     */
    String EVENT_NAME_OPEN_OPTIONAL_RANGE_F7 = "openOptionalRangeF7";

    /**
     * Event name; JS_FUNCTION_BEFORE_DO_OP carries the matching JS name.
     */
    String EVENT_NAME_DO_OP = "doOp";
    // 删除条件
    String EVENT_NAME_DELETE_CONDITION = "delCondition";

    /**
     * Event name in the same camel-case form as the other events.
     */
    String EVENT_NAME_UPDATE_CONDITION_ALL_DATA = "updateConditionAllData";

    /**
     * js回调/js方法
     */
    String JS_FUNCTION_SET_DEFAULT_VALUE_CALL_BACK = "setDefaultValueCallBack";

    String JS_FUNCTION_SET_OPTIONAL_RANGE_CALL_BACK = "setOptionalRangeCallBack";

    String JS_FUNCTION_BEFORE_DO_OP = "beforeDoOp";

    /**
     * JS function name beside the other JS names above.
     */
    String JS_FUNCTION_RENDER_CONDITIONS = "renderConditions";

    /**
     * 操作按钮key
     */
    String OP_REFRESH_COMMON_CONDITION = "refreshcommoncondition";


    /**
     * Value equals the constant's own name, unlike the lowercase operation key above.
     */
    String OP_KEY_GET_COMMON_CONDITION_LAST_VALUE = "OP_KEY_GET_COMMON_CONDITION_LAST_VALUE";

    /**
     * 数据类型
     */
    // 预警对象
    String SOURCE_WARN_OBJECT = "warnObject";
    // 自定表达
    String SOURCE_EXPRESSION = "expression";
    // 插件
    String SOURCE_PLUGIN = "plugin";

    String CAL_FIELD_CUSTOM_PARAM_ROW_INDEX = "";

}
