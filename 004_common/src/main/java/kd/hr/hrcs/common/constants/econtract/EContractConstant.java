/*
 * Shared string keys and codes for electronic-contract configuration: a service-provider
 * identifier, request parameter names, template configuration field keys, page identifiers, cache
 * keys, error codes and tree-control keys. Every member is an interface field and so is implicitly
 * public static final. The String values are compile-time constants that Java copies into each
 * class that reads them, so a changed value takes effect in a reader only after that reader is
 * recompiled. ROOT_ID is a boxed Long and is not copied this way. Several names share one value,
 * so string comparisons cannot tell those names apart.
 */
package kd.hr.hrcs.common.constants.econtract;

/**
 * 电子合同配置-常量
 */
public interface EContractConstant {
    /**电子合同服务商-fadada*/
    String PROVIDER_FADADA = "fadadaV30";

    //模板入参相关
    String PARAM_NONCE = "nonce";
    String PARAM_VERSION = "version";
    String PARAM_DATA = "data";
    String PARAM_SIGN = "sign";
    /**
     * PARAM_SIGNTYPE (signType) and KEY_SIGNTYPE (signtype) differ only in letter case, so they
     * are separate keys wherever lookups are case-sensitive, as with String.equals and HashMap.
     */
    String PARAM_SIGNTYPE = "signType";
    String PARAM_KDAPPID = "kdAppId";
    String PARAM_FILE = "file";
    /**
     * Unlike the parameter names above it, this holds a value, the encryption method its comment
     * names, rather than a key.
     */
    String DEF_SIGNTYPE = "AES";//加密方式

    //模板配置参数
    String KEY_NUMBER = "number";
    String KEY_NAME = "name";
    String KEY_TEMPLATETYPE = "templatetype";//业务分类
    String KEY_DESCRIPTION = "description";//模板描述
    String KEY_SIGNTYPE = "signtype";//签章方式
    String KEY_KEYWORDDOUBLE = "keyworddouble";//锚点相同处理
    String KEY_PERSONALAUTH = "personalauth";//个人授权方式
    String KEY_ONLYFIRSTAUTH = "onlyfirstauth";//合同是否仅需首方授权
    String KEY_OFFSETXDOUBLE = "offsetxdouble";//岗位签章x轴偏移元素
    String KEY_OFFSETYDOUBLE = "offsetydouble";//岗位签章Y轴偏移元素
    String KEY_ISSIGNTRAGECTORY = "issigntragectory";//是否下载签章轨迹
    String PERSON_SIGN_WAY = "personsignway";//个人签章方式
    String KEY_KEYWORD = "keyword";//锚点
    String KEY_OFFSETX = "offsetx";//锚点偏移量
    String KEY_OFFSETY = "offsety";
    String KEY_TBMAIN = "tbmain";//动态表单id
    String KEY_ACROSSPAGESIGN = "acrosspagesign";//支持跨页
    String KEY_ISSHOWDATE = "isshowdate";//签署日期显示
    /**
     * Its value equals MAPPING_ENTITY_FIELD, and KEY_ENTITYNAME below equals ENTITYNAME, so string
     * comparisons treat each pair as one key.
     */
    String KEY_ENTITYFIELD = "entityfield";
    String KEY_ENTITYFIELDNAME = "entityfieldname";
    String KEY_ENTITYNUMBER = "entitynumber";
    String KEY_ENTITYNAME = "entityname";
    String KEY_WORDFIELD = "wordfield";
    String KEY_CONTEMPID = "contempid";//自动套用合同模板id
    String KEY_FORMNUMBER = "formnumber";//自动套用表单id
    String KEY_ISENABLEKEYWORD = "isenablekeyword";//是否启用锚点

    String OP_RETURNDATA = "returndata";
    String OP_SHOWKEYWORDF7 = "showkeywordf7";

    String CACHE_TREENODENUMBER = "treeNodeNumber";
    String CACHE_TREENODENAME = "treeNodeName";
    String CACHE_ISCHANGE = "isChange";

    String PARAM_FORMNUMBERLIST = "formNumberList";//入参formNumberList
    String PARAM_FORMID = "formId";
    String PARAM_NOW_CONTEMPID = "nowContempid";

    String PAGE_HRCS_KEYWORDMAPPING = "hrcs_keywordmapping";//签署区域元素表单-界面标识
    String PAGE_HRCS_ENTITYFIELDMAPPINGF7 = "hrcs_entityfieldmappingf7";//动态表单-界面标识

    /**
     * These error codes are strings, so they match only string codes compared with equals, not
     * numeric codes.
     */
    String CONNECT_EXCEPTION_ERRORCODE = "1119";//第三方服务异常
    String UNSUPPORT_EXCEPTION_ERRORCODE = "1120";//当前合同类型暂不支持配置

    /** 自定义合同模板和合同模板key */
    String FILTER_CONDITION = "filtercondition";
    String CONDITION_NAME = "conditionname";
    String ENTRYENTITY = "entryentity";
    String ENTITY_MAPPING_CONFIG = "entitymappingconfig";
    /**
     * Shares the value parententity with PARENT_ENTITY, while MAIN_ENTITY_NEW holds mainentity, so
     * the two main-entity constants name different keys.
     */
    String MAIN_ENTITY = "parententity";
    String ENTITY = "entity";
    String ENTITYNAME = "entityname";
    String ENTITY_FIELD = "parententityfield";
    String MAPPING_ENTITY_FIELD = "entityfield";
    String SUBENTRYENTITY = "subentryentity";
    String MAIN_ENTITY_NUMBER = "mainentitynumber";
    String MAIN_ENTITY_NAME = "mainentityname";
    String PARENT_ENTITY = "parententity";
    String SON_ENTITY = "sonentity";
    String PARENT_FIELD_NAME = "parentfieldname";
    String PARENT_FIELD = "parentfield";
    String SON_FIELD_NAME = "sonfieldname";
    String SON_FIELD = "sonfield";
    String MAPPING_ENTITY = "mappingEntity";
    String MAIN_ENTITY_NEW = "mainentity";
    String SON_ENTITY_ALIAS = "sonentityalias";
    String PARENT_ID = "parentid";
    String FIELD_CONDITION = "fieldcondition";
    String ENTRY_NAME = "entryname";
    String ENTRY_NUMBER = "entrynumber";
    String PARENT_ALIAS = "parentalias";

    /** 表单树插件相关key */
    String CACH_DATA_ID = "dataId";
    String FOCUS_NODE_ID = "focusNodeId";
    String PARENT_NODE_ID = "parentNodeId";
    String MODIFY_NODE_ID = "modifyNodeId";
    String IS_ENTRY = "isentry";
    String RELATE_ENTITY_ID = "relateentityid";
    String IS_CUSTOMIZE = "iscustomize";
    String CUSTOMIZE_KEY = "customizekey";
    String FIELDMAPPING = "fieldmapping";
    String OP_SHOW_CUSTOMIZE_F7 = "customize";


    /** 自定义人员 */
    String PAGE_HRCS_CUSTOMIZEMP = "hrcs_customizemp";
    String CUSTOMIZEMP_CONFIRM = "confirm";

    /** 公章授权方式 */
    String CORPORATE_SEAL = "corporateseal";

    /**  下拉树形列表控件 */
    String NODE_INFO = "nodeInfo";
    String TREE_KEY = "key";
    String TREE_TITLE = "title";
    /**
     * A boxed Long rather than a compile-time constant, so it is read at run time and not copied
     * into callers. Compare it with equals, because == on two Long objects compares references for
     * values outside the small cached range, and this value is far outside it.
     */
    Long ROOT_ID = 1776725851459636752L;

    //自定义变量业务应用
    String HLCM_CONTRACTAPPLYBASE = "hlcm_contractapplybase";


    /** 自动套用配置 */
    String ENTITY_PROPERTY = "entityproperty";
    String PARENT_FIELD_LANG = "parentfieldlang";
    String SON_FIELD_LANG = "sonfieldlang";
    String FIELD_CONDITION_LANG = "fieldconditionlang";
    String GET_VALUE_WAY = "getvalueway";
    String MULTI_LANG = "multilang";
    String CONTEMP_MAIN_ID = "contempmainid";
    String VARIABLE_ID = "variableid";
    String CUST_KEY = "custkey";

    //合同模板基础资料
    String HLCM_CONTRACTTEMPLATE = "hlcm_contracttemplate";
}
