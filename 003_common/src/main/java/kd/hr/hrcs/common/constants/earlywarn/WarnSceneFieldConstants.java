/*
 * Field keys of the warning scene form: template, data filter, reminder and receiver fields, and
 * the keys of the relation-type entry rows with their create mode, relation names, dependent field
 * and description.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public interface WarnSceneFieldConstants {

    /**
     * Same string as WarnObjTplConstants.DESCRIPTION.
     */
    String DESCRIPTION = "description";

    /**
     * Same string as WarnObjTplConstants.WARN_OBJ_TPL.
     */
    String WARN_OBJ_TPL = "warnobjtpl";

    /**
     * Same string as WarnObjTplConstants.DATA_FILTER.
     */
    String DATA_FILTER = "datafilter";
    // 提醒人
    String OWNER = "owner";
    // 提醒人类别渲染
    String RADIO_GROUP_FIELD_RC = "radiogroupfieldrc";
    //提醒人新增方式
    String CREATE_MODE = "createmode";
    //自定义关系
    String PERM_RC = "permrc";
    //关系类型
    String RELATION_NAME = "relationname";
    //关系类型-自定义
    String RELATION_NAME_ZDY = "relationnamezdy";
    //依赖字段
    String DEPEND_FIELD = "dependfield";
    //关系类型数据来源枚举类
    String RELATION_CLASS = "relationclass";
    //关系类型说明
    String RC_DESCRIPTION = "rcdescription";
    //关系类型名称(除“我自己”外都有值，名称为：默认名称-别名。我自己的为预置名称)
    String RELATION_NAME_DISPLAY = "relationnamedisplay";

    /**
     * Page-status key on the scene form.
     */
    String PAGE_STATUS = "pagestatus";
    /**
     * Compare ID key on the scene form.
     */
    String COMPARE_ID = "compareid";
    //关系类型分录
    String ENTRYENTITY_RC = "entryentity_rc";
    // 自定义年度日
    String CUSTOM_YEAR_DAY = "customyearday";
    // 消息通知人
    String MSG_RECEIVER = "receiver";

}
