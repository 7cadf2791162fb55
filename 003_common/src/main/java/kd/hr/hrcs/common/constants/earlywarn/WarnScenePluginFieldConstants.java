/*
 * Page number and field keys of the scene plugin form: app, cloud, plugin class path with package,
 * a micro-service flag, data and control types, and the enum rows with value, name and a show
 * flag.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public interface WarnScenePluginFieldConstants {

    // 页面编码
    String PAGE_PLUGIN_NUMBER = "hrcs_warnsceneplugin";
    // 业务应用
    String FIELD_BIZ_APP = "bizapp";
    // 业务云
    String FIELD_BIZ_CLOUD = "bizcloud";
    // 插件类。编号要带包路径
    String FIELD_SERVICE_PATH = "servicepath";
    // 是否微服务
    String FIELD_IS_M_SERVICE = "ismservice";
    // 数据类型
    String FIELD_DATA_TYPE = "datatype";
    // 控件类型
    String FIELD_CONTROL_TYPE = "controltype";
    // 枚举分录
    String FIELD_ENUM_ENTRY = "enumentry";
    // 枚举值
    String FIELD_ENUM_ENTRY_VALUE = "enumvalue";
    // 枚举名称
    String FIELD_ENUM_ENTRY_NAME = "enumname";
    // 是否展示
    String FIELD_ENUM_ENTRY_IS_SHOW = "isshow";

}
