/*
 * Collects the keys used by the warning object template pages and entity: entity and layout
 * numbers, wizard tab indexes and buttons, header and entry field keys, join condition keys,
 * page-cache keys and the names of child pages. The wizard runs through tabs "0", "1" and "2",
 * matching STEP_1 to STEP_3, and cache keys such as KEY_JOIN_ENTITIES and KEY_QUERY_FIELDS hold
 * page state between steps. Several values repeat those in the other constant files, for example
 * iscore, longnumber, main and the source pair, so rows built here and read there use the same
 * names. Some constants share a value, such as BTN_NEXT and BTN_NEXT_STEP.
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * hrcs_warnobjtpl 预警对象模板
 */
public interface WarnObjTplConstants {

    // 预警对象模板标识
    String WARN_OBJ_TPL = "warnobjtpl";

    /**
     * Same key as FIELD_SOURCE_ID in WarnEntityRelConstants, WarnJoinEntityConstants and
     * WarnQueryFieldConstants; it goes with WARN_OBJ_SOURCE below.
     */
    String WARN_OBJ_SOURCEID = "sourceid";
    /**
     * Same key as FIELD_SOURCE in the relation, joined-entity and query-field constants, whose
     * VALUE_SOURCE_WARN_OBJ_TPL also equals WARN_OBJ_TPL here.
     */
    String WARN_OBJ_SOURCE = "source";

    // 预警对象模板实体
    String ENTITY_WARNOBJ_TPL = "hrcs_warnobjtpl";
    // 分录布局实体
    String ENTITY_WARN_OBJ_TPL_LAYOUT = "hrcs_warnobjtpl_listout";
    // 场景关联实体
    String ENTITY_JOIN_ENTITY = "hrcs_warnscenejoinentity";
    // 场景查询字段
    String ENTITY_QUERY_FIELD = "hrcs_warnscenequeryfield";
    // 场景实体关系
    String ENTITY_ENTITY_RELATION = "hrcs_warnsceneentityrel";
    // 引导步骤-下标
    String WIZARD_TAB_INDEX = "wizardTabIndex";
    // 引导步骤-tab 控件
    String CONTROL_TAB_AP = "tabap";
    // 第一步-定义对象
    String TAB_OBJECT_DEFINE = "0";
    // 第二步-定义字段
    String TAB_FIELD_DEFINE = "1";
    // 第三步-过滤数据
    String TAB_DATA_FILTER = "2";
    // 引导步骤-下一步
    String BTN_NEXT = "nextstepbtn";
    // 引导步骤-上一步
    String BTN_PREV = "laststepbtn";
    // 保存
    String BTN_SAVE = "bar_save";
    // 数据预览按钮
    String BTN_DATA_PREVIEW = "bar_datapreview";

    // 业务应用
    String BIZ_APP = "bizapp";
    // 简称
    String DESCRIPTION = "description";
    // 索引
    String INDEX = "index";
    // 实体标识
    String ENTITY_NUMBER = "entitynumber";
    // 实体名称
    String ENTITY_ALIAS = "entityalias";
    // 字段标识
    String FIELD_NAME = "fieldname";
    // 字段名称
    String FIELD_ALIAS = "fieldalias";
    // 前端树路径
    String FIELD_PATH = "fieldpath";
    // 预警对象模板分录关联数据实体字段-类型
    String TYPE = "type";
    // 预警对象模板分录关联数据实体字段-是否为主实体
    String CORE_ENTITY = "iscore";
    // 是否是主实体
    String TYPE_MAIN = "main";
    // 树层级
    String LONG_NUMBER = "longnumber";
    // 内容类型
    String COMPLEX_TYPE = "complextype";
    // 控件类型
    String CONTROL_TYPE = "controltype";
    // 数据类型
    String VALUE_TYPE = "valuetype";
    // 引用实体
    String ENTITY_ID = "entityid";
    // 预警对象模板-关联关系分录-关联类型表头字段名
    String JOIN_TYPE = "jointype";
    // 预警对象模板-关联关系分录内部实体-关联实体
    String JOIN_ENTITY_ID = "joinentityid";
    // 预警对象模板-关联关系分录内部实体-对应实体表头字段名
    String ENTRY_JOIN_CONDITION = "joinconditions";
    // 左属性
    String LEFT_PROP = "leftprop";
    // 比较类型
    String COMPARE_TYPE = "comparetype";
    // 右属性
    String RIGHT_PROP = "rightprop";
    // 右属性类型
    String RIGHT_PROP_TYPE = "rightproptype";
    // 右属性类型-字段
    String RIGHT_PROP_TYPE_FIELD = "field";
    // 右属性类型-值
    String RIGHT_PROP_TYPE_VAL = "value";
    // 右属性值
    String RIGHT_PROP_VAL = "rightpropval";
    // 逻辑类型
    String LOGIC_TYPE = "logictype";
    // 通用过滤条件
    String COMMON_CONDITION = "commoncondition";
    // 缓存关联实体关键字
    String KEY_JOIN_ENTITIES = "joinEntities";
    // 缓存查询字段关键字
    String KEY_QUERY_FIELDS = "queryFields";
    // 预警对象树缓存关键字
    String CACHE_KEY_QUERY_FIELDS = "queryFieldTreeCache";
    // 原始数据
    String KEY_ORIGIN_QUERY_FIELDS = "originQueryFields";
    // 缓存关系关键字
    String KEY_ENTITY_RELATIONS = "entityRelations";
    // 缓存计算字段关键字
    String KEY_CAL_FIELDS = "calculateFields";
    // 缓存通用自定义过滤计算字段关键字
    String KEY_COMMON_CONDITION_CAL_FIELDS = "commonConditionCalFields";
    // 缓存通用自定义过滤条件计算字段所有树节点
    String KEY_ALL_FIELD_TREE_NODES = "allFieldTreeNodes";
    // 缓存方案持有的预警对象字段关键字
    String KEY_WARN_OBJ_REF_BY_SCHEME = "warnObjRefByScheme";
    // 版本号
    String VERSION = "version";
    // 子实体
    String TYPE_SUB = "sub";

    // 原始字段名称
    String FIELD_ORIGIN_NAME = "fieldoriginname";
    // 字段编码
    String FIELD_NUMBER = "fieldnumber";
    // 统计上限
    String DIM_COUNT = "dimcount";
    // 是否存储字段
    String STORE_FIELD = "storefield";
    // 是否勾选
    String IS_SELECTED = "isselected";
    // 关联实体别名
    String JOIN_ENTITY_ALIAS = "joinentityalias";
    // 左属性字段名称
    String LEFT_DISPLAY_NAME = "leftdisplayname";
    // 右属性字段名称
    String RIGHT_DISPLAY_NAME = "rightdisplayname";
    // 数据源列表
    String KEY_DATASOURCE_LIST = "datasourceList";
    //基于关联树 添加高级条件和计算字段关闭
    String CLOSE_FOR_CAL_FIELD_CONFIG = "closeForAddCalFieldConfig";

    // 数据过滤
    String DATA_FILTER = "datafilter";
    // 步骤一
    String STEP_1 = "defineobj";
    // 步骤二
    String STEP_2 = "definefield";
    // 步骤三
    String STEP_3 = "filterdata";
    // 分层码分隔符
    String FLAG_SPLIT_ENTITY_LONG_NUMBER = "!";
    // 表单：设置实体关系
    String PAGE_SET_ENTITY_RELATION = "hbp_setentityrelation";
    // 表单：修改关联源实体属性
    String PAGE_MODIFY_FIELD_NAME = "hbp_modifyfieldname";

    // 存储状态
    String STORE_STATUS = "storestatus";

    // 预览数据标识
    String OP_PREVIEW_DATA = "previewdata";
    // 按钮：下一步
    String BTN_NEXT_STEP = "nextstepbtn";
    // 按钮：上一步
    String BTN_LAST_STEP = "laststepbtn";
    // 按钮：数据预览
    String BTN_PREVIEW = "previewbtn";
    // 下一步标识
    String OP_NEXT_STEP = "nextstep";
    // 上一步标识
    String OP_LAST_STEP = "laststep";
    // 添加关联关系
    String OP_ADD_RC = "addrc";
    // 删除关联关系
    String OP_DELETE_RC = "deleteentry_rc";
    // 过滤控件
    String DATA_FILTER_CONTROL = "anobjdatafiltercontrol";
    //  缓存模板字段被哪些预警方案持有
    String CACHE_REF_WARNOBJTPL_FIELD_SUFFIX = "WarnObjTplFieldRefBy#";
    // 预警对象初始化完成control key
    String WARN_INIT_COMPLETED = "initCompleted";
    // 预警对象-关联关系页面
    String PAGE_WARN_SCENE_RC_RELATION = "hrcs_warnscenerrcrelation";
    // 预警业务分类bizAppId
    String PARAM_BIZ_APP_ID = "bizAppId";
    // 预警模板主键
    String PARAM_WARN_SCENE_ID = "warnSceneId";
    // 是否复制
    String PARAM_COPY = "copy";
    // 校验预警消息正文内容是否有数据
    String ENTRY_ENTITY_HIDE = "entryentityhide";
    // 是否需要判断当前光标文本，如果光标文本不是预警对象模版，则不处理
    String CUR_FOCUS_TEXT_KEY = "CurFocusTextKey";
    // 预警通知人属性
    String RECEIVER_PROP = "receiverprop";
    // 预警消息标题标签初始
    String MSG_TITLE_HIDE = "msgtitlehide";
    //预警通知内容初始
    String MSG_MAIN_HIDE = "msgmainhide";
    //预警消息正文内容初始
    String MSG_CONTENT_HIDE = "msgcontenthide";

    //预警消息正文内容填值
    String TITLE_LINE = "titleline";
    /**
     * Paired with TITLE_LINE above; both sit under the comment on filling in the message body.
     */
    String DATA_LINE = "dataline";


    // 序号生成规则
    String SEQ_RULE = "seqrule";

    // 缓存消息左侧切换选择预警人属性 和 切换字段
    String CACHE_KEY_MSGTAB_SELECT="CACHE_KEY_MSGTAB_SELECT";
    // 消息初始
    String CACHE_KEY_MSG_INIT="CACHE_KEY_MSG_INIT";

    // 缓存字段名转别名
    String CACHE_KEY_NAMETOALIAS="cache_key_nameToAlias";


    /**
     * Nested interface, so its fields are public, static and final and are reached as
     * WarnObjTplConstants.SideBarConstants.X.
     */
    interface SideBarConstants {
        /**
         * Entity key of the side bar.
         */
        String ENTITY_SIDE_BAR = "hrptmc_anobjsidebar";
        /**
         * Same value as the outer INDEX, so either name reads the same field.
         */
        String INDEX = "index";
        /**
         * Same value as the outer TYPE.
         */
        String TYPE = "type";
        /**
         * Field key of the side bar's group field.
         */
        String GROUP_FIELD = "groupfield";
        /**
         * Cache key of the side bar, camel-case like the outer KEY_ constants.
         */
        String KEY_SIDE_BAR = "sideBar";
        // 分层码分隔符
        String FLAG_SPLIT_ENTITY_LONG_NUMBER = "!";
    }
}
