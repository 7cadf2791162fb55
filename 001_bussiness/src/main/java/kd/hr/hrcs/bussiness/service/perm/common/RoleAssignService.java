/*
 * Assigns roles to a batch of users and writes each assignment twice: once to the platform
 * user-role table and once to the HR permission tables (relation header, per-org user role,
 * dimension groups, data rules, field permissions). The public batch method first normalizes
 * validity dates and scheme ids. It then resolves each param's org ranges, either from the role's
 * configured capability ranges or from the param's custom data, and generates ids ahead of time so
 * rows in separate transactions can refer to each other. Platform rows are saved in one new
 * transaction and HR rows in a second; if the HR step fails, the platform rows are deleted by
 * their pre-generated ids. Every intermediate map is keyed by the param's position in the input
 * list, so the list must keep its order through all steps.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单用户/批量用户分配角色
 *
 */
public class RoleAssignService {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignService.class);


    /**
     * Platform user-role entity; its rows are written first and are the ones removed again by id
     * when the HR save fails.
     */
    private static final HRBaseServiceHelper SYS_USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

    /**
     * HR relation header, one row per param; the other HR rows below point to it through its
     * pre-generated id.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    /**
     * HR per-org user-role rows, each linked to both a relation header and the matching platform
     * user-role row.
     */
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");

    private static final HRBaseServiceHelper USER_ROLE_DIMGRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");

    private static final HRBaseServiceHelper USER_DATARULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    private static final HRBaseServiceHelper USER_FIELD_HELPER = new HRBaseServiceHelper("hrcs_userfield");

    private static final HRBaseServiceHelper DIM_HELPER = new HRBaseServiceHelper("hrcs_dimension");


    /**
     * Mutates the params in place. When validity time is off, both dates are cleared so neither
     * save stage stores a range; otherwise any date present is normalized by PermRoleUtil, and
     * null dates stay null.
     */
    private static void resetValidDate(List<UserRoleAssignParam> userRoleAssignParams, boolean enableValidateTime) {
        for (UserRoleAssignParam param : userRoleAssignParams) {
            // Clearing comes first so the formatting checks below see null and skip.
            if (!enableValidateTime) {
                param.setValidStart(null);
                param.setValidEnd(null);
            }
            if (param.getValidStart() != null) {
                param.setValidStart(PermRoleUtil.formatStartDate(param.getValidStart()));
            }
            if (param.getValidEnd() != null) {
                param.setValidEnd(PermRoleUtil.formatEndDate(param.getValidEnd()));
            }
        }
    }

    /**
     * 取不到schemeId则从parambefore中取
     */
    private static void resetSchemeId(List<UserRoleAssignParam> userRoleAssignParams) {
        // Null and 0 both count as a missing scheme. The value is copied from the before-param
        // only when that exists and holds a non-zero id; for example, scheme 0 with before-scheme
        // 5 becomes 5, while 0 with before-scheme 0 stays 0.
        for (UserRoleAssignParam param : userRoleAssignParams) {
            if (Objects.isNull(param.getSchemeId()) || Objects.equals(param.getSchemeId(), 0L)) {
                UserRoleAssignParam paramBefore = param.getUserRoleAssignParamBefore();
                if (!Objects.isNull(paramBefore) && !Objects.isNull(paramBefore.getSchemeId()) &&
                        !Objects.equals(paramBefore.getSchemeId(), 0L)) {
                    param.setSchemeId(paramBefore.getSchemeId());
                }
            }
        }
    }

    /**
     * 批量分配角色
     *
     * @param userRoleAssignParams
     * @return 执行结果：success、code、message
     */
    public static Map<String, Object> roleAssignUserBatch(List<UserRoleAssignParam> userRoleAssignParams) {
        LOGGER.info("roleAssignUserBatch start,userRoleAssignParams:{}", userRoleAssignParams);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        try {
            // Read once and passed to both save stages, so platform and HR rows agree on whether
            // validity dates are stored.
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            resetValidDate(userRoleAssignParams, enableValidateTime);
            //分配之前schemeId可能为0，可从before参数中取
            resetSchemeId(userRoleAssignParams);

            // Maps perm file id to user id; both save stages look up the user from this map, so a
            // perm file missing from it yields a null user.
            List<Long> permFileIds = userRoleAssignParams.stream().map(UserRoleAssignParam::getPermFileId).collect(Collectors.toList());
            Map<Long, Long> permFileUserMap = PermFilesServiceHelper.getPermFileUserMapByPermFile(permFileIds);

            // Computed before any transaction because id generation and both save stages must
            // iterate the same range list for each index.
            Map<Integer, List<OrgRangeBean>> userOrgRangeMap = calUserOrgs(userRoleAssignParams);

            // Platform ids are generated up front so HR user-role rows can reference them and the
            // compensating delete knows exactly which rows to remove.
            Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(userRoleAssignParams, userOrgRangeMap);

            // First independent transaction. On failure it is marked for rollback and the method
            // returns early, so no HR rows are written and nothing needs compensating.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    //处理标准版本的角色分配
                    saveToSysUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap, permFileUserMap, enableValidateTime);
                } catch (Exception throwable) {
                    LOGGER.error("roleAssignUserBatch save to sys error.", throwable);
                    //标记回滚
                    txHandle.markRollback();
                    result.put("success", "false");
                    result.put("code", EnumResponseCode.FAIL.getCode());
                    result.put("message", throwable.getMessage());
                    return result;
                }
            }

            boolean isSaveToHmpSuccess = true;
            // Second independent transaction. Its rollback cannot undo the platform rows, because
            // the first transaction has already closed without a rollback mark; the delete below
            // covers that case.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    //处理hr角色分配
                    Map<Integer, Long> userRoleRelatIdMap = buildUserRoleRelatIdMap(userRoleAssignParams);
                    // The relation header is saved before the child rows that point to it by id.
                    saveToUserRoleRelat(userRoleAssignParams, userRoleRelatIdMap, permFileUserMap, enableValidateTime);
                    saveToUserRole(userRoleAssignParams, userOrgRangeMap, sysUserRoleIdMap, userRoleRelatIdMap);
                    saveToUserDimGroup(userRoleAssignParams, userRoleRelatIdMap);
                    saveToUserDataRule(userRoleAssignParams, userRoleRelatIdMap);
                    saveToUserField(userRoleAssignParams, userRoleRelatIdMap);
                } catch (Exception exception) {
                    //HR保存失败，回滚HR数据
                    LOGGER.error("roleAssignUserBatch save to hmp error.", exception);
                    txHandle.markRollback();
                    isSaveToHmpSuccess = false;
                }
            }

            // The compensating delete runs in its own transaction. A failure there is only logged,
            // and the result still reports failure.
            if (!isSaveToHmpSuccess) {
                //HR操作失败，删除已经处理的sys数据
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        SYS_USER_ROLE_HELPER.delete(sysUserRoleIdMap.values().toArray(new String[0]));
                    } catch (Exception exception) {
                        LOGGER.error("roleAssignUserBatch sys rollback error.", exception);
                    }
                }
                result.put("success", "false");
                result.put("code", EnumResponseCode.FAIL.getCode());
                result.put("message", "roleAssignUserBatch save to hmp error.");
                return result;
            }

            // Cache clearing and logging happen only after both stages succeed. If either throws,
            // the outer handler replaces this success result with a failure, although the data
            // stays saved.
            result.put("success", "true");
            result.put("code", EnumResponseCode.SUCCESS.getCode());
            result.put("message", "ok");

            //角色分配成功后，清除所有缓存
            HRPermCacheMgr.clearAllCache();

            saveRoleAssignPermLog(userRoleAssignParams);
        } catch (Exception exception) {
            LOGGER.error("roleAssignUserBatch error.", exception);
            result.put("success", "false");
            result.put("code", EnumResponseCode.FAIL.getCode());
            result.put("message", exception.getMessage());
        }
        LOGGER.info("roleAssignUserBatch end.");
        return result;
    }

    /**
     * 操作日志埋点
     *
     * @param userRoleAssignParams
     */
    private static void saveRoleAssignPermLog(List<UserRoleAssignParam> userRoleAssignParams) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (int index = 0; index < userRoleAssignParams.size(); index++) {
            UserRoleAssignParam userRoleAssignParam = userRoleAssignParams.get(index);
            String opType = userRoleAssignParam.getObType();
            Long roleRelateId = userRoleAssignParam.getRelateId();
            userRoleAssignParam.setRelateId(roleRelateId);
            RoleAssignLogServiceHelper.roleAssignPermLog(opType, new UserRoleAssignParam(),
                    userRoleAssignParam, index, dynamicObjectCollection);
        }
        // The first param's assign type decides for the whole batch: type "2" skips persisting,
        // and an empty list persists nothing.
        if (CollectionUtils.isNotEmpty(userRoleAssignParams)) {
            String assignType = userRoleAssignParams.get(0).getAssignType();
            if (!"2".equals(assignType)) {
                PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
            }
        }
    }

    /**
     * Writes one platform row per (param, org range) pair, using the same key scheme as
     * buildSysUserRoleIdMap so each row takes its pre-generated id. For example, index 0 with
     * capability function 100 and org 200 uses key "0_100_200".
     */
    private static void saveToSysUserRole(List<UserRoleAssignParam> userRoleAssignParams,
                                          Map<Integer, List<OrgRangeBean>> userOrgRangeMap, Map<String, String> sysUserRoleIdMap,
                                          Map<Long, Long> permFileUserMap, boolean enableValidateTime) {
        DynamicObjectCollection permUserRoleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            // The range list comes from calUserOrgs and may be shared with other params of the
            // same role; it is only read here.
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject permUserRole = SYS_USER_ROLE_HELPER.generateEmptyDynamicObject();
                String sysUserRoleIdKey = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                permUserRole.set("id", sysUserRoleIdMap.get(sysUserRoleIdKey));
                permUserRole.set("user", permFileUserMap.get(param.getPermFileId()));
                permUserRole.set("org", orgRangeBean.getOrgId());
                permUserRole.set("role", param.getRoleId());
                permUserRole.set("includesuborg", orgRangeBean.getIncludeSub());
                permUserRole.set("source", "2");
                permUserRole.set("dimtype", "bos_org");

                // Start and end times are written only when validity time is enabled; otherwise
                // they are left unset on the row.
                if (enableValidateTime) {
                    //时间维度的开启的情况下走以下逻辑
                    permUserRole.set("starttime", param.getValidStart());
                    permUserRole.set("endtime", param.getValidEnd());
                }
                permUserRoleColl.add(permUserRole);
            }
        }
        SYS_USER_ROLE_HELPER.save(permUserRoleColl);
    }

    /**
     * 按业务能力功能与组织范围保存用户角色关系
     *
     * @param userRoleAssignParams
     * @param userOrgRangeMap
     * @param sysUserRoleIdMap
     * @param userRoleRelatIdMap
     */
    private static void saveToUserRole(List<UserRoleAssignParam> userRoleAssignParams,
                                       Map<Integer, List<OrgRangeBean>> userOrgRangeMap,
                                       Map<String, String> sysUserRoleIdMap,
                                       Map<Integer, Long> userRoleRelatIdMap) {
        // Walks params and ranges in the same order as saveToSysUserRole, so the same key finds
        // the platform row id generated for this exact pair. Every row of one param shares that
        // param's relation id.
        DynamicObjectCollection userRoleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject userRoleDyna = USER_ROLE_HELPER.generateEmptyDynamicObject();
                userRoleDyna.set("org", orgRangeBean.getOrgId());
                userRoleDyna.set("includesuborg", orgRangeBean.getIncludeSub());
                userRoleDyna.set("userrolerealt", userRoleRelatIdMap.get(idx));
                String sysUserRoleIdKey = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());

                userRoleDyna.set("userrolepf", sysUserRoleIdMap.get(sysUserRoleIdKey));
                userRoleDyna.set("bucafunc", orgRangeBean.getBucaFuncId());

                userRoleColl.add(userRoleDyna);
            }
        }
        USER_ROLE_HELPER.save(userRoleColl);
    }

    /**
     * Returns index to range list. Params without custom data take the ranges configured for their
     * role in the role capability entity; params with custom data build their ranges from their
     * own per-capability org map.
     */
    private static Map<Integer, List<OrgRangeBean>> calUserOrgs(List<UserRoleAssignParam> userRoleAssignParams) {

        /*-- 转换 start --*/
        // 将角色id相同的分配组织的权限功能，归一为：<功能权限id,组织>
        Set<String> keepSameRoles
                = userRoleAssignParams.stream().filter(param -> !param.isCustomData()).map(UserRoleAssignParam::getRoleId).collect(Collectors.toSet());

        // A single query covers every non-custom role in the batch instead of one query per param.
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");

        DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("hrbucafunc,role,org.id,containssub", new QFilter[]{
                new QFilter("role", "in", keepSameRoles)
        });
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = Maps.newHashMapWithExpectedSize(keepSameRoles.size());
        // Each requested role is pre-seeded with an empty list, so a role with no configured rows
        // resolves to an empty list and gets no platform or HR user-role rows.
        keepSameRoles.forEach(keepRoleId -> roleOrgRangeMap.put(keepRoleId, Lists.newArrayListWithExpectedSize(16)));

        for (DynamicObject roleBuDyna : roleBuDynaArr) {
            String roleId = roleBuDyna.getString("role");
            OrgRangeBean orgRangeBean = new OrgRangeBean(roleBuDyna.getLong("hrbucafunc"),
                    roleBuDyna.getLong("org.id"), roleBuDyna.getBoolean("containssub"));
            // The query filter restricts rows to the seeded roles, so this lookup finds an
            // existing list.
            roleOrgRangeMap.get(roleId).add(orgRangeBean);
        }

        /*-- 转换 end --*/

        /*--最终分配结果存储map start --*/
        Map<Integer, List<OrgRangeBean>> userOrgRangeMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            List<OrgRangeBean> userOrgRanges = Lists.newArrayListWithExpectedSize(16);

            //自定义数据权限时，从buca中取值
            if (param.isCustomData()) {
                // Example: capability 7 with org map {10: true, 11: false} yields the ranges (7,
                // 10, include sub) and (7, 11, no sub).
                Map<Long, UserBucaPermDataParam> bucaPermData = param.getDataRangeParam().getBucaPermData();
                for (UserBucaPermDataParam bucaPermDataParam : bucaPermData.values()) {
                    Long bucaId = bucaPermDataParam.getBucaId();
                    for (Map.Entry<Long, Boolean> orgEntry : bucaPermDataParam.getOrgInfos().entrySet()) {
                        OrgRangeBean orgRangeBean = new OrgRangeBean(bucaId, orgEntry.getKey(), orgEntry.getValue());
                        userOrgRanges.add(orgRangeBean);
                    }
                }

            } else {
                // Params sharing a role receive the same list instance, not a copy, so downstream
                // code must not modify it.
                userOrgRanges = roleOrgRangeMap.get(param.getRoleId());
            }
            userOrgRangeMap.put(idx, userOrgRanges);
        }
        /*--最终分配结果存储map end --*/

        return userOrgRangeMap;
    }

    /**
     * One relation header per param, using the id generated for its index. The custom flag is
     * stored as "1" or "0", and creator and modifier both take the param's creator id with one
     * shared timestamp.
     */
    private static void saveToUserRoleRelat(List<UserRoleAssignParam> userRoleAssignParams,
                                            Map<Integer, Long> userRoleRelatIdMap,
                                            Map<Long, Long> permFileUserMap,
                                            boolean enableValidateTime) {
        DynamicObjectCollection userRoleRelatColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long permFileId = param.getPermFileId();
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);

            DynamicObject userRoleRelatDyna = USER_ROLE_RELAT_HELPER.generateEmptyDynamicObject();
            userRoleRelatDyna.set("id", userRoleRelatId);
            userRoleRelatDyna.set("permfile", permFileId);
            userRoleRelatDyna.set("user", permFileUserMap.get(permFileId));
            userRoleRelatDyna.set("role", param.getRoleId());
            userRoleRelatDyna.set("customenable", param.isCustomData() ? "1" : "0");
            // Validity dates are stored only when validity time is enabled, matching the platform
            // rows.
            if (enableValidateTime) {
                //时间维度的开启的情况下走以下逻辑
                userRoleRelatDyna.set("validstart", param.getValidStart());
                userRoleRelatDyna.set("validend", param.getValidEnd());
            }
            Date now = new Date();
            userRoleRelatDyna.set("createtime", now);
            userRoleRelatDyna.set("creator", param.getCreatorId());

            userRoleRelatDyna.set("modifytime", now);
            userRoleRelatDyna.set("modifier", param.getCreatorId());
            userRoleRelatDyna.set("assigntype", param.getAssignType());
            userRoleRelatDyna.set("scheme", param.getSchemeId());

            userRoleRelatColl.add(userRoleRelatDyna);
        }
        USER_ROLE_RELAT_HELPER.save(userRoleRelatColl);
    }

    /**
     * Within one param, field permissions are grouped by app and entity, so two fields of the same
     * entity give one header with two entry rows. The grouping map is per param, so the same
     * entity in two params still gives two headers.
     */
    private static void saveToUserField(List<UserRoleAssignParam> userRoleAssignParams,
                                        Map<Integer, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userFieldColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            List<EntityFieldPermParam> fieldPermParams = param.getDataRangeParam().getFieldPermParams();
            if (CollectionUtils.isNotEmpty(fieldPermParams)) {
                // Created only when the param has field permissions, so params without them add
                // nothing.
                Map<String, DynamicObject> entityFieldDynaMap = Maps.newHashMapWithExpectedSize(16);
                Date now = new Date();
                for (EntityFieldPermParam userFieldParam : fieldPermParams) {
                    String key = joinToKey(userFieldParam.getAppId(), userFieldParam.getEntityNumber());
                    DynamicObject entityFieldDyna = entityFieldDynaMap.get(key);
                    if (Objects.isNull(entityFieldDyna)) {
                        entityFieldDyna = USER_FIELD_HELPER.generateEmptyDynamicObject();
                        entityFieldDyna.set("userrolerealt", userRoleRelatId);
                        entityFieldDyna.set("app", userFieldParam.getAppId());
                        entityFieldDyna.set("entitytype", userFieldParam.getEntityNumber());
                        entityFieldDyna.set("createtime", now);
                        entityFieldDyna.set("creator", param.getCreatorId());
                        entityFieldDyna.set("modifytime", now);
                        entityFieldDyna.set("modifier", param.getCreatorId());

                        entityFieldDynaMap.put(key, entityFieldDyna);
                        userFieldColl.add(entityFieldDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityFieldDyna.getDynamicObjectCollection("entryentity");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    entryRow.set("fieldname", userFieldParam.getPropKey());
                    // The stored flags are the negation of the input. For example, canRead true
                    // and canWrite false store isbanread false and isbanwrite true.
                    entryRow.set("isbanread", !userFieldParam.isCanRead());
                    entryRow.set("isbanwrite", !userFieldParam.isCanWrite());
                }
            }
        }
        USER_FIELD_HELPER.save(userFieldColl);
    }

    /**
     * Groups a param's rules by app and entity into headers. Object data rules go to one entry
     * table and base data rules to another, saved for all params in one call.
     */
    private static void saveToUserDataRule(List<UserRoleAssignParam> userRoleAssignParams,
                                           Map<Integer, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userDataRuleColl = new DynamicObjectCollection();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            List<EntityDataRuleParam> dataRuleParams = param.getDataRangeParam().getDataRuleParams();
            List<EntityBdDataRuleParam> bdDataRuleParams = param.getDataRangeParam().getBdDataRuleParams(); //基础数据对象的数据权限规则
            // Declared outside both loops, so an entity that has both kinds of rule shares one
            // header holding both entry tables.
            Map<String, DynamicObject> entityDataRuleDynaMap = Maps.newHashMapWithExpectedSize(16);
            Date now = new Date();
            if (CollectionUtils.isNotEmpty(dataRuleParams)) {
                for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
                    String key = joinToKey(dataRuleParam.getAppId(), dataRuleParam.getEntityNumber());
                    DynamicObject entityDataRuleDyna = entityDataRuleDynaMap.get(key);
                    if (Objects.isNull(entityDataRuleDyna)) {
                        entityDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();
                        entityDataRuleDyna.set("userrolerelate", userRoleRelatId);
                        entityDataRuleDyna.set("app", dataRuleParam.getAppId());
                        entityDataRuleDyna.set("entitytype", dataRuleParam.getEntityNumber());
                        entityDataRuleDyna.set("createdatefield", now);
                        entityDataRuleDyna.set("createrfield", param.getCreatorId());
                        entityDataRuleDyna.set("modifierfield", now);
                        entityDataRuleDyna.set("modifierfield", param.getCreatorId());

                        entityDataRuleDynaMap.put(key, entityDataRuleDyna);
                        userDataRuleColl.add(entityDataRuleDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityDataRuleDyna.getDynamicObjectCollection("dataruleentry");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    entryRow.set("permitem", dataRuleParam.getPermItemId());
                    entryRow.set("datarule", dataRuleParam.getDataRuleId());
                }
            }

            // A header created in the first loop is reused here when the app and entity match, so
            // only the base data entry row is added.
            if (CollectionUtils.isNotEmpty(bdDataRuleParams)) {
                for (EntityBdDataRuleParam bdDataRuleParam : bdDataRuleParams) {
                    String key = joinToKey(bdDataRuleParam.getAppId(), bdDataRuleParam.getEntityNumber());
                    DynamicObject entityDataRuleDyna = entityDataRuleDynaMap.get(key);
                    if (Objects.isNull(entityDataRuleDyna)) {
                        entityDataRuleDyna = USER_DATARULE_HELPER.generateEmptyDynamicObject();
                        entityDataRuleDyna.set("userrolerelate", userRoleRelatId);
                        entityDataRuleDyna.set("app", bdDataRuleParam.getAppId());
                        entityDataRuleDyna.set("entitytype", bdDataRuleParam.getEntityNumber());
                        entityDataRuleDyna.set("createdatefield", now);
                        entityDataRuleDyna.set("createrfield", param.getCreatorId());
                        entityDataRuleDyna.set("modifierfield", now);
                        entityDataRuleDyna.set("modifierfield", param.getCreatorId());

                        entityDataRuleDynaMap.put(key, entityDataRuleDyna);
                        userDataRuleColl.add(entityDataRuleDyna);
                    }
                    DynamicObjectCollection dataRuleEntryColl = entityDataRuleDyna.getDynamicObjectCollection("bddataruleentry");
                    DynamicObject entryRow = dataRuleEntryColl.addNew();
                    entryRow.set("propkey", bdDataRuleParam.getPropKey());
                    entryRow.set("propentnum", bdDataRuleParam.getPropEntityNumber());
                    entryRow.set("bddatarule", bdDataRuleParam.getDataRuleId());
                }
            }
        }
        USER_DATARULE_HELPER.save(userDataRuleColl);
    }


    /**
     * For each param with capability data, every dimension group under each capability becomes one
     * header, with one entry row per dimension value. Unlike the other save methods, it saves once
     * per param that has data rather than once for the batch.
     */
    private static void saveToUserDimGroup(List<UserRoleAssignParam> userRoleAssignParams,
                                           Map<Integer, Long> userRoleRelatIdMap) {
        Date now = new Date();
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            Long userRoleRelatId = userRoleRelatIdMap.get(idx);
            Map<Long, UserBucaPermDataParam> bucaPermDataMap = param.getDataRangeParam().getBucaPermData();
            // Params with null or empty capability data are skipped entirely, including the save
            // call.
            if (bucaPermDataMap == null || bucaPermDataMap.size() <= 0) {
                continue;
            }

            DynamicObjectCollection userRoleDimGrpColl = new DynamicObjectCollection();
            for (Map.Entry<Long, UserBucaPermDataParam> permDataEntry : bucaPermDataMap.entrySet()) {
                Long bucaId = permDataEntry.getKey();
                UserBucaPermDataParam permDataParam = permDataEntry.getValue();
                List<DimGroupParam> userDimGroupData = permDataParam.getUserDimGroupData();
                // A capability with no dimension groups contributes no header.
                if (CollectionUtils.isEmpty(userDimGroupData)) {
                    //为空不设置自定义维度
                    continue;
                }

                for (DimGroupParam userDimGroupDatum : userDimGroupData) {
                    DynamicObject userRoleDimGrp = USER_ROLE_DIMGRP_HELPER.generateEmptyDynamicObject();
                    userRoleDimGrp.set("userrolerelat", userRoleRelatId);
                    userRoleDimGrp.set("bucafunc", bucaId);
                    userRoleDimGrp.set("createtime", now);
                    userRoleDimGrp.set("creator", param.getCreatorId());
                    userRoleDimGrp.set("modifytime", now);
                    userRoleDimGrp.set("modifier", param.getCreatorId());

                    DynamicObjectCollection dimValueCollection = userRoleDimGrp.getDynamicObjectCollection("entry");
                    Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                    // Flattens dimension id to value list into rows. For example, dimension 3 with
                    // two values gives two rows that both carry dimension 3.
                    for (Map.Entry<Long, List<DimValueParam>> dimValueEntry : dimValuesMap.entrySet()) {
                        Long dimId = dimValueEntry.getKey();
                        for (DimValueParam dimValueParam : dimValueEntry.getValue()) {
                            DynamicObject row = dimValueCollection.addNew();
                            row.set("dimension", dimId);
                            row.set("isall", dimValueParam.isAll());
                            row.set("structproject", dimValueParam.getStructProject());
                            row.set("admincontainssub", dimValueParam.isAdminContainsSub());
                            row.set("containssub", dimValueParam.isContainsSub());
                            row.set("dimval", dimValueParam.getDimVal());
                            row.set("valtype", dimValueParam.getValType());
                            row.set("dynacond", dimValueParam.getDynaCondId());
                        }
                    }
                    userRoleDimGrpColl.add(userRoleDimGrp);
                }
            }
            USER_ROLE_DIMGRP_HELPER.save(userRoleDimGrpColl);
        }
    }

    /**
     * 构建idx到UserRoleRelat单据id的map
     *
     * @param userRoleAssignParams
     * @return idx到UserRoleRelat单据id的map
     */
    private static Map<Integer, Long> buildUserRoleRelatIdMap(List<UserRoleAssignParam> userRoleAssignParams) {
        Map<Integer, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(userRoleAssignParams.size());
        // One call allocates as many ids as there are params; the id at position idx belongs to
        // the param at idx.
        long[] relatIds = ORM.create().genLongIds("hrcs_userrolerelat", userRoleAssignParams.size());
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            param.setRelateId(relatIds[idx]);
            userRoleRelatIdMap.put(idx, relatIds[idx]);
        }
        return userRoleRelatIdMap;
    }

    /**
     * Collects keys in exactly the nested order the save methods use, then allocates one string id
     * per key in a single call. If one index holds two ranges with the same function and org,
     * their keys are equal and the map keeps the later id.
     */
    private static Map<String, String> buildSysUserRoleIdMap(List<UserRoleAssignParam> userRoleAssignParams,
                                                             Map<Integer, List<OrgRangeBean>> userOrgRangeMap) {
        List<String> sysUserRoleIdMapKeys = Lists.newArrayListWithExpectedSize(16);
        for (int idx = 0; idx < userRoleAssignParams.size(); idx++) {
            UserRoleAssignParam param = userRoleAssignParams.get(idx);
            param.getRoleId();
            List<OrgRangeBean> orgRangeBeans = userOrgRangeMap.get(idx);
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                String key = joinToKey(idx, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                sysUserRoleIdMapKeys.add(key);
            }
        }
        Map<String, String> sysUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMapKeys.size());
        String[] ids = ORM.create().genStringIds("perm_userrole", sysUserRoleIdMapKeys.size());
        for (int idx = 0; idx < sysUserRoleIdMapKeys.size(); idx++) {
            sysUserRoleIdMap.put(sysUserRoleIdMapKeys.get(idx), ids[idx]);
        }
        return sysUserRoleIdMap;
    }

    /**
     * Joins the arguments with underscores; for example, (3, 100, 200) gives "3_100_200" and no
     * arguments give "". The first argument is converted with toString, so a null there throws,
     * while a null later on is appended as "null".
     */
    private static String joinToKey(Object... objects) {
        StringBuilder sb = new StringBuilder();
        if (objects.length < 1) {
            return sb.toString();
        }

        sb.append(objects[0].toString());
        for (int idx = 1; idx < objects.length; idx++) {
            sb.append("_").append(objects[idx]);
        }
        return sb.toString();
    }
}
