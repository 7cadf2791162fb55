package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Structure projects (haos_structproject) an org-team field is checked in: the project each one
 * relies on (relyonstructproject, 0 for none) and its root org (the org without a parent in the
 * current structure, haos_adminorgstructure).
 */
public class OrgTeamStructProjectServiceHelper {

    private OrgTeamStructProjectServiceHelper() {
    }

    /** For every org-team rule: the projects to check in and their root orgs. */
    public static void setStructProjectConfig(String entityNum, Map<String, List<RoleRuleInfo>> roleDimPropRelat,
        Map<String, Object> customParam) {
        for (List<RoleRuleInfo> rules : roleDimPropRelat.values()) {
            for (RoleRuleInfo rule : rules) {
                // A rule qualifies by its dimension number or by its dimension type; either one is
                // enough.
                if (!HRStringUtils.equals(DimQFilterHandlerFactory.DIM_ADMIN_ORG_TEAM, rule.getDimensionNumber())
                    && !HRStringUtils.equals(DimQFilterHandlerFactory.TYPE_ORG_TEAM, rule.getDimensionType())) {
                    continue;
                }
                // Projects the caller named for this field win. Otherwise every enabled project is
                // used.
                List<Long> fromParam = PermCheckService.getStructProjectIdsFromCustomParam(customParam, rule.getPropkey());
                Map<Long, Long> projects = fromParam.isEmpty() ? queryStructDependMapFromHaos(entityNum, rule.getPropkey())
                    : queryDependStructProject(fromParam);
                rule.setStructProjectMap(projects);
                // Roots are looked up only for the project ids themselves, not for the projects
                // they rely on.
                rule.setStructRootMap(queryStructRootOrg(Lists.newArrayList(projects.keySet())));
            }
        }
    }

    /** The enabled structure projects an org-team field can be checked in, each with the project it relies on. */
    public static Map<Long, Long> queryStructDependMapFromHaos(String entityNum, String propKey) {
        // entityNum and propKey do not narrow the query, so every enabled project comes back.
        return toDependMap(new HRBaseServiceHelper("haos_structproject").queryOriginalCollection(
            "id,relyonstructproject.id", new QFilter[] {new QFilter("enable", "=", "1")}));
    }

    /** The projects, each with the project it relies on (0 for none). */
    public static Map<Long, Long> queryDependStructProject(List<Long> structProjectIds) {
        Map<Long, Long> result = toDependMap(new HRBaseServiceHelper("haos_structproject").queryOriginalCollection(
            "id,relyonstructproject.id", new QFilter[] {new QFilter("id", "in", structProjectIds)}));
        for (Long id : structProjectIds) {
            // Ids with no row get 0, so every requested id appears exactly once. Missing ids
            // follow the found ones.
            result.putIfAbsent(id, 0L);
        }
        return result;
    }

    private static Map<Long, Long> toDependMap(DynamicObjectCollection rows) {
        // Insertion order keeps the query order, and keySet later passes that order on.
        Map<Long, Long> result = Maps.newLinkedHashMap();
        for (DynamicObject row : rows) {
            result.put(row.getLong("id"), row.getLong("relyonstructproject.id"));
        }
        return result;
    }

    /** The root org of each project's current structure. */
    public static Map<Long, Long> queryStructRootOrg(List<Long> structProjectIds) {
        Map<Long, Long> result = Maps.newHashMap();
        if (structProjectIds == null || structProjectIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalCollection(
            "structproject.id,orgteam.id,parentorgteam.id", new QFilter[] {
                new QFilter("structproject.id", "in", structProjectIds), new QFilter("iscurrentversion", "=", "1")});
        for (DynamicObject row : rows) {
            // A root is a current-version row with no parent org. If a project has several such
            // rows, the last one read wins.
            if (row.getLong("parentorgteam.id") == 0L) {
                result.put(row.getLong("structproject.id"), row.getLong("orgteam.id"));
            }
        }
        return result;
    }

    /**
     * Makes customParam name the structure projects the org field (propKey) is checked in, as the
     * admin org check reads them (PermCheckService.STRUCT_PROJECT_KEY): the ids made Long, and where
     * the caller named none for the field, the projects the field can be checked in.
     */
    public static void resetStructProjectParam(Map<String, Object> customParam, String entityNumber, String propKey,
        String methodSource) {
        // Ids are converted first so that the lookup below reads them as Long.
        PermCheckService.convertCustomParamStructProjectType(customParam);
        // A field that already has projects named is left as it is.
        if (!PermCheckService.getStructProjectIdsFromCustomParam(customParam, propKey).isEmpty()) {
            return;
        }
        Object named = customParam.get(PermCheckService.STRUCT_PROJECT_KEY);
        Map<String, Object> perField = Maps.newHashMap();
        // Entries for other fields are copied into a new map under String keys. A value that is
        // not a Map is dropped.
        if (named instanceof Map) {
            ((Map<?, ?>) named).forEach((key, ids) -> perField.put(String.valueOf(key), ids));
        }
        // When no project is enabled, an empty list is stored for the field.
        perField.put(propKey, Lists.newArrayList(queryStructDependMapFromHaos(entityNumber, propKey).keySet()));
        customParam.put(PermCheckService.STRUCT_PROJECT_KEY, perField);
    }
}
