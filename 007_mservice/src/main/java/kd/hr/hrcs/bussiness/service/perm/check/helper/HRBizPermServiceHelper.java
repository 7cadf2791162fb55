/*
 * Answers data-permission questions for business apps: all admin orgs, the base data a user may
 * pick in a field, an entity's row rule, and the values of one dimension the user's roles grant.
 * Field picks and row rules delegate to PermCheckService, tagging customParam with caller "biz"
 * and source "f7" or "list". Both getEntityDimValue variants go through calUserDimValues. That
 * method merges role ranges and per-relation custom ranges, after dynamic conditions are resolved
 * for the user, into one value list. In that list, null means every value is granted.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Data permission answers for business apps: the admin orgs, the base data a user may pick in a
 * field, the data rule of an entity and the values of one dimension a user's roles grant.
 */
public class HRBizPermServiceHelper {

    private HRBizPermServiceHelper() {
    }

    /** Every admin org (haos_adminorghr), only the enabled ones when isEnabled is true. */
    public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
        // Boolean.TRUE.equals keeps a null isEnabled from unboxing; null or false leaves the
        // filter null, so no enable condition is added.
        QFilter filter = Boolean.TRUE.equals(isEnabled) ? new QFilter("enable", "=", "1") : null;
        return new HRBaseServiceHelper("haos_adminorghr").queryOriginalCollection("id", new QFilter[] {filter})
            .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The ids of the base data the user may pick in the field (propKey) of the entity. */
    public static List<Object> getAuthorizedF7Range(long userId, String appId, String entityNumber, String permItemId,
        String propKey) {
        // The field's base-data entity comes from the entity's property; when that is empty it is
        // taken from the dynamic form's field type instead.
        String propEntityNumber = EntityPropParser.getPropF7EntityNumber(entityNumber, propKey);
        if (HRStringUtils.isEmpty(propEntityNumber)) {
            propEntityNumber = DynamicFormHelper.getPropTypeFromDynamicForm(entityNumber, propKey);
        }
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(4);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "f7");
        customParam.put("propEntityNumberKey", propEntityNumber);
        // The resulting filter is applied to the base-data entity itself, so the query below
        // returns exactly the pickable rows; ids are kept as raw objects.
        QFilter f7Filter = PermCheckService.assembleUserPermFilter4BdProp(userId, appId, entityNumber, propEntityNumber,
            propKey, propKey, permItemId, customParam);
        return new HRBaseServiceHelper(propEntityNumber).queryOriginalCollection("id", new QFilter[] {f7Filter})
            .stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    /** The data rule of the entity's rows for the user (null: not restricted). */
    public static QFilter assembleUserEntryDataRuleQFilter(long userId, String appId, String entityNumber,
        String permItemId) {
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        return PermCheckService.assembleUserPermQFilter(userId, appId, entityNumber, permItemId, customParam);
    }

    /** The values of the dimension the user's roles that grant the permission item give on the entity. */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId,
        Long dimId) {
        List<UserRoleInfo> userRoles = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNumber, permItemId);
        // The map built by the overload holds only the key userId, so this get returns its single
        // result.
        return getEntityDimValue(userId, userRoles, appId, entityNumber, dimId).get(userId);
    }

    /** As getEntityDimValue, each value with whether its sub-values are granted too. */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber,
        String permItemId, Long dimId) {
        List<UserRoleInfo> userRoles = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNumber, permItemId);
        List<DimValue> values = calUserDimValues(userId, userRoles, appId, entityNumber, dimId);
        // A null value list means the user is not restricted on the dimension, so the result is
        // flagged as all values with no map.
        if (values == null) {
            return new DimValueResultWithSub(true, null);
        }
        Map<String, Boolean> valuesWithSub = new LinkedHashMap<>();
        for (DimValue value : values) {
            // The same value can come from several roles or groups; its sub-value flag is true if
            // any occurrence grants sub-values, e.g. "A" false then "A" true gives true. Insertion
            // order follows first appearance.
            valuesWithSub.merge(value.getDimVal(), value.isContainsSub(), Boolean::logicalOr);
        }
        return new DimValueResultWithSub(false, valuesWithSub);
    }

    /** The user's values of the dimension through the given role relations, keyed by the user. */
    public static Map<Long, DimValueResult> getEntityDimValue(Long userId, List<UserRoleInfo> userRoleInfoList,
        String appId, String entityNumber, Long dimId) {
        Map<Long, DimValueResult> result = Maps.newHashMapWithExpectedSize(1);
        List<DimValue> values = calUserDimValues(userId, userRoleInfoList, appId, entityNumber, dimId);
        // Repeated values collapse in the set; only the value text is kept, not the sub-value
        // flag.
        result.put(userId, values == null ? new DimValueResult(true)
            : new DimValueResult(false, values.stream().map(DimValue::getDimVal).collect(Collectors.toSet())));
        return result;
    }

    /**
     * The granted values of the dimension, null for all of them: no role relation, no role binding the
     * dimension to the entity, or a relation whose range does not restrict the dimension.
     */
    private static List<DimValue> calUserDimValues(Long userId, List<UserRoleInfo> userRoles, String appId,
        String entityNumber, Long dimId) {
        if (userRoles == null || userRoles.isEmpty()) {
            return null;
        }
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = userRoles.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds,
            appId, entityNumber, funcId, null);
        // The dimension counts as bound if any rule of any of the user's roles names it for this
        // entity; otherwise the user is not restricted on it.
        boolean isDimBound = roleDimPropRelat.values().stream().flatMap(List::stream)
            .anyMatch(rule -> dimId.equals(rule.getDimensionId()));
        if (!isDimBound) {
            return null;
        }
        Set<Long> dimIds = Sets.newHashSet(dimId);
        Set<Long> relatIds = userRoles.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        // The dimension's property type and the dynamic conditions let DynaCondConverter turn
        // condition-based values into concrete values for this user. Role groups come back keyed
        // by role id, and relation groups keyed by relation id.
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        Map<Long, DynamicObject> dynaCondMap = DynaCondConverter.getDynaCondMap();
        Map<String, List<DimValueGroup>> roleGroups = DynaCondConverter.groupDynaCondConvert(userId,
            DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds), dimPropType,
            dynaCondMap);
        Map<Long, List<DimValueGroup>> userGroups = DynaCondConverter.groupDynaCondConvert(userId,
            DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relatIds, funcId, dimIds), dimPropType,
            dynaCondMap);
        List<DimValue> result = Lists.newArrayList();
        for (UserRoleInfo userRole : userRoles) {
            List<DimValue> roleValues = groupValues(roleGroups.get(userRole.getRoleId()), dimId);
            List<DimValue> relatValues;
            // A relation with a custom range and intersection on grants only values common to its
            // role and its own range. A custom range without intersection replaces the role's
            // range. No custom range uses the role's range as is.
            if (userRole.getCustomenable() && userRole.isDataIntersection()) {
                relatValues = intersect(roleValues, groupValues(userGroups.get(userRole.getRelatId()), dimId));
            } else if (userRole.getCustomenable()) {
                relatValues = groupValues(userGroups.get(userRole.getRelatId()), dimId);
            } else {
                relatValues = roleValues;
            }
            // One unrestricted relation grants every value, so the whole answer becomes null.
            // Otherwise values are unioned across relations, e.g. [A] and [B,C] give [A,B,C].
            if (relatValues == null) {
                return null;
            }
            result.addAll(relatValues);
        }
        return result;
    }

    /** The values of the dimension in the groups; null when a group does not restrict it. */
    private static List<DimValue> groupValues(List<DimValueGroup> groups, Long dimId) {
        // No groups at all means no range is set, which is treated as unrestricted.
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        List<DimValue> result = Lists.newArrayList();
        for (DimValueGroup group : groups) {
            List<DimValue> values = group.getDimValuesMap().get(dimId);
            // A group that lacks the dimension, lists no value for it, or contains an "all" value
            // leaves the dimension open, so null is returned for the whole list.
            if (values == null || values.isEmpty() || values.stream().anyMatch(DimValue::isAll)) {
                return null;
            }
            result.addAll(values);
        }
        return result;
    }

    /**
     * Null stands for all values, so intersecting with it yields the other side. Otherwise the
     * user-side values matching a role value are kept, e.g. role [A,B] and user [B,C] give [B],
     * with the user side's sub-value flags.
     */
    private static List<DimValue> intersect(List<DimValue> roleValues, List<DimValue> userValues) {
        if (roleValues == null) {
            return userValues;
        }
        if (userValues == null) {
            return roleValues;
        }
        Set<String> roleVals = roleValues.stream().map(DimValue::getDimVal).collect(Collectors.toSet());
        return userValues.stream().filter(value -> roleVals.contains(value.getDimVal())).collect(Collectors.toList());
    }
}
