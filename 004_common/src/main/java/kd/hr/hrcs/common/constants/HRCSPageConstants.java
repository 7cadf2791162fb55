package kd.hr.hrcs.common.constants;

/**
 * 权限角色、权限规则等
 */
public interface HRCSPageConstants {

    /**
     * 人力云应用表识
     */
    String ROUTE_APP_HRCS = "hmp";

    /**
     * 权限管理-角色权限-用户角色
     */
    String PAGE_HRCS_USER_ROLE = "hrcs_userrole";
    /**
     * 权限管理-角色权限-角色
     */
    String PAGE_HRCS_ROLE = "hrcs_role";
    /**
     * 权限管理-角色权限-配置人员角色
     */
    String PAGE_HRCS_USER_ROLE_RELAT = "hrcs_userrolerelat";
    //平台权限标识BOS

    /**
     * 权限管理-角色权限-角色
     */
    String PAGE_BOS_PERM_ROLE = "perm_role";

    /**
     * 行政组织结构配置平台组织变化页面id
     */
    String PAGE_BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * 组织变更变化详情页面id
     */
    String PAGE_BOS_ORG = "bos_org";
    /**
     * 功能权限列表
     */
    String PAGE_BOS_PERM_ROLE_PERM = "perm_roleperm";
    /**
     * 字段权限给角色单独分配权限
     */
    String PAGE_HRCS_ROLE_FIELD = "hrcs_rolefield";
    /**
     * 字段权限给人员单独分配权限
     */
    String PAGE_HRCS_USER_FIELD = "hrcs_userfield";
    /**
     * 人员数据规则
     */
    String PAGE_HRCS_USERDATARULE = "hrcs_userdatarule";
    /**
     * 忽略权限控制实体
     */
    String PAGE_HRCS_IGNORE_PERM_ENTITY = "hrcs_ignorepermentity";
    /**
     * 角色授权界面
     */
    String PAGE_HRCS_ROLE_LIST = "hrcs_rolelist";
    /**
     * 权限管理-角色权限（行政组织 设计维度）
     * 行政组织维度支持角色基于菜单分配，人员基于菜单分配行政组织权限
     */
    String PAGE_HRCS_USER_ADMIN_ORG = "hrcs_useradminorg";
    /**
     * 维度定义
     */
    String PAGE_HRCS_DIMENSION = "hrcs_dimension";
    /**
     * 组织发展-架构权限
     */
    String PAGE_HRCS_ORG_PERM_CONFIG = "hrcs_orgpermconfig";
    /**
     * 行政组织功能-小组组型
     */
    String PAGE_HAOS_ORG_TEAM = "haos_adminorgteam";
    /**
     * 行政组织功能-小组结构
     */
    String PAGE_HAOS_ORG_TEAM_STRUCT = "haos_adminorgstructure";
    /**
     * 批量设定页面id
     */
    String PAGE_HRCS_DATARULE_BATCHSET = "hrcs_fieldbatchset";
}
