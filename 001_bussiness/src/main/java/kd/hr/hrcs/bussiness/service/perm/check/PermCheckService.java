package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.dyna.DynaCondConverter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Shared steps of the data-permission check.
 */
public class PermCheckService {

    /** customParam key: {propKey: [structure project ids]} the caller restricts the check to. */
    public static final String STRUCT_PROJECT_KEY = "hr_dataperm_structproject";

    /** Number of the dynamic condition "field is not empty". */
    public static final String DYNA_COND_NOT_NULL = "notnull";

    /** customParam key: the caller already knows the user may see every row (true or "true"). */
    public static final String DATA_PERM_HAS_ALL_KEY = "dataPermHasAll";

    private PermCheckService() {
    }

    /** Whether one of the values is the dynamic condition "not empty". */
    public static boolean containDynaCondNotNull(List<DimValue> dimValues) {
        // Null counts as no values and returns false.
        if (dimValues == null) {
            return false;
        }
        List<Long> condIds = Lists.newArrayList();
        for (DimValue value : dimValues) {
            // Only values of the dynamic type that name a condition are looked up. Plain values
            // never count.
            if (HRStringUtils.equals(DynaCondConverter.VAL_TYPE_DYNA, value.getValType()) && value.getDynaCondId() != null) {
                condIds.add(value.getDynaCondId());
            }
        }
        // Without a dynamic condition there is no query.
        if (condIds.isEmpty()) {
            return false;
        }
        DynamicObjectCollection conds = new HRBaseServiceHelper("hrcs_dynacond")
            .queryOriginalCollection("id,number", new QFilter[] {new QFilter("id", "in", condIds)});
        for (DynamicObject cond : conds) {
            // Conditions are told apart by number, not by id.
            if (HRStringUtils.equals(DYNA_COND_NOT_NULL, cond.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The structure projects the caller names for the field in customParam (STRUCT_PROJECT_KEY);
     * an empty list when none are named.
     */
    public static List<Long> getStructProjectIdsFromCustomParam(Map<String, Object> customParam, String propKey) {
        List<Long> result = Lists.newArrayList();
        if (customParam == null) {
            return result;
        }
        Object projects = customParam.get(STRUCT_PROJECT_KEY);
        // STRUCT_PROJECT_KEY holds either one list for every field or a map from field to list. A
        // map yields only propKey's list.
        if (projects instanceof Map) {
            projects = ((Map<?, ?>) projects).get(propKey);
        }
        if (projects instanceof Collection) {
            for (Object id : (Collection<?>) projects) {
                if (id != null) {
                    // Ids go through toString, so Integer, Long and numeric text all work.
                    // Non-numeric text throws NumberFormatException.
                    result.add(Long.valueOf(id.toString()));
                }
            }
        }
        return result;
    }

    /** Whether the caller marks in customParam that the user may see every row. */
    public static boolean isCustomParamHasAll(Map<String, Object> customParam) {
        if (customParam == null) {
            return false;
        }
        Object hasAll = customParam.get(DATA_PERM_HAS_ALL_KEY);
        // Accepts Boolean true or any text equal to "true" ignoring case, e.g. "TRUE". Null gives
        // false.
        return Boolean.TRUE.equals(hasAll) || "true".equalsIgnoreCase(String.valueOf(hasAll));
    }

    /**
     * The structure projects of customParam (STRUCT_PROJECT_KEY) as other apps send them (numbers of
     * any kind or texts, one list for every field or a list per field) turned into Long ids, in place.
     */
    public static void convertCustomParamStructProjectType(Map<String, Object> customParam) {
        if (customParam == null || customParam.get(STRUCT_PROJECT_KEY) == null) {
            return;
        }
        Object projects = customParam.get(STRUCT_PROJECT_KEY);
        if (projects instanceof Map) {
            // Keys become strings, so a map sent with non-string keys still answers lookups by
            // propKey.
            Map<String, Object> converted = Maps.newHashMapWithExpectedSize(((Map<?, ?>) projects).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) projects).entrySet()) {
                converted.put(String.valueOf(entry.getKey()), toLongList(entry.getValue()));
            }
            customParam.put(STRUCT_PROJECT_KEY, converted);
        } else {
            customParam.put(STRUCT_PROJECT_KEY, toLongList(projects));
        }
    }

    private static List<Long> toLongList(Object ids) {
        List<Long> result = Lists.newArrayList();
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                // Null and empty entries are dropped and the others trimmed, e.g. " 1010 " becomes
                // 1010L.
                if (id != null && HRStringUtils.isNotEmpty(id.toString())) {
                    result.add(Long.valueOf(id.toString().trim()));
                }
            }
        } else if (ids != null && HRStringUtils.isNotEmpty(ids.toString())) {
            result.add(Long.valueOf(ids.toString().trim()));
        }
        return result;
    }

    /**
     * The rows of the entity the user may see for the permission item: the data ranges of the
     * user's roles that grant it, one filter per role relation, joined with "or". Null when nothing
     * restricts the user: no role grants the item (the function permission decides alone), or one
     * of the user's roles binds no range to the entity.
     */
    public static QFilter assembleUserPermQFilter(long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> customParam) {
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNumber, permItemId);
        // No role grants the item, so the data range does not restrict the user.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            return null;
        }
        return orRelationFilters(PermDimDataCheckService.assembleUserDimValueQFilter(userId, appId, entityNumber,
            userRoleInfoList, customParam), userRoleInfoList);
    }

    /**
     * The rows of a base-data field's entity (propEntityNumber) the user may pick in the field
     * (dataRuleKey) of the parent entity, as assembleUserPermQFilter joins them.
     */
    public static QFilter assembleUserPermFilter4BdProp(long userId, String appId, String parentEntityNumber,
        String propEntityNumber, String dataRuleKey, String propFullKey, String permItemId,
        Map<String, Object> customParam) {
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            parentEntityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            return null;
        }
        // This writes into the caller's map, which must not be null. A value already there is
        // kept.
        customParam.putIfAbsent("propEntityNumberKey", propEntityNumber);
        return orRelationFilters(PermDimDataCheckService.assembleUserF7DimValueQFilter(userId, appId,
            parentEntityNumber, dataRuleKey, propFullKey, userRoleInfoList, permItemId, customParam), userRoleInfoList);
    }

    /** The filters of the role relations joined with "or"; null when one relation is not restricted. */
    private static QFilter orRelationFilters(Map<Long, QFilter> relatFilters, List<UserRoleInfo> userRoleInfoList) {
        // No filters at all means nothing restricts the user.
        if (CollectionUtils.isEmpty(relatFilters)) {
            return null;
        }
        QFilter result = null;
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter relatFilter = relatFilters.get(userRoleInfo.getRelatId());
            // A relation without a filter sees every row. Or-ing it with the others would still
            // allow every row, so the answer is no restriction.
            if (relatFilter == null) {
                return null;
            }
            // The joins are done on copies, so the filters held in relatFilters are not extended
            // by or().
            result = result == null ? relatFilter.copy() : result.or(relatFilter.copy());
        }
        return result;
    }
}
