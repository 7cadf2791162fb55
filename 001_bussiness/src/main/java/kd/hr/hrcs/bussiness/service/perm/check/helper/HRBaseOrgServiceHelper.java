package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Org-team dimension of the roles: which rule of each role is on the org-team dimension and which
 * org values the roles and the user-role relations grant on it.
 */
public class HRBaseOrgServiceHelper {

    /**
     * Static helpers only; no instances.
     */
    private HRBaseOrgServiceHelper() {
    }

    /** Per role, its rule on an org-team dimension; roles without one are left out. */
    public static Map<String, RoleRuleInfo> getRoleOrgTeamDim(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        Map<String, RoleRuleInfo> result = Maps.newHashMap();
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            for (RoleRuleInfo rule : entry.getValue()) {
                if (HRStringUtils.equals(DimQFilterHandlerFactory.DIM_ADMIN_ORG_TEAM, rule.getDimensionNumber())
                    || HRStringUtils.equals(DimQFilterHandlerFactory.TYPE_ORG_TEAM, rule.getDimensionType())) {
                    result.put(entry.getKey(), rule);
                    // Only the first org-team rule of a role counts; any later ones are ignored.
                    break;
                }
            }
        }
        return result;
    }

    /** Per role of the user, the values its data range grants on the dimension (all groups). */
    public static Map<String, List<DimValue>> getRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId,
        String entityNum, Long dimId) {
        Set<String> roleIds = Sets.newHashSet();
        // Roles assigned through several relations are counted once.
        userRoleInfoList.forEach(info -> roleIds.add(info.getRoleId()));
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        return flatten(DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId,
            Sets.newHashSet(dimId)), dimId, roleIds);
    }

    /** Per user-role relation, the values its own data range grants on the dimension. */
    public static Map<Long, List<DimValue>> getUserRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId,
        String entityNum, Long dimId) {
        Set<Long> relatIds = Sets.newHashSet();
        userRoleInfoList.forEach(info -> relatIds.add(info.getRelatId()));
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        return flatten(DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relatIds, funcId,
            Sets.newHashSet(dimId)), dimId, relatIds);
    }

    /**
     * Every key gets a list, empty when it has no group or no values on dimId. Values from several
     * groups are joined in order, and duplicates are kept.
     */
    private static <K> Map<K, List<DimValue>> flatten(Map<K, List<DimValueGroup>> groups, Long dimId, Set<K> keys) {
        Map<K, List<DimValue>> result = Maps.newHashMapWithExpectedSize(keys.size());
        for (K key : keys) {
            List<DimValue> values = Lists.newArrayList();
            for (DimValueGroup group : groups.getOrDefault(key, Lists.newArrayList())) {
                values.addAll(group.getDimValuesMap().getOrDefault(dimId, Lists.newArrayList()));
            }
            result.put(key, values);
        }
        return result;
    }
}
