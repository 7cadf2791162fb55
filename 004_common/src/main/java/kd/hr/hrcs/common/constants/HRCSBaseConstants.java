/*
 * Collects the string keys shared across the hrcs code as named constants: module identifiers,
 * entity and page numbers, entry and field names, toolbar and button keys, cache and parameter
 * keys, plus a few numeric settings such as collection capacities and lock timeouts. Every member
 * is a fixed value. Several names hold identical text, so code using either name of such a pair
 * reads and writes the same key. Where two values differ only by a prefix, a dot, a trailing
 * letter or letter case, they are distinct keys, because string comparison is exact.
 */
package kd.hr.hrcs.common.constants;

/**
 * Interface fields are implicitly public, static and final. The String and primitive ones are
 * compile-time constants that javac copies into each class that reads them, so a changed value
 * only reaches callers after they are recompiled.
 */
public interface HRCSBaseConstants {

    String APPID_HRCS = "hrcs";

    /**
     * Holds the same text as HRMP_HRCS_BUSINESS, and the formplugin and opplugin module ids
     * likewise equal HRMP_HRCS_FORMPLUGIN and HRMP_HRCS_OPPLUGIN. Editing one name of a pair
     * leaves the other unchanged.
     */
    String MODULE_ID_HRCS_BUSINESS = "hrmp-hrcs-business";

    String MODULE_ID_HRCS_COMMON = "hrmp-hrcs-common";

    String MODULE_ID_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

    String MODULE_ID_HRCS_MSERVICE = "hrmp-hrcs-mservice";

    String MODULE_ID_HRCS_MSERVICE_API = "hrmp-hrcs-mservice-api";

    String MODULE_ID_HRCS_OPPLUGIN = "hrmp-hrcs-opplugin";

    String MODULE_ID_HRCS_SERVICEHELPER = "hrmp-hrcs-servicehelper";

    String CLOUD_ID = "cloudId";

    String APP = "app";

    String USERROLEID = "userroleid";

    /**
     * Same text as VALID_STARTDATE, and both equal DATERANGE followed by "_startdate"
     * ("daterangefield" + "_startdate"). DATERANGEFIELD_ENDDATE and VALID_ENDDATE follow the same
     * pattern with "_enddate".
     */
    String DATERANGEFIELD_STARTDATE = "daterangefield_startdate";

    String DATERANGEFIELD_ENDDATE = "daterangefield_enddate";

    String FIELD_PERM_CACHE = "fieldPermCache";

    String PERM_FILE = "permfile";

    String MEMBER_LIST = "memberList";

    String INCLUDESUBHRBU = "includesubhrbu";

    String HRBU_LIST = "hrbuList";

    String PROPERTY = "property";

    /**
     * Same value as EMPGRP_ENTRYENTITY, just as EMPGRP equals FIELD_EMPGRP, INCLUDESUBORG equals
     * PROPERTY_INCLUDESUBORG and ORGENTRYENTITY equals ENTRYENTITY_ORG.
     */
    String EMPGRPENTRYENTITY = "empgrpentryentity";

    String EMPGRP_LIST = "empgrpList";

    String FIELD_LIST = "fieldList";

    String EXCLUDESUBORG = "excludesuborg";

    String INCLUDESUBORG = "includesuborg";

    String ORGENTRYENTITY = "orgentryentity";

    String ORG_LIST = "orgList";

    String ORGTTEAM_LIST = "orgteamList";

    String EMPGRP = "empgrp";

    String DATARULE_CACHE = "dataRuleCache";

    String VALID_DATE = "valid_data_arrange";

    String USER = "user";

    String ADMIN_GROUP = "admingroup";

    String AUTH_SCHEME = "scheme";

    String FLEXADDUSER = "flexadduser";

    String HEADIMAGE = "headimage";

    String FLEXSELECTEDSTAFF = "flexselectedstaff";

    String BUSINESS_LIST = "businessList";

    String IS_MULTI_SELECT = "isMultiSelect";

    String ENTITY_NAME = "entityName";

    String FLEXSYNC = "flexsync";

    String OPTION = "option";

    /**
     * Unlike the neighbouring keys, this is a resource path beginning with a slash, not a control
     * or field key.
     */
    String ICON_ADD = "/icons/pc/other/add_32_32.png";

    /**
     * Shares the "userrole" suffix with HRCS_USERROLE but carries the "perm_" prefix instead of
     * "hrcs_", so the two are different keys.
     */
    String PERM_USERROLE = "perm_userrole";

    String PANEL_FLEXPANELCUSTOMDATA = "flexpanelcustomdata";

    String OPTION_NEWMEMBER = "newmember";

    String OPTION_VIEWDETAIL = "viewdetail";

    String OPTION_SETTING = "setting";

    String KEY_PERMFILE_MAP = "permfileMap";

    String FIELD_EMPGRP = "empgrp";

    String EMPGRP_ENTRYENTITY = "empgrpentryentity";

    String ENTITY_ADMINORG = "haos_adminorghr";

    String ENTITY_ORGTEAM = "haos_adminorgteam";

    String ENTITY_BOS_ORG = "bos_org";

    String ENTITY_USERPERMFILE = "hrcs_userpermfile";

    String SELECTOR_ID = "selector";

    String PROPERTY_INCLUDESUBORG = "includesuborg";

    String PAGE_HBSS_EMPGROUP = "hbss_empgroup";

    String ENTRYENTITY_ORG = "orgentryentity";

    String ENTRYENTITY_ORGTEAM = "orgteamentryentity";

    String ENTRYENTITY_ORGTEAM_INCLUDESUB = "includesubteam";

    String DATARANGE = "daterangefield";

    String PROPERTY_HRBU = "hrbu";

    String BAR_SAVE = "bar_save";

    String BAR_MODIFY = "bar_modify";

    String BAR_ADD_HRBU = "bar_addhrbu";

    String BAR_DEL_HRBU = "bar_delhrbu";

    String BAR_ADD_ORG = "bar_addorg";

    String BAR_ADD_TEAM = "bar_addteam";

    String BAR_DEL_ORG = "bar_delorg";

    String BAR_ADD_EMPGRP = "bar_addempgrp";

    String BAR_DEL_EMPGRP = "bar_delempgrp";

    String BAR_DEL_ORGTEAM = "bar_delteam";

    String EMPTY_STR = "";

    String TB_MAIN = "tb_main";

    String TB_HRBU = "tb_hrbu";

    String TB_ORG = "tb_org";

    String TB_TEAM = "tb_team";

    String TB_EMPGRP = "tb_empgrp";

    String FILTER = "qFilter";

    String HRCS_USERROLE = "hrcs_userrole";

    String HRCS_ROLEBU = "hrcs_rolebu";

    String USERROLEPF = "userrolepf";

    String USERROLEREALT = "userrolerealt";

    String MAIN_ENTITY_TYPE = "perm_ctrltype";

    String PROP_BIZOBJID = "bizobjectid";

    String CUSTOMENABLE = "customenable";

    String HRBULIST = "hrbulist";

    String ENTITYNUM = "entitynum";

    String FIELD_CONTAINS_SUB = "containssub";

    String FIELD_CONTAINS_SUB_ADMIN_ORG = "admincontainssub";

    String INCLUDE_SUB = "includeSub";

    String FIELD_STRUCT_LONG_NUMBER = "structlongnumber";

    String PROPENTNUM = "propentnum";

    String FROLEID = "froleid";

    String FRULE = "frule";

    //id：hrcs_userdatarule  配置关联角色
    String HRCS_USERDATARULE = "hrcs_userdatarule";
    //创建编辑界面中的主键名
    String USERROLERELATE = "userrolerelate";

    String HRCS_USERDATARULEENTRY = "hrcs_userdataruleentry";

    String HRCS_USERBDRULEENTRY = "hrcs_userbdruleentry";

    String USERDATARULE = "userdatarule";

    String HRCS_USERFIELD = "hrcs_userfield";

    String DEL_DATARULE = "del_datarule";

    /**
     * Dotted keys such as "org.id", "org.name" and "empgrp.id" join a base key and a sub-key with
     * a dot. ROLE_ID, HRCS_DIMENSIONID and HRCS_DATARULE follow the same pattern.
     */
    String ORG_ID = "org.id";

    String ORG_NAME = "org.name";

    String EMPGRP_ID = "empgrp.id";

    String ROLEORG = "roleorg";

    String HRBUCAFUNC = "hrbucafunc";

    /**
     * Ends with a dot, so appending a segment yields a dotted key directly: HR_HBSS + "x" gives
     * "hr.hbss.x".
     */
    String HR_HBSS = "hr.hbss.";

    String HRBUCA = "hrbuca";

    String BUSINESS = "business";

    String FILLDATAMARK = "filldatamark";
    //权限查看
    String ENTITY_USERASSIGNROLE4EDIT = "hrcs_userassignrole4edit";

    /**
     * Holds "baradd" with no underscore, as BAR_DEL holds "bardel", while BAR_SAVE and the other
     * toolbar keys start with "bar_". A lookup written with "bar_add" would not match.
     */
    String BAR_ADD = "baradd";

    String KEY_ROLE_MAP = "roleMap";

    String OPTION_NEWROLE = "newrole";

    String ENTITY_ROLE = "perm_role";

    String ENTITY_ROLEPERM = "perm_roleperm";

    String ENTRYENTITY_HRBU = "hrbuentryentity";

    String ENTITY_ROLELIST = "hrcs_rolelist";

    String ENTITY_PERMFILELIST = "hrcs_permfilelist";

    String ENTITY_DYNA_SCHEME = "hrcs_dynascheme";

    String ENTITY_DYNA_SCHEME_RANGE = "hrcs_dynaschemerange";

    String ENTITY_DYNA_SCHEME_ORG = "hrcs_dynaschemeorg";

    String ENTITY_DYNA_SCHEME_DIM_GRP = "hrcs_dynaschemedimgrp";

    String ENTITY_DYNA_SCHEME_DATA_RULE = "hrcs_dynaschemedatarule";

    String ENTITY_DYNA_SCHEME_FIELD = "hrcs_dynaschemefield";

    String ROLE = "role";

    String REFRESH_ENABLE = "refreshenable";

    String HRCS_USERROLERELAT = "hrcs_userrolerelat";

    String ENTRYENTITY_DATARULE = "entryentity_datarule1";

    String ENTRYENTITY_BDDATARULE = "entryentity_bddatarule1";

    String NEWENTRY_BDDATARULE = "newentry_bddatarule";

    String DELETE_DATA_RULE_ENTRY = "deleteentry_datarule";

    String DELETEENTRY_BDDATARULE = "deleteentry_bddatarule";

    String ADD_DATARULE = "add_datarule";

    String BATCH_SETTING = "batchsetting";

    String BUCAFUNC = "bucafunc";

    String FIELDPERMBAR = "fieldpermbar";

    String VALID_STARTDATE = "daterangefield_startdate";

    String VALID_ENDDATE = "daterangefield_enddate";

    String EDITABLE = "editable";

    String PERMFILE_ID = "permfileId";

    String DYNAMIC_SCHEME = "dynascheme";

    String ROLELIST = "rolelist";

    String ENTITY_USERASSIGNROLE = "hrcs_userassignrole";

    String BAR_DEL = "bardel";

    String USERROLERELATEID = "userrolerelateid";

    String VALIDSTART = "validstart";

    String VALIDEND = "validend";

    /**
     * A pattern in the letter scheme of SimpleDateFormat and DateTimeFormatter, where uppercase MM
     * is month and lowercase mm would mean minutes. A formatted value has ten characters: four
     * year digits, two month digits and two day digits joined by hyphens.
     */
    String YYYY_MM_DD = "yyyy-MM-dd";

    String HRMP_HRCS_BUSINESS = "hrmp-hrcs-business";

    String HRMP_HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

    String HRMP_HRCS_OPPLUGIN = "hrmp-hrcs-opplugin";

    String FLAG_EMPTY_DATA = "flag_EmptyData";

    String ENTITYTYPE = "entitytype";

    String CREATERFIELD = "createrfield";

    String CREATEDATEFIELD = "createdatefield";

    String PERM_ITEM = "permitem.id";

    String PERMFILE_ENABLE = "permfile.permfileenable";

    String PAGE_NUM_ROLE_DATA_RULE = "hrcs_roledatarule";

    String ENTRY_ROLE_DATA_RULE = "hrcs_roledataruleentry";

    String ENTRY_ROLE_BD_DATA_RULE = "hrcs_rolebdruleentry";

    String ROLE_DATA_RULE_ID = "roledatarule.id";

    String DATA_RULE = "datarule";

    String DBDATA_RULE = "bddatarule";
    String PROPKEY = "propkey";

    String PROPNAME = "propname";

    String ROLEDATARULE = "roledatarule";

    String ENTITYTYPE_BOS_ROLEGRP = "perm_rolegroup";

    String ENTITYTYPE_RELEASEROLELOG = "hrcs_releaserolelog";

    String ROLENUMBER = "rolenumber";

    String ENTITYTYPE_HR_ROLEGRP = "hrcs_rolegrp";

    String DESCRIPTION = "description";

    String FULLNAME = "fullname";

    String PARENT_ID = "parent_id";

    String PARENT_LEVEL = "parent.level";

    /**
     * ROLE_ID, ROLE_ID_NO_DOT and SIGN_ROLE_ID hold "role.id", "roleId" and "roleid". The last two
     * differ only in the case of one letter, and since equals is case-sensitive they are separate
     * keys.
     */
    String ROLE_ID = "role.id";

    String ROLE_ID_NO_DOT = "roleId";

    String SIGN_ROLE_ID = "roleid";

    String ENTRY_ENTITY = "entryentity";

    String ROLEPERM_ENTITY = "roleperm.entity";

    String ROLEPERM_BIZAPP = "roleperm.bizapp";

    String IS_BANREAD = "isbanread";

    String IS_BANWRITE = "isbanwrite";

    String FIELD_NAME = "fieldname";

    String DATA_RULE_ENTRY = "dataruleentry";

    String ENTRY_ROLEPERM = "roleperm";

    String CUR_PAGE = "curPage";

    String PAGE_SIZE = "pageSize";

    String FUNCTION_CHANGEDFLAG = "functionChanged";

    String ASSIGNING = "assigning";

    String FIELD_PERM_ENTRY = "fieldpermentry";

    String AUTO_ASSIGN_PERMLIST = "hrcs_hrpermlist";

    String HRCS_IAUTHLOG = "hrcs_iauthlog";

    String HRCS_AUTHORIZEUSERLOG = "hrcs_authorizeuserlog";

    String REQUESTID = "requestid";

    /**
     * Holds one space, so it has length 1 and does not equal EMPTY_STR; isEmpty() returns false
     * for it.
     */
    String STR_EMPTY = " ";

    /**
     * Differs from USERROLERELATE only by the missing trailing "e", and from HRCS_USERROLERELAT
     * only by the missing "hrcs_" prefix; each is a separate key.
     */
    String USERROLERELAT = "userrolerelat";

    String ORGTEAM = "orgteam";

    /**
     * A boxed Long rather than a primitive, so it is not a compile-time constant and is read at
     * run time; compare it with equals rather than ==.
     */
    Long DEF_HR_FUNCID = 11L;


    /**系统参数***************************************************************************/
    /**
     * 系统参数：是否启用权限有效性验证
     */
    String SYS_PARAM_ENABLE_VALIATETIME = "enablepermvalidatetime";

    /**
     * Uppercase with an underscore, unlike most keys here. Comparisons against it are exact, so a
     * lowercase "dim_org" would not match.
     */
    String PERM_CTRL_TYPE = "DIM_ORG";

    String DATA_PROPERTY = "dataproperty";

    String HRCS_DIMENSION = "hrcs_dimension";

    String HRCS_ROLEMEMASSIGN_DETAIL = "hrcs_rolememassigndetail";

    /**
     * Same text as ENTITY_USERPERMFILE. HRCS_ENTITYTYPE likewise equals ENTITYTYPE, and
     * HRCS_ROLEBDRULEENTRY equals ENTRY_ROLE_BD_DATA_RULE.
     */
    String HRCS_USERPERMFILE = "hrcs_userpermfile";

    String HRCS_ROLEDIMGRP = "hrcs_roledimgrp";

    String HRCS_INDEX = "index";

    String HRCS_DIMENSIONID = "dimension.id";

    String FIELD_HRCS_DIMENSIONID = "dimension";

    String HRCS_NUMBER = "dimension.number";

    String HRCS_DIMVAL = "dimval";

    String HRCS_ENTITYTYPE = "entitytype";

    String ENABLE_TIME = "enableTime";

    String HRCS_USERASSIGNROLEDETAIL = "hrcs_userassignroledetail";

    String HRCS_COPYPERM = "hrcs_copyperm";

    String COPY = "copy";

    String VIEW = "view";

    String BOS_USER = "bosuser";

    String HR_ROLE = "hrrole";

    /**
     * Has no "hrcs_" prefix, so it does not equal ENTRY_ROLE_DATA_RULE ("hrcs_roledataruleentry")
     * despite the similar name.
     */
    String HRCS_ROLEDATARULEENTRY = "roledataruleentry";

    String HRCS_ROLEBDRULEENTRY = "hrcs_rolebdruleentry";

    /**
     * HRCS_DATARULE and HRCS_BDDATARULE are DATA_RULE and DBDATA_RULE with ".id" appended; for
     * example, "bddatarule" becomes "bddatarule.id".
     */
    String HRCS_DATARULE = "datarule.id";

    String HBSS_APPBUSINESSTYPE = "hbss_appbusinesstype";

    String HRCS_BUSINESSTYPE_CONTROLFUNTPE = "businesstype.controlfuntype";

    String HRCS_BDDATARULE = "bddatarule.id";

    String HRCS_MODIFYROLE = "hrcs_modifyrole";

    /**
     * 自定义实体类型维度
     **/
    String SYS_PARAM_CUSTOM_ENTITYDIM = "customentitydim";

    String SYS_PARAM_LIMIT_ASSIGN_DIMRANGE = "limitassigndimrange";

    String HRCS_APP_ID = "15NPDX/GJFOO";

    String HRCS_ASSING = "_assign";

    String NEW_COUNT = "newCount";

    String UPD_COUNT = "updCount";

    String ERROR_INFO = "errorInfo";

    String SYNC_PERM_FILESTASK = "syncPermFilesTask";

    String SYNC_PERM_FILESTASK_ID = "syncPermFilesTaskId";

    String UNIQUECODE = "uniquecode";


    /**
     * These capacities match the JDK defaults: 10 for ArrayList, 16 for HashMap and HashSet, and
     * 11 for Hashtable. With the default load factor of 0.75, a HashMap built with 16 grows once
     * it holds more than 12 entries (16 × 0.75 = 12).
     */
    int INITCAPACITY_ARRAYLIST = 10;

    int INITCAPACITY_HASHMAP = 16;

    int INITCAPACITY_HSAHSET = 16;

    /**
     * A Hashtable sized 11 gets a threshold of 8 (11 × 0.75 = 8.25, truncated). Adding a ninth
     * entry makes it rehash to 23 slots (11 × 2 + 1).
     */
    int INITCAPACITY_HASHTABLE=11;
    /*
     * 节点 业务类型
     *
     * */
    public static final String NODE_TYPE_ADMIN_ORG = "1010";//1 行政组织
    /**
     * These codes are Strings, so a numeric code must be turned into text before equals can match.
     * The explicit public static final modifiers are what interface fields get anyway.
     */
    public static final String NODE_TYPE_PROJECT_TEAM = "1020";//1 项目小组
    public static final String NODE_TYPE_WORK_GROUP = "1030";//1 工作群


    /**
     * 业务模块
     */
    String IDENTIFY_BIZ_ORG = "bizOrg";//业务组织
    String IDENTIFY_FUNC_DIM = "funcDim";//职能维度
    String IDENTIFY_ORG_TEAM = "orgTeam";//小组组型
    String IDENTIFY_COMMON = "common";//通用

    /**
     * 同步建模数据至权限子模型
     */
    String MODEL_TYPE = "modeltype";//建模模型类型
    String HRCS_PERM_INIT_RECODE = "hrcs_perminitrecord";//权限初始化记录
    String USER_DIM_ENTRY = "userdimentry";//人员维度展开项
    String USER_DIM_VALUE_ENTRY = "userdimvalueentry";//人员维度值展开项
    String USER_DATARULE_ENTRY = "userdataruleentry";//人员数据规则展开项
    String USER_BASEDATA_ENTRY = "userbdentry";//人员基础资料展开项
    String USER_FIELDPERM_ENTRY = "userfieldentry";//人员字段权限展开项


    // 批量查看面板用以展示预览树的par
    /**
     * 表示是否为全量数据
     */
    String TREE_PREVIEW_IS_ALL = "isAll";
    /**
     * 标识来自于组织发展的结构-项目
     */
    String FROM_STRUCT_PROJECT = "fromStructProject";
    /**
     * 需要排除的数据
     */
    String FROM_STRUCT_PROJECT_RELY_ON = "fromStructProjectRelyOn";
    /**
     * 显示的实际数据
     */
    String SHOW_COMPANY_NAME = "showCompanyName";
    /**
     * 标识结构-项目-自定义
     */
    String CUSTOM_STRUCT_PROJECT = "customStructProject";
    /**
     * 长整型-1
     */
    Long LONG_MINUS_ONE = -1L;

    /**
     * 权限分配记录（角色）
     */
    String HRCS_ROLE_INIT_RECORD = "hrcs_roleinitrecord";
    /**
     * 角色表单模型业务实体
     */
    String HRCS_ROLE_INIT_RECODE = "hrcs_roleinitrecord";
    /**
     * 角色表单模型业务实体
     */
    String ROLE_BASE_ENTRY = "rolebaseentry";//基本信息分录
    /**
     * The role entry keys parallel the user ones: ROLE_DIM_ENTRY "roledimentry" against
     * USER_DIM_ENTRY "userdimentry", and ROLE_FIELD_ENTRY "rolefieldentry" against
     * USER_FIELDPERM_ENTRY "userfieldentry".
     */
    String ROLE_FUNC_ENTRY = "rolefuncentry";//功能权限分录
    String ROLE_DIM_ENTRY = "roledimentry";//维度范围分录
    String ROLE_DATA_ENTRY = "roledataentry";//数据规则分录
    String ROLE_DATAVAL_ENTRY = "roledatavalentry";//一般数据值分录
    String ROLE_FIELD_ENTRY = "rolefieldentry";//字段权限分录
    /**
     * 查询角色信息分布式锁
     */
    String LOAD_ROLE_DATA_LOCK_KEY = "loadRoleDataLockKey";
    /**
     * 查询角色信息分布式锁超时时间：100 s
     */
    long LOAD_ROLE_DATA_LOCK_TIMEOUT = 100000;
    /**
     * 更新角色信息分布式锁：角色功能修改集合不为空锁
     */
    String CHANGE_ROLE_DATA_LOCK_KEY = "changeRoleDataLockKey";
    /**
     * 更新角色信息分布式锁超时时间：10 s
     */
    long CHANGE_ROLE_DATA_LOCK_TIMEOUT = 10000;
    /**
     * 临时文件存储时间秒
     */
    int TEMP_FILE_SAVE_TIMEOUT = 2 * 60 * 60;
    /**
     * 公式
     */
    String DYNACOND_DIMVAL_NOTNULL_TAG = "DYNACOND_DIMVAL_NOTNULL_TAG";
    /**
     * 缓存动态方案bean
     */
    String DYNA_SCHEME_BEAN = "dynaSchemeBean";

    /**
     * 授权管理分组HR
     */
    long PERM_ADMIN_GROUP_HR = 1386267129346523136L;
}
