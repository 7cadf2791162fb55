/*
 * Field keys of the scene entity-relation rows: which entity joins which, the join type, and the
 * condition rows that compare a left property with a right property or a value, linked by a logic
 * type. FIELD_SOURCE with its VALUE_SOURCE_ values says which config owns the row.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 预警实体关系表
 */
public interface WarnEntityRelConstants {

    // 实体
    String FIELD_ENTITY_ID = "entityid";
    // 引用实体
    String FIELD_JOIN_ENTITY_ID = "joinentityid";
    // 关联类型
    String FIELD_JOIN_TYPE = "jointype";
    // 实体关联条件
    String FIELD_JOIN_CONDITIONS = "joinconditions";
    // 左属性
    String FIELD_LEFT_PROP = "leftprop";
    // 比较类型
    String FIELD_COMPARE_TYPE = "comparetype";
    // 右属性
    String FIELD_RIGHT_PROP = "rightprop";
    // 右侧类型
    String FIELD_RIGHT_PROP_TYPE = "rightproptype";
    // 实体字段
    String VALUE_RIGHT_PROP_FIELD = "field";
    // 或值
    String FIELD_RIGHT_PROP_VAL = "rightpropval";
    // 逻辑关系
    String FIELD_LOGIC_TYPE = "logictype";
    // 实体配置路径
    String FIELD_SOURCE = "source";
    // 预警对象模板
    String VALUE_SOURCE_WARN_OBJ_TPL = "warnobjtpl";
    // 预警场景
    String VALUE_SOURCE_WARN_SCENE = "warnscene";

    /**
     * Same key as in WarnJoinEntityConstants and WarnQueryFieldConstants, so the three row types
     * share one source and sourceid pair.
     */
    String FIELD_SOURCE_ID = "sourceid";
}
