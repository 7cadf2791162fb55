package kd.hr.hrcs.formplugin.web.earlywarn.scene.enums;

/**
 * 预警场景/对象模板页面上引用查询字段的控件场景。
 * 每个场景收集各自控件引用的查询字段别名，被引用的字段在自定义控件中锁定，不可删除。
 */
public enum WarnSceneControlSceneEnum {

    /**
     * 数据过滤（规则条件控件 hrfilterap，值存放在 datafilter 字段）
     */
    DATA_FILTER
}
