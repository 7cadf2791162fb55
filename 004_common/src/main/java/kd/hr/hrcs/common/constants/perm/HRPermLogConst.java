/*
 * Supplies the field keys and code values used when recording permission changes; it has no
 * behaviour of its own. Keys are grouped by a value prefix that names the kind of change:
 * "baseinfo_", "roledata_", "rolefield_", "roledr_", "rolebddr_", "rangeorg_" and "rangebiz_".
 * Each of these groups has a "before" key, an "after" key and a description key. The remaining
 * values are operation codes such as "userRoleAdd" and "userRoleDelete", page form ids starting
 * "hrcs_", the influence types "dr" and "bddr", the page source "web" and the source value
 * "permfile". RANGEBIZ_DESCRIPTIONF has no trailing F in its value.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 *
 * 权限日志操作常量
 */
public interface HRPermLogConst {
    /**
     * 基础信息修改名称和描述
     */
    String BASEINFO_CHANGEFIELD = "baseinfo_changefield";//字段描述
    /**
     * 修改前数据
     */
    String BASEINFO_BEFOREDATA = "baseinfo_beforedata";//修改前数据
    /**
     * 修改后数据
     */
    String BASEINFO_AFTEREDATA = "baseinfo_afterdata";//修改后数据
    /**
     * 描述
     */
    String BASEINFO_DESCRIPTION = "baseinfo_description";//描述

    //数据权限分配天剑
    /**
     * 业务类型
     */
    String ROLEDATA_BUCAFUNC = "roledata_bucafunc";//业务类型
    /**
     * 修改前数据权限
     */
    String ROLEDATA_BEFOREORGS = "roledata_beforeorgs";//修改前数据权限
    /**
     * 修改后数据权限
     */
    String ROLEDATA_AFTERORGS = "roledata_afterorgs";//修改后数据限
    /**
     * After-value key for the business-data part of a "roledata_" change; it has no javadoc, and
     * its before-value partner ROLEDATA_BEFOREBIZDATA is declared further down, after the
     * "rolebddr_" group, rather than beside it. Nothing in this interface ties the two together,
     * so a rename or a value change here should be made to the partner as well, keeping the
     * "roledata_before…" and "roledata_after…" spelling that ROLEDATA_BEFOREORGS and
     * ROLEDATA_AFTERORGS also follow.
     */
    String ROLEDATA_AFTERBIZDATA = "roledata_afterbizdata";//业务数据权限
    /**
     * 描述
     */
    String ROLEDATA_DESCRIPTION = "roledata_description";//描述

    //普通角色字段权限分配
    /**
     * 业务权限
     */
    String ROLEFIELD_BIZAPP = "rolefield_bizapp";
    /**
     * 实体类型
     */
    String ROLEFIELD_ENTITYTYPE = "rolefield_entitytype";
    /**
     * 字段
     */
    String ROLEFIELD_PROPKEY = "rolefield_propkey";
    /**
     * 字段
     */
    String ROLEFIELD_PROPNAME = "rolefield_propname";
    /**
     * 修改前小数位
     */
    String ROLEFIELD_BEFOREDATA = "rolefield_beforedata";
    /**
     * 修改后
     */
    String ROLEFIELD_AFTERDATA = "rolefield_afterdata";
    /**
     * 描述
     */
    String ROLEFIELD_DESCRIPTION = "rolefield_description";

    //普通角色小数位分配
    /**
     * 业务权限
     */
    String ROLEDR_BIZAPP = "roledr_bizapp";
    /**
     * 实体类型
     */
    String ROLEDR_ENTITYTYPE = "roledr_entitytype";
    /**
     * 权限项
     */
    String ROLEDR_PRRMITEM = "roledr_permitem";
    /**
     * 原始币别
     */
    String ROLEDR_BEFOREDR = "roledr_beforedr";
    /**
     * 原始币别描述
     */
    String ROLEDR_BEFOREDRDESC = "roledr_beforedrdesc";
    /**
     * 新币别
     */
    String ROLEDR_AFTERDR = "roledr_afterdr";
    /**
     * 新币别描述
     */
    String ROLEDR_AFTERDRDESC = "roledr_afterdrdesc";
    /**
     * 描述
     */
    String ROLEDR_DESCRIPTION = "roledr_description";

    //普通角色基础币别范围分配
    /**
     * 业务权限
     */
    String ROLEBDDR_BIZAPP = "rolebddr_bizapp";
    /**
     * 实体类型
     */
    String ROLEBDDR_ENTITYTYPE = "rolebddr_entitytype";
    /**
     * 字段
     */
    String ROLEBDDR_PROPKEY = "rolebddr_propkey";
    /**
     * 字段
     */
    String ROLEBDDR_PROPNAME = "rolebddr_propname";
    /**
     * 原始币别
     */
    String ROLEBDDR_BEFOREDR = "rolebddr_beforedr";
    /**
     * 原始币别描述
     */
    String ROLEBDDR_BEFOREDRDESC = "rolebddr_beforedrdesc";
    /**
     * 新币别
     */
    String ROLEBDDR_AFTERDR = "rolebddr_afterdr";
    /**
     * 新币别描述
     */
    String ROLEBDDR_AFTERDRDESC = "rolebddr_afterdrdesc";
    /**
     * 描述
     */
    String ROLEBDDR_DESCRIPTION = "rolebddr_description";








    //分配数据权限操作
    /**
     * 修改前数据
     */
    String ROLEDATA_BEFOREBIZDATA = "roledata_beforebizdata";
    /**
     * 给角色分配用户/取消给用户分配角色
     */
    String USER_ROLE_ADD = "userRoleAdd";
    /**
     * 修改
     */
    String USER_ROLE_MODIFY = "userRoleModify";
    /**
     * 删除
     */
    String USER_ROLE_DELETE = "userRoleDelete";
    /**
     * 复制
     */
    String USER_ROLE_COPY = "userRoleCopy";
    /**
     * 初始化
     */
    String USER_ROLE_INIT = "userRoleInit";


    ////////////////////////////////////////////////////////////////////////////////////////////////分配范围权限基础操作开始

    /**
     * 权限对象下分录
     */
    String RANGEORG_ENTRY = "rangeorgentry";//权限对象下分录
    /**
     * 业务类型下分录
     */
    String RANGE_BIZ_ENTRY = "rangebizentry";
    /**
     * 业务类型 范围权限
     */
    String RANGEORG_BUCAFUNC = "rangeorg_bucafunc";//业务类型 范围权限
    /**
     * 修改前范围权限
     */
    String RANGEORG_BEFOREORGS = "rangeorg_beforeorgs";//修改前范围权限
    /**
     * 修改后范围权限
     */
    String RANGEORG_AFTERORGS = "rangeorg_afterorgs";//修改后范围权限
    /**
     * 描述
     */
    String RANGEORG_DESCRIPTION = "rangeorg_description";//描述
    ///业务范围权限变更日志和权限历史
    /**
     * 业务类型 范围权限
     */
    String RANGEBIZ_BUCAFUNC = "rangebiz_bucafunc";//业务类型 范围权限
    /**
     * 修改前业务限
     */
    String RANGEBIZ_BEFOREBIZDATA = "rangebiz_beforebizdata";//修改前范围权限
    /**
     * 修改后业务范围权限
     */
    String RANGEBIZ_AFTERBIZDATA = "rangebiz_afterbizdata";//修改后业务范围权限
    /**
     * 描述
     */
    String RANGEBIZ_DESCRIPTIONF = "rangebiz_description";//描述
    /**
     * web访问
     */
    String PAGE_SOURCE_WEB = "web";
    /**
     * 用户分配角色页面
     */
    String PAGE_HRCS_USERASSIGNROLE = "hrcs_userassignrole";
    /**
     * 用户权限档案页面
     */
    String PAGE_HRCS_PERMFILELIST = "hrcs_userpermfile";
    /**
     * 角色成员分配页面
     */
    String PAGE_HRCS_ROLEMEMASSIGN = "hrcs_rolememassign";
    /**
     * 权限初始化页面
     */
    String PAGE_HRCS_PERMINITRECORD = "hrcs_perminitrecord";
    /**
     * 影响数据权限角色
     */
    String INFLUROLE_INFLUTYPE_DR = "dr";
    /**
     * 影响基础币别角色
     */
    String INFLUROLE_INFLUTYPE_BDDR = "bddr";
    /**
     * 权限档案来源值
     */
    String PERM_FILE = "permfile";
}
