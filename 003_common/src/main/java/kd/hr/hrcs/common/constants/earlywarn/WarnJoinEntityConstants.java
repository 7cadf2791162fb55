/*
 * Field keys of the scene joined-entity rows, including the main-entity type value and the source
 * pair that ties a row to a template or scene.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 预警关联实体
 */
public interface WarnJoinEntityConstants {

    // 索引
    String FIELD_INDEX = "index";
    // 实体
    String FIELD_ENTITY_NUMBER = "entitynumber";
    // 实体别名
    String FIELD_ENTITY_ALIAS = "entityalias";
    // 实体类型
    String FIELD_TYPE = "type";
    // 主实体
    String VALUE_TYPE_MAIN = "main";
    // 树层级
    String FIELD_LONG_NUMBER = "longnumber";
    // 实体配置路径
    String FIELD_SOURCE = "source";
    // 预警对象模板
    String VALUE_SOURCE_WARN_OBJ_TPL = "warnobjtpl";
    // 预警场景
    String VALUE_SOURCE_WARN_SCENE = "warnscene";

    String FIELD_SOURCE_ID = "sourceid";

    /**
     * Same string as WarnObjTplConstants.CORE_ENTITY.
     */
    String FIELD_IS_CORE = "iscore";
}
