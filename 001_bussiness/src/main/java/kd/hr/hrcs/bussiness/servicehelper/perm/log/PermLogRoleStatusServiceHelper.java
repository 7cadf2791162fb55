/*
 * Records the enabling or disabling of permission roles as permission log entries. addPermLog
 * builds one log per role id and stores, in beforeopdata, a JSON snapshot of the role's current
 * user assignments. getRoleUsers assembles that snapshot from user-role relations and each role's
 * intersection setting. The batch is passed to PermLogServiceHelper.savePermLogs.
 * processPermLogMsg completes one such log: it writes the description from the role's number and
 * name, expands the snapshot into influenced-user entry rows, sets the handled flag and saves the
 * record.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.model.perm.HRPermRole;
import kd.hr.hrcs.common.model.perm.HRPermRoleUser;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 权限日志（权限角色启用/禁用）ServiceHelper工具类
 */
public class PermLogRoleStatusServiceHelper implements HRCSBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(PermLogRoleStatusServiceHelper.class);
    /** 角色Helper */
    private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("perm_role");
    /** 权限日志Helper */
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
    /** 权限日志类型Helper */
    private static final HRBaseServiceHelper PERM_LOG_TYPE_HELPER = new HRBaseServiceHelper("hrcs_permlogtype");
    /** 用户角色关系Helper */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    // 角色启用/禁用的日志类型
    public static long LOG_TYPE_ROLE_ENABLE = 1040;
    /**
     * Both type ids are compared with the id of a log's logtype reference in processPermLogMsg and
     * with the logType argument in addPermLog.
     */
    public static long LOG_TYPE_ROLE_DISABLE = 1035;

    /**
     * 处理角色启用/禁用的权限日志
     * 1)根据日志类型生成字段“description”的日志内容
     * 2)根据操作前数据填充影响用户分录
     * 3)标记为已处理并保存
     * 
     * @param permLog
     *            权限日志对象
     */
    public static void processPermLogMsg(DynamicObject permLog) {
        // A record is left untouched and is not saved if it is already handled, has no log type,
        // or has a type other than the two role-status types.
        if (permLog.getBoolean("hashandle") || permLog.getDynamicObject("logtype") == null
            || (LOG_TYPE_ROLE_ENABLE != permLog.getDynamicObject("logtype").getLong("id")
                && LOG_TYPE_ROLE_DISABLE != permLog.getDynamicObject("logtype").getLong("id")))
            return;

        // 1 渲染日志模板
        if (permLog.getDynamicObject("role") != null) {
            // The description is written only when the log has a role. For example, role number
            // R01 and name Admin give 启用“R01 Admin” on enable and 禁用“R01 Admin” on disable.
            if (LOG_TYPE_ROLE_ENABLE == permLog.getDynamicObject("logtype").getLong("id")) {
                // description :操作的角色名称
                permLog.set("description", String.format(
                    ResManager.loadKDString("启用“%1$s %2$s”",
                        "PermLogRoleStatusServiceHelper_2", "hrmp-hrcs-business"),
                    permLog.getDynamicObject("role").getString("number"),
                    permLog.getDynamicObject("role").getString("name")));
            } else if (LOG_TYPE_ROLE_DISABLE == permLog.getDynamicObject("logtype").getLong("id")) {
                permLog.set("description",
                    String.format(
                        ResManager.loadKDString("禁用“%1$s %2$s”",
                            "PermLogRoleStatusServiceHelper_3", "hrmp-hrcs-business"),
                        permLog.getDynamicObject("role").getString("number"),
                        permLog.getDynamicObject("role").getString("name")));
            }
        }
        // 2 获取影响用户和影响用户数据
        // 2.1 从日志存储数据转换成角色用户对象HRPermRoleUser
        String beforeopdata = permLog.getString("beforeopdata");
        // If the snapshot is empty, no entry rows are added, but the record is still marked
        // handled and saved.
        if (!HRStringUtils.isEmpty(beforeopdata)) {
            try {
                // The snapshot is the JSON that addPermLog wrote from an HRPermRole, so parsing it
                // back gives the role's users as they stood before the status change.
                HRPermRole hrPermRole = HRJSONUtils.cast(beforeopdata, HRPermRole.class);
                // 2.2 组装日志数据。填充日志实体的影响用户数据
                DynamicObjectCollection dynColl = permLog.getDynamicObjectCollection("influuserentry");
                // One entry row is appended per snapshot user, and existing rows are kept. The
                // handled flag set below is what stops a later call from appending the same users
                // again.
                for (HRPermRoleUser roleUser : hrPermRole.getRoleUsers()) {
                    DynamicObject roleUserDyn = dynColl.addNew();
                    // 3 赋值
                    roleUserDyn.set("influuser_permfile", roleUser.getPermFileId());
                    roleUserDyn.set("influuser_validstart", roleUser.getValidStart());
                    roleUserDyn.set("influuser_validend", roleUser.getValidEnd());
                    roleUserDyn.set("influuser_createtime", roleUser.getCreateTime());
                    // Each row refers to the log's own role reference, not to a value taken from
                    // the snapshot.
                    roleUserDyn.set("influuser_role", permLog.get("role"));
                    roleUserDyn.set("influuser_creator", roleUser.getCreatorId());
                    roleUserDyn.set("influuser_createtime", roleUser.getCreateTime());
                    roleUserDyn.set("influuser_dataproperty", roleUser.getCustomEnable());
                    roleUserDyn.set("influuser_fileorgnumber", roleUser.getPermFileOrgNumber());
                    roleUserDyn.set("influuser_fileorgname", roleUser.getPermFileOrgName());
                    roleUserDyn.set("influuser_intersection", roleUser.getIntersection());
                    roleUserDyn.set("influuser_isuserforbidden", roleUser.getUserIsForbidden());
                }
            } catch (IOException exp) {
                // A parse failure returns before the flag is set or anything is saved, so the
                // record remains unhandled and the guard above will not skip it.
                LOGGER.error("processPermLogMsg error");
                LOGGER.error(exp);
                return;
            }
        }
        // The flag is set before the save so that the stored record carries it and the guard at
        // the top skips the record afterwards.
        permLog.set("hashandle", "1");
        // 3 保存日志
        PERM_LOG_HELPER.saveOne(permLog);
    }

    /**
     * 启用、禁用角色时生成权限日志并保存
     * 
     * @param roleIds
     * @param logType
     */
    public static void addPermLog(Set<String> roleIds, long logType) {
        // 1 检查是否开启权限日志开关，否则不生产日志
        if (!PermCommonUtil.isEnablePermLog() || roleIds.size() == 0) {
            // Nothing is produced when permission logging is switched off or the set is empty;
            // roleIds itself must not be null.
            return;
        }

        // 2 参数
        DynamicObject logTypeDyn = getPermLogTypeByNumber(logType);
        // An empty role object is created only to obtain the role entity type, which every log in
        // the batch stores as its operated entity type.
        IDataEntityType dataEntityType = PERM_ROLE_HELPER.generateEmptyDynamicObject().getDataEntityType();
        // One timestamp is shared by the whole batch: it is the operation time, the create time
        // and the prefix of each log number.
        Date now = TimeServiceHelper.now();
        String dataStr = HRDateTimeUtils.format(now, "yyyyMMddHHmmss");
        DynamicObjectCollection permLogList = new DynamicObjectCollection();
        // 角色拥有的全部用户明细
        Map<String, HRPermRole> roleDetailMap = getRoleUsers(roleIds);
        // Role numbers and names are queried separately because the relation snapshot does not
        // carry them.
        DynamicObject[] roleDyns = PERM_ROLE_HELPER.query("id,name,number", new QFilter[] {new QFilter("id", "in", roleIds)});
        Map<String, DynamicObject> roleDynMap = new HashMap<>(16);
        if (roleDyns != null && roleDyns.length > 0) {
            Arrays.stream(roleDyns).forEach(item ->roleDynMap.put(item.getString("id"), item));
        }
        // 3 遍历构建权限日志数据
        for (String roleId : roleIds) {
            DynamicObject permLogDyn = PERM_LOG_HELPER.generateEmptyDynamicObject();
            // 3.1 固定属性赋值
            permLogDyn.set("number", dataStr + RandomStringUtils.randomNumeric(3));
            permLogDyn.set("logtype", logTypeDyn);
            // 渲染日志模板
            permLogDyn.set("description", "");
            // 3.2 操作人、操作时间
            permLogDyn.set("operator", RequestContext.get().getCurrUserId());
            permLogDyn.set("operationtime", now);

            // 3.3 操作影响用户数
            if (roleDetailMap.containsKey(roleId)) {
                // The affected-user count equals the snapshot size. A role missing from the map
                // takes the else branch with a count of 0 and no beforeopdata, so
                // processPermLogMsg adds no rows for it.
                permLogDyn.set("influusernumber", roleDetailMap.get(roleId).getRoleUsers().size());

                // 记录角色的用户明细到beforeopdata
                try {
                    // If serialization fails, the count already set is kept, but beforeopdata
                    // stays unset and the batch continues.
                    permLogDyn.set("beforeopdata", HRJSONUtils.toString(roleDetailMap.get(roleId)));
                } catch (IOException exp) {
                    LOGGER.error("hrpermrole data trans error");
                    LOGGER.error(exp);
                }
                permLogDyn.set("afteropdata", null);
            } else {
                permLogDyn.set("influusernumber", 0);
            }

            // 3.4 请求客户端类型、操作对象类型
            permLogDyn.set("clienttype", "web");
            permLogDyn.set("opentitytype", dataEntityType);

            // 3.5 操作按钮名称
            if (LOG_TYPE_ROLE_ENABLE == logType) {
                // If logType matches neither constant, opbtnname is left unset.
                permLogDyn.set("opbtnname",
                    ResManager.loadKDString("启用", "PermLogRoleStatusServiceHelper_0", "hrmp-hrcs-business"));
            } else if (LOG_TYPE_ROLE_DISABLE == logType) {
                permLogDyn.set("opbtnname",
                    ResManager.loadKDString("禁用", "PermLogRoleStatusServiceHelper_1", "hrmp-hrcs-business"));
            }
            // 3.6 操作角色
            permLogDyn.set("role", roleId);
            // The role reference is always set by id, but rolenumber and rolename are copied only
            // when the role query returned that id.
            if (roleDynMap.containsKey(roleId) && roleDynMap.get(roleId) != null) {
                permLogDyn.set("rolenumber", roleDynMap.get(roleId).get("number"));
                permLogDyn.set("rolename", roleDynMap.get(roleId).get("name"));
            }


            /** 最后一步：创建人、创建时间设置值 */
            permLogDyn.set("creator", RequestContext.get().getCurrUserId());
            permLogDyn.set("createtime", now);
            permLogList.add(permLogDyn);
        }
        // The batch is saved in one call. savePermLogs checks the logging switch again and logs
        // failures instead of throwing them.
        PermLogServiceHelper.savePermLogs(permLogList);
    }

    /**
     * 根据日志类型ID查询日志类型
     * 
     * @param logTypeId
     * @return
     */
    private static DynamicObject getPermLogTypeByNumber(long logTypeId) {
        // The lookup matches the log type's primary key id against the given value.
        DynamicObject dyn =
            PERM_LOG_TYPE_HELPER.queryOne(new QFilter[] {new QFilter("id", "=", logTypeId)});
        return dyn;
    }

    /**
     * 获取角色用户明细
     * 
     * @param roleIds
     * @return 返回key为角色ID，value为角色的所有用户明细
     */
    private static Map<String, HRPermRole> getRoleUsers(Set<String> roleIds) {
        // role in 角色列表 and permfile.permfileenable != 0
        QFilter filter = new QFilter("role", "in", roleIds).and("permfile.permfileenable", "!=", "0");
        Map<String, HRPermRole> roleDetailMap = new HashMap<>(16);
        // 获取所有查询的角色的用户明细
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Full relation objects are loaded so that nested fields such as permfile.org.number and
        // user.isforbidden can be read below.
        DynamicObject[] userRoleDys = userRoleHelper.loadDynamicObjectArray(new QFilter[] {filter});
        // 批量查询角色的交集配置
        HRBaseServiceHelper roleRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection roleColl = roleRoleHelper.queryOriginalCollection("id,isintersection",
            new QFilter[] {new QFilter("id", "in", roleIds)});
        // This maps role id to its isintersection value. The merge function returns its first
        // argument, so if an id appears twice, the value seen first is kept.
        Map<String, String> roleMap = roleColl.stream().collect(
            Collectors.toMap(it -> it.getString("id"), it -> it.getString("isintersection"), (nV, oV) -> nV));

        if (userRoleDys != null && userRoleDys.length > 0) {
            for (DynamicObject userRoleRelDyn : userRoleDys) {
                String roleId = userRoleRelDyn.getString("role.id");
                HRPermRole permRole = null;
                // Relations are grouped by role id, and an HRPermRole is created the first time a
                // role appears. Roles with no matching relation never get an entry.
                if (roleDetailMap.containsKey(roleId)) {
                    permRole = roleDetailMap.get(roleId);
                } else {
                    permRole = new HRPermRole(roleId);
                    roleDetailMap.put(roleId, permRole);
                }
                // 赋值
                HRPermRoleUser roleUser = new HRPermRoleUser();
                roleUser.setId(userRoleRelDyn.getLong("id"));
                roleUser.setPermFileId(userRoleRelDyn.getLong("permfile.id"));
                roleUser.setPermFileOrgNumber(userRoleRelDyn.getString("permfile.org.number"));
                roleUser.setPermFileOrgName(userRoleRelDyn.getString("permfile.org.name"));
                roleUser.setValidStart(userRoleRelDyn.getDate("validstart"));
                roleUser.setValidEnd(userRoleRelDyn.getDate("validend"));
                // The intersection value comes from the role, so every user of one role gets the
                // same value. It is null when the role was not returned by the hrcs_role query.
                roleUser.setIntersection(roleMap.get(roleId));
                roleUser.setUserIsForbidden(userRoleRelDyn.getString("user.isforbidden"));
                roleUser.setCreateTime(userRoleRelDyn.getDate("createtime"));
                roleUser.setAssignType(userRoleRelDyn.getString("assigntype"));
                roleUser.setCustomEnable(userRoleRelDyn.getString("customenable"));
                roleUser.setCreatorId(userRoleRelDyn.getLong("creator.id"));

                permRole.addPermUser(roleUser); // 更新列表
            }
        }
        return roleDetailMap;
    }
}
