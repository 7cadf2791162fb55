/*
 * Saves and deletes assignments of roles to permission files, and builds role data-permission
 * models from either a role's defaults or a relation's custom settings. Each save entry point
 * turns its arguments into RoleMemberModel lists, or into UserRoleAssignParam lists through
 * RoleAssignParamBuilder. It passes them to RoleAssignService.roleAssignUserBatch and then clears
 * the permission caches of the affected files asynchronously. Deletion first removes the platform
 * user roles linked to the relations. It then deletes, in a new transaction, the HR user roles,
 * the relations and, for relations marked custom, their data rules, field permissions and
 * dimension groups. assembleRoleDataPermModelList and getRoleMemberInfoCustom produce
 * RoleDataPermModel structures per HR business function, and checkSaveRoleMember checks such
 * models against page-cache state before a save.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.RoleMemberService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static members, so callers use it without an instance; all shared state is the set of
 * entity-bound helpers below.
 */
@ExcludeFromJacocoGeneratedReport
public class RoleMemberAssignSaveService {

    private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignSaveService.class);

    /**
     * Each helper is bound to one entity by its name; the relation, user-role and platform
     * user-role helpers are the ones the delete path below uses.
     */
    private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
    private static final HRBaseServiceHelper DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");
    private static final HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    /**
     * The rows actually deleted are the relation ids in the keys of relationAndCustom, where a
     * value of "1" marks a custom relation. Afterwards the cache of every listed permission file
     * is cleared. Returns false when the map is empty or when a delete step fails.
     */
    public static boolean deleteRoleMember(String roleId, Set<Long> permFileIds,
                                           Map<Long, String> relationAndCustom) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("permfile", "in", permFileIds),
                new QFilter("role", "=", roleId)
        };
        return doDelete(relationAndCustom, qFilters, Lists.newArrayList(permFileIds));
    }

    /**
     * Mirror of deleteRoleMember for one permission file and several roles; only that single
     * file's cache is cleared afterwards.
     */
    public static boolean deleteMemberRole(String[] roleIds, long permFileId,
                                           Map<Long, String> relationAndCustom) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("permfile", "=", permFileId),
                new QFilter("role", "in", roleIds)
        };
        return doDelete(relationAndCustom, qFilters, Lists.newArrayList(permFileId));
    }

    /**
     * With an empty map it returns false without deleting anything or touching the cache.
     * Otherwise the cache is cleared after doDeleteSame whatever that returns, so a partial
     * failure still invalidates the cached permissions.
     */
    private static boolean doDelete(Map<Long, String> relationAndCustom, QFilter[] qFilters, List<Long> permFileIds) {
        if (CollectionUtils.isEmpty(relationAndCustom)) {
            return false;
        }
        // Only entries whose value is exactly "1" count as custom, e.g. {10:"1", 11:"0", 12:null}
        // yields {10}. A null value is tolerated because equals is called on the literal.
        Set<Long> customRelationIds = relationAndCustom.entrySet().stream()
                .filter(dy -> "1".equals(dy.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
        LOGGER.info("deleteUserRoleData() customRelationIds:{}", customRelationIds);
        // All relation ids are deleted; the custom ids are a subset of them that also gets its
        // customization data removed.
        boolean result = doDeleteSame(relationAndCustom.keySet(), customRelationIds, qFilters);
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
        return result;
    }

    /**
     * Removes the per-relation customization selected by the custom relation ids: user data rules
     * with their entries, user field permissions, then the relation dimension groups. It is only
     * called inside doDeleteSame's transaction, where an exception is caught and the transaction
     * is marked for rollback.
     */
    private static void doDeleteCustom(Set<Long> custom, QFilter[] qFilters) {
        // Rows are queried first because the two delete helpers take id lists, not filters.
        DynamicObjectCollection userDataRuleCol = HRPermServiceHelper.queryMultiUserDataRule(custom);
        List<Long> userDataRuleIds = userDataRuleCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        HRPermServiceHelper.deleteUserDataRuleAndEntry(userDataRuleIds);

        DynamicObjectCollection userFieldPermCol = HRPermServiceHelper.queryMultiUserFieldPerm(custom);
        List<Long> userFieldPermIds = userFieldPermCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        HRPermServiceHelper.deleteUserFieldPerm(userFieldPermIds);

        // Dimension groups are removed by a filter on their relation column rather than by ids.
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        dimGrpHelper.deleteByFilter(new QFilter[]{
                new QFilter("userrolerelat", "in", custom)
        });
    }

    /**
     * Works in two phases. Platform user roles are deleted first, outside the transaction. Then
     * the HR user roles, relations and custom data are deleted inside a new transaction. Returns
     * false if platform roles remain after their delete or if any transactional step throws.
     */
    private static boolean doDeleteSame(Set<Long> relationIds, Set<Long> customRelationIds, QFilter[] qFilters) {
        boolean result = true;
        // Each returned user-role row carries the id of its linked platform role under
        // userrolepf.id; both id sets are collected in one pass.
        DynamicObject[] userRoles = RoleMemberAssignServiceHelper.getPermRoleByUserRole(relationIds);
        Set<String> permRoleIds = Sets.newHashSetWithExpectedSize(userRoles.length);
        Set<Long> userRoleIds = Sets.newHashSetWithExpectedSize(userRoles.length);
        Arrays.stream(userRoles).forEach(userRole -> {
            permRoleIds.add(userRole.getString("userrolepf.id"));
            userRoleIds.add(userRole.getLong("id"));
        });
        // When no user roles are found, the platform phase is skipped and the transactional
        // deletes still run.
        if (!CollectionUtils.isEmpty(permRoleIds)) {
            QFilter[] permRoleFilter = new QFilter[]{
                    new QFilter("id", "in", permRoleIds)
            };
            // A count below one is not treated as failure on its own, because the rows may already
            // be gone. The ids are re-queried, and the method fails only if some still exist. E.g.
            // deleting {5,6} returns 0, the query finds nothing, and processing continues.
            int cnt = PERM_ROLE_HELPER.deleteByFilter(permRoleFilter);
            if (cnt < 1) {
                DynamicObject[] unDelete = PERM_ROLE_HELPER.queryOriginalArray("id", permRoleFilter);
                if (!ObjectUtils.isEmpty(unDelete)) {
                    LOGGER.error("doDeleteSame() delete permRole fail. ");
                    // Returning here leaves the HR user roles and relations untouched.
                    return false;
                }
            }
        }

        // requiresNew opens an independent transaction, so these deletes commit or roll back apart
        // from any transaction the caller holds; the platform-role delete above is not part of it.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (!CollectionUtils.isEmpty(userRoleIds)) {
                    // User roles are deleted only when some were found; relations are deleted
                    // unconditionally, and doDelete only reaches here with a non-empty relation
                    // set.
                    USER_ROLE_HELPER.delete(userRoleIds.toArray(new Long[0]));
                }
                RELATION_HELPER.delete(relationIds.toArray(new Long[0]));

                if (!CollectionUtils.isEmpty(customRelationIds)) {
                    doDeleteCustom(customRelationIds, qFilters);
                }
            } catch (Exception ex) {
                LOGGER.error("doDeleteSame userRole or relation fail.{}", ex.getMessage());
                tx.markRollback();
                result = false;
            }
        }
        return result;
    }

    /**
     * 保存用户与角色关系
     *
     * @param roleId      单个角色
     */
    public static void saveRoleMember(Long[] permFileIds, String roleId,
                                      Date startDate,
                                      Date endDate,
                                      String operationType,
                                      Long relationIdBefore,
                                      String pageSource) {
        // Wraps the single role in one model with one detail per permission file. All details
        // share the same validity dates and the fixed "0" and 0L trailing arguments used by every
        // builder in this class.
        RoleMemberModel model = new RoleMemberModel();
        model.setRoleId(roleId);
        List<RoleMemberDetailModel> details = Lists.newArrayListWithExpectedSize(permFileIds.length);
        Arrays.stream(permFileIds).forEach(permFileId -> {
            RoleMemberDetailModel detail = new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L);
            details.add(detail);
        });
        model.setDetails(details);
        // Delegates to the list overload, which builds the assign params, runs the batch and
        // clears the caches.
        saveRoleMember(Collections.singletonList(model), operationType, relationIdBefore, pageSource);
    }


    /**
     * 保存用户与角色关系
     */
    public static void saveRoleMember(List<RoleMemberModel> roleMembers,
                                      String operationType,
                                      Long relationIdBefore,
                                      String pageSource) {
        // An empty list returns before any assignment or cache clearing.
        if (CollectionUtils.isEmpty(roleMembers)) {
            return;
        }
        // Sixteen is only the initial capacity; the list ends with one param per detail across all
        // models.
        List<UserRoleAssignParam> userRoleAssignParams = Lists.newArrayListWithExpectedSize(16);
        for (RoleMemberModel roleMember : roleMembers) {
            for (RoleMemberDetailModel memberDetail : roleMember.getDetails()) {
                // The current user from the request context is recorded as the operator on every
                // param, including before-state params built below.
                UserRoleAssignParam param = new UserRoleAssignParam(memberDetail.getPermFileId(),
                        roleMember.getRoleId(),
                        memberDetail.getValidStart(),
                        memberDetail.getValidEnd(),
                        RequestContext.get().getCurrUserId());
                param.setPageSource(pageSource);
                try {
                    // Add, copy and init operations keep their own type and carry no before-state;
                    // any other operationType value is recorded as userRoleModify.
                    if (HRStringUtils.equals("userRoleAdd", operationType) || HRStringUtils.equals("userRoleCopy", operationType) || HRStringUtils.equals("userRoleInit", operationType)) {
                        param.setObType(operationType);
                    } else {
                        param.setObType("userRoleModify");
                        // With relationIdBefore equal to 0, a modify param gets no before-state
                        // attached.
                        if (relationIdBefore != 0) {
                            HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
                            // Loads the previous relation so that its state can be attached to the
                            // param as the before-image of the change.
                            DynamicObject relateDyBefore = USER_ROLE_RE_HELPER.queryOne(relationIdBefore);
                            String customenable = relateDyBefore.getString("customenable");
                            // Custom relations ("1") get a full prior snapshot built by
                            // RoleAssignParamBuilder. Other relations only get the previous file,
                            // dates, relation id and scheme copied into a plain param.
                            if (HRStringUtils.equals("1", customenable)) {
                                UserRoleAssignParam userRoleAssignParam = RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(roleMember.getRoleId(), relationIdBefore);
                                param.setUserRoleAssignParamBefore(userRoleAssignParam);
                            } else {
                                long permFileId = relateDyBefore.getLong("permfile.id");
                                Date validStart = relateDyBefore.getDate("validstart");
                                Date validEnd = relateDyBefore.getDate("validend");
                                UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, roleMember.getRoleId(), validStart, validEnd, RequestContext.get().getCurrUserId());
                                beforeParam.setRelateId(relationIdBefore);
                                beforeParam.setSchemeId(relateDyBefore.getLong("scheme.id"));
                                param.setUserRoleAssignParamBefore(beforeParam);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error("saveRoleMember permlog error", ex);
                }
                userRoleAssignParams.add(param);
            }
        }
        // All params go to the assigner in a single batch. Cache clearing afterwards uses each
        // param's file id, duplicates included, e.g. 2 roles on file 7 pass [7, 7].
        RoleAssignService.roleAssignUserBatch(userRoleAssignParams);
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).
                collect(Collectors.toList()));
    }

    /**
     * 保存用户与角色关系
     *
     * @param roleIds     角色列表
     */
    @ExcludeFromJacocoGeneratedReport
    public static void saveUserRole(String[] roleIds,
                                    Long permFileId,
                                    Date startDate,
                                    Date endDate,
                                    String operationType,
                                    Long relationIdBefore,
                                    String pageSource) {
        // A null or empty roleIds array is logged and ignored. Otherwise one model per role is
        // built, each with a single detail for the same file and dates.
        if (ObjectUtils.isEmpty(roleIds)) {
            LOGGER.error("saveUserRole() roleIds is empty.");
            return;
        }
        List<RoleMemberModel> models = Lists.newArrayListWithExpectedSize(roleIds.length);
        Arrays.stream(roleIds).forEach(roleId -> {
            RoleMemberModel model = new RoleMemberModel();
            model.setRoleId(roleId);
            model.setDetails(Collections.singletonList(
                    new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L)
            ));
            models.add(model);
        });
        // relationIdBefore is passed through unchanged, so in a modify operation every role's
        // param is given the same before-state relation.
        saveRoleMember(models, operationType, relationIdBefore, pageSource);
    }

    /**
     * 保存用户与角色关系
     */
    public static void saveUserPermRole(List<String> roleIds,
                                        List<Long> permFileIds,
                                        Date startDate,
                                        Date endDate,
                                        String operationType,
                                        String pageSource) {
        // Unlike saveUserRole, an empty role list returns silently without logging.
        if (ObjectUtils.isEmpty(roleIds)) {
            return;
        }
        // Builds the cross product of roles and files, e.g. 2 roles and 3 files produce 6 details
        // and therefore 6 assign params downstream.
        List<RoleMemberModel> models = Lists.newArrayListWithExpectedSize(roleIds.size());
        for (String roleId : roleIds) {
            RoleMemberModel model = new RoleMemberModel();
            model.setRoleId(roleId);
            List<RoleMemberDetailModel> detailModels = Lists.newArrayListWithExpectedSize(permFileIds.size());
            for (Long permFileId : permFileIds) {
                detailModels.add(new RoleMemberDetailModel(permFileId, startDate, endDate, "0", 0L));
            }
            model.setDetails(detailModels);
            models.add(model);
        }
        // Passes 0 as the previous relation, so modify operations started here never carry
        // before-state.
        saveRoleMember(models, operationType, 0L, pageSource);
    }

    /**
     * 保存用户与角色关系，权限定制信息
     */
    @ExcludeFromJacocoGeneratedReport
    public static void saveUserPermRoleCustom(List<Pair<String, Long>> roleRelationIdPairs,
                                              List<Long> permFileIds,
                                              Date startDate,
                                              Date endDate,
                                              String operationType,
                                              String pageSource) {
        // For each target file and each (role, source relation) pair, the source relation's custom
        // data permissions and field permissions are read and applied to that file. E.g. 2 files
        // and 3 pairs give 6 reads and up to 6 batch calls.
        for (Long permFileId : permFileIds) {
            for (Pair<String, Long> roleRelationIdPair : roleRelationIdPairs) {
                String roleId = roleRelationIdPair.getLeft();
                Long relationId = roleRelationIdPair.getRight();
                // Field permissions are read from the database by relation id alone, with the
                // first two arguments null.
                Map<String, UserRoleFieldPermInfo> userFieldPermInfo = RoleMemberService.getUserFieldPermInfoFromDatabase(null, null, relationId);
                // The same relation is read again for every file, because the pair loop is nested
                // inside the file loop.
                List<RoleDataPermModel> roleMemberInfoCustom = getRoleMemberInfoCustom(relationId);
                // A relation with no custom model is skipped, so that role is not assigned to the
                // file at all by this method.
                if (CollectionUtils.isEmpty(roleMemberInfoCustom)) {
                    continue;
                }
                List<UserRoleAssignParam> params = RoleAssignParamBuilder.buildUserRoleAssignParams(
                        roleId, permFileId, startDate, endDate, roleMemberInfoCustom, userFieldPermInfo, operationType, 0L, pageSource);
                // Each pair is submitted as its own batch; the cache is cleared once, for all
                // files, after every pair is done.
                RoleAssignService.roleAssignUserBatch(params);
            }
        }
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileIds);
    }

    /**
     * 保存角色与人员关系，自定义模式
     */
    public static void saveRoleMemCustom(IFormView view,
                                         String roleId,
                                         long permFileId,
                                         Date validStart,
                                         Date validEnd,
                                         List<RoleDataPermModel> models,
                                         String operationType,
                                         Long beforeRelateId,
                                         String pageSource) {
        // An empty model list returns before the page cache is read or any cache is cleared.
        if (CollectionUtils.isEmpty(models)) {
            return;
        }

        // Field permissions come from the form's page cache rather than the database, so they
        // reflect what was edited on the page.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();
        List<UserRoleAssignParam> params = RoleAssignParamBuilder.buildUserRoleAssignParams(
                roleId, permFileId, validStart, validEnd, models, fieldPermInfo, operationType, beforeRelateId, pageSource);
        RoleAssignService.roleAssignUserBatch(params);
        // Only this one file's cache is cleared.
        HRPermCacheMgr.clearAllCacheAndNotifyAsync(permFileId);
    }

    /**
     * Stamps creation and modification with the same date and the current user. Calling it on an
     * existing row would also overwrite that row's creator and creation time.
     */
    public static void setSysField(DynamicObject object, Date date) {
        object.set("createtime", date);
        object.set("creator", RequestContext.get().getCurrUserId());
        object.set("modifytime", date);
        object.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * Builds the role's default data-permission models, keyed by business-function id as text.
     * With newflag set, only the structure is kept: org maps, dimension values and data-rule
     * entries are left empty, and only the first dimension group of each function is used.
     */
    public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(String roleId, boolean newflag) {

        Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(16);

        //根据角色获取角色的级联默认维度组合信息，并通过人力业务功能分组
        Map<Long, List<DynamicObject>> roleBuById = RoleMemberAssignServiceHelper.getRoleBuGroupByBu(roleId);
        // The business functions found on the role drive everything below; a function without
        // dimension groups or data rules still gets a model.
        Set<Long> buIdSet = roleBuById.keySet();

        //根据人力业务id与角色id获取当前角色分组维度
        DynamicObject[] roleImgGrpDys = RoleMemberAssignServiceHelper.geRoledimgrp(roleId, buIdSet);
        // Groups the role's dimension groups by bucafunc.id; a function with no groups gets null
        // from this map.
        Map<Long, List<DynamicObject>> roleImgGrpDysGroupByBu = Arrays.stream(roleImgGrpDys).collect(Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));

        //获取人力业务功能分组下对应的应用
        Map<Long, List<String>> appByHrbucafunc = RoleMemberAssignServiceHelper.getAppByHrbucafunc(buIdSet);

        //按人力业务功能获取应用下的角色数据规则
        Map<Long, DynamicObject[]> roleDataRuleByHrbu = Maps.newHashMapWithExpectedSize(16);
        // Runs one data-rule query per function, covering that function's applications.
        appByHrbucafunc.forEach((appByBuKey, appByBuValue) -> {
            DynamicObject[] roleDataRuleDynamic = RoleMemberAssignServiceHelper.geDataRuleByApp(appByBuValue, roleId);
            roleDataRuleByHrbu.put(appByBuKey, roleDataRuleDynamic);
        });

        // The rows grouped under each function are that function's organization rows, which
        // setOrgList turns into the org map.
        roleBuById.forEach((buKey, value) -> {
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
            Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
            RoleDataPermModel roleDataPermModel = new RoleDataPermModel();
            //设置组织
            setOrgList(buKey, value, roleDataPermModel, newflag);
            //设置对应的维度信息
            List<DynamicObject> roleImgGrpList = roleImgGrpDysGroupByBu.get(buKey);

            // In new mode only the first dimension group is kept; clear and add change the list
            // held in the grouping map itself.
            if (newflag && null != roleImgGrpList && roleImgGrpList.size() > 1) {
                DynamicObject roleImgGrp = roleImgGrpList.get(0);
                roleImgGrpList.clear();
                roleImgGrpList.add(roleImgGrp);
            }

            // A function without dimension groups skips this block and ends up with an empty
            // dimension map rather than null.
            Optional.ofNullable(roleImgGrpList).ifPresent(roleImgGrps -> {
                roleImgGrps.forEach(roleImgGrp -> {
                    DimGrpModel dimGrpModel = new DimGrpModel();
                    // The model is filled and stored in dimGroupMap under the group id by
                    // setDimGroupModel.
                    setDimGroupModel(dimGroupMap, roleImgGrp, dimGrpModel, newflag);
                });
            });
            roleDataPermModel.setDimGroupMap(dimGroupMap);

            //设置对应的实体信息 dataRuleMap bdDataRuleMap
            setRoleDataRuleModel(appEntity2DataRules, roleDataRuleByHrbu.getOrDefault(buKey, new DynamicObject[0]), newflag);
            roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
            roleDataPermModelMap.put(buKey.toString(), roleDataPermModel);
        });
        return roleDataPermModelMap;
    }

    /**
     * Turns each role data-rule row into a main model keyed "app#entitytype", e.g. app "a1" and
     * entity "e1" give "a1#e1". A later row with the same key replaces an earlier one.
     */
    private static void setRoleDataRuleModel(Map<String, RoleDataRuleMainModel> appEntity2DataRules, DynamicObject[] roleDataRuleDynamic, boolean newflag) {
        Arrays.stream(roleDataRuleDynamic).forEach(roleDataRuleObj -> {
            String entitytype = roleDataRuleObj.getString("entitytype");

            RoleDataRuleMainModel roleDataRuleMainModel = new RoleDataRuleMainModel();

            DynamicObjectCollection roleDataruleEntry = roleDataRuleObj.getDynamicObjectCollection("roledataruleentry");
            DynamicObjectCollection roleBdRuleEntry = roleDataRuleObj.getDynamicObjectCollection("hrcs_rolebdruleentry");
            Map<String, RoleDataRuleEntryModel> dataRuleMap = Maps.newHashMapWithExpectedSize(roleDataruleEntry.size());
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = Maps.newHashMapWithExpectedSize(roleBdRuleEntry.size());
            // Entries are grouped by rule id, so a rule listed with several permission items
            // becomes one entry model. E.g. rows (r1,p1), (r1,p2), (r2,p1) give r1→[p1,p2] and
            // r2→[p1].
            Map<Long, List<DynamicObject>> dataRule = roleDataruleEntry.stream().collect(Collectors.groupingBy(roleDataGroup -> roleDataGroup.getLong("datarule.id")));
            dataRule.forEach((dataRuleKey, dataRuleValue) -> {
                RoleDataRuleEntryModel roleDataRuleEntryModel = new RoleDataRuleEntryModel();
                roleDataRuleEntryModel.setBusinessObject(entitytype);
                roleDataRuleEntryModel.setDataRuleId(String.valueOf(dataRuleKey));
                roleDataRuleEntryModel.setPermItem(dataRuleValue.stream().map(roleDataRuleEntryDynamic -> roleDataRuleEntryDynamic.getString("permitem.id")).collect(Collectors.toList()));
                dataRuleMap.put(String.valueOf(dataRuleKey), roleDataRuleEntryModel);
            });
            // Base-data rules are keyed by property key, so two entries with the same propkey keep
            // only the last.
            roleBdRuleEntry.forEach(roleBdRuleEntryDyn -> {
                RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = new RoleBdDataRuleEntryModel();
                String proKey = roleBdRuleEntryDyn.getString("propkey");
                roleBdDataRuleEntryModel.setBusinessObject(entitytype);
                roleBdDataRuleEntryModel.setDataRuleId(roleBdRuleEntryDyn.getString("bddatarule.id"));
                roleBdDataRuleEntryModel.setProperty(roleBdRuleEntryDyn.getString("propkey"));
                roleBdDataRuleEntryModel.setPropertyNum(roleBdRuleEntryDyn.getString("propentnum"));
                bdDataRuleMap.put(proKey, roleBdDataRuleEntryModel);
            });

            // In new mode both maps are built and then replaced by empty ones, so only the
            // app/entity key and an empty main model remain.
            if (newflag) {
                roleDataRuleMainModel.setDataRuleMap(new HashMap<>());
                roleDataRuleMainModel.setBdDataRuleMap(new HashMap<>());
            } else {
                roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
                roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
            }

            String concat = roleDataRuleObj.getString("app").concat("#").concat(entitytype);
            appEntity2DataRules.put(concat, roleDataRuleMainModel);
        });
    }

    /**
     * Fills one dimension group model. Entries are grouped by dimension id and stored in a TreeMap
     * keyed by dimension number, so dimensions iterate in number order. The finished model is put
     * into dimGroupMap under the group id.
     */
    private static void setDimGroupModel(Map<String, DimGrpModel> dimGroupMap, DynamicObject roleImgGrp, DimGrpModel dimGrpModel, boolean newflag) {
        TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
        dimGrpModel.setDimGroup(String.valueOf(roleImgGrp.get("id")));
        dimGrpModel.setSeq(roleImgGrp.getInt("index"));
        DynamicObjectCollection entry = roleImgGrp.getDynamicObjectCollection("entry");
        Map<Long, List<DynamicObject>> collect = entry.stream().collect(Collectors.groupingBy(en -> en.getLong("dimension.id")));
        collect.forEach((dimId, dimensionValue) -> {
            // The first row's number becomes the map key for this dimension.
            String dimNumber = dimensionValue.get(0).getString("dimension.number");
            DimModel dimModel = new DimModel();
            dimModel.setDimId(dimId.toString());
            dimModel.setDimNumber(dimNumber);
            Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(dimensionValue.size());

            dimensionValue.forEach(dimModelVal -> {
                Map<String, Object> dimValMap = Maps.newHashMapWithExpectedSize(16);
                // The number is set again on every row, so the model ends with the last row's
                // number. Setting it before the newflag check means new-mode models still carry a
                // number.
                dimModel.setDimNumber(dimModelVal.getString("dimension.number"));

                // In new mode each row returns here before anything is put into dimValues, so each
                // dimension gets an empty value map and no limit.
                if (newflag) {
                    return;
                }
                DynamicObject structProject = dimModelVal.getDynamicObject("structproject");
                String dimVal = dimModelVal.getString("dimval");
                // RoleDataPermHelper is handed the entry row, the map to fill and the raw value
                // before the fixed keys below are written.
                RoleDataPermHelper.getDimensionValName(dimModelVal, dimValMap, dimVal);
                dimValMap.put("includeSub", dimModelVal.get("containssub"));
                dimValMap.put("includeSubAdminOrg", dimModelVal.get("admincontainssub"));
                dimValMap.put("dimval", dimVal);
                dimValMap.put("id", dimVal);
                dimValMap.put("valueType", dimModelVal.getString("valtype"));
                dimValMap.put("dynamicCondition", dimModelVal.getString("dynacond.id"));
                // Limit is overwritten on each row, so the last row decides: "1" when isall is
                // set, otherwise "0".
                dimModel.setLimit(dimModelVal.getBoolean("isall") ? "1" : "0");
                // A value tied to a structure project is keyed "value#projectPk", so the same
                // value under two projects stays distinct, e.g. "100#7" and "100#8". Otherwise the
                // bare value is the key and repeats collapse into one entry.
                if (null != structProject) {
                    dimValMap.put("structProject", structProject);
                    dimValues.put(dimVal + "#" + structProject.getPkValue(), dimValMap);
                } else {
                    dimValues.put(dimVal, dimValMap);
                }
            });
            dimModel.setDimValues(dimValues);
            dimMap.put(dimNumber, dimModel);
        });
        dimGrpModel.setDimMap(dimMap);
        dimGroupMap.put(roleImgGrp.getString("id"), dimGrpModel);
    }

    /**
     * Records the function id and collects its organizations keyed by org id. New mode still
     * records the function but sets an empty org map.
     */
    private static void setOrgList(Long buKey, List<DynamicObject> value, RoleDataPermModel roleDataPermModel, boolean newflag) {
        Map<String, Map<String, Object>> orgMap = Maps.newHashMapWithExpectedSize(16);
        roleDataPermModel.setHrBuCaFunc(buKey);
        value.forEach(dynamicObject -> {
            // Rows with an empty org id are skipped, so no entry is stored under an empty key.
            if (HRStringUtils.isEmpty(dynamicObject.getString("org.id"))) {
                return;
            }
            Map<String, Object> orgInfoMap = Maps.newHashMapWithExpectedSize(16);
            orgInfoMap.put("id", dynamicObject.getString("org.id"));
            orgInfoMap.put("name", dynamicObject.getString("org.name"));
            orgInfoMap.put("includeSub", dynamicObject.getBoolean("containssub"));
            orgMap.put(dynamicObject.getString("org.id"), orgInfoMap);
        });
        if (newflag) {
            roleDataPermModel.setOrgMap(new HashMap<>());
        } else {
            roleDataPermModel.setOrgMap(orgMap);
        }
    }

    /**
     * 按关联id查询角色关系模型集合
     */
    public static List<RoleDataPermModel> getRoleMemberInfoCustom(Long relationId) {
        // Reads a relation's custom configuration with three queries (user-role rows, their
        // dimension groups, and data rules) and assembles one model per business function found.
        List<RoleDataPermModel> roleDataPermModels = Lists.newArrayListWithExpectedSize(16);
        //用户角色配置
        DynamicObject[] userRoleByRelation = RoleMemberAssignServiceHelper.getUserRoleByRelation(relationId);
        //角色关系下人力业务组织集合
        Set<Long> bucafuncIds = Arrays.stream(userRoleByRelation).map(dy -> Long.valueOf(dy.getString("bucafunc"))).collect(Collectors.toSet());
        //人力业务组织配置的维度分组信息
        DynamicObject[] userDimGrps = RoleMemberAssignServiceHelper.getUserDimGrps(relationId, bucafuncIds);
        //管理业务数据规则配置
        DynamicObject[] userDataRule = RoleMemberAssignServiceHelper.getUserDataRule(relationId);
        return assemblePermModel(bucafuncIds, userRoleByRelation, userDimGrps, userDataRule, roleDataPermModels);
    }

    /**
     * Builds one model per distinct bucafunc in the user-role rows and adds it to the passed list,
     * which is also returned. Order follows the grouping map's iteration, not the input order.
     */
    private static List<RoleDataPermModel> assemblePermModel(Set<Long> bucafuncIds, DynamicObject[] userRoleByRelation, DynamicObject[] userDimGrps, DynamicObject[] userDataRule, List<RoleDataPermModel> roleDataPermModels) {
        // Both groupings use string keys, user-role rows by bucafunc and dimension groups by
        // bucafunc.id, so one function key works for both lookups.
        Map<String, List<DynamicObject>> orgByBucafunc = Arrays.stream(userRoleByRelation).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc")));
        Map<String, List<DynamicObject>> dimGroupByBucafunc = Arrays.stream(userDimGrps).collect(Collectors.groupingBy(dy -> dy.getString("bucafunc.id")));
        //人力业务功能集合对应的应用id
        Map<Long, Set<String>> appsByHrbucafunc = RoleMemberAssignServiceHelper.getAppsByHrbucafunc(bucafuncIds);
        //获取实体级功能ID与功能码对应关系
        Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        //按人力功能组织分组
        orgByBucafunc.forEach((bucafunc, orgs) -> {
            RoleDataPermModel permModel = new RoleDataPermModel();
            permModel.setHrBuCaFunc(Long.parseLong(bucafunc));
            //设置维度分组业务模型
            permModel.setDimGroupMap(genDimGrpModel(dimGroupByBucafunc.get(bucafunc)));
            //设置组织业务模型
            permModel.setOrgMap(genOrgMaps(orgByBucafunc.get(bucafunc)));

            Set<String> appIds = appsByHrbucafunc.get(Long.parseLong(bucafunc));
            //组织分组下找不到应用
            if (CollectionUtils.isEmpty(appIds)) {
                LOGGER.error("assemblePermModel() bucafunc:{} mapping appId is null", bucafunc);
            //组织分组下存在对应的应用，按应用匹配实体数据规则
            } else if (!ObjectUtils.isEmpty(userDataRule)) {
                LOGGER.info("assemblePermModel() bucafunc:{} mapping appId:{}", bucafunc, appIds);
                // A rule is kept if its application belongs to this function, or if its entity
                // type maps to an entity-level function whose id equals this function; && binds
                // tighter than ||. E.g. entity "e" mapped to 12 with its app outside appIds is
                // kept only when bucafunc is "12".
                List<DynamicObject> userDataRulesByAppId = Arrays.stream(userDataRule)
                        .filter(dy -> appIds.contains(dy.getString("app.id"))
                                || entitySpecFuncMap.containsKey(dy.getString("entitytype.number"))
                                && HRStringUtils.equals(entitySpecFuncMap.get(dy.getString("entitytype.number")).toString(), bucafunc))
                        .collect(Collectors.toList());
                permModel.setAppEntity2DataRules(genDataRuleModel(userDataRulesByAppId));
            }
            roleDataPermModels.add(permModel);
        });
        return roleDataPermModels;
    }

    /**
     * Org maps keyed by org id; includeSub comes from includesuborg here, whereas setOrgList reads
     * containssub from the role rows.
     */
    private static Map<String, Map<String, Object>> genOrgMaps(List<DynamicObject> orgInfos) {
        Map<String, Map<String, Object>> orgMaps = Maps.newHashMapWithExpectedSize(orgInfos.size());
        orgInfos.forEach(orgInfo -> {
            Map<String, Object> orgMap = Maps.newHashMapWithExpectedSize(orgInfos.size());
            orgMap.put("id", orgInfo.getString("org.id"));
            orgMap.put("name", orgInfo.getString("org.name"));
            orgMap.put("includeSub", orgInfo.getBoolean("includesuborg"));
            orgMaps.put(orgInfo.getString("org.id"), orgMap);
        });
        return orgMaps;
    }

    /**
     * Same shape as setDimGroupModel, but built from a relation's own groups and with one extra
     * query for each dimension's show type. Null or empty input gives an empty map.
     */
    private static Map<String, DimGrpModel> genDimGrpModel(List<DynamicObject> dimGroups) {
        Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimGroups)) {
            return dimGroupMap;
        }
        // Collects every dimension id across all groups so that show types are fetched in a single
        // query.
        Set<Long> dimIdSet = dimGroups.stream().flatMap(it -> it.getDynamicObjectCollection("entry").stream()).map(it -> it.getLong("dimension.id")).collect(Collectors.toSet());
        HRBaseServiceHelper dimServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
        //获取维度展示方式
        Map<String, String> showTypeMap = Arrays.stream(dimServiceHelper.query("id,showtype", new QFilter[]{new QFilter("id", "in", dimIdSet)}))
                .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("showtype"), (oldValue, newValue) -> oldValue));
        dimGroups.forEach(dimGrp -> {
            DimGrpModel dimGrpModel = new DimGrpModel();
            dimGrpModel.setSeq(dimGrp.getInt("index"));
            dimGrpModel.setDimGroup(dimGrp.getString("id"));
            DynamicObjectCollection dimEntry = dimGrp.getDynamicObjectCollection("entry");
            Map<String, List<DynamicObject>> dimValuesById = dimEntry.stream().collect(Collectors.groupingBy(dy -> dy.getString("dimension.id")));
            TreeMap<String, DimModel> dimModelMap = Maps.newTreeMap();
            dimValuesById.forEach((dimId, dimValues) -> {
                DimModel dimModel = new DimModel();
                dimModel.setDimId(dimId);
                dimModel.setDimNumber(dimValues.get(0).getString("dimension.number"));
                // Number and limit come from the first row of each dimension, unlike
                // setDimGroupModel, where the last row wins.
                dimModel.setLimit(dimValues.get(0).getBoolean("isall") ? "1" : "0");
                String showType = showTypeMap.get(dimId);
                Map<String, Map<String, Object>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimValues.size());
                dimValues.forEach(dimValue -> {
                    Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(4);
                    String dimVal = dimValue.getString("dimval");
                    DynamicObject structProject = dimValue.getDynamicObject("structproject");
                    DynamicObject originalStructProject = null;
                    // Only teamblock dimensions look up the original structure project. For other
                    // dimensions originalStructProject stays null and the value is keyed by dimVal
                    // alone, even when structproject is set.
                    if (HRStringUtils.equals("teamblock", showType)) {
                        originalStructProject = RoleDataPermHelper.getStructProject(dimValue);
                    }
                    valueMap.put("id", dimVal);
                    RoleDataPermHelper.getDimensionValName(dimValue, valueMap, dimVal);
                    valueMap.put("includeSub", dimValue.getBoolean("containssub"));
                    valueMap.put("includeSubAdminOrg", dimValue.getBoolean("admincontainssub"));
                    valueMap.put("valueType", dimValue.getString("valtype"));
                    valueMap.put("dynamicCondition", dimValue.getString("dynacond.id"));
                    // Both projects must be present for the "value#projectPk" key, e.g. value
                    // "100" with project pk 7 becomes "100#7".
                    if (null != structProject && null != originalStructProject) {
                        valueMap.put("structProject", structProject);
                        valueMap.put("currentstructproject", originalStructProject);
                        dimValuesMap.put(dimVal + "#" + structProject.getPkValue(), valueMap);
                    } else {
                        dimValuesMap.put(dimVal, valueMap);
                    }
                });
                dimModel.setDimValues(dimValuesMap);
                dimModelMap.put(dimValues.get(0).getString("dimension.number"), dimModel);
            });
            dimGrpModel.setDimMap(dimModelMap);
            dimGroupMap.put(dimGrp.getString("id"), dimGrpModel);
        });
        return dimGroupMap;
    }

    /**
     * Builds main models from a relation's own data rules, keyed "appId#entityTypeId". Rows
     * without an entity type are logged and skipped; null or empty input gives an empty map.
     */
    private static Map<String, RoleDataRuleMainModel> genDataRuleModel(List<DynamicObject> mainDataRules) {
        Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(mainDataRules)) {
            return appEntity2DataRules;
        }
        for (DynamicObject mainDataRule : mainDataRules) {
            RoleDataRuleMainModel mainModel = new RoleDataRuleMainModel();
            String entityTypeId = mainDataRule.getString("entitytype.id");
            if (HRStringUtils.isEmpty(entityTypeId)) {
                LOGGER.error("genDataRuleModel() mainDataRule:{} entityTypeId is null.", mainDataRule.getString("id"));
                continue;
            }
            DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("dataruleentry");
            // Groups permission item ids by rule id in one pass, e.g. (r1,p1), (r1,p2) gives
            // r1→[p1,p2].
            Map<String, List<String>> dataRuleById = dataRuleEntry.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getString("datarule.id"),
                            Collectors.mapping(dy -> dy.getString("permitem.id"), Collectors.toList())));
            Map<String, RoleDataRuleEntryModel> entryModels = Maps.newHashMapWithExpectedSize(dataRuleById.size());
            dataRuleById.forEach((ruleId, permItems) -> {
                RoleDataRuleEntryModel entryModel = new RoleDataRuleEntryModel();
                entryModel.setBusinessObject(entityTypeId);
                entryModel.setDataRuleId(ruleId);
                entryModel.setPermItem(permItems);
                entryModels.put(ruleId, entryModel);
            });
            mainModel.setDataRuleMap(entryModels);
            DynamicObjectCollection bdDataRuleEntry = mainDataRule.getDynamicObjectCollection("bddataruleentry");
            Map<String, RoleBdDataRuleEntryModel> bdEntryModels = Maps.newHashMapWithExpectedSize(dataRuleById.size());
            bdDataRuleEntry.forEach(rule -> {
                RoleBdDataRuleEntryModel entryModel = new RoleBdDataRuleEntryModel();
                entryModel.setBusinessObject(entityTypeId);
                entryModel.setDataRuleId(rule.getString("bddatarule.id"));
                entryModel.setProperty(rule.getString("propkey"));
                entryModel.setPropertyNum(rule.getString("propentnum"));
                // Keyed by property key, so a repeated key keeps the last rule.
                bdEntryModels.put(rule.getString("propkey"), entryModel);
            });
            mainModel.setBdDataRuleMap(bdEntryModels);
            // Joins app.id and the entity type id with "#", while setRoleDataRuleModel uses the
            // app and entitytype fields of role rules.
            appEntity2DataRules.put(mainDataRule.getString("app.id") + "#" + entityTypeId, mainModel);
        }
        return appEntity2DataRules;
    }

    /**
     * save action check, collects the message into processInfo
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean checkSaveRoleMember(IFormView formView, StringBuilder processInfo, List<RoleDataPermModel> modelList) {
        // Returns true when tips were collected, which happens when a function lacks organizations
        // or a limited dimension lacks usable values; the function names are appended to
        // processInfo. When no tips exist, it returns whatever SaveRoleServiceHelper.checkDataRule
        // gives.
        boolean result = false;
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView,  false);

        // Reads from the page cache all functions with their names, the dimensions assigned per
        // function and the dimension result set, which the loop compares each model against.
        Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
        Set<String> dimResultSet = permPageCacheUtil.getDimResultSet();

        Set<String> buCaFuncTipsSet = Sets.newHashSetWithExpectedSize(16);

        LOGGER.info("Got allHrBuCaMap: {}, assignedHrBuCaDim: {}, assignedDim: {}, assignedDimInfo: {}, dimResultSet: {}, dataPermMap: {}.",
                allHrBuCaMap, assignedHrBuCaDim, permPageCacheUtil.getAssignedDim(),
                permPageCacheUtil.getAssignedDimInfo(), dimResultSet, permPageCacheUtil.getDataPermMap());

        // The label lets a failing dimension jump straight to the next model, so the rest of that
        // function is not checked; the set also keeps each name only once.
        l1:
        for (RoleDataPermModel roleDataPermModel : modelList) {
            Map<String, Map<String, Object>> orgMap = roleDataPermModel.getOrgMap();
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            Map<String, Map<String, Object>> assignDimMap = assignedHrBuCaDim.get(String.valueOf(roleDataPermModel.getHrBuCaFunc()));
            LOGGER.info("CheckSaveRoleMember item. assignDimMap: {}, dimResultSet: {}.", assignDimMap, dimResultSet);

            // An empty org map records the function's name but does not skip the dimension checks.
            // allHrBuCaMap must contain the function, since its entry is dereferenced directly.
            if (CollectionUtils.isEmpty(orgMap)) {
                buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
            }
            // Functions with no assigned dimensions in the page cache are excluded from the
            // dimension checks.
            if (null == assignDimMap || assignDimMap.isEmpty()) {
                LOGGER.info("Ignore hrbu[{}] for mismatch between db and page.", roleDataPermModel.getHrBuCaFunc());
                continue;
            }
            if (!CollectionUtils.isEmpty(dimGroupMap)) {
                Collection<DimGrpModel> values = dimGroupMap.values();
                if (!CollectionUtils.isEmpty(values)) {
                    for (DimGrpModel dimGrpModel : values) {
                        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
                        Collection<DimModel> dimValues = dimMap.values();
                        for (DimModel dimModel : dimValues) {
                            String dimId = dimModel.getDimId();
                            // Dimensions that are not assigned on the page, or not in the result
                            // set, are ignored; a dimension with an empty id is never ignored by
                            // this test.
                            if (HRStringUtils.isNotEmpty(dimId) && (null != assignDimMap && !assignDimMap.containsKey(dimId)
                                    || (null != dimResultSet && !dimResultSet.contains(dimId)))) {
                                LOGGER.info("Ignore dimension[{}] for mismatch between db and page.", dimId);
                                continue;
                            }
                            // Limit "1" comes from isall being set; such dimensions skip the value
                            // checks.
                            if ("1".equals(dimModel.getLimit())) {
                                continue;
                            }
                            Map<String, Map<String, Object>> dimValue = dimModel.getDimValues();
                            // A limited dimension with no values flags the function and moves on
                            // to the next model.
                            if (CollectionUtils.isEmpty(dimValue)) {
                                buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
                                continue l1;
                            }
                            for (Map.Entry<String, Map<String, Object>> dimvalueEntry : dimValue.entrySet()) {
                                String key = dimvalueEntry.getKey();
                                // An empty value key also flags the function.
                                if (HRStringUtils.isEmpty(key)) {
                                    buCaFuncTipsSet.add((String) allHrBuCaMap.get(String.valueOf(roleDataPermModel.getHrBuCaFunc())).get("name"));
                                    continue l1;
                                }
                            }
                        }

                    }
                }

            }
        }

        if (!CollectionUtils.isEmpty(buCaFuncTipsSet)) {
            // Names are joined with a full-width comma and nulls are skipped, e.g. {"A", null,
            // "B"} gives "A，B" in set order.
            String message = Joiner.on("，").skipNulls().join(buCaFuncTipsSet);
            processInfo.append(ResManager.loadKDString(
                    "以下组织范围或业务数据范围未配置，请检查：",
                    "RoleMemberAssignSaveService_0", "hrmp-hrcs-business", new Object[0])).append(message);
            // When tips exist, the data-rule check is not run.
            result = true;
        } else {
            result = SaveRoleServiceHelper.checkDataRule(formView);
        }
        return result;
    }

}
