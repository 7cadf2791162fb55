package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Role permission helpers: the HR administrator groups (perm_admingroup rows of the HR domain).
 */
public class HRRolePermHelper {

    /** The administrator-group domain of HR. */
    private static final long HR_DOMAIN_ID = 1386267129346523136L;

    private HRRolePermHelper() {
    }

    /** The filter on perm_admingroup that keeps the groups of the HR domain. */
    public static QFilter buildHRAdminGroupFilter() {
        return new QFilter("isdomain", "=", "1").and(new QFilter("domain", "=", HR_DOMAIN_ID));
    }

    /** The user's HR administrator groups: group id -> its long number. */
    public static Map<Long, String> queryUserAdminGroupInfos(long userId) {
        HRBaseServiceHelper userAdminGroupHelper = new HRBaseServiceHelper("perm_useradmingroup");
        Set<Long> groupIds = userAdminGroupHelper.queryOriginalCollection("usergroup",
                new QFilter[]{new QFilter("user", "=", userId)}).stream()
                .map(row -> row.getLong("usergroup")).collect(Collectors.toSet());
        Map<Long, String> groups = new LinkedHashMap<>(16);
        if (groupIds.isEmpty()) {
            return groups;
        }
        HRBaseServiceHelper adminGroupHelper = new HRBaseServiceHelper("perm_admingroup");
        for (DynamicObject group : adminGroupHelper.queryOriginalArray("id,longnumber",
                new QFilter[]{new QFilter("id", "in", groupIds), buildHRAdminGroupFilter()})) {
            groups.put(group.getLong("id"), group.getString("longnumber"));
        }
        return groups;
    }

    /** The ids of the user's HR administrator groups. */
    public static Set<Long> queryUserAdminGroups(long userId) {
        return new java.util.HashSet<>(queryUserAdminGroupInfos(userId).keySet());
    }

    /** The ids of the current user's HR administrator groups. */
    public static Set<Long> queryUserAdminGroups() {
        return queryUserAdminGroups(RequestContext.get().getCurrUserId());
    }

    /**
     * The ids of the roles the user may see: those created in one of the user's HR administrator
     * groups, and those whose open or assign scope (hrcs_roleopenscope, hrcs_roleassignscope)
     * names one of them.
     */
    public static Set<String> queryViewableRoles(long userId) {
        Set<Long> groupIds = queryUserAdminGroups(userId);
        Set<String> roleIds = new java.util.LinkedHashSet<>(16);
        if (groupIds.isEmpty()) {
            return roleIds;
        }
        for (DynamicObject role : new HRBaseServiceHelper("perm_role").queryOriginalArray("id",
                new QFilter[]{new QFilter("createadmingrp", "in", groupIds)})) {
            roleIds.add(role.getString("id"));
        }
        for (String scope : new String[]{"hrcs_roleopenscope", "hrcs_roleassignscope"}) {
            for (DynamicObject row : new HRBaseServiceHelper(scope).queryOriginalArray("roleid",
                    new QFilter[]{new QFilter("admingroup", "in", groupIds)})) {
                roleIds.add(row.getString("roleid"));
            }
        }
        return roleIds;
    }
}
