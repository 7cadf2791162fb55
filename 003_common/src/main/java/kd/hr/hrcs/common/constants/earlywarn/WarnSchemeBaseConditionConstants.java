/*
 * Collects the string keys of the warning-scheme base-condition feature: a field key, panel and
 * control keys, the two condition-source values, custom event names, one operation code and two
 * script function names. As interface fields, each is implicitly public, static and final.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * desc: kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBaseConditionConstants
 * 预警方案条件字段常量类
 */
public interface WarnSchemeBaseConditionConstants {

    String FIELD_BASE_CONDITION = "basecondition";
    String CONTROL_FLEX_BASE_CONDITION = "flexpanelap";
    String CONTROL_FLEX_EMPTY_BASE_CONDITION = "emptybaseconditionflex";
    String CONTROL_BASE_CONDITION = "baseconditionap";
    /**
     * WarnBaseConditionBo's comment on its source field names these same two strings.
     */
    String BASE_CONDITION_SOURCE_COMMON_CONDITION = "commonCondition";
    String BASE_CONDITION_SOURCE_QUERY_FIELD = "queryField";

    /*--------------- 自定义事件 ---------------*/
    String EVENT_NAME_INIT_CONTROL = "initControl";
    String EVENT_NAME_RE_RENDER_CONTROL = "reRenderControl";
    String EVENT_NAME_OPEN_SELECT_VALUE_F7 = "openSelectValueF7";
    String EVENT_NAME_UPDATE_RULE_CONDIION = "updateRuleCondiion";
    String EVENT_NAME_DO_OP = "doOp";

    /*--------------- 操作码 ---------------*/
    /**
     * 获取预警条件用户上次选择的值
     */
    String OP_KEY_GET_BASE_CONDITION_LAST_VALUE = "OP_KEY_GET_BASE_CONDITION_LAST_VALUE";

    /*--------------- js function ---------------*/
    String JS_FUNCTION_BEFORE_DO_OP = "beforeDoOp";
    String JS_FUNCTION_SET_SELECT_VALUE_CALL_BACK = "setSelectValueCallBack";
}
