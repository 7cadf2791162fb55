/*
 * Works out which structure projects a user may pick for an org-team field. It loads the user's
 * roles for the permission item and the check function id, then the rule relations of those roles
 * on the field, and gathers the org-team dimensions those rules use. It then reads each role's
 * value groups for those dimensions. The steps must run in that order because each lookup takes
 * the ids produced by the one before. Any role with no restriction ends the method at once with
 * the all-projects result. Otherwise the distinct non-zero project ids found are returned in
 * ascending order.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The org structure projects in which the user's roles grant org teams of an org field.
 */
public class HRUserStructProjectServiceHelper {

    private HRUserStructProjectServiceHelper() {
    }

    /**
     * The projects of the org-team values the user's roles grant on the field (propKey) for the
     * method (list or F7); all projects when the user has no role for the item, a role binds no
     * org-team dimension to the field, or a relation's range does not restrict it.
     */
    public static AuthorizedStructResult calUserStructProjects(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, String methodSource, Map<String, Object> customParam) {
        List<UserRoleInfo> userRoles = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNumber, permItemId);
        if (userRoles.isEmpty()) {
            return new AuthorizedStructResult(true, null);
        }
        // The same function id is passed to the rule lookup and to both value-group lookups, so
        // all three read data of one check function.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = userRoles.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds,
            appId, entityNumber, funcId, propKey);
        // The map is passed in and read again by the loop below, so whatever this call changes in
        // it for methodSource is what the scan sees.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        // Shared by every role: it ends as the union of the org-team dimensions of all roles, and
        // both value-group lookups are keyed by this union.
        Set<Long> dimIds = Sets.newHashSet();
        for (String roleId : roleIds) {
            // A rule counts as an org-team rule if either its dimension number is
            // DIM_ADMIN_ORG_TEAM or its dimension type is TYPE_ORG_TEAM.
            List<RoleRuleInfo> orgRules = roleDimPropRelat.get(roleId).stream()
                .filter(rule -> HRStringUtils.equals(DimQFilterHandlerFactory.DIM_ADMIN_ORG_TEAM, rule.getDimensionNumber())
                    || HRStringUtils.equals(DimQFilterHandlerFactory.TYPE_ORG_TEAM, rule.getDimensionType()))
                .collect(Collectors.toList());
            // The user's rights are the union over roles, so one role that does not limit the
            // field by org team already grants every project.
            if (orgRules.isEmpty()) {
                return new AuthorizedStructResult(true, null);
            }
            orgRules.forEach(rule -> dimIds.add(rule.getDimensionId()));
        }
        Map<String, List<DimValueGroup>> roleGroups = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(
            roleIds, funcId, dimIds);
        Map<Long, List<DimValueGroup>> userGroups = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(
            userRoles.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet()), funcId, dimIds);
        Set<Long> projects = new TreeSet<>();
        for (UserRoleInfo userRole : userRoles) {
            // Custom-data assignments read their own groups, keyed by relation id; the others
            // share the role's groups, keyed by role id. For example, role R given to the user
            // with customenable false reads roleGroups.get(R).
            List<DimValueGroup> groups = userRole.getCustomenable() ? userGroups.get(userRole.getRelatId())
                : roleGroups.get(userRole.getRoleId());
            // A role with no value group for these dimensions sets no bound, so the whole answer
            // becomes all projects.
            if (groups == null || groups.isEmpty()) {
                return new AuthorizedStructResult(true, null);
            }
            for (DimValueGroup group : groups) {
                for (Long dimId : dimIds) {
                    // dimIds spans every role's dimensions, so a group may hold values for only
                    // some of them; the missing ones are skipped.
                    List<DimValue> values = group.getDimValuesMap().get(dimId);
                    if (values == null) {
                        continue;
                    }
                    for (DimValue value : values) {
                        // One "all" value makes the union unbounded, so the projects gathered so
                        // far are discarded.
                        if (value.isAll()) {
                            return new AuthorizedStructResult(true, null);
                        }
                        // Null and zero ids name no project. Values with project ids 1010, 0 and
                        // 1010 add 1010 once, because the TreeSet drops the duplicate.
                        if (value.getStructProjectId() != null && value.getStructProjectId() != 0L) {
                            projects.add(value.getStructProjectId());
                        }
                    }
                }
            }
        }
        // The TreeSet is copied so the list keeps its ascending order. For example, ids gathered
        // as 1020 then 1010 come out as [1010, 1020].
        return new AuthorizedStructResult(false, new java.util.ArrayList<>(projects));
    }
}
