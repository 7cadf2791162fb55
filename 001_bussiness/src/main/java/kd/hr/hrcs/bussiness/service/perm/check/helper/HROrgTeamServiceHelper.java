/*
 * Works out which org-team ids a user may access for one entity, operation and field, grouped by
 * structure project id. It loads the user's roles and their dimension rules, filtered by call
 * source, and picks the org-team dimension. It then resolves each role's dimension values and each
 * user's custom-rule values, turning dynamic conditions into concrete values. Those values are
 * expanded into org ids per structure project within the given date range and merged across all
 * roles. It returns an unrestricted result early when there are no roles, no org-team dimension,
 * or a role without that dimension.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

public class HROrgTeamServiceHelper {


    private static final Log LOGGER = LogFactory.getLog(HROrgTeamServiceHelper.class);

    /**
     * 获取用户有权限的组织范围
     *
     * @param userId        当前操作用户
     * @param appId         应用id
     * @param entityNum     实体编码
     * @param permItemId    操作
     * @param propKey       字段
     * @param methodSource  调用来源方法
     * @param bsedTime      时间范围开始日期
     * @param bsledTime     时间范围结束日期
     * @return 授权完之后的组织id
     */
    public static AuthorizedOrgTeamResult calAuthorizedOrgTeamsResult(Long userId, String appId, String entityNum, String permItemId, String propKey, String methodSource, Date bsedTime, Date bsledTime) {
        // 根据当前登录用户，appId，实体编码，操作，得到具有的角色list
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo userRoleInfoList:{}", userRoleInfoList);

        // With no role granting this operation, the result is built with the flag true, which the
        // log message treats as returning everything.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResultWithSubInfo roleList is empty,return all.");
            return new AuthorizedOrgTeamResult(true);
        }

        // 根据实体编码，得到该实体的权限检查功能
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);

        // 去重并取出roleId
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());

        // Map<String, List<RoleRuleInfo>> <roleId,roleRuleInfo>
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, propKey);


        // 根据调用来源过滤维度授权范围
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);

        // 根据结构性质dimType得到维度id map<roleId, RoleRuleInfo>
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);

        // 目标维度id
        Long targetDimId = null;
        // No role maps to an org-team dimension, so the caller gets the allOrg result with no
        // restriction.
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleDimIdRelat is null,return all.");
            return AuthorizedOrgTeamResult.allOrg();
        }

        // 获取归属结构方案
        Map<Long, Long> structProjectMap = OrgTeamStructProjectServiceHelper.queryStructDependMapFromHaos(entityNum, propKey);

        // Every role must relate an org-team dimension, otherwise the whole result is
        // unrestricted. targetDimId keeps the id of whichever role the set yields last, and that
        // single id is used for all later lookups.
        for (String roleId : roleIds) {
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.info("HRDataPermService calAuthorizedOrgTeamsResult roleId:{}  donot relate dimension,return all.", roleId);
                return AuthorizedOrgTeamResult.allOrg();
            }
            targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
        }

        // 获取角色有权的组织维度id
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        // 用户自定义规则设置的组织id
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);

        // 当维度值是动态条件时，使用动态条件获取实际的维度值
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Both maps are converted with the same dynaCondMap and userId. Values given as dynamic
        // conditions are replaced by the ids they resolve to for this user.
        roleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, "long", dynaCondMap);
        userRoleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, "long", dynaCondMap);

        // 统计‘有权限’的组织范围 map<结构方案id，有权限的组织id的list>
        Map<Long, List<Long>> hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(16);
        // Seeding one empty list per structure project fixes the result's keys. mergeToResult only
        // appends under existing keys, so ids for projects outside structProjectMap are dropped.
        for (Long structProjectId : structProjectMap.keySet()) {
            hasPermOrgTeamMap.put(structProjectId, Lists.newArrayListWithExpectedSize(16));
        }

        // 检查流程
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // 维度范围 & 自定义规则
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                // 角色关联的组织
                List<DimValue> dimValues1 = roleDimValueMap.get(userRoleInfo.getRoleId());
                // When custom rules are enabled with intersection, role values and custom values
                // are both expanded. If either side has no values, the other side is used alone
                // instead of being intersected with nothing. For example, role values {A} with no
                // custom values yields A's orgs.
                Map<Long, Set<Long>> structValueMap1  = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues1, bsedTime, bsledTime);
                // 用户自定义关联的组织
                List<DimValue> dimValues2 = userRoleDimValueMap.get(userRoleInfo.getRelatId());
                Map<Long, Set<Long>> structValueMap2  = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues2, bsedTime, bsledTime);

                if (CollectionUtils.isEmpty(dimValues1)) {
                    mergeToResult(hasPermOrgTeamMap, structValueMap2);
                } else if (CollectionUtils.isEmpty(dimValues2)) {
                    mergeToResult(hasPermOrgTeamMap, structValueMap1);
                } else {
                    // Only projects in structProjectMap are intersected. A project with role orgs
                    // {1,2,3} and custom orgs {2,3,4} contributes {2,3}.
                    Map<Long, Set<Long>> intersectionResult = doIntersection(structProjectMap.keySet(), structValueMap1, structValueMap2);
                    mergeToResult(hasPermOrgTeamMap, intersectionResult);
                }
            } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()){
                // 用户自定义关联的组织
                List<DimValue> dimValues = userRoleDimValueMap.get(userRoleInfo.getRelatId());
                // Custom rules without intersection: only the user's custom values count, and the
                // role's own dimension values are ignored.
                Map<Long, Set<Long>> structValueMap  = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues, bsedTime, bsledTime);
                mergeToResult(hasPermOrgTeamMap, structValueMap);
            } else {
                // 角色关联的组织
                List<DimValue> dimValues = roleDimValueMap.get(userRoleInfo.getRoleId());
                // Custom rules disabled: only the role's dimension values count.
                Map<Long, Set<Long>> structValueMap  = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(structProjectMap, dimValues, bsedTime, bsledTime);
                mergeToResult(hasPermOrgTeamMap, structValueMap);
            }
        }

        // The flag false marks this as a restricted result. An id granted by several roles is
        // appended once per role, so a list may hold duplicates.
        return new AuthorizedOrgTeamResult(false, hasPermOrgTeamMap);
    }

    /**
     * 获取两个map中id的交集
     */
    private static Map<Long, Set<Long>> doIntersection(Set<Long> structIds, Map<Long, Set<Long>> map1, Map<Long, Set<Long>> map2) {
        // Result keys come from structIds, not from either map. A project missing from map1 maps
        // to an empty set.
        Map<Long, Set<Long>> intersectionResult = Maps.newHashMapWithExpectedSize(structIds.size());
        for (Long structId : structIds) {
            Set<Long> idLists1 = map1.get(structId);
            if (CollectionUtils.isEmpty(idLists1)) {
                intersectionResult.put(structId, Sets.newHashSetWithExpectedSize(0));
                continue;
            }
            // retainAll narrows map1's own set in place, so the sets in structValueMap1 are
            // changed and reused in the result. A project absent from map2 intersects with an
            // empty set and ends up empty.
            idLists1.retainAll(map2.getOrDefault(structId, Sets.newHashSet()));
            intersectionResult.put(structId, idLists1);
        }
        return intersectionResult;
    }

    /**
     * 合并方案
     */
    private static void mergeToResult(Map<Long, List<Long>> hasPermOrgTeamMap, Map<Long, Set<Long>> structValueMap) {
        // Appends each project's ids onto the accumulated list for that project. Empty or missing
        // sets in structValueMap leave the list unchanged.
        for(Map.Entry<Long, List<Long>> entry : hasPermOrgTeamMap.entrySet()) {
            Set<Long> set = structValueMap.get(entry.getKey());
            if (!CollectionUtils.isEmpty(set)) {
                entry.getValue().addAll(set);
            }
        }
    }

}
