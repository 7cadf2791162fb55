/*
 * Field keys of the scene query-field rows: owning entity, alias, name, tree path, value, complex
 * and control types, and the source pair tying a row to a template or scene.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public interface WarnQueryFieldConstants {

    // 归属实体标识
    String FIELD_ENTITY_NUMBER = "entitynumber";
    // 字段别名
    String FIELD_FIELD_ALIAS = "fieldalias";
    // 字段名称
    String FIELD_FIELD_NAME = "fieldname";
    // 树路径
    String FIELD_FIELD_PATH = "fieldpath";
    // 值类型
    String FIELD_VALUE_TYPE = "valuetype";
    // 内容类型
    String FIELD_COMPLEX_TYPE = "complextype";
    // 控件类型
    String FIELD_CONTROL_TYPE = "controltype";
    // 实体配置路径
    String FIELD_SOURCE = "source";
    // 预警对象模板
    String VALUE_SOURCE_WARN_OBJ_TPL = "warnobjtpl";
    // 预警场景
    String VALUE_SOURCE_WARN_SCENE = "warnscene";

    /**
     * Same key as FIELD_SOURCE_ID in WarnEntityRelConstants and WarnJoinEntityConstants.
     */
    String FIELD_SOURCE_ID = "sourceid";
}
