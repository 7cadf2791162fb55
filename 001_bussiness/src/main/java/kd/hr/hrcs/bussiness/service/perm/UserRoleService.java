/*
 * Validates and carries out assignments of users to HR permission roles, removes such assignments,
 * and answers a few related permission queries. The assign paths read users, roles, permission
 * files and the role's function and dimension layout, collect every problem into one message text,
 * and only when that text stays empty hand UserRoleAssignParam objects to
 * RoleAssignService.roleAssignUserBatch and then clear the permission caches. The delete paths
 * remove hrcs_userrolerelat rows with their dependent rows, and the matching perm_userrole rows,
 * in two separate new transactions, writing delete log entries from the rows' prior state. Static
 * members sync permission files in batches of 5000, copy one permission file's enabled roles onto
 * another, and list the users whose role or personal data range covers given dimension values.
 * Every HrApiResponse built here has success set to TRUE; the outcome is carried by its code and
 * message.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Has no instance fields, so the instance methods can run on a freshly constructed object and the
 * static members need no instance at all.
 */
@ExcludeFromJacocoGeneratedReport
public class UserRoleService {

    private static final Log LOGGER = LogFactory.getLog(UserRoleService.class);

    /**
     * Dimension type value for HR business unit dimensions; in dealSingleDimVal it selects
     * matching against the allocated unit ids, widened with subordinate orgs for values marked
     * containsSub.
     */
    private static final String DIM_TYPE_HRBU = "hrbu";
    /**
     * Dimension type value for org team dimensions: getOTDim and dealSingleDimVal compare
     * RoleRuleInfo types against it, and collectParamOrgDim uses it as the hrcs_dimension
     * datasource filter to pick which passed dimensions carry org ids.
     */
    private static final String DIM_TYPE_ORG_TEAM = "orgteam";

    /**
     * Assigns each listed user to the role named by number, as one batch: every lookup is done
     * once for the whole list, validateData checks every entry, and only if no entry failed are
     * all assignments sent together, so one bad entry blocks the whole batch. A validation failure
     * returns code FAIL with the joined messages; a failure reported by roleAssignUserBatch passes
     * its own code and message through.
     */
    public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList) {
        LOGGER.info("kd.hr.hrcs.bussiness.service.perm.UserRoleService.batchUserAssignRole permList = {}", JSONArray.toJSONString(permList));
        // A null or empty list is answered as a success with code SUCCESS and a note, without
        // touching the database.
        if (CollectionUtils.isEmpty(permList)) {
            HrApiResponse apiResult = new HrApiResponse();
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage("permList is empty");
            apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
            return apiResult;
        }
        List<Long> userList = new ArrayList<>(permList.size());
        List<String> roleNumberList = new ArrayList<>(permList.size());
        // Starts null so that the first entry's clause becomes the filter; later clauses are OR-ed
        // on, giving a single query for every user's permission files.
        QFilter permFileFilter = null;
        for (UserRoleBatchAssignBean detail : permList) {
            Long userId = detail.getUserId();
            String roleNumber = detail.getRoleNumber();
            Long orgId = detail.getOrgId();
            userList.add(userId);
            roleNumberList.add(roleNumber);
            // Each clause matches the enabled permission files (permfileenable "1") of one user,
            // narrowed to the entry's org when it gives one; an entry without an org matches all
            // of that user's enabled files.
            QFilter curPermFileFilter = new QFilter("user", "=", userId).and("permfileenable", "=", "1");
            if (null != orgId) {
                curPermFileFilter = curPermFileFilter.and(new QFilter("org", "=", orgId));
            }
            if (null == permFileFilter) {
                permFileFilter = curPermFileFilter;
            } else {
                permFileFilter = permFileFilter.or(curPermFileFilter);
            }
        }
        // 查询用户
        Map<Long, Boolean> userMap = queryUserMap(userList);
        // Filled by queryPermRoleMap with the ids of the roles it finds, so it may only be read
        // after that call; the lookups that follow are all keyed by these ids.
        List<String> roleIdList = Lists.newArrayListWithExpectedSize(10);
        Map<String, Pair<String, Boolean>> permRoleMap = queryPermRoleMap(roleNumberList, roleIdList);
        // Role id to whether its hrcs_role row allows custom data ranges; a role absent here is
        // reported by validateData as not existing.
        Map<String, Boolean> hrcsRoleMap = queryHrcsRoleMap(roleIdList);
        // Ids of the roles that have a role-level data range, used to refuse an entry that turns
        // custom data off on a role that allows custom data but has no range of its own.
        List<String> existDataRangeRoleIds = RoleMemberAssignServiceHelper.existDataRangeRoles(roleIdList);
        // Keyed by user: the oldest permission file the combined filter matched. Entries that name
        // an org use the file of that user and org when one was matched.
        Map<Long, Long> existPfUserList = queryUserPermFileMap(permFileFilter);
        // Keys are "userId_orgId", built from the same combined filter, so that entries naming an
        // org can be matched to a file in that org later.
        Map<String, Long> userOrgPermFileMap = queryUserOrgPermFileMap(permFileFilter);
        // Role id to function id to the dimension ids configured for that function, compared
        // against the dimensions a custom entry fills.
        Map<String, Map<Long, List<Long>>> allRoleBuCaDimMap = queryAllRoleBuCaDimMap(roleIdList);
        // Role id to the function ids assigned to the role; a custom entry has to cover exactly
        // these.
        Map<String, List<Long>> roleBuMap = queryRoleBuMap(roleIdList);
        StringBuilder message = new StringBuilder();
        // Only the key set of the permission file map is passed: validation needs to know that a
        // user has some enabled file, not which one.
        validateData(permList, message, userMap, permRoleMap, hrcsRoleMap, existDataRangeRoleIds, existPfUserList.keySet(), allRoleBuCaDimMap,
                roleBuMap);
        HrApiResponse apiResult = new HrApiResponse();
        // Any appended text means at least one entry failed; the response still reports success
        // TRUE, and the FAIL code is what tells the caller that nothing was assigned.
        if (message.length() > 0) {
            apiResult.setSuccess(Boolean.TRUE);
            // Drops the last character of the joined text, which removes the trailing full-width
            // semicolon that most of the messages end with.
            apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        // 构建数据
        List<UserRoleAssignParam> userRoleAssignParamList = Lists.newArrayListWithExpectedSize(permList.size());
        // Runs only after every entry passed validation, so each role number here is known to
        // permRoleMap and each user has an entry in existPfUserList.
        for (UserRoleBatchAssignBean detail : permList) {
            Long userId = detail.getUserId();
            String roleNumber = detail.getRoleNumber();
            Date validStart = detail.getValidStart();
            Date validEnd = detail.getValidEnd();
            boolean isCustomData = detail.isCustomData();
            Map<Long, UserBucaPermDataParam> bucaPermData = detail.getBucaPermData();
            Long creatorId = detail.getCreatorId();
            // getLeft is the perm_role id; this lookup cannot miss, because an unknown role number
            // would already have stopped the batch during validation.
            String roleId = permRoleMap.get(roleNumber).getLeft();
            Long permFileId = existPfUserList.get(userId);
            // Example: user 7 listed twice, with org 100 and org 200, and the combined filter
            // finds file 31 (org 200, created first) and file 35 (org 100). existPfUserList gives
            // 31 for both entries, then the key "7_100" swaps in 35 for the org 100 entry, while
            // "7_200" keeps 31.
            if (null != detail.getOrgId() && userOrgPermFileMap.containsKey(userId + "_" + detail.getOrgId())) {
                permFileId = userOrgPermFileMap.get(userId + "_" + detail.getOrgId());
            }
            // Creator and validity dates are passed on unchanged; validateTime has already checked
            // their order and, when the setting is on, their presence.
            UserRoleAssignParam param = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, creatorId);
            param.setCustomData(isCustomData);
            // Operation type and page source are fixed strings for every entry of this API; the
            // delete paths set "userRoleDelete" with the same "mservice" source when they write
            // logs.
            param.setObType("userRoleAdd");
            param.setPageSource("mservice");
            // Only custom entries carry a data range parameter; for the others no
            // PermDataRangeParam is set.
            if (isCustomData) {
                PermDataRangeParam dataRangeParam = new PermDataRangeParam();
                dataRangeParam.setBucaPermData(bucaPermData);
                param.setDataRangeParam(dataRangeParam);
            }
            userRoleAssignParamList.add(param);
        }
        LOGGER.info("kd.hr.hrcs.bussiness.service.perm.UserRoleService.batchUserAssignRole userRoleAssignParamList = {}",
            JSONArray.toJSONString(userRoleAssignParamList));
        // All params go in one call; the result map reports success as the string "true", and
        // carries code and message on failure.
        Map<String, Object> assignResult = RoleAssignService.roleAssignUserBatch(userRoleAssignParamList);
        // Anything other than the string "true" counts as a failure; the service's own message and
        // code are returned unchanged.
        if (!HRStringUtils.equals((String)assignResult.get("success"), "true")) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage((String)assignResult.get("message"));
            apiResult.setCode((String)assignResult.get("code"));
            return apiResult;
        }
        apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
        apiResult.setSuccess(Boolean.TRUE);
        apiResult.setErrorMessage("user assign role success");
        // Caches are cleared only after a successful assignment; both failure returns above leave
        // them as they were.
        HRPermCacheMgr.clearAllCache();
        return apiResult;
    }

    /**
     * Builds role id to the list of hrbucafunc ids from the hrcs_rolebucafunc rows of the given
     * roles; a role with no rows is absent, and callers fall back to an empty list for it.
     */
    private Map<String, List<Long>> queryRoleBuMap(List<String> roleIdList) {
        HRBaseServiceHelper roleBuFuncHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObjectCollection roleBuColl = roleBuFuncHelper.queryOriginalCollection("role,hrbucafunc", new QFilter[] {new QFilter("role", "in", roleIdList)});
        Map<String, List<Long>> roleBuMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : roleBuColl) {
            String roleId = dy.getString("role");
            long hrbucafunc = dy.getLong("hrbucafunc");
            List<Long> roleBuIds = roleBuMap.computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(10));
            roleBuIds.add(hrbucafunc);
        }
        return roleBuMap;
    }

    /**
     * Groups hrcs_roledimension rows into role id, then function id, then the dimension ids in row
     * order. Example: rows (r1,f10,d1), (r1,f10,d2) and (r1,f11,d3) give {r1: {10: [1,2], 11:
     * [3]}}.
     */
    private Map<String, Map<Long, List<Long>>> queryAllRoleBuCaDimMap(List<String> roleIdList) {
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // 查询所有角色所有正确职能以下的维度
        DynamicObjectCollection roleDimColl =
            roleDimHelper.queryOriginalCollection("role,dimension.id,bucafunc.id", new QFilter[] {new QFilter("role", "in", roleIdList)});
        // <角色id,<正确的职能bu_id, 所有的维度>>
        Map<String, Map<Long, List<Long>>> allRoleBuCaDimMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject roleDim : roleDimColl) {
            String roleId = roleDim.getString("role");
            long bucaId = roleDim.getLong("bucafunc.id");
            long dimId = roleDim.getLong("dimension.id");
            Map<Long, List<Long>> roleBuCaDimMap = allRoleBuCaDimMap.computeIfAbsent(roleId, it -> Maps.newHashMapWithExpectedSize(16));
            List<Long> dimList = roleBuCaDimMap.computeIfAbsent(bucaId, key -> Lists.newArrayListWithExpectedSize(10));
            dimList.add(dimId);
        }
        return allRoleBuCaDimMap;
    }

    /**
     * Rows come back ordered by createtime ascending; the containsKey check keeps the first id
     * seen for each user and ignores later ones, and that order is what makes the kept file the
     * oldest one.
     */
    private Map<Long, Long> queryUserPermFileMap(QFilter permFileFilter) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObjectCollection permFileColl =
            permFileHelper.queryOriginalCollection("id,user.id,permfileenable", new QFilter[] {permFileFilter}, "createtime asc");
        Map<Long, Long> userPermFileMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject permFile : permFileColl) {
            long userId = permFile.getLong("user.id");
            long permFileId = permFile.getLong("id");
            if (!userPermFileMap.containsKey(userId)) {
                userPermFileMap.put(userId, permFileId);
            }
        }
        return userPermFileMap;
    }

    /**
     * Same query and ordering as queryUserPermFileMap, but keyed by user and org together instead
     * of by user alone.
     */
    private Map<String, Long> queryUserOrgPermFileMap(QFilter permFileFilter) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObjectCollection permFileColl =
            permFileHelper.queryOriginalCollection("id,user.id,org.id", new QFilter[] {permFileFilter}, "createtime asc");
        Map<String, Long> userOrgPermFileMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject permFile : permFileColl) {
            // Key example: user 7 and org 100 give "7_100"; putIfAbsent keeps the oldest file when
            // a user has several enabled files in the same org.
            userOrgPermFileMap.putIfAbsent(permFile.getLong("user.id") + "_" + permFile.getLong("org.id"), permFile.getLong("id"));
        }
        return userOrgPermFileMap;
    }

    /**
     * Reads the hrcs_role rows of the given role ids; a role without a row is absent from the map,
     * and because Collectors.toMap is given no merge function here, a repeated id would throw
     * IllegalStateException.
     */
    private Map<String, Boolean> queryHrcsRoleMap(List<String> roleIdList) {
        HRBaseServiceHelper hrcsRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection hrcsRoleColl =
            hrcsRoleHelper.queryOriginalCollection("id,property", new QFilter[] {new QFilter("id", "in", roleIdList)});
        // key 角色id, value:true表示可以设置自定义
        Map<String, Boolean> hrcsRoleMap = hrcsRoleColl.stream()
            .collect(Collectors.toMap(it -> it.getString("id"), it -> HRStringUtils.equals(it.getString("property"), "1")));
        return hrcsRoleMap;
    }

    /**
     * Looks up perm_role rows by number and returns number to (role id, enable equals "1"). It
     * also appends each found id to the caller's roleIdList, which is how batchUserAssignRole gets
     * the ids for its later queries; numbers without a row are simply absent from the map.
     */
    private Map<String, Pair<String, Boolean>> queryPermRoleMap(List<String> roleNumberList, List<String> roleIdList) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // 查询角色
        DynamicObjectCollection permRoleDyColl =
            roleHelper.queryOriginalCollection("id,number,enable", new QFilter[] {new QFilter("number", "in", roleNumberList)});
        // 角色编码--角色id，是否启用
        Map<String, Pair<String, Boolean>> permRoleMap = Maps.newHashMapWithExpectedSize(permRoleDyColl.size());
        List<String> roleIdListTmp = Lists.newArrayListWithExpectedSize(permRoleDyColl.size());
        for (DynamicObject permRole : permRoleDyColl) {
            String roleId = permRole.getString("id");
            roleIdList.add(roleId);
            // A number that appears on several rows keeps the last row's pair, while every row's
            // id has still been appended to roleIdList.
            permRoleMap.put(permRole.getString("number"), Pair.of(roleId, HRStringUtils.equals(permRole.getString("enable"), "1")));
        }
        roleIdList.addAll(roleIdListTmp);
        return permRoleMap;
    }

    /**
     * Maps each found user id to its isforbidden flag; ids without a bos_user row are absent,
     * which validateData reports as a user that does not exist.
     */
    private Map<Long, Boolean> queryUserMap(List<Long> userList) {
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        DynamicObjectCollection userDyColl =
            userHelper.queryOriginalCollection("id,isforbidden", new QFilter[] {new QFilter("id", "in", userList)});
        // On a repeated id the merge function returns its first argument, so the value already in
        // the map is kept.
        return userDyColl.stream().collect(Collectors.toMap(it -> it.getLong("id"), it -> it.getBoolean("isforbidden"), (newVal, oldVal) -> newVal));
    }

    /**
     * Appends the problems of every entry to message without stopping at the first bad entry, so
     * the caller sees all errors at once. Per entry, the checks written into curMessage decide
     * whether the custom data range is examined at all; the checks written straight into message
     * are still reported but do not skip that step.
     */
    private void validateData(List<UserRoleBatchAssignBean> permList, StringBuilder message, Map<Long, Boolean> userMap,
        Map<String, Pair<String, Boolean>> permRoleMap, Map<String, Boolean> hrcsRoleMap, List<String> existDataRangeRoleIds,
        Set<Long> existPfUserList, Map<String, Map<Long, List<Long>>> allRoleBuCaDimMap, Map<String, List<Long>> roleBuMap) {
        // 前置校验
        for (UserRoleBatchAssignBean detail : permList) {
            Long userId = detail.getUserId();
            String roleNumber = detail.getRoleNumber();
            Date validStart = detail.getValidStart();
            Date validEnd = detail.getValidEnd();
            boolean isCustomData = detail.isCustomData();
            Map<Long, UserBucaPermDataParam> bucaPermData = detail.getBucaPermData();
            // Collects this entry's errors that stop the range checks: unknown or forbidden user,
            // unknown role, custom data without a range, a custom-capable role without a range of
            // its own when custom is off, and date errors.
            StringBuilder curMessage = new StringBuilder();
            if (!userMap.containsKey(userId)) {
                curMessage.append(ResManager.loadKDString("用户“%s”不存在；", "UserRoleService_23", "hrmp-hrcs-business", userId));
            } else {
                boolean isForbidden = userMap.get(userId);
                if (isForbidden) {
                    curMessage.append(ResManager.loadKDString("用户“%s”为禁用状态，不允许分配角色；", "UserRoleService_24", "hrmp-hrcs-business", userId));
                }
            }
            // Written to message directly rather than to curMessage, so an entry whose user has no
            // permission file still goes through the data range checks below.
            if (!existPfUserList.contains(userId)) {
                message.append(ResManager.loadKDString("用户“%s”无可用的权限档案；", "UserRoleService_25", "hrmp-hrcs-business", userId));
            }

            String permRoleId = null;
            if (!permRoleMap.containsKey(roleNumber)) {
                curMessage.append(ResManager.loadKDString("角色“%s”不存在；", "UserRoleService_26", "hrmp-hrcs-business", roleNumber));
            } else {
                Pair<String, Boolean> permRoleInfo = permRoleMap.get(roleNumber);
                boolean enable = permRoleInfo.getRight();
                if (!enable) {
                    // A disabled role, a missing hrcs_role row and a disallowed custom request
                    // also go straight to message, and so do not skip the range checks either.
                    message.append(ResManager.loadKDString("当前角色为禁用状态，不允许分配用户；", "UserRoleService_4", "hrmp-hrcs-business"));
                }
                permRoleId = permRoleInfo.getLeft();
                if (!hrcsRoleMap.containsKey(permRoleId)) {
                    message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
                } else {
                    boolean enableCustom = hrcsRoleMap.get(permRoleId);
                    // Requesting custom data on a role whose hrcs_role entry does not allow it is
                    // rejected.
                    if (!enableCustom && isCustomData) {
                        message.append(ResManager.loadKDString("该角色不允许自定义；", "UserRoleService_5", "hrmp-hrcs-business"));
                    }
                    // Custom data with a null or empty function map is rejected, which also keeps
                    // the range loop below from running over a missing map.
                    if (isCustomData && MapUtils.isEmpty(bucaPermData)) {
                        curMessage.append(ResManager.loadKDString("用户自定义必须设置数据范围；", "UserRoleService_22", "hrmp-hrcs-business"));
                    }
                    boolean existRange = existDataRangeRoleIds.contains(permRoleId);
                    // A non-custom assignment is refused when the role allows custom data but has
                    // no role-level range of its own.
                    if (enableCustom && !existRange && !isCustomData) {
                        curMessage.append(ResManager.loadKDString("角色数据范围空，不能设置不允许自定义", "UserRoleService_13", "hrmp-hrcs-business"));
                    }
                }
            }
            // Date errors land in curMessage, so bad dates also skip the range checks.
            validateTime(validStart, validEnd, curMessage);
            // The entry's blocking errors are added to the shared message and the entry is
            // skipped.
            if (curMessage.length() > 0) {
                message.append(curMessage);
                continue;
            }
            // Compares the entry's function map with the role's layout: functions the role lacks,
            // role functions the entry leaves out, the dimensions per function that are extra or
            // missing, and org ids that have no bos_org row.
            if (isCustomData) {
                // 校验角色职能、维度完整性
                Set<Long> roleNoBuCaIds = new HashSet<>(bucaPermData.size());
                Map<Long, Set<Long>> roleNoDimIds = new HashMap<>(bucaPermData.size());
                Map<Long, Set<Long>> roleNoOrgIds = new HashMap<>(bucaPermData.size());
                Map<Long, List<Long>> urLackDim = new HashMap<>(bucaPermData.size());
                // 正确的<职能,维度>
                Map<Long, List<Long>> roleBuCaDimMap = allRoleBuCaDimMap.getOrDefault(permRoleId, Maps.newLinkedHashMapWithExpectedSize(0));
                List<Long> roleBuIds = roleBuMap.getOrDefault(permRoleId, Lists.newArrayListWithExpectedSize(0));
                for (Map.Entry<Long, UserBucaPermDataParam> entry : bucaPermData.entrySet()) {
                    Long buCaId = entry.getKey();
                    List<Long> dimIds = roleBuCaDimMap.getOrDefault(buCaId, Lists.newArrayListWithExpectedSize(0));
                    // A function the role does not have is only recorded; its dimensions and orgs
                    // are not examined.
                    if (!roleBuIds.contains(buCaId)) {
                        roleNoBuCaIds.add(buCaId);
                        continue;
                    }
                    // 填写的维度
                    Set<Long> filledDimIds = new HashSet<>(16);
                    UserBucaPermDataParam userBucaPermDataParam = entry.getValue();
                    // Org existence is checked per function before the dimensions, and only for
                    // functions the role has.
                    queryNotExistOrg(userBucaPermDataParam, roleNoOrgIds);
                    List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
                    // 填写了维度
                    if (CollectionUtils.isNotEmpty(userDimGroupData)) {
                        // The filled dimensions are the union of the dimension keys over all of
                        // the entry's groups for this function.
                        userDimGroupData.forEach(it -> filledDimIds.addAll(it.getDimValuesMap().keySet()));
                        // Example: the role has dimensions [1,2,3] under this function and the
                        // groups fill {2,4}; the copy minus the filled ones leaves [1,3] as
                        // missing, and the filled ones minus the role's leave {4} as not on the
                        // function.
                        List<Long> roleBuDimCopy = Lists.newArrayList(dimIds);
                        // 角色维度中未填写的
                        roleBuDimCopy.removeAll(filledDimIds);
                        // Must come after the copy was trimmed: removing from filledDimIds first
                        // would shrink it to {4} in the example, and the copy would then wrongly
                        // keep [1,2,3] as missing.
                        filledDimIds.removeAll(dimIds);
                        if (CollectionUtils.isNotEmpty(filledDimIds)) {
                            roleNoDimIds.put(buCaId, filledDimIds);
                        }
                        if (CollectionUtils.isNotEmpty(roleBuDimCopy)) {
                            // 用户不全
                            urLackDim.put(buCaId, roleBuDimCopy);
                        }
                    } else {
                        // No groups filled at all means every dimension the role has under this
                        // function counts as missing.
                        if (CollectionUtils.isNotEmpty(dimIds)) {
                            urLackDim.put(buCaId, dimIds);
                        }
                    }
                }
                // 没有的职能
                if (CollectionUtils.isNotEmpty(roleNoBuCaIds)) {
                    // Ids are joined with commas, in the iteration order of the HashSet.
                    String noBuStr = roleNoBuCaIds.stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(ResManager.loadKDString("角色无以下职能:%s；", "UserRoleService_7", "hrmp-hrcs-business", noBuStr));
                }
                // 缺少职能
                Set<Long> filledRoleBus = bucaPermData.keySet();
                HashSet<Long> roleBuIdCopy = Sets.newHashSet(roleBuIds);
                roleBuIdCopy.removeAll(filledRoleBus);
                if (CollectionUtils.isNotEmpty(roleBuIdCopy)) {
                    String roleBuIdCopyStr = roleBuIdCopy.stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(ResManager.loadKDString("用户角色缺少以下职能:%s；", "UserRoleService_14", "hrmp-hrcs-business", roleBuIdCopyStr));
                }
                // 职能下没有的维度
                if (MapUtils.isNotEmpty(roleNoDimIds)) {
                    for (Map.Entry<Long, Set<Long>> entry : roleNoDimIds.entrySet()) {
                        Long buId = entry.getKey();
                        String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                        // String.format fills the function id and the joined dimension ids into
                        // the localized template, giving one message per function.
                        message.append(String.format(ResManager.loadKDString("职能%1$s下无以下维度:%2$s；", "UserRoleService_8", "hrmp-hrcs-business"), buId, dimIdStr));
                    }
                }
                // 职能下用户缺失的维度
                if (MapUtils.isNotEmpty(urLackDim)) {
                    for (Map.Entry<Long, List<Long>> entry : urLackDim.entrySet()) {
                        Long buId = entry.getKey();
                        String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                        message.append(String.format(ResManager.loadKDString("职能%1$s下缺少以下维度:%2$s；", "UserRoleService_15", "hrmp-hrcs-business"), buId, dimIdStr));
                    }
                }
                // 组织不存在
                if (MapUtils.isNotEmpty(roleNoOrgIds)) {
                    for (Map.Entry<Long, Set<Long>> entry : roleNoOrgIds.entrySet()) {
                        Long buId = entry.getKey();
                        String orgIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                        message.append(String.format(ResManager.loadKDString("职能%1$s的组织:%2$s不存在；", "UserRoleService_12", "hrmp-hrcs-business"), buId, orgIdStr));
                    }
                }
            }
        }
    }

    /**
     * Appends date errors to the given buffer. Presence of both dates is required only when
     * PermCommonUtil.isEnableValidateTime() is on; the order check runs whenever both dates are
     * present, whatever that setting.
     */
    private void validateTime(Date validStart, Date validEnd, StringBuilder message) {
        boolean startNotNull = null != validStart;
        boolean endNotNull = null != validEnd;
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            if (!startNotNull) {
                message.append(ResManager.loadKDString("有效开始日期不能为空；", "UserRoleService_10", "hrmp-hrcs-business"));
            }
            if (!endNotNull) {
                message.append(ResManager.loadKDString("有效截止日期不能为空；", "UserRoleService_11", "hrmp-hrcs-business"));
            }
        }
        // With either date missing and the setting off there is nothing to compare, and the dates
        // pass.
        if (startNotNull && endNotNull) {
            if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
                message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "UserRoleService_6", "hrmp-hrcs-business"));
            }
        }
    }

    /**
     * Single-user counterpart of batchUserAssignRole that queries each record directly. Unlike the
     * batch path it reports in stages: user, file, role and date errors return first, then unknown
     * or missing functions, then dimension gaps, then unknown orgs, so each response shows only
     * the first stage that failed.
     */
    public HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData,
        Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        HrApiResponse apiResult = new HrApiResponse();
        StringBuilder message = new StringBuilder();
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        // Only isforbidden is read; a null result means there is no bos_user row with that id.
        DynamicObject userDy = userHelper.queryOriginalOne("isforbidden", userId);
        if (null == userDy) {
            message.append(ResManager.loadKDString("用户不存在；", "UserRoleService_1", "hrmp-hrcs-business"));
        } else {
            boolean isForbidden = userDy.getBoolean("isforbidden");
            if (isForbidden) {
                message.append(ResManager.loadKDString("当前用户为禁用状态，不允许分配角色；", "UserRoleService_2", "hrmp-hrcs-business"));
            }
        }
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Uses the user's oldest enabled permission file in any org; unlike the batch path there
        // is no way to pick the org.
        DynamicObject permFile = permFileHelper.queryOriginalOne("id,permfileenable", new QFilter[] {
            new QFilter("user", "=", userId).and("permfileenable", "=", "1")}, "createtime asc");
        if (null == permFile) {
            message.append(ResManager.loadKDString("当前用户无可用的权限档案；", "UserRoleService_9", "hrmp-hrcs-business"));
        }

        String permRoleId = null;
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // Role lookup is by number on perm_role; the custom-related checks run only when the role
        // is found.
        DynamicObject permRoleDy = roleHelper.queryOriginalOne("id,enable", new QFilter("number", "=", roleNumber));
        if (null == permRoleDy) {
            message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
        } else {
            boolean enable = permRoleDy.getString("enable").equals("1");
            if (!enable) {
                message.append(ResManager.loadKDString("当前角色为禁用状态，不允许分配用户；", "UserRoleService_4", "hrmp-hrcs-business"));
            }
            permRoleId = permRoleDy.getString("id");
            HRBaseServiceHelper hrcsRoleHelper = new HRBaseServiceHelper("hrcs_role");
            // The same role id must also have an hrcs_role row, whose property "1" allows custom
            // data.
            DynamicObject hrcsRoleDy = hrcsRoleHelper.queryOriginalOne("property", new QFilter("id", "=", permRoleId));
            if (null == hrcsRoleDy) {
                message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
            } else {
                boolean enableCustom = HRStringUtils.equals(hrcsRoleDy.getString("property"), "1");
                if (!enableCustom && isCustomData) {
                    message.append(ResManager.loadKDString("该角色不允许自定义；", "UserRoleService_5", "hrmp-hrcs-business"));
                }
                if (isCustomData && MapUtils.isEmpty(bucaPermData)) {
                    message.append(ResManager.loadKDString("用户自定义必须设置数据范围；", "UserRoleService_22", "hrmp-hrcs-business"));
                }
                // Checked per call through RoleMemberAssignServiceHelper.roleExistDataRange, where
                // the batch path uses one bulk lookup for all roles.
                boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(permRoleDy.getString("id"));
                if (enableCustom && !existRange && !isCustomData) {
                    message.append(ResManager.loadKDString("角色数据范围空，不能设置不允许自定义", "UserRoleService_13", "hrmp-hrcs-business"));
                }
            }
        }
        // Same date rules as validateTime, written inline.
        boolean startNotNull = null != validStart;
        boolean endNotNull = null != validEnd;
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        if (enableValidateTime) {
            if (!startNotNull) {
                message.append(ResManager.loadKDString("有效开始日期不能为空；", "UserRoleService_10", "hrmp-hrcs-business"));
            }
            if (!endNotNull) {
                message.append(ResManager.loadKDString("有效截止日期不能为空；", "UserRoleService_11", "hrmp-hrcs-business"));
            }
        }
        if (startNotNull && endNotNull) {
            if (HRDateTimeUtils.dayBefore(validEnd, validStart)) {
                message.append(ResManager.loadKDString("有效结束日期不能早于有效开始日期；", "UserRoleService_6", "hrmp-hrcs-business"));
            }
        }
        // Any base error returns here, before the role layout is queried, so the code below can
        // rely on permRoleId and permFile being set.
        if (message.length() > 0) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        // Function id to dimension ids for this role only, the single-role form of
        // queryAllRoleBuCaDimMap.
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // 角色职能下的维度
        DynamicObjectCollection roleDimColl =
            roleDimHelper.queryOriginalCollection("dimension.id,bucafunc.id", new QFilter[] {new QFilter("role", "=", permRoleId)});
        // <职能,维度>
        Map<Long, List<Long>> roleBuCaDimMap = new HashMap<>(16);
        for (DynamicObject roleDim : roleDimColl) {
            long bucaId = roleDim.getLong("bucafunc.id");
            long dimId = roleDim.getLong("dimension.id");
            roleBuCaDimMap.computeIfAbsent(bucaId, key -> Lists.newArrayListWithExpectedSize(10)).add(dimId);
        }
        HRBaseServiceHelper roleBuFuncHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        // Function ids of the role, the single-role form of queryRoleBuMap.
        List<Long> roleBuIds = roleBuFuncHelper
            .queryOriginalCollection("hrbucafunc", new QFilter[] {new QFilter("role", "=", permRoleId)}).stream()
            .map(it -> it.getLong("hrbucafunc")).collect(Collectors.toList());
        int orgCount = 0;
        // Same comparison as in validateData, which has a worked example; its outcomes are
        // reported in three stages below.
        if (isCustomData) {
            // 校验角色职能、维度完整性
            Set<Long> roleNoBuCaIds = new HashSet<>(bucaPermData.size());
            Map<Long, Set<Long>> roleNoDimIds = new HashMap<>(bucaPermData.size());
            Map<Long, Set<Long>> roleNoOrgIds = new HashMap<>(bucaPermData.size());
            Map<Long, List<Long>> urLackDim = new HashMap<>(bucaPermData.size());
            for (Map.Entry<Long, UserBucaPermDataParam> entry : bucaPermData.entrySet()) {
                orgCount += entry.getValue().getOrgInfos().size();
                Long buCaId = entry.getKey();
                List<Long> dimIds = roleBuCaDimMap.getOrDefault(buCaId, Lists.newArrayListWithExpectedSize(0));
                if (!roleBuIds.contains(buCaId)) {
                    roleNoBuCaIds.add(buCaId);
                    continue;
                }
                // 填写的维度
                Set<Long> filledDimIds = new HashSet<>(16);
                UserBucaPermDataParam userBucaPermDataParam = entry.getValue();
                queryNotExistOrg(userBucaPermDataParam, roleNoOrgIds);
                List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
                // 填写了维度
                if (CollectionUtils.isNotEmpty(userDimGroupData)) {
                    userDimGroupData.forEach(it -> filledDimIds.addAll(it.getDimValuesMap().keySet()));
                    List<Long> roleBuDimCopy = Lists.newArrayList(dimIds);
                    // 角色维度中未填写的
                    roleBuDimCopy.removeAll(filledDimIds);
                    filledDimIds.removeAll(dimIds);
                    if (CollectionUtils.isNotEmpty(filledDimIds)) {
                        roleNoDimIds.put(buCaId, filledDimIds);
                    }
                    if (CollectionUtils.isNotEmpty(roleBuDimCopy)) {
                        // 用户不全
                        urLackDim.put(buCaId, roleBuDimCopy);
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(dimIds)) {
                        urLackDim.put(buCaId, dimIds);
                    }
                }
            }
            // 没有的职能
            if (CollectionUtils.isNotEmpty(roleNoBuCaIds)) {
                String noBuStr = roleNoBuCaIds.stream().map(Object::toString).collect(Collectors.joining(","));
                message.append(ResManager.loadKDString("角色无以下职能:%s；", "UserRoleService_7", "hrmp-hrcs-business", noBuStr));
            }
            // 缺少职能
            Set<Long> filledRoleBus = bucaPermData.keySet();
            HashSet<Long> roleBuIdCopy = Sets.newHashSet(roleBuIds);
            roleBuIdCopy.removeAll(filledRoleBus);
            if (CollectionUtils.isNotEmpty(roleBuIdCopy)) {
                String roleBuIdCopyStr = roleBuIdCopy.stream().map(Object::toString).collect(Collectors.joining(","));
                message.append(ResManager.loadKDString("用户角色缺少以下职能:%s；", "UserRoleService_14", "hrmp-hrcs-business", roleBuIdCopyStr));
            }
            // Unknown or missing functions are reported on their own, before any dimension or org
            // findings.
            if (message.length() > 0) {
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }
            // 职能下没有的维度
            if (MapUtils.isNotEmpty(roleNoDimIds)) {
                for (Map.Entry<Long, Set<Long>> entry : roleNoDimIds.entrySet()) {
                    Long buId = entry.getKey();
                    String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(String.format(ResManager.loadKDString("职能%1$s下无以下维度:%2$s；", "UserRoleService_8", "hrmp-hrcs-business"), buId, dimIdStr));
                }
            }
            // 职能下用户缺失的维度
            if (MapUtils.isNotEmpty(urLackDim)) {
                for (Map.Entry<Long, List<Long>> entry : urLackDim.entrySet()) {
                    Long buId = entry.getKey();
                    String dimIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(String.format(ResManager.loadKDString("职能%1$s下缺少以下维度:%2$s；", "UserRoleService_15", "hrmp-hrcs-business"), buId, dimIdStr));
                }
            }
            // Dimension findings come next, still without the org findings.
            if (message.length() > 0) {
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }
            // 组织不存在
            if (MapUtils.isNotEmpty(roleNoOrgIds)) {
                for (Map.Entry<Long, Set<Long>> entry : roleNoOrgIds.entrySet()) {
                    Long buId = entry.getKey();
                    String orgIdStr = entry.getValue().stream().map(Object::toString).collect(Collectors.joining(","));
                    message.append(String.format(ResManager.loadKDString("职能%1$s的组织:%2$s不存在；", "UserRoleService_12", "hrmp-hrcs-business"), buId, orgIdStr));
                }
            }
            // Org findings are reported only when functions and dimensions were all in order.
            if (message.length() > 0) {
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                return apiResult;
            }
        }
        if (null == permRoleDy) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage("role not exist");
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        // permFile is non-null here, because a missing file already returned at the base check.
        UserRoleAssignParam param = new UserRoleAssignParam(permFile.getLong("id"), permRoleDy.getString("id"), validStart, validEnd, creatorId);
        param.setCustomData(isCustomData);
        param.setObType("userRoleAdd");
        param.setPageSource("mservice");
        if (isCustomData) {
            PermDataRangeParam dataRangeParam = new PermDataRangeParam();
            dataRangeParam.setBucaPermData(bucaPermData);
            param.setDataRangeParam(dataRangeParam);
        }
        // Goes through the same batch service as batchUserAssignRole, with a one-element list.
        Map<String, Object> assignResult = RoleAssignService.roleAssignUserBatch(Lists.newArrayList(param));
        if (!HRStringUtils.equals((String)assignResult.get("success"), "true")) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage((String)assignResult.get("message"));
            apiResult.setCode((String)assignResult.get("code"));
            return apiResult;
        }
        apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
        apiResult.setSuccess(Boolean.TRUE);
        apiResult.setErrorMessage("user assign role success");
        HRPermCacheMgr.clearAllCache();
        return apiResult;
    }

    /**
     * Adds to roleNoOrgIds, under the bucaId carried by the param, the keys of its orgInfos that
     * have no bos_org row; nothing is added when all of them exist.
     */
    private void queryNotExistOrg(UserBucaPermDataParam userBucaPermDataParam, Map<Long, Set<Long>> roleNoOrgIds) {
        Long buCaId = userBucaPermDataParam.getBucaId();
        Set<Long> longs = userBucaPermDataParam.getOrgInfos().keySet();
        // Copies the key set so that removeAll below does not change the caller's orgInfos map.
        Set<Long> orgIds = Sets.newHashSet(longs);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
        Set<Long> existIds = serviceHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", orgIds)})
            .stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        // Example: orgInfos keys {100,101,102} with bos_org rows for 100 and 102 leave {101}.
        orgIds.removeAll(existIds);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            roleNoOrgIds.put(buCaId, orgIds);
        }
    }

    /**
     * Removes role assignments given as (user id, role number, org) triples; when the third value
     * is not null, only relations whose permission file belongs to that org are removed. All users
     * and roles must exist before anything is deleted. The hrcs rows are deleted and logged in one
     * new transaction, then the perm_userrole rows they pointed to in a second one.
     */
    public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
        LOGGER.info("kd.hr.hrcs.bussiness.service.perm.UserRoleService.batchDeleteUserRole userRoleList = {}",
            JSONArray.toJSONString(userRoleList));
        Set<Long> userIds = Sets.newHashSetWithExpectedSize(userRoleList.size());
        Set<String> roleNumbers = Sets.newHashSetWithExpectedSize(userRoleList.size());
        // Sets drop repeats so that each user and role number is queried only once.
        for (Triple<Long, String, Long> info : userRoleList) {
            userIds.add(info.getLeft());
            roleNumbers.add(info.getMiddle());
        }
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        DynamicObjectCollection userDyColl =
            userHelper.queryOriginalCollection("id", new QFilter[] {new QFilter("id", "in", userIds)});
        List<Long> existUserIds = userDyColl.stream().map(it -> it.getLong("id")).collect(Collectors.toList());
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // Role number to id; on a repeated number the value met first is kept.
        Map<String, String> existRoleMap = roleHelper
            .queryOriginalCollection("id,number", new QFilter[] {new QFilter("number", "in", roleNumbers)}).stream()
            .collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("id"), (newVal, oldVal) -> newVal));
        HrApiResponse apiResult = new HrApiResponse();
        StringBuilder message = new StringBuilder();
        // 检查存不存在
        for (Triple<Long, String, Long> userRoleInfo : userRoleList) {
            Long userId = userRoleInfo.getLeft();
            String roleNumber = userRoleInfo.getMiddle();
            if (!existUserIds.contains(userId)) {
                message.append(ResManager.loadKDString("用户“%s”不存在；", "UserRoleService_23", "hrmp-hrcs-business", userId));
            }
            if (!existRoleMap.containsKey(roleNumber)) {
                message.append(ResManager.loadKDString("角色“%s”不存在；", "UserRoleService_26", "hrmp-hrcs-business", roleNumber));
            }
        }
        if (message.length() > 0) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        // One OR-ed filter over all triples, built the same way as the permission file filter in
        // batchUserAssignRole.
        QFilter deleteFilter = null;
        for (Triple<Long, String, Long> userRoleInfo : userRoleList) {
            Long userId = userRoleInfo.getLeft();
            String roleNumber = userRoleInfo.getMiddle();
            Long buId = userRoleInfo.getRight();
            // Roles are matched by the id looked up above; existRoleMap holds every number used
            // here because the existence check passed.
            QFilter curFilter = new QFilter("user", "=", userId).and("role", "=", existRoleMap.get(roleNumber));
            if (null != buId) {
                // The org is matched on the relation's permission file, not on the relation
                // itself.
                curFilter = curFilter.and(new QFilter("permfile.org", "=", buId));
            }
            if (null == deleteFilter) {
                deleteFilter = curFilter;
            } else {
                deleteFilter = deleteFilter.or(curFilter);
            }
        }
        List<String> permUserRoleIds;
        // TX.requiresNew opens a transaction of its own; markRollback in the catch undoes every
        // delete made inside it.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                // Full objects are loaded rather than ids alone, because the log entries need
                // customenable, role, permission file and validity dates from the rows before they
                // are deleted.
                DynamicObject[] userRoleRelates = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[] {deleteFilter});
                List<Long> userRoleRelateIds =
                    Arrays.stream(userRoleRelates).map(it -> it.getLong("id")).collect(Collectors.toList());
                ArrayList<UserRoleAssignParam> deletePermLogpParams = Lists.newArrayListWithCapacity(16);
                // A failure while building the log params is only logged; the deletes go ahead,
                // with fewer or no log entries.
                try {
                    // 记录删除之前记录的结果信息
                    for (DynamicObject userRoleRelate : userRoleRelates) {
                        String customenable = userRoleRelate.getString("customenable");
                        String roleId = userRoleRelate.getString("role.id");
                        // Custom relations get their before-state from RoleAssignParamBuilder by
                        // role and relation id; the others are rebuilt from the row's fields with
                        // the current user as creator.
                        if (HRStringUtils.equals("1", customenable)) {
                            deletePermLogpParams.add(RoleAssignParamBuilder
                                .buildBeforeUserRoleAssignParams(roleId, userRoleRelate.getLong("id")));
                        } else {
                            long permFileId = userRoleRelate.getLong("permfile.id");
                            Date validStart = userRoleRelate.getDate("validstart");
                            Date validEnd = userRoleRelate.getDate("validend");
                            UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleId, validStart,
                                validEnd, RequestContext.get().getCurrUserId());
                            beforeParam.setRelateId(userRoleRelate.getLong("id"));
                            deletePermLogpParams.add(beforeParam);
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
                }
                // Relations go first; the dependent tables are then cleared by relation id, so the
                // id list taken above stays the source for each of their filters.
                userRoleRelateHelper.delete(userRoleRelateIds.toArray(new Long[0]));
                // 查询hr角色用户
                HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
                QFilter[] qFilters = new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIds)};
                // The userrolepf values are read before the hrcs_userrole rows are deleted,
                // because they are the perm_userrole ids that the second transaction removes.
                permUserRoleIds =
                    userRoleHelper.queryOriginalCollection("userrolepf", qFilters).stream().map(it -> it.getString("userrolepf"))
                        .collect(Collectors.toList());
                userRoleHelper.deleteByFilter(qFilters);
                HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
                QFilter[] grpFilters = new QFilter[] {new QFilter("userrolerelat", "in", userRoleRelateIds)};
                // Dimension group, data rule and field rows reference the relation under different
                // field names, hence the separate filters; hrcs_userfield reuses the hrcs_userrole
                // filter.
                userRoleDimGrpHelper.deleteByFilter(grpFilters);
                HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
                QFilter[] drFilters = new QFilter[] {new QFilter("userrolerelate", "in", userRoleRelateIds)};
                userDataRuleHelper.deleteByFilter(drFilters);
                // 脱敏规则
                HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
                userFieldHelper.deleteByFilter(qFilters);
                try {
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    for (int i = 0; i < deletePermLogpParams.size(); i++) {
                        UserRoleAssignParam deletePermLogpParam = deletePermLogpParams.get(i);
                        deletePermLogpParam.setObType("userRoleDelete");
                        deletePermLogpParam.setPageSource("mservice");
                        // Each log entry is passed its index i and appended to the shared
                        // collection, which is saved once after the loop.
                        RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deletePermLogpParam, null, i,
                            dynamicObjectCollection);
                    }
                    // A failure while writing the logs is caught here, so it does not reach the
                    // outer catch that rolls back the deletes.
                    PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
                } catch (Exception exception) {
                    LOGGER.error("webservice batchDeleteUserRole error", exception);
                }

            } catch (Exception ex) {
                // 删除异常
                txHandle.markRollback();
                // Any delete failure rolls back this transaction and returns FAIL; perm_userrole
                // is then left untouched.
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage("delete hrcs_userole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                LOGGER.info("UserRoleService batchDeleteUserRole erorr: {}", ex);
                return apiResult;
            }
        }
        // 开启新事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Skipped when no hrcs_userrole row pointed to a perm_userrole record.
                if (CollectionUtils.isNotEmpty(permUserRoleIds)) {
                    HRBaseServiceHelper permUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
                    permUserRoleHelper.delete(permUserRoleIds.toArray(new String[0]));
                }
            } catch (Exception ex) {
                // 删除异常
                txHandle.markRollback();
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage("batchDeleteUserRole perm_userole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                LOGGER.info("UserRoleService batchDeleteUserRole erorr: {}", ex.getMessage());
                return apiResult;
            }
        }
        // Caches are cleared only when both transactions finished without error.
        apiResult.setSuccess(Boolean.TRUE);
        apiResult.setErrorMessage("delete user role success");
        HRPermCacheMgr.clearAllCache();
        return apiResult;
    }

    /**
     * Removes one user's assignment to a role, across every org. The order is the reverse of
     * batchDeleteUserRole: perm_userrole rows go first in one new transaction, then the hrcs
     * relations and their dependent rows in another, each rolled back only on its own failure.
     */
    public HrApiResponse deleteUserRole(long userId, String roleNumber) {
        HrApiResponse apiResult = new HrApiResponse();
        StringBuilder message = new StringBuilder();
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        // Both the user and the role are checked before anything is deleted, and both errors are
        // reported together.
        DynamicObject userDy = userHelper.queryOriginalOne("id", userId);
        if (null == userDy) {
            message.append(ResManager.loadKDString("用户不存在；", "UserRoleService_1", "hrmp-hrcs-business"));
        }
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject permRoleDy = roleHelper.queryOriginalOne("id", new QFilter("number", "=", roleNumber));
        if (null == permRoleDy) {
            message.append(ResManager.loadKDString("角色不存在；", "UserRoleService_3", "hrmp-hrcs-business"));
        }
        if (message.length() > 0) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage(message.deleteCharAt(message.length() - 1).toString());
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        if (null == permRoleDy) {
            apiResult.setSuccess(Boolean.TRUE);
            apiResult.setErrorMessage("role not exist");
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
            return apiResult;
        }
        String roleId = permRoleDy.getString("id");
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                HRBaseServiceHelper permUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
                // Deleted by user and role directly, not through the hrcs_userrole links that the
                // batch path reads.
                permUserRoleHelper.deleteByFilter(new QFilter[] {
                    new QFilter("user", "=", userId).and("role", "=", roleId)});
            } catch (Exception ex) {
                // 删除异常
                txHandle.markRollback();
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage("delete perm_userole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                LOGGER.info("UserRoleService deleteUserRole erorr: {}", ex.getMessage());
                return apiResult;
            }
        }
        // 开启新事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                // Every relation of this user to this role, whatever its permission file or org.
                DynamicObject[] userRoleRelates =
                    userRoleRelateHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("user", "=", userId).and("role", "=", roleId)});
                List<Long> userRoleRelateIds =
                    Arrays.stream(userRoleRelates).map(it -> it.getLong("id")).collect(Collectors.toList());
                ArrayList<UserRoleAssignParam> deletePermLogpParams = Lists.newArrayListWithCapacity(16);
                try {
                    // 记录删除之前记录的结果信息
                    for (DynamicObject userRoleRelate : userRoleRelates) {
                        String customenable = userRoleRelate.getString("customenable");
                        if (HRStringUtils.equals("1", customenable)) {
                            deletePermLogpParams.add(RoleAssignParamBuilder
                                .buildBeforeUserRoleAssignParams(roleId, userRoleRelate.getLong("id")));
                        } else {
                            long permFileId = userRoleRelate.getLong("permfile.id");
                            Date validStart = userRoleRelate.getDate("validstart");
                            Date validEnd = userRoleRelate.getDate("validend");
                            UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleId, validStart,
                                validEnd, RequestContext.get().getCurrUserId());
                            beforeParam.setRelateId(userRoleRelate.getLong("id"));
                            deletePermLogpParams.add(beforeParam);
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
                }
                // Same cascade as in batchDeleteUserRole: relations, then hrcs_userrole, dimension
                // groups, data rules and field rows by relation id.
                userRoleRelateHelper.delete(userRoleRelateIds.toArray(new Long[0]));
                HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
                userRoleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIds)});
                HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
                userRoleDimGrpHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelat", "in", userRoleRelateIds)});
                HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
                userDataRuleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelate", "in", userRoleRelateIds)});
                // 脱敏规则
                HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
                userFieldHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", userRoleRelateIds)});
                // Logging failures are caught here and do not trigger the rollback below.
                try {
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    for (int i = 0; i < deletePermLogpParams.size(); i++) {
                        UserRoleAssignParam deletePermLogpParam = deletePermLogpParams.get(i);
                        deletePermLogpParam.setObType("userRoleDelete");
                        deletePermLogpParam.setPageSource("mservice");
                        RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deletePermLogpParam, null, i,
                            dynamicObjectCollection);
                    }
                    PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
                } catch (Exception exception) {
                    LOGGER.error("webservice deleteUserRole error", exception);
                }

            } catch (Exception ex) {
                // 删除异常
                txHandle.markRollback();
                apiResult.setSuccess(Boolean.TRUE);
                apiResult.setErrorMessage("delete hrcs_userole failed");
                apiResult.setCode(EnumResponseCode.FAIL.getCode());
                LOGGER.info("UserRoleService deleteUserRole erorr: {}", ex.getMessage());
                return apiResult;
            }
        }
        apiResult.setSuccess(Boolean.TRUE);
        apiResult.setErrorMessage("delete user role success");
        HRPermCacheMgr.clearAllCache();
        return apiResult;
    }

    /**
     * Returns property key to display name for the entity whose id equals entityNumber, or an
     * empty map when that entity does not exist. The model type chooses the source: for one kind
     * the hrcs_dynaformctrl configuration entries are read, otherwise the properties are parsed
     * from the entity metadata.
     */
    public static Map<String, String> getEntityProps(String entityNumber) {
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Only modeltype is read, since it alone decides which source is used.
        DynamicObject entityType = entityHelper.queryOriginalOne("modeltype", new QFilter("id", "=", entityNumber));
        if (entityType == null) {
            LOGGER.info("UserRoleService.getEntityProps : entity '{}' not exists", entityNumber);
            return new HashMap<>(0);
        }

        // EntityCtrlServiceHelper.checkModelType decides between the configured list and the
        // parsed metadata.
        boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityType);
        Map<String, String> propMap;
        if (isDynamicFormType) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            // Reads the configuration row for the entity type together with its entry rows.
            DynamicObject entity =
                serviceHelper.queryOne("entryentity.propkey,entryentity.propname", new QFilter[] {new QFilter("entitytype", "=", entityNumber)});
            // No configuration row for the entity type gives an empty map.
            if (entity == null) {
                return new HashMap<>(0);
            }
            // Repeated prop keys keep the first name met, since this merge function returns its
            // first argument.
            DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
            // 属性key -> 属性名
            propMap = collection.stream().collect(
                Collectors.toMap(it -> it.getString("propkey"), it -> it.getString("propname"), (newVal, oldVal) -> newVal));
        } else {
            // parsePropertySub gets the entity metadata, a null, an empty map, the filter text
            // "1=1" and a list for non-database properties; each returned map supplies field_id
            // and field_name.
            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<String> noDBProps = new ArrayList<>(10);
            List<Map<String, String>> propertyMapInEntity =
                customQuery.parsePropertySub(mainEntityType, null, new HashMap<>(1), "1=1", noDBProps);
            // Here repeated keys keep the last name met, because this merge function returns its
            // second argument.
            propMap =
                propertyMapInEntity.stream().collect(Collectors.toMap(it -> it.get("field_id"), it -> it.get("field_name"), (newVal, oldVal) -> oldVal));
        }
        return propMap;
    }

    /**
     * Lists the propkey of each entry row configured for the entity in hrcs_entityctrl, in entry
     * order; no configuration gives an empty list, and repeated keys are kept.
     */
    public static List<String> getPermConfigFields(String entityNum) {
        List<String> propNumList = Lists.newArrayListWithCapacity(10);
        HRBaseServiceHelper permConfigHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject permDy =
            permConfigHelper.queryOne("entitytype, entryentity, entryentity.propkey", new QFilter[] {new QFilter("entitytype", "=", entityNum)});
        if (permDy == null) {
            return propNumList;
        }
        DynamicObjectCollection fieldEntry = permDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldDy : fieldEntry) {
            String propNum = fieldDy.getString("propkey");
            propNumList.add(propNum);
        }
        return propNumList;
    }

    /**
     * 使用方式：1.如果传入laborrelStatusIds，则只同步这几个关系状态下的员工的权限档案; 2.如果不传laborrelStatusIds，则同步劳动关系状态表中所有关系状态的员工的权限档案;
     * 
     * @param laborrelStatusIds 关系状态id
     */
    public static HrApiResponse syncPermFiles(List<Long> laborrelStatusIds) {
        // The totals are summed across batches and read by the finally block, even after an early
        // return or an exception.
        HrApiResponse apiResult = new HrApiResponse();
        int updTotalCount = 0;
        int newTotalCount = 0;
        int chkIsNotPassTotalCount = 0;
        int chkUserIdTotalCount = 0;
        int chkEnableTotalCount = 0;
        int chkRelSysUserTotalCount = 0;
        // Set to false only by the catch, which also fills errorInfo with the full stack trace.
        boolean isSuccess = true;
        String errorInfo = "";
        int totalCount;
        // 按每批5000条分批，微服务调用
        try {
            // 当前有效的关系状态分组
            List<Long> labrelStatusclsList = Lists.newArrayListWithCapacity(16);
            // 当前有效的关系类别分组
            List<Long> labreltypeclsList = Lists.newArrayListWithCapacity(16);
            HRBaseServiceHelper laborrelStatusHelper = new HRBaseServiceHelper("hbss_laborrelstatus");
            // A null filter array is what makes the query cover all statuses when no ids are
            // given.
            QFilter[] idsFilters = null;
            if (CollectionUtils.isNotEmpty(laborrelStatusIds)) {
                idsFilters = new QFilter[] {new QFilter("id", "in", laborrelStatusIds)};
            }
            DynamicObject[] laborrelStatuss =
                laborrelStatusHelper.query("labrelstatuscls,laborreltypecls", idsFilters);
            // Each status contributes its status classification id and all ids of its multi-valued
            // relation type classification field; repeats across statuses are kept.
            for (int i = 0; i < laborrelStatuss.length; i++) {
                // 当前有效关系类型分组ids
                List<Long> laborreltypeclsId =
                    ((MulBasedataDynamicObjectCollection)laborrelStatuss[i].get("laborreltypecls")).stream()
                        .map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
                labreltypeclsList.addAll(laborreltypeclsId);
                // 当前有效关系状态分组ids
                labrelStatusclsList.add(laborrelStatuss[i].getLong("labrelstatuscls.id"));
            }
            LOGGER.info("syncPermFiles-laborrelStatusIds:{},labrelStatusclsList:{},labrelTypeclsList:{}",
                laborrelStatusIds, labrelStatusclsList, labreltypeclsList);
            // The total count fixes the number of batches before any batch is fetched.
            totalCount = PermFileSyncServiceHelper.getErmanFilesCount(labreltypeclsList, labrelStatusclsList);
            LOGGER.info("syncPermFiles-totalCount:{}", totalCount);

            long id = 0;
            // 每批条数
            int top = 5000;
            // Ceiling division. Example: 12001 rows give 12001 / 5000 = 2 with remainder 2001, so
            // 3 batches; 0 rows give 0 batches and the loop never runs.
            int microReqCount = totalCount / top;
            if (totalCount % top > 0) {
                microReqCount++;
            }
            int resedueCount = totalCount;
            long startTime = System.currentTimeMillis();
            // 分批次，每次5000条，处理完之前就停止
            for (int reqSeq = 1; reqSeq <= microReqCount; reqSeq++) {
                // 查询人员劳动关系信息
                long reqStartTime = System.currentTimeMillis();
                // id holds the last id of the previous batch, 0 for the first one, and is passed
                // with the batch size as the starting point of the next page.
                DynamicObject[] ermanFiles =
                    PermFileSyncServiceHelper.getErmanFiles(labreltypeclsList, labrelStatusclsList, id, top);
                // An empty batch ends the sync; returning inside the try still runs the finally
                // block, which fills the response with the totals so far.
                if (null == ermanFiles || ermanFiles.length == 0) {
                    return apiResult;
                }
                long reqEndTime = System.currentTimeMillis();
                LOGGER.info("syncPermFiles-req-api:reqSeq={},reqTime(ms)={}", reqSeq,
                    (reqEndTime - reqStartTime));

                // 写入权限档案
                long handleStartTime = System.currentTimeMillis();
                // genPermFiles handles the batch and returns per-batch counts; each must be
                // present as an Integer, otherwise the unboxing casts below throw and the catch
                // reports a failure.
                Map<String, Object> rspMap = PermFileSyncServiceHelper.genPermFiles(ermanFiles);
                long handleEndTime = System.currentTimeMillis();
                LOGGER.info("syncPermFiles-handle-api:reqSeq={},handleTime(ms)={}", reqSeq,
                    (handleEndTime - handleStartTime));

                recordHandleCountLog(reqSeq, rspMap);
                updTotalCount += (int)rspMap.get("updCount");
                newTotalCount += (int)rspMap.get("newCount");
                chkIsNotPassTotalCount += (int)rspMap.get("chkIsNotPassCount");
                chkUserIdTotalCount += (int)rspMap.get("chkUserIdCount");
                chkEnableTotalCount += (int)rspMap.get("chkEnableCount");
                chkRelSysUserTotalCount += (int)rspMap.get("chkRelSysUserCount");

                // 重置参数
                if (reqSeq == microReqCount) {
                    resedueCount = 0;
                } else {
                    resedueCount -= top;
                }
                // A short batch means the rows are used up, so the sync stops before the counted
                // number of batches is reached.
                if (ermanFiles.length < top) {
                    return apiResult;
                }
                // The last row's id becomes the starting point for the next batch.
                id = ermanFiles[ermanFiles.length - 1].getLong("id");

                LOGGER.info(
                    "syncPermFiles-genPermFiles-TotalCount(microReqCount={}):totalCount={},updTotalCount={},newTotalCount={},chkIsNotPassTotalCount={},chkUserIdTotalCount={},chkEnableTotalCount={},chkRelSysUserTotalCount={}",
                    microReqCount, totalCount, updTotalCount, newTotalCount, chkIsNotPassTotalCount,
                    chkUserIdTotalCount, chkEnableTotalCount, chkRelSysUserTotalCount);

                long endTime = System.currentTimeMillis();
                LOGGER.info("SyncPermFilesTask-execute-totalTime(ms):{}", (endTime - startTime));
            }
        } catch (Exception e) {
            isSuccess = false;
            errorInfo = getStackTrace(e);
            LOGGER.error("syncPermFiles-execute-fail-errorInfo：", e);
        } finally {
            // Runs on every exit path, including the returns inside the loop; it writes into the
            // same apiResult object those returns hand back, so the caller always sees the message
            // and the counts.
            buildRspResult(apiResult, isSuccess, newTotalCount, updTotalCount, errorInfo);
        }
        return apiResult;
    }

    /**
     * Logs one batch's counts; the same keys are summed by the caller.
     */
    private static void recordHandleCountLog(int reqSeq, Map<String, Object> rspMap) {
        int updCount = (int)rspMap.get("updCount");
        int newCount = (int)rspMap.get("newCount");
        int chkIsNotPassCount = (int)rspMap.get("chkIsNotPassCount");
        int chkUserIdCount = (int)rspMap.get("chkUserIdCount");
        int chkEnableCount = (int)rspMap.get("chkEnableCount");
        int chkRelSysUserCount = (int)rspMap.get("chkRelSysUserCount");

        LOGGER.info(
            "SyncPermFilesTask-genPermFiles-Count(reqSeq={}):updCount={},newCount={},chkIsNotPassCount={},chkUserIdCount={},chkEnableCount={},chkRelSysUserCount={}",
            reqSeq, updCount, newCount, chkIsNotPassCount, chkUserIdCount, chkEnableCount,
            chkRelSysUserCount);
    }

    /**
     * Writes the outcome into the given response and returns it. Success stays TRUE either way;
     * only a failure sets code FAIL, and the data map always carries newCount, updCount and
     * errorInfo, which is empty on success.
     */
    private static HrApiResponse buildRspResult(HrApiResponse apiResult, boolean isSuccess, int newCount, int updCount,
        String errorInfo) {
        HashMap<String, Object> result = new HashMap<>(16);
        apiResult.setSuccess(Boolean.TRUE);
        if (isSuccess) {
            apiResult.setErrorMessage("save hrcs_userrole success");
        } else {
            apiResult.setErrorMessage("save hrcs_userrole failed");
            apiResult.setCode(EnumResponseCode.FAIL.getCode());
        }
        result.put("newCount", newCount);
        result.put("updCount", updCount);
        result.put("errorInfo", errorInfo);
        apiResult.setData(result);
        return apiResult;
    }

    /**
     * 根据异常获取异常堆栈信息
     * 
     * @param e
     *            异常
     * @return 异常堆栈信息
     */
    public static String getStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        // autoFlush is true, so the lines printed by printStackTrace are flushed into the
        // StringWriter before toString reads it.
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * Copies the roles of the source user's permission file in fromOrgId onto the target user's
     * file in toOrgId with new validity dates, and returns the ids of the relations that appeared.
     * Non-custom and custom roles are saved by separate RoleMemberAssignSaveService calls. The
     * result map holds code "200" with the id list, or code FAIL with msg and the list as
     * collected so far.
     */
    public static Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId,
        Date startDate, Date endDate) {
        List<Long> relatIds = Lists.newArrayListWithExpectedSize(16);
        boolean isSuccess = true;
        String errorInfo = "";
        try {
            // 开始时间不能为空
            if (Objects.isNull(startDate)) {
                // Both dates are required here regardless of the validate-time setting that the
                // assignment paths consult.
                errorInfo = ResManager.loadKDString("有效开始日期不能为空", "UserRoleService_18", "hrmp-hrcs-business");
                return buildCopyPermResult(false, errorInfo, relatIds);
            }
            // 结束时间不能为空
            if (Objects.isNull(endDate)) {
                errorInfo = ResManager.loadKDString("有效截止日期不能为空", "UserRoleService_19", "hrmp-hrcs-business");
                return buildCopyPermResult(false, errorInfo, relatIds);
            }
            // 判断结束日期是否早于开始日期
            if (Objects.nonNull(startDate) && Objects.nonNull(endDate) && HRDateTimeUtils.dayBefore(endDate, startDate)) {
                errorInfo = ResManager.loadKDString("有效结束日期不能早于有效开始日期", "UserRoleService_20", "hrmp-hrcs-business");
                return buildCopyPermResult(false, errorInfo, relatIds);
            }
            HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
            // The oldest enabled file of the source user in the given org; the user reference is
            // loaded with it so that its isforbidden flag can be read.
            DynamicObject fromPermFile = permFileHelper.queryOne("id,permfileenable,user",
                new QFilter[] {new QFilter("user", "=", fromUserId).and("permfileenable", "=", "1")
                    .and("org", "=", fromOrgId)},
                "createtime asc");
            // A missing file and a forbidden source user give the same error.
            if (null == fromPermFile || fromPermFile.getBoolean("user.isforbidden")) {
                errorInfo = ResManager.loadKDString("原用户无可用的权限档案", "UserRoleService_16", "hrmp-hrcs-business");
                return buildCopyPermResult(false, errorInfo, relatIds);
            }
            DynamicObject toPermFile = permFileHelper.queryOne("id,permfileenable,user",
                new QFilter[] {new QFilter("user", "=", toUserId).and("permfileenable", "=", "1")
                    .and("org", "=", toOrgId)},
                "createtime asc");
            if (null == toPermFile || toPermFile.getBoolean("user.isforbidden")) {
                errorInfo = ResManager.loadKDString("目标用户无可用的权限档案", "UserRoleService_17", "hrmp-hrcs-business");
                return buildCopyPermResult(false, errorInfo, relatIds);
            }
            Long permFileId = fromPermFile.getLong("id");
            // Only relations on enabled roles are read, so disabled roles are never copied.
            Pair<List<String>, List<Pair<String, Long>>> pairUserRoleIdSet = getSourceUserRoleIdSet(permFileId);
            List<String> sourceUserRoleId = pairUserRoleIdSet.getLeft();
            List<Pair<String, Long>> customSourceUserRoleId = pairUserRoleIdSet.getRight();
            // Nothing to copy is an error, not an empty success.
            if (CollectionUtils.isEmpty(sourceUserRoleId) && CollectionUtils.isEmpty(customSourceUserRoleId)) {
                errorInfo = ResManager.loadKDString("原用户没有可复制的角色", "UserRoleService_21", "hrmp-hrcs-business");
                return buildCopyPermResult(false, errorInfo, relatIds);
            }
            // 查询用户已有的用户关系
            Long toPermFileId = toPermFile.getLong("id");
            // Snapshot of the target's relation ids before saving, compared with the ids after
            // saving to find what was added.
            DynamicObject[] oldRelations = getUserRelatesByPermFields(new Object[] {toPermFileId});
            List<Long> oldRelatIds =
                Arrays.stream(oldRelations).map(item -> (Long)item.getPkValue()).collect(Collectors.toList());
            RoleMemberAssignSaveService.saveUserPermRole(sourceUserRoleId, Lists.newArrayList(toPermFileId),
                startDate, endDate, "userRoleAdd", "web");
            // Custom roles are passed as (role id, source relation id) pairs.
            RoleMemberAssignSaveService.saveUserPermRoleCustom(customSourceUserRoleId, Lists.newArrayList(toPermFileId),
                startDate, endDate, "userRoleAdd", "web");
            // 查询新增用户角色的id，没有则代表未进行新增
            DynamicObject[] newRelations = getUserRelatesByPermFields(new Object[] {toPermFileId});
            relatIds =
                Arrays.stream(newRelations).map(item -> (Long)item.getPkValue()).collect(Collectors.toList());
            // Example: the target had relations [5,6] and has [5,6,9] after saving, so [9] is
            // returned.
            relatIds.removeAll(oldRelatIds);
        } catch (Exception ex) {
            // Any exception gives the fixed text "system error"; the relation ids collected so far
            // are still returned, empty when the failure came before the final lookup.
            LOGGER.error("copyUserRole error", ex);
            errorInfo = "system error";
            return buildCopyPermResult(false, errorInfo, relatIds);
        }
        return buildCopyPermResult(true, errorInfo, relatIds);
    }

    /**
     * Splits the file's relations on enabled roles by customenable: "1" gives a (role id, relation
     * id) pair, any other value only the role id.
     */
    private static Pair<List<String>, List<Pair<String, Long>>> getSourceUserRoleIdSet(Long permFileId) {
        DynamicObject[] relations = getUserRelatesByPermFields(new Object[] {permFileId});
        List<String> sourceUserRoleIdSet = Lists.newArrayListWithExpectedSize(16);
        List<Pair<String, Long>> customSourceUserRoleIdSet = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject viewRelation : relations) {
            String roleId = viewRelation.getString("role.id");
            Long relationId = (Long)viewRelation.getPkValue();
            String customenable = viewRelation.getString("customenable");
            if ("1".equals(customenable)) {
                customSourceUserRoleIdSet.add(Pair.of(roleId, relationId));
            } else {
                sourceUserRoleIdSet.add(roleId);
            }
        }
        return Pair.of(sourceUserRoleIdSet, customSourceUserRoleIdSet);
    }

    /**
     * Relations whose permission file is among the given ids and whose role is enabled, sorted by
     * role number, then user name.
     */
    private static DynamicObject[] getUserRelatesByPermFields(Object[] permFileIds) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return permFileHelper.query(
            "id,user.id,user.name,user.number,permfile.org.id,permfile.org.name,permfile.org.number,"
                + "role.id,role.number,role.name,role.enable,customenable,validstart,validend,creator",
            new QFilter[] {new QFilter("permfile.id", "in", permFileIds),
                new QFilter("role.enable", "=", "1")},
            "role.number,user.name");
    }

    /**
     * Success uses the literal code "200" and no msg; failure sets msg and the FAIL code; data is
     * the id list in both cases.
     */
    private static Map<String, Object> buildCopyPermResult(boolean isSuccess, String errorInfo, List<Long> relatIds) {
        HashMap<String, Object> result = new HashMap<>(16);
        if (isSuccess) {
            result.put("code", "200");
            result.put("data", relatIds);
        } else {
            result.put("msg", errorInfo);
            result.put("data", relatIds);
            result.put("code", EnumResponseCode.FAIL.getCode());
        }
        return result;
    }

    /**
     * Returns under "userIds" the users assigned to the role whose data range covers the passed
     * dimension values, for the check function found for appId and entityNumber. Each relation is
     * judged by its kind: non-custom relations by the role's range, custom relations by their own
     * range, and custom relations on an intersecting role by both. Dimension groups with dynamic
     * conditions are converted per user before matching.
     */
    public static Map<String, Object> getUserListByDims(String appId, String entityNumber, String roleNumber,
        Map<String, List<Object>> dimValList) {
        // 获取系统角色
        DynamicObject sysRoleDyn = UserAdminOrgService.getSysRoleDyna(roleNumber);
        Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
        // Failure codes come with msg and no userIds; a missing system role and a missing hmp role
        // are told apart only by the text.
        if (sysRoleDyn == null) {
            String msg = String.format("role number:%s not exist in bos or disabled.", roleNumber);
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            resultData.put("msg", msg);
            return resultData;
        }
        // 角色id
        String roleId = sysRoleDyn.getString("id");
        // 获取hr角色
        DynamicObject hmpRoleDyn = UserAdminOrgService.getHmpRoleDyna(roleId);
        if (hmpRoleDyn == null) {
            String msg = String.format("role number:%s not exist in hmp.", roleNumber);
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            resultData.put("msg", msg);
            return resultData;
        }
        List<Long> hasPermUserIdList = Lists.newArrayListWithExpectedSize(16);
        // 获取用户角色关系
        DynamicObjectCollection relatDynaColl = UserAdminOrgService.getUserRoleRelatDynaColl(roleId);
        // A role with no user relations gives a success with an empty list, before any dimension
        // work.
        if (CollectionUtils.isEmpty(relatDynaColl)) {
            LOGGER.info("getUserListByAdminOrg userRoleRelat is null. return null list.");
            resultData.put("userIds", hasPermUserIdList);
            resultData.put("code", EnumResponseCode.SUCCESS.getCode());
            return resultData;
        }
        // No dimension values to check means every related user qualifies; this list keeps repeats
        // when a user has several relations.
        if (dimValList == null || dimValList.size() == 0) {
            hasPermUserIdList =
                relatDynaColl.stream().map(it -> it.getLong("user.id")).collect(Collectors.toList());
            resultData.put("userIds", hasPermUserIdList);
            resultData.put("code", EnumResponseCode.SUCCESS.getCode());
            return resultData;
        }
        // 获取功能配置
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        // The cached lookups take sets of roles; a one-element set limits them to this role.
        Set<String> roleIds = Sets.newHashSet(roleId);
        // 获取角色 - 维度关系（单角色）
        Map<String, List<RoleRuleInfo>> roleDimPropRelat =
            DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, null);
        List<RoleRuleInfo> roleRuleInfos = roleDimPropRelat.get(roleId);
        // A role with no dimensions for this function is reported as an error, not as an empty
        // result.
        if (CollectionUtils.isEmpty(roleRuleInfos)) {
            LOGGER.info("getUserListByDims role has no dims, return null list.");
            resultData.put("msg", "role has no dim, please config");
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            return resultData;
        }
        // 用户/角色维度集合
        Set<Long> dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
        // 获取角色 - 维度 - 数据范围值（单角色）
        Map<String, List<DimValueGroup>> roleDimGroupMap =
            DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        // 获取用户角色关系ID列表
        Set<Long> relationIds =
            relatDynaColl.stream().map(dyna -> dyna.getLong("id")).collect(Collectors.toSet());
        // 获取用户角色关系 - 维度 - 数据范围值（单角色，多用户）
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap =
            DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);
        // Linked set: a user matched by several relations is listed once, in the order first
        // matched.
        Set<Long> hasPermUserIdSet = Sets.newLinkedHashSetWithExpectedSize(16);
        // 收集所有单据上存在管理范围的值。然后根据该值 ，收集bos_org数据中所有存在的长编码，为后续进行判断提供基础数据。
        // 需要把单据上的组织id 放进去重新根据bos_org去收集一下
        List<RoleRuleInfo> otDim = getOTDim(roleRuleInfos);
        // Org ids from the org team dimensions of the role's groups and of every relation's
        // groups, so that one long number lookup covers them all.
        List<Long> allAdminOrgLst = getOrgIdList(otDim, roleDimGroupMap.get(roleId),
            userRoleDimGroupMap);
        // 补充传参的管理范围数据
        collectParamOrgDim(allAdminOrgLst, dimValList);
        // Org id to long number, used by the org team containment checks; the later
        // reAddLongNumber calls work on this same map.
        Map<Long, String> adminOrgLongNumberMap = UserAdminOrgService.getAdminOrgStructLongNumber(allAdminOrgLst);
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // 角色维度下是否有动态条件，有则按用户重新计算角色权限
        boolean isRoleContainDynaCond = DynaCondConverter.hasDynaCondInGroup(roleDimGroupMap);
        // Without dynamic conditions the role result is the same for every user, so it is computed
        // once here; with them it stays false until it is recomputed per user inside the loop.
        boolean isContainRole = false;
        // 角色维度下无动态条件
        if (!isRoleContainDynaCond) {
            // 判断是否包含角色的维度值
            isContainRole =
                isContainRoleDimVal(dimValList, roleRuleInfos, roleDimGroupMap, adminOrgLongNumberMap, roleId);
        }
        // 维度属性类型
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        // isintersection values "1" and "2" both make custom relations need the role range as
        // well; any other value lets a custom relation stand on its own range.
        String isIntersectionStr = hmpRoleDyn.getString("isintersection");
        boolean isIntersection = HRStringUtils.equals(isIntersectionStr, "1")
            || HRStringUtils.equals(isIntersectionStr, "2");

        for (DynamicObject relatDyna : relatDynaColl) {
            boolean isCustom = relatDyna.getBoolean("customenable");
            Long relatId = relatDyna.getLong("id");
            Long userId = relatDyna.getLong("user.id");
            // Intersection: the user qualifies only when both the personal range and the role
            // range cover the passed values.
            if (isCustom && isIntersection) {
                // 角色维度下有动态条件时按用户重新计算
                if (isRoleContainDynaCond) {
                    // The role groups are converted for this user by groupDynaCondConvertClone,
                    // and the result is kept in a separate map for this user's check.
                    Map<String, List<DimValueGroup>> roleDimGroupMapUser =
                        DynaCondConverter.groupDynaCondConvertClone(userId,
                            roleDimGroupMap, dimPropType, dynaCondMap);
                    // 有动态条件需要重新收集
                    UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap,
                        getOrgIdList(otDim, roleDimGroupMap.get(roleId), null));
                    // isContainRole is overwritten per user here, so with dynamic conditions its
                    // value belongs to the relation being examined.
                    isContainRole = isContainRoleDimVal(dimValList, roleRuleInfos, roleDimGroupMapUser,
                        adminOrgLongNumberMap, roleId);
                }
                // Holds only this relation's groups, so the conversion and the containment check
                // see one relation; a relation without groups leaves it empty and fails the
                // personal check.
                Map<Long, List<DimValueGroup>> singleRelatDimGroupMap = Maps.newHashMapWithExpectedSize(1);
                List<DimValueGroup> singleRelatDimGroup = userRoleDimGroupMap.get(relatId);
                if (!Objects.isNull(singleRelatDimGroup)) {
                    singleRelatDimGroupMap.put(relatId, userRoleDimGroupMap.get(relatId));
                    singleRelatDimGroupMap = DynaCondConverter.groupDynaCondConvert(
                        userId, singleRelatDimGroupMap, dimPropType, dynaCondMap);
                }
                // 有动态条件需要重新收集
                UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap,
                    getOrgIdList(otDim, null, singleRelatDimGroupMap));
                // isContainUserDimVal returns false for a relation with no groups, so a custom
                // relation without a range of its own does not qualify here.
                if (isContainUserDimVal(dimValList, roleRuleInfos, singleRelatDimGroupMap,
                    adminOrgLongNumberMap, relatId)) {
                    // 取交集：用户与角色都需有权限
                    if (isContainRole) {
                        hasPermUserIdSet.add(userId);
                    }
                }
            } else if (isCustom && !isIntersection) {
                // 个人有权限就行
                Map<Long, List<DimValueGroup>> singleRelatDimGroupMap = Maps.newHashMapWithExpectedSize(1);
                List<DimValueGroup> singleRelatDimGroup = userRoleDimGroupMap.get(relatId);
                if (!Objects.isNull(singleRelatDimGroup)) {
                    singleRelatDimGroupMap.put(relatId, userRoleDimGroupMap.get(relatId));
                    singleRelatDimGroupMap = DynaCondConverter.groupDynaCondConvert(
                        userId, singleRelatDimGroupMap, dimPropType, dynaCondMap);
                }
                // 有动态条件需要重新收集
                UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap,
                    getOrgIdList(otDim, null, singleRelatDimGroupMap));
                if (isContainUserDimVal(dimValList, roleRuleInfos, singleRelatDimGroupMap,
                    adminOrgLongNumberMap, relatId)) {
                    hasPermUserIdSet.add(relatDyna.getLong("user.id"));
                }
            } else {
                // 角色维度下有动态条件时按用户重新计算
                if (isRoleContainDynaCond) {
                    // Non-custom relation: only the role range decides, recomputed per user when
                    // it has dynamic conditions.
                    Map<String, List<DimValueGroup>> roleDimGroupMapUser =
                        DynaCondConverter.groupDynaCondConvertClone(userId,
                            roleDimGroupMap, dimPropType, dynaCondMap);
                    // 有动态条件需要重新收集
                    UserAdminOrgService.reAddLongNumber(adminOrgLongNumberMap,
                        getOrgIdList(otDim, roleDimGroupMap.get(roleId), null));
                    isContainRole = isContainRoleDimVal(dimValList, roleRuleInfos, roleDimGroupMapUser,
                        adminOrgLongNumberMap, roleId);
                }
                // When the role has no groups, isContainRoleDimVal returns true, so the user of
                // every non-custom relation is listed.
                if (isContainRole) {
                    hasPermUserIdSet.add(relatDyna.getLong("user.id"));
                }
            }
        }
        hasPermUserIdList.addAll(hasPermUserIdSet);
        resultData.put("userIds", hasPermUserIdList);
        resultData.put("code", EnumResponseCode.SUCCESS.getCode());
        return resultData;
    }

    /**
     * 收集传入参数的管理范围
     * 
     * @param allAdminOrgLst
     *            所有管理范围id
     * @param dimValMap
     *            传参
     */
    private static void collectParamOrgDim(List<Long> allAdminOrgLst, Map<String, List<Object>> dimValMap) {
        // Only passed dimensions whose hrcs_dimension datasource is orgteam are used, matched by
        // number; their values are parsed as long org ids, so a non-numeric value throws
        // NumberFormatException.
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject[] dimensions = dimensionHelper.query("id,number,datasource,showtype",
            new QFilter[] {new QFilter("number", "in", dimValMap.keySet()),
                new QFilter("datasource", "=", DIM_TYPE_ORG_TEAM)});
        if (dimensions != null && dimensions.length > 0) {
            Arrays.stream(dimensions).forEach(it -> {
                List<Object> orgIdLst = dimValMap.get(it.getString("number"));
                if (CollectionUtils.isNotEmpty(orgIdLst)) {
                    allAdminOrgLst.addAll(orgIdLst.stream().map(itOrg -> Long.parseLong(String.valueOf(itOrg)))
                        .collect(Collectors.toList()));
                }
            });
        }
    }

    /**
     * 获取管理范围id集合
     * 
     * @param otDim
     *            管理范围维度
     * @param roleDimValueGroups
     *            角色维度值
     * @param userRoleDimGroupMap
     *            用户角色维度值
     * @return 管理范围id集合
     */
    private static List<Long> getOrgIdList(List<RoleRuleInfo> otDim, List<DimValueGroup> roleDimValueGroups,
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap) {
        // Either source may be absent: an empty role group list or a null user map is skipped, so
        // callers pass null for the side they do not need.
        List<Long> allAdminOrgLst = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isNotEmpty(roleDimValueGroups)) {
            for (DimValueGroup dimValueGroup : roleDimValueGroups) {
                initDimValueGroup(otDim, dimValueGroup, allAdminOrgLst);
            }
        }
        if (userRoleDimGroupMap != null) {
            for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
                for (DimValueGroup dimValueGroup : entry.getValue()) {
                    initDimValueGroup(otDim, dimValueGroup, allAdminOrgLst);
                }
            }
        }
        return allAdminOrgLst;
    }

    /**
     * 收集管理范围维度下的组织id
     * 
     * @param otDim
     *            管理范围维度
     * @param dimValueGroup
     *            角色组织维度范围
     * @param allAdminOrgLst
     *            所有管理范围数据
     */
    private static void initDimValueGroup(List<RoleRuleInfo> otDim, DimValueGroup dimValueGroup,
        List<Long> allAdminOrgLst) {
        // Takes values only from dimensions that are org team dimensions of the role, and only
        // non-empty values on the admin org structure project; values on any other structure are
        // not collected.
        for (Map.Entry<Long, List<DimValue>> entryDim : dimValueGroup.getDimValuesMap().entrySet()) {
            // Dimension ids are compared with compareTo, so equal Long values match regardless of
            // object identity.
            if (otDim.stream().anyMatch(it -> it.getDimensionId().compareTo(entryDim.getKey()) == 0)) {
                allAdminOrgLst.addAll(entryDim.getValue().stream().filter(
                    el -> HRStringUtils.isNotEmpty(el.getDimVal()) && el.getStructProjectId() != null
                        && el.getStructProjectId().equals(ManageStrategyConstants.ADMINORG_STRUCT_PROJECT))
                    .map(ite -> Long.parseLong(ite.getDimVal())).collect(Collectors.toList()));
            }
        }
    }

    /**
     * A role without dimension groups is treated as covering every passed value.
     */
    private static boolean isContainRoleDimVal(Map<String, List<Object>> dimValListMap,
        List<RoleRuleInfo> roleRuleInfos, Map<String, List<DimValueGroup>> roleDimGroupMap,
        Map<Long, String> adminOrgLongNumberMap, String roleId) {
        List<DimValueGroup> dimValueGroups = roleDimGroupMap.get(roleId);
        if (CollectionUtils.isEmpty(dimValueGroups)) {
            return true;
        }
        return checkDimVal(dimValListMap, roleRuleInfos, dimValueGroups, adminOrgLongNumberMap);
    }

    /**
     * The opposite default to the role check: a relation without groups covers nothing.
     */
    private static boolean isContainUserDimVal(Map<String, List<Object>> dimValListMap,
        List<RoleRuleInfo> roleRuleInfos, Map<Long, List<DimValueGroup>> userRoleDimGroupMap,
        Map<Long, String> adminOrgLongNumberMap, Long relatId) {
        List<DimValueGroup> dimValueGroups = userRoleDimGroupMap.get(relatId);
        if (CollectionUtils.isEmpty(dimValueGroups)) {
            return false;
        }
        return checkDimVal(dimValListMap, roleRuleInfos, dimValueGroups, adminOrgLongNumberMap);
    }

    /**
     * Keeps only the rule infos whose dimension type is orgteam.
     */
    private static List<RoleRuleInfo> getOTDim(List<RoleRuleInfo> roleRuleInfos) {
        List<RoleRuleInfo> result = Lists.newArrayListWithExpectedSize(16);
        for (RoleRuleInfo roleRuleInfo : roleRuleInfos) {
            String dimensionType = roleRuleInfo.getDimensionType();
            if (HRStringUtils.equals(dimensionType, DIM_TYPE_ORG_TEAM)) {
                result.add(roleRuleInfo);
            }
        }
        return result;
    }

    /**
     * 维度条件分组级别控制，如果存在包含所有维度都满足条件的，则返回true
     * 
     * @param dimValListMap
     *            维度传参
     * @param roleRuleInfos
     *            维度规则
     * @param dimValueGroups
     *            角色维度分组值
     * @param adminOrgLongNumberMap
     *            组织长编码集合
     * @return 是否包含, 一个维度值范围同时满足单个维度下的维度条件，如果有一个组有，就返回true
     */
    private static boolean checkDimVal(Map<String, List<Object>> dimValListMap, List<RoleRuleInfo> roleRuleInfos,
        List<DimValueGroup> dimValueGroups, Map<Long, String> adminOrgLongNumberMap) {
        // Example: groups G1 {dept: [A]} and G2 {dept: [B], hrbu: [X]} with passed values {dept:
        // [B], hrbu: [Y]}. G1 checks dept only and fails; G2 checks both, dept matches but hrbu
        // does not, so the result is false. Dimensions of a group that were not passed are
        // ignored, and a group sharing none with the passed values does not match.
        for (DimValueGroup dimValueGroup : dimValueGroups) {
            List<Long> dimLst = Lists.newArrayListWithExpectedSize(dimValueGroup.getDimValuesMap().size());
            List<Boolean> containResult =
                Lists.newArrayListWithExpectedSize(dimValueGroup.getDimValuesMap().size());
            for (Map.Entry<Long, List<DimValue>> entry : dimValueGroup.getDimValuesMap().entrySet()) {
                Optional<RoleRuleInfo> any =
                    roleRuleInfos.stream().filter(it -> it.getDimensionId().equals(entry.getKey())).findAny();
                // A group dimension counts only when it is one of the role's rule dimensions and
                // its number is among the passed keys.
                if (any.isPresent() && dimValListMap.containsKey(any.get().getDimensionNumber())) {
                    RoleRuleInfo roleRuleInfo = any.get();
                    dimLst.add(roleRuleInfo.getDimensionId());
                    boolean isContain =
                        dealSingleDimVal(roleRuleInfo, dimValListMap.get(roleRuleInfo.getDimensionNumber()),
                            entry.getValue(), adminOrgLongNumberMap);
                    containResult.add(isContain);
                }
            }
            // 单组包含当前部分的维度，全部包含
            if (CollectionUtils.isNotEmpty(dimLst) && CollectionUtils.isNotEmpty(containResult)
                && containResult.stream().allMatch(it -> it)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides one dimension by its type: any single passed value that is covered is enough, and an
     * empty passed list does not match.
     */
    private static boolean dealSingleDimVal(RoleRuleInfo roleRuleInfo, List<Object> paramValList,
        List<DimValue> dbDimValue, Map<Long, String> adminOrgLongNumberMap) {
        // Org team: each passed id is checked with UserAdminOrgService.isContainAdminOrg against
        // the stored values and the long number map.
        if (HRStringUtils.equals(roleRuleInfo.getDimensionType(), DIM_TYPE_ORG_TEAM)) {
            for (Object orgId : paramValList) {
                if (UserAdminOrgService.isContainAdminOrg(adminOrgLongNumberMap, dbDimValue,
                    Long.parseLong(String.valueOf(orgId)))) {
                    return true;
                }
            }
        } else if (HRStringUtils.equals(roleRuleInfo.getDimensionType(), DIM_TYPE_HRBU)) {
            // HR业务单元
            Set<Long> allocatedOrgIds = dbDimValue
                .stream().map(
                    dimValue -> Long.parseLong(dimValue.getDimVal()))
                .collect(Collectors.toSet());
            // Stored units flagged containsSub are widened with their subordinate orgs in the org
            // view given by the rule's org function id.
            List<Long> containsSubIds = dbDimValue.stream().filter(DimValue::isContainsSub)
                .map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toList());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(containsSubIds)) {
                String viewId = roleRuleInfo.getOrgFuncId().toString();
                List<Long> subList = OrgServiceHelper.getAllSubordinateOrgs(viewId, containsSubIds, true);
                allocatedOrgIds.addAll(subList);
            }
            // Example: stored unit 100 with containsSub and subordinates {101,102} give
            // {100,101,102}, so a passed 102 matches.
            for (Object bu : paramValList) {
                if (allocatedOrgIds.contains(Long.parseLong(String.valueOf(bu)))) {
                    return true;
                }
            }
        } else {
            // Other types: a stored value marked as all matches any passed value; otherwise passed
            // values are compared as strings, so 42L matches a stored "42".
            for (Object target : paramValList) {
                // 这里需要处理【全部】
                if (dbDimValue.stream().anyMatch(DimValue::isAll)
                    || dbDimValue.stream().anyMatch(
                    it -> it.getDimVal().equals(String.valueOf(target)))) {
                    return true;
                }
            }
        }
        return false;
    }
}
