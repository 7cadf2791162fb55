/*
 * Works out which administrative organizations a user may access for an app, entity and business
 * operation. It reads the user's roles, each role's dimension rule, and the role-level and
 * per-assignment dimension values, then keeps only values on the structure projects named in
 * customParam. getAuthorizedAdminOrgArraysWithSubInfo builds raw (org, includes-subordinates)
 * entries per project, using role data, per-assignment data or their intersection as each
 * assignment is configured. getAuthorizedAdminOrgsWithSubInfoTrimRepeated drops entries covered by
 * a broader one, and getAuthorizedAdminOrgs expands what remains into org team ids for the given
 * date range. Current-version long structure numbers drive the containment checks and the
 * trimming.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Holds only static helpers; the logger is the only shared field.
 */
@ExcludeFromJacocoGeneratedReport
public class HRAdminOrgServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HRAdminOrgServiceHelper.class);


    /**
     * 获取当前用户管理范围内的行政组织团队
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNum    实体编码
     * @param permItemId   业务操作
     * @param propKey      行政组织维度属性key
     * @param methodSource 方法来源，用于过滤维度授权范围
     * @param customParam  条件参数，其中
     *                     hr_dataperm_bsedtime(结果获取行政组织团队时使用), hr_dataperm_bsledtime(结果获取行政组织团队时使用)
     * @return 是否拥有全部权限以及有权限的行政组织团队
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNum, String permItemId,
                                                             String propKey, String methodSource, Map<String, Object> customParam) {
        // The result is already trimmed, so each kept entry is either a subtree root or a single
        // org not covered by another entry in the same project.
        AuthorizedOrgResultWithSub resultWithSub = getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId, entityNum, permItemId, propKey, methodSource, customParam);
        if (resultWithSub.isHasAllOrgPerm()) {
            return AuthorizedOrgResult.allOrg();
        }
        // Map.get gives null for a missing key, so an absent date reaches getAuthorizedOrgTeams as
        // null.
        Date bsedTime = (Date)customParam.get("hr_dataperm_bsedtime");
        Date bsledTime = (Date)customParam.get("hr_dataperm_bsledtime");
        // 2.取行政组织隶属的项目
        List<Long> structFromParam = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);
        // 3.每个项目的有权限行政组织都包含根节点且包含子节点，则返回全部
        if (isContainRootAndSub(structFromParam, resultWithSub.getHasPermOrgsWithSub())) {
            // Every requested project has its root org granted with subordinates, so the whole
            // tree is visible and no per-team expansion or dependency lookup is needed.
            return AuthorizedOrgResult.allOrg();
        }
        // 4.查询项目的依赖项目
        Map<Long, Long> structDependMap = OrgTeamStructProjectServiceHelper.queryDependStructProject(structFromParam);
        // 5.取有权限的行政组织团队
        Set<Long> hasPermOrgIds = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(structDependMap,
                convertOrgToDimVal(resultWithSub.getHasPermOrgsWithSub()), bsedTime, bsledTime);
        // A null expansion is turned into an empty list, so callers get "not all orgs, none
        // permitted" instead of a null list.
        if (hasPermOrgIds == null) {
            return new AuthorizedOrgResult(false, Lists.newArrayListWithExpectedSize(0));
        }
        // List order follows the iteration order of the returned set.
        return new AuthorizedOrgResult(false, Lists.newArrayList(hasPermOrgIds));
    }

    /**
     * Builds one DimValue per entry, carrying the org id as a string, the includes-subordinates
     * flag and the project id; the other two flags are passed as false. A null or empty input
     * gives an empty list.
     */
    private static List<DimValue> convertOrgToDimVal(List<OrgSubInfo> orgInfos) {
        if (CollectionUtils.isEmpty(orgInfos)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(orgInfos.size());
        for (OrgSubInfo orgSubInfo : orgInfos) {
            DimValue dimValue = new DimValue(false, orgSubInfo.getOrgId().toString(), orgSubInfo.isContainsSub(), false);
            dimValue.setStructProjectId(orgSubInfo.getStructProjectId());
            dimValues.add(dimValue);
        }
        return dimValues;
    }

    /**
     * 获取当前用户管理范围内的行政组织和是否包含下级
     * 返回结果示例：
     * false,[(A,false),(B,false),(C,true)]
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNum    实体编码
     * @param permItemId   业务操作
     * @param propKey      行政组织维度属性key
     * @param methodSource 方法来源，用于过滤维度授权范围
     * @param customParam  附加属性，用于获取行政组织隶属的项目
     * @return 是否拥有全部权限以及有权限的行政组织和是否包含下级
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgArraysWithSubInfo(Long userId, String appId, String entityNum, String permItemId,
                                                                                    String propKey, String methodSource, Map<String, Object> customParam) {
        // 查询用户角色信息
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        LOGGER.info("HRDataPermService getAuthorizedAdminOrgs userRoleInfoList:{}", userRoleInfoList);
        // 用户无角色信息，返回全部权限
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roleList is empty,return all.");
            // A user with no roles for this app, entity and operation is treated as unrestricted.
            return new AuthorizedOrgResultWithSub(true);
        }
        // 权限维度相关查询
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        // Collecting into a set removes a role assigned more than once, but it also makes
        // iteration order independent of userRoleInfoList.
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, propKey);
        // The return value is not used; the call is made for its effect on roleDimPropRelat before
        // the per-role rule is chosen.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);

        // Reduces the rules to at most one org-team dimension rule per role id.
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);

        // 维度无内容，返回全部权限
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roldDimIdRelat is null,return all.");
            // No role has an org-team dimension rule, so nothing restricts the user.
            return AuthorizedOrgResultWithSub.allOrg();
        }

        Long targetDimId = null;
        // 根据用户的每个角色获取维度配置，然后取维度配置的维度标识
        for (String roleId : roleIds) {
            // A single role with no dimension rule grants everything, since roles add up. When
            // roles carry different dimension ids, the one kept is from whichever role the set
            // yields last.
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roleId:{}  donot relate dimension,return all.", roleId);
                return AuthorizedOrgResultWithSub.allOrg();
            } else {
                // 使用最后一个角色的值
                targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
            }
        }

        // 行政组织隶属的项目Id
        List<Long> adminStructProjectIds = PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey);

        // 角色维度所有行政组织
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        // The role map is keyed by role id; this one is keyed by the assignment's relation id,
        // matching the getRelatId lookup below.
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);

        // 行政组织根据项目进行过滤
        pickRoleAdminOrgData(roleDimValueMap, adminStructProjectIds);
        // Both maps are filtered in place, so values on projects outside customParam are gone
        // before dynamic conversion and the long number query.
        pickUserAdminOrgData(userRoleDimValueMap, adminStructProjectIds);

        // 动态管理范围转换
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        // Dynamic scope conditions are resolved for this user, and the converted maps replace the
        // originals; "long" is passed as the value type.
        roleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, roleDimValueMap, "long", dynaCondMap);
        userRoleDimValueMap = DynaCondConverter.dimDynaCondConvert(userId, userRoleDimValueMap, "long", dynaCondMap);

        // 查询行政组织长编码
        Map<String, DynamicObject> structLongNumberMap = queryStructLongNumberByStructAndIds(roleDimValueMap, userRoleDimValueMap);

        // 格式转换
        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        // Each role assignment adds entries for each requested project, so the list can hold
        // duplicates and nested entries until the trim step.
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            boolean isRoleAll = false;
            // A role left with no values counts as role-side unrestricted, but only the
            // intersection branch uses this; the plain role branch adds nothing for such a role.
            if (CollectionUtils.isEmpty(roleDimValueMap.get(userRoleInfo.getRoleId()))) {
                isRoleAll = true;
            }

            // An empty project list adds nothing, so the result is "not all orgs" with an empty
            // list.
            for (Long structId : adminStructProjectIds) {
                // 如果启用个性化的数据范围，且和角色数据范围交集，则相当于用角色配置的行政组织和人员角色维度配置的行政组织取交集
                if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                    List<OrgSubInfo> roleOrgs = dim2OrgSubInfos(roleDimValueMap.get(userRoleInfo.getRoleId()), structLongNumberMap, structId);
                    List<OrgSubInfo> userOrgs = dim2OrgSubInfos(userRoleDimValueMap.get(userRoleInfo.getRelatId()), structLongNumberMap, structId);
                    // Intersecting with an unrestricted role leaves the assignment's own orgs
                    // unchanged.
                    if (isRoleAll) {
                        resultWithSub.addAll(userOrgs);
                    } else if (CollectionUtils.isEmpty(roleOrgs) || CollectionUtils.isEmpty(userOrgs)) {
                        // An empty side makes the intersection empty, so this assignment adds
                        // nothing for this project.
                        continue;
                    } else {
                        resultWithSub.addAll(adminOrgIntersect(roleOrgs, userOrgs));
                    }
                } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                    // 启用个性化的数据范围且不取交集时，使用人员角色维度配置的行政组织
                    resultWithSub.addAll(dim2OrgSubInfos(userRoleDimValueMap.get(userRoleInfo.getRelatId()), structLongNumberMap, structId));
                } else {
                    // Without a per-assignment scope, only the role-level orgs count.
                    resultWithSub.addAll(dim2OrgSubInfos(roleDimValueMap.get(userRoleInfo.getRoleId()), structLongNumberMap, structId));
                }
            }
        }
        // Entries are not deduplicated here; callers needing a minimal set use the TrimRepeated
        // variant.
        return new AuthorizedOrgResultWithSub(false, resultWithSub);
    }

    /**
     * Same as getAuthorizedAdminOrgArraysWithSubInfo, but within each project it removes repeated
     * entries and entries already covered by a subtree entry.
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfoTrimRepeated(Long userId, String appId, String entityNum, String permItemId,
                                                                                           String propKey, String methodSource, Map<String, Object> customParam){
        AuthorizedOrgResultWithSub resultWithSub = getAuthorizedAdminOrgArraysWithSubInfo(userId,appId,entityNum,permItemId,propKey,methodSource,customParam);
        if(resultWithSub.isHasAllOrgPerm()){
            return resultWithSub;
        }
        // Trimming groups by project, so the output order across projects may differ from the raw
        // order.
        List<OrgSubInfo> resultWithSubNoRepeated = trimRepeatedSubOrg(resultWithSub.getHasPermOrgsWithSub());
        return new AuthorizedOrgResultWithSub(false, resultWithSubNoRepeated);
    }

    /**
     * Keeps each role entry covered by some user entry and each user entry covered by some role
     * entry, so the narrower side of every overlap survives. Example: role (A!1, sub) and user (A,
     * sub) give only (A!1, sub), since A!1 sits under A but A is not under A!1. Equal entries on
     * both sides are kept twice and left for trimming.
     */
    private static List<OrgSubInfo> adminOrgIntersect(List<OrgSubInfo> roleOrgs, List<OrgSubInfo> userOrgs) {
        if (CollectionUtils.isEmpty(roleOrgs) || CollectionUtils.isEmpty(userOrgs)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(16);
        for (OrgSubInfo roleInfo : roleOrgs) {
            if (isContainInList(roleInfo, userOrgs)) {
                result.add(roleInfo);
            }
        }
        for (OrgSubInfo userInfo : userOrgs) {
            if (isContainInList(userInfo, roleOrgs)) {
                result.add(userInfo);
            }
        }
        return result;
    }


    /**
     * Long structure numbers are paths joined by "!". The target is covered when a listed entry
     * has the same number and either the target is a single org or both include subordinates, or
     * when a listed entry includes subordinates and the target's number starts with its number
     * plus "!". Example: (A!1!2, single) is covered by (A!1, sub); (A, sub) is not covered by (A,
     * single).
     */
    private static boolean isContainInList(OrgSubInfo targetRoleInfo, List<OrgSubInfo> orgInfos) {
        String longNumber = targetRoleInfo.getLongStructNumber();
        for (OrgSubInfo orgInfo : orgInfos) {
            if (!targetRoleInfo.isContainsSub() && HRStringUtils.equals(longNumber, orgInfo.getLongStructNumber())) {
                return true;
            }
            // 自身相同，且有子节点
            if (targetRoleInfo.isContainsSub() && HRStringUtils.equals(longNumber, orgInfo.getLongStructNumber()) && orgInfo.isContainsSub()) {
                return true;
            }
            // 有子节点，且为子节点
            if (orgInfo.isContainsSub() && longNumber.startsWith(orgInfo.getLongStructNumber() + "!")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups all numeric dimension values by project, then queries the current admin org structure
     * rows for each (project, org team) pair. It returns rows keyed as "projectId_orgId", the same
     * key dim2OrgSubInfos uses for lookup.
     */
    private static Map<String, DynamicObject> queryStructLongNumberByStructAndIds(Map<String, List<DimValue>> roleDimValueMap, Map<Long, List<DimValue>> userRoleDimValueMap) {
        Map<Long, List<Long>> structOrgsMap = Maps.newHashMapWithExpectedSize(16);
        List<List<DimValue>> allDimValLists = Lists.newArrayListWithExpectedSize(16);
        // 将角色维度和用户角色维度值合并
        allDimValLists.addAll(roleDimValueMap.values());
        allDimValLists.addAll(userRoleDimValueMap.values());
        for (List<DimValue> dimValues : allDimValLists) {
            for (DimValue dimVal : dimValues) {
                List<Long> structOrgs = structOrgsMap.get(dimVal.getStructProjectId());
                if (structOrgs == null) {
                    structOrgs = Lists.newArrayListWithExpectedSize(16);
                    structOrgsMap.put(dimVal.getStructProjectId(), structOrgs);
                }
                // A value that is not a number is logged and left out of the query, while its
                // project key has already been added to the map.
                try {
                    structOrgs.add(Long.parseLong(dimVal.getDimVal()));
                } catch (Exception ex) {
                    LOGGER.info("HRDataPermService queryStructLongNumberByStructAndIds dimval cannnot convert to long.dimVal={}", dimVal);
                }
            }
        }
        QFilter resultQfilter = null;
        for (Map.Entry<Long, List<Long>> entry : structOrgsMap.entrySet()) {
            // Each project gets its own "project = p AND orgteam in ids" clause, so an org id is
            // matched only in its own project, and the clauses are then combined with OR.
            QFilter singleStructQFilter = new QFilter("structproject.id", "=", entry.getKey()).and("orgteam.id", "in", entry.getValue()
            );
            if (resultQfilter == null) {
                resultQfilter = singleStructQFilter;
            } else {
                resultQfilter.or(singleStructQFilter);
            }
        }
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        // The aliases structnumber, id and structid are the names read back below and in
        // dim2OrgSubInfos.
        DynamicObjectCollection dynoCollection = HRBaseDaoFactory.getInstance("haos_adminorgstructure").queryColl("structlongnumber,orgteam.structnumber structnumber,orgteam.id id,structproject.id structid",
                new QFilter[]{resultQfilter, currentFilter}, null);
        Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(dynoCollection.size());
        for (DynamicObject dyno : dynoCollection) {
            result.put(dyno.getLong("structid") + "_" + dyno.getLong("id"), dyno);
        }
        return result;
    }

    /**
     * 按项目分组后去除子集合，保留父集合
     * (A,false),(A,true),(B,false),(B,true),(A-1,false) 处理后返回
     * (A,true)(B,true)
     *
     * @param orgList 所有项目的数据
     * @return 去重后的数据
     */
    private static List<OrgSubInfo> trimRepeatedSubOrg(List<OrgSubInfo> orgList) {
        // A null or empty input is returned as given.
        if (CollectionUtils.isEmpty(orgList)) {
            return orgList;
        }
        // Entries are grouped by project because long numbers and containment only make sense
        // inside one project.
        Map<Long, List<OrgSubInfo>> map = Maps.newHashMapWithExpectedSize(16);
        for (OrgSubInfo orgInfo : orgList) {
            List<OrgSubInfo> orgInfos = map.get(orgInfo.getStructProjectId());
            if (orgInfos == null) {
                orgInfos = Lists.newArrayListWithExpectedSize(16);
                map.put(orgInfo.getStructProjectId(), orgInfos);
            }
            orgInfos.add(orgInfo);
        }
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(orgList.size());
        // Groups are emitted in HashMap iteration order, not input order.
        for (Map.Entry<Long, List<OrgSubInfo>> entry : map.entrySet()) {
            result.addAll(trimRepeatedSubOrgSingleStruct(entry.getValue()));
        }
        return result;
    }

    /**
     * 去除子集合，保留父集合
     * (A,false),(A,true),(B,false),(B,true),(A-1,false) 处理后返回
     * (A,true)(B,true)
     *
     * @param orgList 单项目的所有数据
     * @return 去重后的数据
     */
    private static List<OrgSubInfo> trimRepeatedSubOrgSingleStruct(List<OrgSubInfo> orgList) {
        if (CollectionUtils.isEmpty(orgList)) {
            return orgList;
        }
        // Sorts the group in place by long number, and for equal numbers puts
        // includes-subordinates first. A prefix sorts before longer strings, so an ancestor
        // precedes its descendants. Example: (A,false),(A!1,false),(A,true) becomes
        // (A,true),(A,false),(A!1,false).
        Collections.sort(orgList, (org1, org2) -> {
            int structNumberResult = org1.getLongStructNumber().compareTo(org2.getLongStructNumber());
            if (structNumberResult != 0) {
                return structNumberResult;
            } else if (Objects.equals(org1.isContainsSub(), org2.isContainsSub())) {
                return 0;
            } else {
                // String比较时短的字符串在长字符串前，因此添加自己，是否包含下级时，保证true在false前即可
                return org1.isContainsSub() ? -1 : 1;
            }
        });

        List<OrgSubInfo> parentOrgList = Lists.newArrayList();
        List<OrgSubInfo> result = Lists.newArrayList();
        // Walking the sorted list keeps an entry unless the same org with the same flag is already
        // kept, or its long number starts with a kept subtree root's number. Only subtree entries
        // become parents. With the documented input, (A,true) and (B,true) are kept and the rest
        // are dropped.
        for (OrgSubInfo org : orgList) {
            if (isInResult(result, org)) {
                continue;
            } else if (isContained(parentOrgList, org)) {
                continue;
            } else {
                result.add(org);
                if (org.isContainsSub()) {
                    parentOrgList.add(org);
                }
            }
        }
        return result;
    }

    //检查当前的targetOrg是否已存在与目标的列表中
    private static boolean isInResult(List<OrgSubInfo> orgList, OrgSubInfo targetOrg) {
        // Matches on org id and flag only; this is enough because each call sees a single
        // project's entries.
        for (OrgSubInfo org : orgList) {
            if (targetOrg.getOrgId().equals(org.getOrgId()) &&
                    targetOrg.isContainsSub() == org.isContainsSub()) {
                return true;
            }
        }
        return false;
    }

    //检查当前的targetOrg是否已包含在当前的列表中
    private static boolean isContained(List<OrgSubInfo> parentOrgList, OrgSubInfo targetOrg) {
        // No kept subtree yet, so nothing can be covered.
        if (CollectionUtils.isEmpty(parentOrgList)) {
            return false;
        }
        for (OrgSubInfo parentOrg : parentOrgList) {
            // A plain prefix check on the long number; the same org's single entry is covered by
            // its own subtree entry because the numbers are equal.
            if (targetOrg.getLongStructNumber().startsWith(parentOrg.getLongStructNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保留角色维度数据在目标项目上的数据
     *
     * @param roleDimValueMap        维度数据
     * @param targetStructProjectIds 行政组织隶属的项目
     */
    private static void pickRoleAdminOrgData(Map<String, List<DimValue>> roleDimValueMap, List<Long> targetStructProjectIds) {
        // Rewrites each role's list in place, keeping only values whose project id is in the
        // target list; values for other projects disappear for later steps.
        for (Map.Entry<String, List<DimValue>> entry : roleDimValueMap.entrySet()) {
            List<DimValue> adminDimValues = entry.getValue().stream().filter(dimValue -> targetStructProjectIds.contains(dimValue.getStructProjectId())).collect(Collectors.toList());
            roleDimValueMap.put(entry.getKey(), adminDimValues);
        }
    }

    /**
     * 保留用户角色维度数据在目标项目上的数据
     *
     * @param roleDimValueMap        维度数据
     * @param targetStructProjectIds 行政组织隶属的项目
     */
    private static void pickUserAdminOrgData(Map<Long, List<DimValue>> roleDimValueMap, List<Long> targetStructProjectIds) {
        // Same filtering for the per-assignment map, keyed by relation id instead of role id.
        for (Map.Entry<Long, List<DimValue>> entry : roleDimValueMap.entrySet()) {
            List<DimValue> adminDimValues = entry.getValue().stream().filter(dimValue -> targetStructProjectIds.contains(dimValue.getStructProjectId())).collect(Collectors.toList());
            roleDimValueMap.put(entry.getKey(), adminDimValues);
        }
    }

    /**
     * 行政组织维度转行政组织信息
     *
     * @param dimValues           维度信息
     * @param structLongNumberMap 项目id_组织id与长编码数据的映射
     * @param structId            对应的项目id
     * @return 行政组织信息
     */
    private static List<OrgSubInfo> dim2OrgSubInfos(List<DimValue> dimValues,
                                                    Map<String, DynamicObject> structLongNumberMap, Long structId) {
        // Turns the values belonging to one project into OrgSubInfo entries with long and
        // structure numbers; values of other projects are skipped. A null or empty input gives an
        // empty list.
        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimValues)) {
            return resultWithSub;
        }
        for (DimValue dimValue : dimValues) {
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                continue;
            }
            Long orgId = Long.parseLong(dimValue.getDimVal());
            // Org id 0 is kept without a lookup, with empty numbers and the given project id.
            if (Objects.equals(orgId, 0L)) {
                OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
                // 组织id为0时，长编码和结构编码设置为空
                orgSubInfo.setLongStructNumber("");
                orgSubInfo.setStructNumber("");
                orgSubInfo.setStructProjectId(structId);
                resultWithSub.add(orgSubInfo);
                continue;
            }
            // Key format "projectId_orgId" matches the keys built in
            // queryStructLongNumberByStructAndIds.
            DynamicObject dyno = structLongNumberMap.get(structId + "_" + orgId);
            // Orgs with no current structure row in this project, or with an empty long number,
            // are dropped, because containment checks need the number.
            if (Objects.isNull(dyno) || HRStringUtils.isEmpty(dyno.getString("structlongnumber"))) {
                continue;
            }
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
            orgSubInfo.setLongStructNumber(dyno.getString("structlongnumber"));
            orgSubInfo.setStructNumber(dyno.getString("structnumber"));
            orgSubInfo.setStructProjectId(structId);
            resultWithSub.add(orgSubInfo);
        }
        return resultWithSub;
    }

    /**
     * No entries means not everything. Otherwise every requested project must have its root org
     * granted with subordinates; with no requested projects the loop does not run and the answer
     * is true.
     */
    private static boolean isContainRootAndSub(List<Long> structFromParam, List<OrgSubInfo> hasPermOrgsWithSub) {
        if (CollectionUtils.isEmpty(hasPermOrgsWithSub)) {
            return false;
        }
        // 查询各项目的根组织
        Map<Long, Long> structRootMap = OrgTeamStructProjectServiceHelper.queryStructRootOrg(structFromParam);
        for (Long structProjectId : structFromParam) {
            if (!isSingleStructAll(structProjectId, structRootMap.get(structProjectId), hasPermOrgsWithSub)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when an entry for this project is the given root org and includes subordinates; a
     * single-org grant of the root is not enough.
     */
    private static boolean isSingleStructAll(Long structProjectId, Long rootOrgId, List<OrgSubInfo> hasPermOrgsWithSub) {
        for (OrgSubInfo orgSubInfo : hasPermOrgsWithSub) {
            if (Objects.equals(structProjectId, orgSubInfo.getStructProjectId())
                    && orgSubInfo.isContainsSub() && Objects.equals(orgSubInfo.getOrgId(), rootOrgId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 根据项目Id和组织id获取当前的长编码
     *
     * @param structOrgIdsGroup 项目id和组织id的映射
     * @return 项目id#组织id与长编码的映射
     */
    public static Map<String, String> queryCurStructLongNumberByStructAndOrgIds(Map<Long, List<Long>> structOrgIdsGroup) {
        // For each project, finds the current long structure number of the listed org teams and
        // returns them keyed as "projectId#orgId". It reads the admin structure first and then the
        // custom structure.
        QFilter structQfilter = null;
        for (Map.Entry<Long, List<Long>> entry : structOrgIdsGroup.entrySet()) {
            QFilter singleStructQfilter = new QFilter("structproject.id", "=", entry.getKey())
                    .and(new QFilter("orgteam.id", "in", entry.getValue()));
            if (structQfilter == null) {
                structQfilter = singleStructQfilter;
            } else {
                // The OR result is reassigned, so every project's clause ends up in the filter.
                structQfilter = structQfilter.or(singleStructQfilter);
            }
        }
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        // queryOriginalCollection keeps the dotted field names, which are the names read back in
        // the loop below.
        DynamicObjectCollection dynaCollection = orgHelper.queryOriginalCollection("structproject.id,orgteam.id,structlongnumber", new QFilter[]{structQfilter, currentFilter});
        Map<String, String> result = Maps.newHashMapWithExpectedSize(dynaCollection.size());
        for (DynamicObject dyna : dynaCollection) {
            result.put(dyna.getLong("structproject.id") + "#" + dyna.getLong("orgteam.id"), dyna.getString("structlongnumber"));
        }
        // Custom structure rows use the same filters and are put after the admin rows, so for a
        // key present in both the custom long number wins.
        HRBaseServiceHelper customOrgHelper = new HRBaseServiceHelper("haos_customotstruct");
        DynamicObjectCollection customOrgCollection = customOrgHelper.queryOriginalCollection("structproject.id,orgteam.id,structlongnumber", new QFilter[]{structQfilter, currentFilter});
        for (DynamicObject dyna : customOrgCollection) {
            result.put(dyna.getLong("structproject.id") + "#" + dyna.getLong("orgteam.id"), dyna.getString("structlongnumber"));
        }
        return result;
    }


}
