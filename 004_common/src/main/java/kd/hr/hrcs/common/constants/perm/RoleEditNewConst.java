/*
 * Collects the control keys, page-cache keys, form ids and HTML snippets shared by the role
 * editing pages, with no methods. Because it extends AssignPermConst, anything implementing it
 * sees both sets of names, and a name declared here hides a same-named one there. Values come in
 * families sharing a prefix: "baritem_" toolbar items, "role…" edit-page fields, "original…" keys
 * beside them (ORIGINAL_ROLE_NAME next to FIELD_ROLE_NAME), and "dyna…" or "custom…" control keys.
 * The two "%s" templates take a title then a body:
 * String.format(HTMLAP_EMPTY_CONTENT_WITH_PLACEHOLDER, "Org", "Org") gives <div
 * class="hrcs_datapermcontainer" title="Org">Org</div>.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * 用户与角色页面常量
 *
 */
public interface RoleEditNewConst extends AssignPermConst {

	/**
	 * 新增角色
	 */
	String FORM_ROLE_USER2ORG = "perm_roleuserorg";
	/** 窗口中新增按钮Key */
	String BARITEM_NEW = "baritem_new";

	/**
	 * 角色编辑
	 */
	String FORM_NAME = "perm_role_edit";
	/**
	 * 用户下面组织视图
	 */
	String FORM_ROLE_ORG2USER = "perm_roleorguser";

	/** 窗口中复制按钮Key */
	String BARITEM_COPY = "baritem_copy";
	/** 窗口中删除按钮Key */
	String BARITEM_DEL = "baritem_delete";
	/** 窗口中组织设置人员按钮Key */
	String BARITEM_ORG2USER = "baritem_org2user";
	/** 窗口中人员设置组织按钮Key */
	String BARITEM_USER2ORG = "baritem_user2org";
	/** 窗口中禁用按钮Key */
	String BARITEM_DISABLE = "baritem_disable";
	/** 窗口中启用按钮Key */
	String BARITEM_ENABLE = "baritem_enable";
	/** 窗口中选择列按钮Key */
	String BARITEM_CHOOSE_FIELD = "baritem_choosefield";

	/** 固定列中编码Key */
	String FIELD_NUMBER = "number";
	/** 固定列中名称Key */
	String FIELD_NAME = "name";
	/** 固定列中业务域Key */
	String FIELD_BIZAPP = "bizdomain";
	/** 固定列中成员维度Key */
	String FIELD_TYPE = "roletype";
	/** 固定列中角色分组Key */
	String FIELD_GROUP = "group";
	/** 固定列中说明Key */
	String FIELD_REMARK = "remark";
	/** 固定列中角色ID */
	String FIELD_ROLEID = "roleid";
	/** 固定列中角色性质 */
	String FIELD_PROPERTY = "property";

	/** 角色编辑页面 - 角色编码 */
	String FIELD_ROLE_NUMBER = "rolenumber";
	/** 角色编辑页面 - 角色名称 */
	String FIELD_ROLE_NAME = "rolename";
	/** 角色编辑页面 - 角色类型 */
	String FIELD_ROLE_TYPE = "roletype";
	/** 角色编辑页面 - 角色分组 */
	String FIELD_ROLE_GROUP = "rolegroup";
	/** 角色编辑页面 - 角色性质 */
	String FIELD_ROLE_PROPERTY = "roleproperty";
	/** 角色编辑页面 - 是否组织交集角色 */
	String FIELD_ROLE_INTERSECTION = "rolecbisintersection";
	/** 角色编辑页面 - 说明 */
	String FIELD_ROLE_REMARK = "roleremark";
	/** 角色编辑页面 - 最近修改人 */
	String FIELD_ROLE_MODIFIER = "rolemodifier";
	/** 角色编辑页面 - 最近修改时间 */
	String FIELD_ROLE_MODIFY_TIME = "rolemodifytime";

	/** 用户下面组织视图 - 含下级数据勾选框 */
	String CHKBX_INCLUDEALL = "chkincludeall";

	/** PageCache中的RoleID Key */
	String PAGECACHE_ROLEID = "roleId";
	/** PageCache中选择列删除字段 Key */
	String PGCACHE_DELFIELD = "pageCache_temp_delField";

	/** 删除角色按钮回调ID */
	String CALLBACKID_DEL = "CallBackId_del";
	/** 继续关闭 */
	String CALLBACKID_UPDATE_CHECK = "continue_close";
	/** 是否新建角色 */
	String CALLBACKID_ISNEWROLE = "confirm_isNewRole";

	/** 组织设置人员FormShowParam中获取数据Key */
	String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
	/** 人员设置组织FormShowParam中获取数据Key */
	String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
	/**
	 * hr业务领域域值
	 */
	String HR_BUSINESS_TYPE = "hr.businessType";
	/**
	 * 模型的所有功能实体
	 */
	String FUNCTION_ENTITY = "businessfunentity";
	
	/**
	 * 业务类型前缀
	 */
	String BUSINESS_TYPE_PREFIX = "business";
	/**
	 * 具体某个业务类型
	 */
	String BUSINESS_TYPE_WITH_VALUE_PREFIX = "viewbubusy";
	
	/**
	 * 业务类型套餐前缀
	 */
	String BUSINESS_OPEN_PREFIX = "open";
	/**
	 * 分配的hr业务目录id
	 */
	String ASSIGNED_BUCA_IDS = "assignedBuCaIds";
	/**
	 * 分配的业务权限标识
	 */
	String ASSIGNED_APP_IDS = "assignedAppIds";
	
	/**
	 * 分配的套餐权限标识
	 */
	String ASSIGNED_CLOUD_IDS = "assignedCloudIds";
	/**
	 * 维度的查询结果
	 */
	String DIM_RESULT_IDS = "dimResultIds";

	/**
	 * 所有的业务类型
	 */
	String HR_ALL_BUCA = "businessList";
	/**
	 * 所有的人事业务
	 */
	String HR_ALL_APP_BUCA = "allAppBucaMap";
	/**
	 * 选取的人事业务
	 */
	String HR_SELECT_BUCA = "hrequalsebuid";

	/**
	 * 配置界面省略文字个数
	 */
	int ELLIPSIS_WORDS_NUMBER = 12;
	/**
	 * 配置界面省略号
	 */
	String ELLIPSIS_DOT = "...";

	/**
	 * Holds "view", the same string as VIEW declared further down, so a value compared with equals
	 * against either constant gives the same answer; it and EDIT_CLICK form a pair of distinct
	 * lowercase words, so a view-or-edit test is a plain equals check.
	 */
	String VIEW_CLICK = "view";

	/**
	 * Counterpart to VIEW_CLICK with the value "edit"; neither word is a prefix of the other, so a
	 * startsWith check on one never matches the other.
	 */
	String EDIT_CLICK = "edit";
	/**
	 * 页面标识 guidecontent
	 */
	String GUIDECONTENT = "guidecontent";
	/**
	 * 当前标签页index
	 */
	String WIZARD_TAB_INDEX = "wizardTabIndex";
	/**
	 * 唯一的下一步按钮
	 */
	String BTNNEXT = "btnnext";
	/**
	 * 前一步
	 */
	String BTNPREV = "btnprev";
	/**
	 * 保存
	 */
	String BTN_SAVE = "btnsave";
	/**
	 * 角色基本信息
	 */
	String ROLEINFOPANEL = "roleinfopanel";
	/**
	 * 功能权限数据集合
	 */
	String FUNC_PERM_DATA_LIST = "funcPermDataList";
	/**
	 * 推荐应用集合
	 */
	String APP_SET = "appSet";
	/**
	 * 维度配置卡片容器
	 */
	String DIM_CARD_ENTRY = "dimcardentry";
	/**
	 * 数据权限基础数据实体
	 */
	String HRCS_ENTITYDIMENTRY = "entryentity";
	/**
	 * 是否必填
	 */
	String ISMUST = "ismust";
	/**
	 * 数据权限空内容
	 */
	String HTMLAP_EMPTY_CONTENT = "<div class='hrcs_datapermempty'></div>";
	/**
	 * 数据权限不可编辑空内容
	 */
	String HTMLAP_READONLY_EMPTY_CONTENT = "<div class='readonlyempty'></div>";
	/**
	 * 当前应用的人事业务功能
	 */
	String CURRENT_HRBUCA_FUNC = "currentHRbuCaFunc";
	/**
	 * bos拓展的人事业务功能
	 */
	String BOS_BUCA_FUNC = "bosbucafunc";
	/**
	 * 当前应用的人事业务功能名称
	 */
	String CURRENT_HRBUCA_FUNC_NAME = "currentHRbuCaFuncName";

	/**
	 * 帮助提示字体颜色为黑色
	 */
	String TIPS = "tips";
	/**
	 * 控件类型
	 */
	String CONTROL_TYPE = "controlType";

	/**
	 * 原始控件类型
	 */
	String ORIGINAL_CONTROL_TYPE = "originalControlType";

	/**
	 * 维度编码
	 */
	String DIM_NUMBER = "dimensionNumber";

	/**
	 * 维度名称
	 */
	String DIM_NAME = "dimensionName";

	/**
	 * 维度Id
	 */
	String DIM_ID = "dimId";

	/**
	 * 维度展示类型
	 */
	String DIM_SHOW_TYPE = "dimShowType";
	/**
	 * 维度数据源
	 */
	String DIM_DATASOURCE = "dataSource";
	/**
	 * 实体编号
	 */
	String ENTITY_NUMBER = "entityNumber";
	/**
	 * 控件id
	 */
	String CONTROL_ID = "controlId";

	/**
	 * htmlPanel前缀
	 */
	String HTML_CONTROL_KEY = "htmlControlKey";
	/**
	 * htmlpanel 前缀
	 */
	String HTML_PANEL_CONTROL_KEY = "htmlPanelControlKey";

	/**
	 * 树形控件
	 */
	String HRCS_PERMCOMMONTREE_F7 = "hrcs_permcommontreef7";

	/**
	 * 数据权限树形控件
	 */
	String HRCS_PERMLAZYTREE_F7 = "hrcs_permlazytreef7";

	/**
	 * 其他树形控件
	 */
	String HRCS_PERMOTLAZYTREE_F7 = "hrcs_permotlazytreef7";
	/**
	 * 数据权限字段显示值
	 */
	String DISPLAYVALUE = "displayvalue";
	/**
	 * 基础资料可编辑
	 */
	String BASEDATA_EDIT = "basedataEdit";
	/**
	 * checkbox字段
	 */
	String CHECK_BOX_FIELD = "checkBoxField";
	/**
	 * 控件Map列表
	 */
	String CONTROL_MAP = "controlMap";
	/**
	 * 每个分组中的控件Map
	 */
	String GRP_CONTROL_MAP = "grpControlMap";
	/**
	 * 维度组
	 */
	String DIM_GROUP = "dimensionGroup";
	/**
	 * 维度值
	 */
	String DIM_VALUE = "dimensionValue";

	/**
	 * 角色数据权限范围开关维度组
	 */
	String ROLE_DATA_PERM = "roleDimensionGroup";

	/**
	 * 原始角色数据权限范围开关维度组
	 */
	String ORIGINAL_ROLE_DATA_PERM = "originalRoleDimensionGroup";

	/**
	 * 维度名或id 复用的维度用id,组织和特殊用名称
	 */
	String DIM = "dimension";
	/**
	 * 维度分组容器
	 */
	String DIM_GRP_CONTAINER_PAGE = "hrcs_dimgrpcontainer";
	/**
	 * 页面id
	 */
	String MAIN_PAGE_ID = "mainPageId";
	/**
	 * 维度分组容器上一次激活控件
	 */
	String LAST_CTRL_KEYS = "lastCtrlKeys";
	/**
	 * 维度配置
	 */
	String DIM_SETTING = "dimsetting";
	/**
	 * 控件属性容器可见性
	 */
	String VISIBLE = "visible";
	/**
	 * 业务领域
	 */
	String APP_ID = "appId";

	/**
	 * 业务领域集合
	 */
	String APP_IDS = "appIds";

	/**
	 * 查看编辑状态
	 */
	String VIEW_STATUS = "viewStatus";
	/**
	 * 已分配维度、业务领域、业务目录关系
	 */
	String ASSIGNED_DIM_MAP_INFO = "assignedDimMapInfo";
	/**
	 * 数据权限FormID
	 */
	String HRCS_DIMCARD = "hrcs_dimcard";

	/**
	 * 已分配业务领域与维度对应关系
	 */
	String ASSIGNED_APP_DIM_MAP = "assignedAppDimMap";

	/**
	 * 业务领域下实体对应维度
	 */
	String ASSIGNED_APP_ENTITY_MAP = "assignedAppEntityMap";

	/**
	 * 已分配业务领域与人力云目录对应关系
	 */
	String APP_HRBUFUNC_MAP = "appHrBuFuncMap";

	/**
	 * 已分配业务领域与套餐对应关系
	 */
	String APP_CLOUD_MAP = "appCloudMap";

	/**
	 * 已分配人力云目录与业务领域对应关系
	 */
	String HRBUFUNC_APP_MAP = "hrBuFuncAppMap";
	/**
	 * 已分配维度与业务领域人力云业务目录关系Map
	 */
	String HRBUFUNC_DIM_MAP = "hrBuFuncDimMap";
	/**
	 * 原始的已分配维度与业务领域人力云业务目录关系Map
	 */
	String ORIGINAL_HRBUFUNC_DIM_MAP = "originalHrBuFuncDimMap";

	/**
	 * 已存储到数据库里的维度与人力云业务目录映射
	 */
	String ROLE_DIM_MAP_IN_DB = "roleDimMapInDb";

	/**
	 * 组织维度
	 */
	String DIM_ORG = "org";
	/**
	 * 不限标示
	 */
	String NOT_LIMIT = "notLimit";
	/**
	 * 空字符串
	 */
	String EMPTY_FLAG = "";
	/**
	 * 关闭按钮
	 */
	String BTN_CLOSE = "btnclose";
	/**
	 * hrbu数据权限存储MAP
	 */
	String HRBU_DATA = "hrbuData";
	/**
	 * 自定义控件
	 */
	String CUSTOM_CONTROL = "customControl";
	/**
	 * 列自动填充
	 */
	String STRETCH = "stretch";
	/**
	 * 排列方式
	 */
	String ROW = "row";
	/**
	 * 占位字段
	 */
	String FAKE_FIELD = "fakeField";
	/**
	 * 组织组织占位字段
	 */

	String FAKE_FIELD_OT = "orgTeamfakeField";

	/**
	 * htmlPanel
	 */
	String HTML_PANEL = "htmlPanel";

	/**
	 * 组织组织htmlPanel
	 */
	String HTML_PANEL_OT = "orgTeamHtmlPanel";
	/**
	 * 百分比
	 */
	String ONE_HUNDRED_PERCENT = "100%";

	/**
	 * A bare value ("hidden") with no prefix, in the same style as STRETCH, ROW and
	 * ONE_HUNDRED_PERCENT nearby; unlike the HTML constants it holds no markup and no "%s", so it
	 * is used exactly as written.
	 */
	String HIDDEN = "hidden";
	/**
	 * 实体
	 */
	String ENTITYTYPE_NUMBER ="entitytype.number";

	/**
	 * ENTITYTYPE_NUMBER just above is this value followed by ".number" ("entitytype" + ".number"
	 * gives "entitytype.number"), a dotted property path under the same field, so renaming this
	 * key means changing that one to match.
	 */
	String ENTITYTYPE = "entitytype";
	/**
	 * 复选框
	 */
	String CHECKBOX_NOT_LIMIT ="cbxnotlimit";
	/**
	 * 自定义
	 */
	String CUSTOM_HTML="customhtml";

	/**
	 * 自定义
	 */
	String CUSTOM_HTML_TEAMBLOCK="customhtmlteamblock";


	/**
	 * 自定义
	 */
	String CUSTOM_VECTOR="customvector";

	/**
	 * Differs from CUSTOM_HTML_TEAMBLOCK ("customhtmlteamblock") only by the missing "html"; like
	 * the other "custom…" keys it starts with "custom", so a startsWith("custom") test matches it
	 * along with CUSTOM_HTML, CUSTOM_VECTOR and CUSTOM_VIEW and cannot tell them apart.
	 */
	String CUSTOM_TEAM_BLOCK="customteamblock";

	/**
	 * 自定义
	 */
	String CUSTOM_VIEW="customview";

	/**
	 * Puts its qualifier before the shared stem ("org" + "customview"), as CUSTOM_VIEW_FUNC_DIM
	 * and CUSTOM_VIEW_BASEDATA_DIM below also do; all three end with the value of CUSTOM_VIEW, so
	 * an endsWith(CUSTOM_VIEW) test matches each of them as well as CUSTOM_VIEW itself.
	 */
	String CUSTOM_VIEW_ORG="orgcustomview";

	/**
	 * 功能
	 */
	String CUSTOM_VIEW_FUNC_DIM="funcdimcustomview";

	/**
	 * 系统基础
	 */
	String CUSTOM_VIEW_BASEDATA_DIM="basedatadimcustomview";

	/**
	 * 动态基础资料维度前缀
	 */
	String BASEDATA_PREFIX="dynbasedata";

	/**
	 * Sits among the dynamic base-data prefixes with no comment of its own. Note the spelling gap
	 * around it: BASEDATA_PREFIX is "dynbasedata" while the vector, html and view prefixes start
	 * "dynabasedata", so "dynabasedatavector".startsWith("dynbasedata") is false and one prefix
	 * check does not cover both spellings.
	 */
	String FBASEDATAID="fbasedataid";
	/**
	 * 动态基础资料维度矢量画前缀
	 */
	String DYNA_BASEDATA_VECTOR_PREFIX="dynabasedatavector";

	/**
	 * 动态基础资料维度html前缀
	 */
	String DYNA_BASEDATA_HTML_PREFIX="dynabasedatahtml";

	/**
	 * 动态维度汇总视图前缀
	 */
	String DYNA_BASEDATA_VIEW_PREFIX="dynabasedataview";

	/**
	 * 动态公共维度矢量画前缀
	 */
	String DYNA_CHECKBOX_VECTOR_PREFIX="dynacheckboxvector";

	/**
	 * 动态公共维度html前缀
	 */
	String DYNA_CHECKBOX_HTML_PREFIX="dynacheckboxhtml";

	/**
	 * 动态公共维度汇总视图前缀
	 */
	String DYNA_CHECKBOX_VIEW_PREFIX="dynacheckboxview";

	/**
	 * view
	 */
	String VIEW="view";

	/**
	 * 标签
	 */
	String TXT_LABEL="label";

	/**
	 * 移除
	 */
	String TXT_REMOVE="remove";

	/**
	 * 复制
	 */
	String TXT_COPY="copy";

	/**
	 * 移除
	 */
	String LBL_REMOVE="labelremove";

	/**
	 * 复制
	 */
	String LBL_COPY="labelcopy";

	/**
	 * funcName
	 */
	String BUCAFUNC_NAME="funcName";
	/**
	 * funcDesc
	 */
	String BUCAFUNC_DESC="funcDesc";
	/**
	 * 数据权限空容器
	 */
	String HTMLAP_EMPTY_CONTENT_WITH_PLACEHOLDER = "<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>";

	/**
	 * 数据权限空容器
	 */
	String HTMLAP_READONNLY_EMPTY_CONTENT_WITH_PLACEHOLDER = "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>";

	/**
	 * flexpanelap
	 */
	String FLEXPANELAP="flexpanelap";
	/**
	 * cbx
	 */
	String CHECKBOX_PREFIX="cbx";
	/**
	 * collection
	 */
	String COLLECTION="collection";

	/**
	 * 向导UI
	 */
	String WIZARDAP="wizardap";

	/**
	 * 未勾选
	 */
	String UNCHECK="uncheck";

	/**
	 * includeSub
	 */
	String CBINCLUDESUB="cbincludesub";

	/**
	 * 父节点map
	 */
	String PARENT_MAP="parentMap";

	/**
	 * 信息拼装map
	 */
	String DATA_INFO="dataInfo";

	//批量删除入参分录
	String DELETE_ENTRY="deleteEntry";

	//树形视图
	String TREEVIEW="treeview";

	//父ID
	String PARENT_ID="parentId";

	//确定按钮
	String BT_NOK="btnok";

	//就近匹配清除按钮
	String CLEAR_ALL="clearall";

	//就近匹配所属组织体系
	String STRUCT_ENTITY="structEntity";

	//就近匹配过滤条件
	String FILTER="filter";
	//按钮-添加维度分组
	String BTN_ADD_DIM_GRP = "btnadddimgrp";

	//按钮-启用禁用维度分组
	String BTN_ENABLE = "btnenable";
	//数据权限容器
	String DATAPERM_PANEL = "flexdataperm";
	//维度分组容器
	String DIM_GRP_CONTAINER = "dimgrpcontainer";
	//维度分组页签容器
	String DIMGRPTAB = "dimgrptab";

	//控件分组HRbucafuncMap
	String CONTROL_HRBUFUNC_MAP = "controlHRbufuncMap";

	//标签页关联的业务目录功能Id
	String TAB_PAGE_IDS = "tabPageIds";
	//控件对应的BucaFuncID
	String HRBUCA_ID = "buCaFuncId";
	/**
	 * 跳过权限控制
	 */
	String SKIP_PERMISSION_CONTROL = "skipPermissionControl";
	/**
	 * 字符串4
	 */
	String STR_FOUR = "4";
	/**
	 * includeSub
	 */
	String INCLUDE_SUB = "includeSub";

	/**
	 * Spelled all lowercase, unlike INCLUDE_SUB ("includeSub") and INCLUDE_SUB_ADMIN_ORG
	 * ("includeSubAdminOrg"); String.equals is case-sensitive, so "includesuborg" does not equal a
	 * camel-case "includeSubOrg", and callers must match the exact spelling held here.
	 */
	String INCLUDE_SUB_ORG="includesuborg";

	/**
	 * includeSubAdminOrg
	 */
	String INCLUDE_SUB_ADMIN_ORG="includeSubAdminOrg";

	/**
	 * otClassify
	 */
	String OT_CLASSIFY="otClassify";
	/**
	 * currentotclassify
	 */
	String CURRENT_OT_CLASSIFY="currentotclassify";
	/**
	 * currentotclassifyid
	 */
	String CURRENT_OT_CLASSIFY_ID="currentotclassifyid";

	/**
	 * 结构项目
	 */
	String STRUCT_PROJECT="structProject";
	/**
	 * currentstructproject
	 */
	String CURRENT_STRUCT_PROJECT="currentstructproject";
	/**
	 * currentstructprojectid
	 */
	String CURRENT_STRUCT_PROJECT_ID="currentstructprojectid";
	/**
	 * currentstructprojectrelyon
	 */
	String CURRENT_STRUCT_PROJECT_RELY_ON="currentstructprojectrelyon";

	/**
	 * HRCS_ROLE_OPEN_SCOPE ("hrcs_roleopenscope"), HRCS_ROLE_ASSIGN_SCOPE ("hrcs_roleassignscope")
	 * and ROLE_FIELD_ENTITY ("hrcs_rolefield") all begin with this value, so a
	 * startsWith(HRCS_ROLE) check accepts all four and only equals picks out this one.
	 */
	String HRCS_ROLE = "hrcs_role";

	/**
	 * 是否是交集角色
	 */
	String ISINTERSECTION="isintersection";

	/**
	 * 角色分组
	 */
	String ROLEGRP="rolegrp";

	/**
	 * The bare word "role" with no prefix; it is contained in many other values here, for example
	 * "rolegrp", "hrcs_role" and "roleproperty", so a contains test on it matches far more than
	 * this constant.
	 */
	String PROPERTY_ROLE = "role";

	/**
	 * Same value as FIELD_PROPERTY, so both names resolve to the one key "property"; it is
	 * distinct from FIELD_ROLE_PROPERTY ("roleproperty") and ORIGINAL_ROLE_PROPERTY
	 * ("originalRoleProperty"), and PROPERTY_SCHEME ("scheme") is not built from it despite the
	 * shared name prefix.
	 */
	String PROPERTY = "property";

	/**
	 * 包含兼职
	 */
	String CONTAINSSUB = "containssub";
	/**
	 * 用户范围分录
	 */
	String ASSIGN_ENTRYENTITY = "assignentryentity";

	/**
	 * 使用范围
	 */
	String USE_SCOPE = "usescope";
	/**
	 * 管理组
	 */
	String CREARE_ADMING_GRP ="createadmingrp";

	/**
	 * 管理组
	 */
	String ADMING_GROUP = "admingroup";
	/**
	 * 管理组-分配
	 */
	String ADMING_GROUP_ASSIGN = "admingroup1";
	/**
	 * 是否可分配
	 */
	String IS_MODIFIABLE="ismodifiable";
	/**
	 * 开放范围
	 */
	String HRCS_ROLE_OPEN_SCOPE = "hrcs_roleopenscope";
	/**
	 * 分配范围
	 */
	String HRCS_ROLE_ASSIGN_SCOPE = "hrcs_roleassignscope";

	/**
	 * 原来的分录数据
	 */
	String ORIGINAL_ENTRY_VALUE = "originalEntryValue";

	/**
	 * HR云权限ID
	 */
	Long HR_VIEW_LONG_ID = 11L;
	/**
	 * Text form of HR_VIEW_LONG_ID: String.valueOf(HR_VIEW_LONG_ID) gives "11", so the two must be
	 * changed together. The Long is boxed, so HR_VIEW_LONG_ID.equals(11L) is true but equals(11)
	 * is false (an Integer, not a Long) and equals(HR_VIEW_STR_ID) is false (a String).
	 */
	String HR_VIEW_STR_ID = "11";
	/**
	 * 角色字段权限分录实体
	 */
	String ROLE_FIELD_ENTITY = "hrcs_rolefield";
	/**
	 * Declared with no comment after ROLE_FIELD_ENTITY ("hrcs_rolefield") and before the two
	 * "isban…" flags; unlike that id its value has no "hrcs_" prefix, and it differs from the
	 * other entry keys here such as HRCS_ENTITYDIMENTRY ("entryentity") and ASSIGN_ENTRYENTITY
	 * ("assignentryentity").
	 */
	String FIELD_PERM_ENTRY = "fieldpermentry";
	/**
	 * Read half of a pair with IS_BAN_WRITE; the two values differ only in their last word
	 * ("isbanread" against "isbanwrite"), so each must be spelled in full when compared.
	 */
	String IS_BAN_READ = "isbanread";
	/**
	 * Write half of the pair with IS_BAN_READ; string comparison is case-sensitive, so a
	 * camel-case "isBanWrite" would not match this all-lowercase value.
	 */
	String IS_BAN_WRITE = "isbanwrite";
	/**
	 * 控件上的实体名称，用于显示控件标签中的错误图标
	 */
	String PARAM_ENTITY_NAME="paramEntityName";
	/**
	 * 字段权限控件
	 */
	String FIELD_CONTROL="fieldControl";
	/**
	 * html控件
	 */
	String HTML_CONTROL="htmlControl";

	/**
	 * 已分配实体与业务目录功能对应关系
	 */
	String ASSIGNED_ENTITY_BUCAFUNC_MAP = "assignedEntityBuCaFuncMap";

	/**
	 * 原角色编码
	 */
	String ORIGINAL_ROLE_NUMBER = "originalRoleNumber";

	/**
	 * 原角色名称
	 */
	String ORIGINAL_ROLE_NAME = "originalRoleName";

	/**
	 * 原角色类型
	 */
	String ORIGINAL_ROLE_TYPE = "originalRoleType";

	/**
	 * 原角色分组
	 */
	String ORIGINAL_ROLE_GROUP = "originalRoleGroup";

	/**
	 * 原角色说明
	 */
	String ORIGINAL_ROLE_REMARK = "originalRoleRemark";

	/**
	 * 原角色修改人
	 */
	String ORIGINAL_ROLE_MODIFIER = "originalRoleModifier";

	/**
	 * 原角色修改时间
	 */
	String ORIGINAL_ROLE_MODIFY_TIME = "originalRoleModifyTime";

	/**
	 * 原角色使用范围
	 */
	String ORIGINAL_ROLE_USE_SCOPE = "originalRoleUseScope";

	/**
	 * 原角色性质
	 */
	String ORIGINAL_ROLE_PROPERTY = "originalRoleProperty";

	/**
	 * 原角色是否组织交集角色
	 */
	String ORIGINAL_ROLE_INTERSECTION = "originalRoleIntersection";

	/**
	 * 角色信息
	 */
	String ORIGINAL_ROLE_INFO = "roleInfo";

	/**
	 * 保存入参Map结构项目属性修改时所需的propKey
	 */
	String STRUCT_PROJECT_PROP_KEY = "propkey";

	/**
	 * 保存入参Map结构项目属性数据类型为基础数据时所需的baseDataType
	 */
	String STRUCT_PROJECT_BASE_DATA_TYPE = "baseDataType";

	/**
	 * 保存入参Map结构项目属性的值类型 如：过滤类型为选择值时 取值为SELECTED 为动态条件时取值为DYNAMIC_CONDITION
	 * 结果集 取值为RESULT
	 */
	String VALUE_TYPE = "valueType";

	/**
	 * 保存入参Map结构项目属性的值类型 过滤类型为动态条件时 特指型号、产品属性、忽略
	 */
	String DYNAMIC_CONDITION = "dynamicCondition";

	/**
	 * 原始传进就近匹配中的key
	 */
	String ORIGINAL_KEY = "originalKey";

	/**
	 * 使用范围所需字段
	 */
	String PROPERTY_SCHEME = "scheme";
}
