/*
 * Finds which multi-select base-data fields of an entity the user's roles actually restrict. It
 * loads the user's role relations, then the rules that bind each role's dimensions to the entity's
 * properties. It keeps only rules whose property is a MulBasedataProp among the entity's fields. A
 * property is kept when either the roles' own data ranges or the relations' custom ranges hold
 * values for that rule's dimension. All lookups go through the cached helpers.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Multi-select base-data fields of an entity on which the user's roles set a data range.
 */
public class MultiBdCheckService {

    private MultiBdCheckService() {
    }

    /** The multi-select base-data fields of the entity whose dimension holds values in a range of the user's roles. */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum,
        Map<String, Object> customParam) {
        Set<String> result = Sets.newHashSet();
        List<UserRoleInfo> userRoles = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNum, null);
        // A user with no role relation has no rules at all, so the empty set is returned without
        // loading any metadata.
        if (userRoles.isEmpty()) {
            return result;
        }
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoles.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relatIds = userRoles.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds,
            appId, entityNum, funcId, null);
        Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        for (List<RoleRuleInfo> rules : roleDimPropRelat.values()) {
            for (RoleRuleInfo rule : rules) {
                // A propkey that is not among the entity's fields maps to null, which fails
                // instanceof, so such rules are skipped as well as single-select or plain fields.
                if (!(fields.get(rule.getPropkey()) instanceof MulBasedataProp)) {
                    continue;
                }
                Set<Long> dimIds = Sets.newHashSet(rule.getDimensionId());
                // The roles' own ranges are checked first; the relations' custom ranges are only
                // queried when the role level has no values for the dimension, because ||
                // short-circuits.
                if (hasValues(DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds)
                    .values(), rule.getDimensionId())
                    || hasValues(DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relatIds, funcId,
                        dimIds).values(), rule.getDimensionId())) {
                    result.add(rule.getPropkey());
                }
            }
        }
        return result;
    }

    /**
     * Returns true at the first group whose value list for dimId is present and non-empty; an
     * empty collection or groups lacking the dimension give false.
     */
    private static boolean hasValues(java.util.Collection<List<DimValueGroup>> groupLists, Long dimId) {
        for (List<DimValueGroup> groups : groupLists) {
            for (DimValueGroup group : groups) {
                if (group.getDimValuesMap().get(dimId) != null && !group.getDimValuesMap().get(dimId).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
