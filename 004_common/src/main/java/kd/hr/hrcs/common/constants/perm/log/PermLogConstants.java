/*
 * Shared string keys and numeric type codes for permission log records. The keys form groups: a
 * before/after pair, three entry names, and field keys whose prefix (baseinfo_, influrole_ or
 * influuser_) names the entry they belong to. Interface fields are implicitly public static final.
 * Because these are initialised with literals, they are compile-time constants that get inlined
 * into callers, so changing a value means recompiling the code that reads it.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * 权限日志相关常量
 */
public interface PermLogConstants {

    /**
     * Paired with AFTER_OP_DATA below; the two keys differ only in their before/after prefix.
     */
    String BEFORE_OP_DATA = "beforeopdata";

    String AFTER_OP_DATA = "afteropdata";

    /**
     * These are the three entry names. The baseinfo_, influrole_ and influuser_ field keys below
     * follow them in the same order.
     */
    String ENTRY_BASEINFO = "baseinfoentry";

    String ENTRY_INFUL_ROLE = "influroleentry";

    String ENTRY_INFUL_USER = "influuserentry";

    String BASEINFO_CHANGE_FIELD = "baseinfo_changefield";

    String BASEINFO_BEFORE_DATA = "baseinfo_beforedata";

    String BASEINFO_AFTER_DATA = "baseinfo_afterdata";

    String BASEINFO_DESCRIPTION = "baseinfo_description";

    String INFLUROLE_ROLE = "influrole_role";

    String INFLUROLE_ROLE_NUMBER = "influrole_rolenumber";

    String INFLUROLE_ROLE_NAME = "influrole_rolename";

    String INFLUROLE_BUCAFUNC = "influrole_bucafunc";

    String INFLUROLE_DIMENSION = "influrole_dimension";

    String INFLUROLE_DESCRIPTION = "influrole_description";

    /**
     * The influuser_ group is the largest. It covers role, permission file, file organization,
     * validity, data property, creator, flag and scheme keys.
     */
    String INFLUUSER_ROLE = "influuser_role";

    String INFLUUSER_ROLE_NUMBER = "influuser_rolenumber";

    String INFLUUSER_ROLE_NAME = "influuser_rolename";

    String INFLUUSER_PERMFILE = "influuser_permfile";

    String INFLUUSER_FILE_ORG_NUMBER = "influuser_fileorgnumber";

    String INFLUUSER_FILE_ORG_NAME = "influuser_fileorgname";

    String INFLUUSER_VALID_START = "influuser_validstart";

    String INFLUUSER_VALID_END = "influuser_validend";

    String INFLUUSER_DATA_PROPERTY = "influuser_dataproperty";

    String INFLUUSER_CREATOR = "influuser_creator";

    String INFLUUSER_INTERSECTION = "influuser_intersection";

    String INFLUUSER_IS_USERFOR_BIDDEN = "influuser_isuserforbidden";

    String INFLUUSER_SCHEME = "influuser_scheme";

    String INFLUUSER_SCHEME_NUMBER = "influuser_schemenumber";

    String INFLUUSER_SCHEME_NAME = "influuser_schemename";

    /**
     * 业务对象操作类型-新增实体分录
     */
    long TYPE_ENTITYCTRL_ADD = 4010L;

    /**
     * 业务对象操作类型-修改实体分录
     */
    long TYPE_ENTITYCTRL_MODIFY = 4015L;

    /**
     * 业务对象操作类型-删除实体分录
     */
    long TYPE_ENTITYCTRL_DELETE = 4020L;

}
