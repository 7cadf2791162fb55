/*
 * Holds the string keys and a few numeric ids that dynamic-permission configuration code reads; it
 * has no methods and no state of its own. The keys fall into families by value: "inputfield…"
 * names the input-parameter columns under "paramentry", "outputfield…" and "apifield…" name API
 * output columns, "param_prop…" and "paramentity_prop…" name condition-parameter columns, and the
 * camel-case "…Category" values name tree categories. Every field is implicitly public, static and
 * final, so callers reach each one as HRDynaPermConst.NAME or by implementing the interface.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * Several names share one value: API_FIELD_KEY and APIFIELDKEY are both "apifieldkey", and
 * API_FIELD_NAME and APIFIELDNAME are both "apifieldname", so changing one without the other
 * splits keys that now match. The String constants are compile-time constants and are copied into
 * the classes that use them, so a new value takes effect only after those classes are recompiled.
 * INVOKE_SOURCE_API and BASE_SERVICE are boxed Long objects instead: they are not inlined, and
 * comparing them with another Long needs equals, because == compares references once the value
 * lies outside the small cached range.
 */
public interface HRDynaPermConst {
    /**
     * API来源
     */
    String API_SOURCE = "apisource";
    /**
     * api来源类型
     */
    String API_TYPE = "apitype";
    /**
     * api实体或信息包实体
     */
    String MAIN_ENTITY = "mainentity";
    /**
     * api类型 selected
     */
    String ENTITY_TYPE = "entitytype";
    /**
     * api 实体字段分录类型
     */
    String FIELDTYPE_DYNAMICOBJECT = "kd.bos.dataentity.entity.DynamicObject";

    /**
     * 既有对象实体字段
     */
    String QUERYFIELD_ONE = "queryfield11";
    /**
     * api选中字段标识
     */
    String APIFIELDKEY_ONE = "apifieldkey1";
    /**
     * API字段类型
     */
    String APIFIELDTYPE = "apifieldtype";
    /**
     * 数据实体
     */
    String QUERYFIELDENTITY = "queryfieldentity";
    /**
     * 既有对象属性
     */
    String QUERYFIELDNAME = "queryfieldname";
    /**
     * 既有对象实体字段
     */
    String QUERYFIELD = "queryfield";
    /**
     * API参数
     */
    String ISPARAM1 = "isparam";
    /**
     * api字段名称
     */
    String APIFIELDNAME = "apifieldname";
    /**
     * api字段标识
     */
    String APIFIELDKEY = "apifieldkey";
    /**
     * API参数
     */
    String ISPARAM_ONE = "isparam1";
    /**
     * 启用标签one
     */
    String ENABLEFIELD_ONE = "enablefield1";
    /**
     * api字段名称标签
     */
    String APIFIELDNAME_ONE = "apifieldname1";
    /**
     * 启用标签
     */
    String ENABLEFIELD = "enablefield";
    /**
     * 入参分录
     */
    String PARAM_ENTRY = "paramentry";
    /**
     * 入参字段标识
     */
    String INPUT_FIELD_KEY = "inputfieldkey";
    /**
     * 入参字段名称
     */
    String INPUT_FIELD_NAME = "inputfieldname";
    /**
     * 入参字段类型
     */
    String INPUT_FIELD_TYPE = "inputfieldtype";
    /**
     * 入参字段描述
     */
    String INPUT_FIELD_TDESC = "inputfielddesc";
    /**
     * 入参字段默认值
     */
    String INPUT_FIELD_DEFAULT = "inputfielddefault";
    /**
     * 入参对应条件参数分录id
     */
    String INPUT_FIELD_PARAM_ENTRYID = "inputparamentryid";
    /**
     * 调用of第三方api的api来源
     */
    String INVOKE_API_SOURCE = "invokeapisource";
    /**
     * api输出字段标识
     */
    String API_FIELD_KEY = "apifieldkey";
    /**
     * api输出字段名称
     */
    String API_FIELD_NAME = "apifieldname";
    /**
     * api输出字段类型
     */
    String API_FIELD_CHOOSE = "apifieldchoose";
    /**
     * 出参分录
     */
    String OUTPUT_ENTRY_ENTITY = "outputentryentity";
    /**
     * 来源分类是既有对象还是API
     */
    String SOURCE_CLASSIFY = "sourceclassify";
    /**
     * 调用系统api
     */
    Long INVOKE_SOURCE_API = 1952253693978046464L;
    /**
     * 信息包发布者
     */
    String MSG_PUBLISHERS = "msgpublishers";
    /**
     * 基础
     */
    Long BASE_SERVICE = 108010L;
    /**
     * 页面控件 添加规则条件参数
     */
    String ADD_RULEPARAM_PANELAP = "addruleparampanelap";
    /**
     * 分录
     */
    String ENTITYENTITY = "entryentity";
    /**
     * 条件参数前端字符串
     */
    String RULE_PARAM_SHOW = "ruleparamshow";
    /**
     * 取值方式 分录字段标识
     */
    String FETCH_MODE = "fetchmode";
    /**
     * 结果来源分录字段标识
     */
    String FETCH_SOURCE = "fetchsource";
    /**
     * 信息包发布者分录字段标识
     */
    String PUBLISHERDS = "publisherds";
    /**
     * 入参条件参数字段标识分录字段标识
     */
    String PARAM_PROKEY = "param_propkey";
    /**
     * 入参条件参数字段名称分录字段标识
     */
    String PARAM_PRONAME = "param_propname";
    /**
     * 取值方式 动态公式
     */
    String DYAN_FORMULA = "dynaformula";
    /**
     * 结果来源 信息包发布者
     */
    String MSGPUBLISHER = "msgpublisher";
    /**
     * 业务实体
     */
    String BUSINESS_ENTITY = "1";
    /**
     * 子信息包
     */
    String SUB_MESSAGE = "2";
    /**
     * 业务实体目录树分类
     */
    String BUSINESS_ENTITY_CATEGORY = "businessCategory";
    /**
     * 字段目录树分类
     */
    String FIELD_CATEGORY = "fieldCategory";
    /**
     * api结果集目录树分类
     */
    String APIOUTPARAM_CATEGORY = "apiOutParamCategory";
    /**
     * 计算项目公式设置分类
     */
    String FORMULA_RESULTITEM_CATEGORY = "formulaResultItemCategory";
    /**
     * api目录树分类
     */
    String API_CATEGORY = "apiCategory";
    /**
     * API输出字段分录输出字段标识
     */
    String OUTPUT_FIELDKEY = "outputfieldkey";
    /**
     * API输出字段分录输出字段名称
     */
    String OUTPUT_FIELDNAME = "outputfieldname";
    /**
     * API输出字段分录输出字段类型
     */
    String OUTPUT_FIELDTYPE = "outputfieldtype";
    /**
     * 条件参数分录 数据类型
     */
    String RULE_PARAM_DATA_TYPE = "ruleParamDataType";
    /**
     * 条件参数分录 id
     */
    String RULE_PARAM_ID = "ruleParamId";
    /**
     * 人员实体标识
     */
    String PERSON_ENTITYTYPE = "person_entitytype";
    /**
     * 人员分类
     */
    String PERSONCLASS = "personclass";
    /**
     * 字段用于界面显示
     */
    String FIELD_DISPLAY = "fielddisplay";
    /**
     * 入参 条件参数分录
     */
    String PERSON_ENTRY = "personentry";
    /**
     * 入参 条件参数子分录
     */
    String PARAMENTITY_SUBENTRY = "paramentitysubentry";
    /**
     * 信息包入参实体 信息包发布者
     */
    String PARAMENTITY_PUBLISHERDS = "paramentity_publisherds";
    /**
     * 入参 信息包分录字段标识
     */
    String RULEPARAM = "ruleparam";
    /**
     * 入参 实体字段分录字段标识
     */
    String ENTITYFIELD = "entityfield";
    /**
     * 入参条件参数字段标识分录字段标识
     */
    String PARAMENTITY_PROPKEY = "paramentity_propkey";
    /**
     * 入参条件参数字段名称分录字段标识
     */
    String PARAMENTITY_PROPNAME = "paramentity_propname";

    /**
     * 计算项目公式设置分录中公式行插入索引
     */
    String BEFORE_INDEX = "beforeIndex";
    /**
     * 计算项目公式设置分录中公式行取消公式介面ID
     */
    String FORMULAPAGEID_CANCEL = "formulaPageId_cancel";
    /**
     * 计算项目公式设置分录中公式行点击公式介面ID
     */
    String FORMULAPAGEID = "formulaPageId";
    /**
     * 公式配置栏位排序前缀
     */
    String FORMULA_CALITEM_PREFIX = "id";
    /**
     * 公式配置栏位排序分隔符
     */
    String FORMULA_CALITEM_SPLIT = "_";
    /**
     * 计算项目公式设置高级公式入参实体
     */
    String PERSONNAME_ITEM = "personnameitem";
    /**
     * 默认的映射三方API分类
     */
    String DEFAULT_API_CATEGORY = "defaultApiCategory";

    /**
     * 默认的映射三方API出参分类
     */
    String DEFAULT_API_OUTPARAM_CATEGORY = "defaultApiOutParamCategory";
}
