package kd.hr.hrcs.bussiness.service.perm.check.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.DimRange;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Dimension look-ups of the data-permission check: the business-unit function that governs an
 * entity, the dimensions each role binds to the entity's fields, and the data type of each
 * dimension's values. Results are kept for the current request (thread) only.
 */
public class DimServiceWithCache {

    /**
     * The entries stay with the thread until clearCache is called. Nothing here removes them
     * otherwise.
     */
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(Maps::newHashMap);

    private DimServiceWithCache() {
    }

    /** Drops what this thread has cached, e.g. after the permission data changed. */
    public static void clearCache() {
        CACHE.get().clear();
    }

    /**
     * The business-unit function (hbss_hrbucafunc) of the application that checks the entity;
     * 0 when the application has none.
     */
    public static Long getCheckFuncIdWithCache(String appId, String entityNum) {
        // Cached per app and entity, though the query uses only the app. Every entity of an app
        // gets the same function.
        return (Long) CACHE.get().computeIfAbsent("func_" + appId + "_" + entityNum, key -> {
            DynamicObjectCollection funcs = new HRBaseServiceHelper("hbss_hrbucafunc")
                .queryOriginalCollection("id", new QFilter[] {new QFilter("app", "=", appId)});
            // With several functions the first row's id is taken. 0L rather than null is returned,
            // so an app without one is cached too.
            return funcs.isEmpty() ? 0L : funcs.get(0).getLong("id");
        });
    }

    /**
     * The dimensions each role binds to the entity's fields under the function (hrcs_roledimension),
     * with the field's authorisation range from the entity's permission set-up (hrcs_entityctrl).
     * A non-empty propKey keeps only the rules on that field. Every role asked for gets a list.
     */
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatWithCache(Set<String> roleIds, String appId,
        String entityNum, Long funcId, String propKey) {
        Map<String, List<RoleRuleInfo>> result = Maps.newHashMapWithExpectedSize(roleIds.size());
        // Each requested role starts with an empty list, so callers never see null for a role they
        // asked for.
        for (String roleId : roleIds) {
            result.put(roleId, Lists.newArrayList());
        }
        // With no roles nothing is queried.
        if (roleIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("role", "in", roleIds).and(new QFilter("entry.entitytype", "=", entityNum));
        if (funcId != null && funcId != 0L) {
            filter = filter.and(new QFilter("bucafunc", "=", funcId));
        }
        if (HRStringUtils.isNotEmpty(propKey)) {
            filter = filter.and(new QFilter("entry.propkey", "=", propKey));
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper("hrcs_roledimension").queryOriginalCollection(
            "role,dimension.id,dimension.number,dimension.datasource,dimension.showtype,entry.app,entry.entitytype,"
                + "entry.propkey", new QFilter[] {filter});
        Map<String, String> authRanges = queryAuthRange(entityNum);
        for (DynamicObject row : rows) {
            // This repeats the query's conditions in memory. A rule without an app, or a call
            // without appId, passes the app test.
            if (!HRStringUtils.equals(entityNum, row.getString("entry.entitytype"))
                || HRStringUtils.isNotEmpty(propKey) && !HRStringUtils.equals(propKey, row.getString("entry.propkey"))
                || HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(row.getString("entry.app"))
                    && !HRStringUtils.equals(appId, row.getString("entry.app"))) {
                continue;
            }
            RoleRuleInfo info = new RoleRuleInfo();
            info.setDimensionId(row.getLong("dimension.id"));
            info.setDimensionNumber(row.getString("dimension.number"));
            info.setDimensionType(row.getString("dimension.datasource"));
            info.setDimensionShowType(row.getString("dimension.showtype"));
            info.setEntityNum(entityNum);
            info.setPropkey(row.getString("entry.propkey"));
            // The full key is the plain propkey here.
            info.setPropFullKey(row.getString("entry.propkey"));
            // The lookup key is "propkey#dimensionId", e.g. "org#1234", built as in
            // queryAuthRange. No set-up range means the whole range.
            String range = authRanges.get(info.getPropkey() + "#" + info.getDimensionId());
            info.setAuthRange(HRStringUtils.isEmpty(range) ? DimRange.RANGE_ALL.getCode() : range);
            result.computeIfAbsent(row.getString("role"), key -> Lists.newArrayList()).add(info);
        }
        return result;
    }

    private static Map<String, String> queryAuthRange(String entityNum) {
        DynamicObjectCollection rows = new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalCollection(
            "entryentity.propkey,entryentity.dimension,entryentity.authrange",
            new QFilter[] {new QFilter("entitytype", "=", entityNum)});
        Map<String, String> result = Maps.newHashMapWithExpectedSize(rows.size());
        for (DynamicObject row : rows) {
            result.put(row.getString("entryentity.propkey") + "#" + row.getLong("entryentity.dimension"),
                row.getString("entryentity.authrange"));
        }
        return result;
    }

    /**
     * The data type of each dimension's values: "long" for ids of base data or org teams, "string"
     * for enumerations.
     */
    public static Map<Long, String> calCheckPropTypeWithCache(Set<Long> dimIds) {
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(dimIds.size());
        if (dimIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection dims = new HRBaseServiceHelper("hrcs_dimension")
            .queryOriginalCollection("id,datasource", new QFilter[] {new QFilter("id", "in", dimIds)});
        for (DynamicObject dim : dims) {
            // Only "enum" dimensions hold text. Every other data source is read as long ids.
            result.put(dim.getLong("id"), HRStringUtils.equals("enum", dim.getString("datasource")) ? "string" : "long");
        }
        return result;
    }
}
