/*
 * Three queries feed one list. The first reads the user's relations from hrcs_userrolerelat. The
 * second reads role permissions from perm_roleperm, which queryGrantingRoles then filters in
 * memory. The third reads each role's isintersection flag from hrcs_role. Relations out of force
 * are dropped first, so the later two queries only see role ids of relations in force now. The
 * result follows the relation query's order and holds one UserRoleInfo per surviving relation, so
 * a role assigned twice appears twice.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The user's role assignments (hrcs_userrolerelat) valid today whose role grants the operation
 * (permItemId) on the entity of the application (perm_roleperm).
 */
public class UserRoleServiceHelperWithCache {

    private UserRoleServiceHelperWithCache() {
    }

    public static List<UserRoleInfo> queryUserRoleSetWithCache(Long userId, String appId, String entityNum,
        String permItemId) {
        DynamicObjectCollection relats = new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalCollection(
            "id,user,role,customenable,validstart,validend", new QFilter[] {new QFilter("user", "=", userId)});
        Date now = new Date();
        List<DynamicObject> valid = Lists.newArrayList();
        Set<String> roleIds = Sets.newHashSet();
        for (DynamicObject relat : relats) {
            Date start = relat.getDate("validstart");
            Date end = relat.getDate("validend");
            // A null start or end never excludes, so open bounds mean unlimited. Because after and
            // before are strict, a relation whose validend equals now is still kept.
            if (start != null && start.after(now) || end != null && end.before(now)) {
                continue;
            }
            valid.add(relat);
            roleIds.add(relat.getString("role"));
        }
        List<UserRoleInfo> result = Lists.newArrayListWithExpectedSize(valid.size());
        // With no relation in force, both the permission query and the role query are skipped.
        if (valid.isEmpty()) {
            return result;
        }
        Set<String> grantingRoles = queryGrantingRoles(roleIds, appId, entityNum, permItemId);
        Map<String, Boolean> intersections = Maps.newHashMap();
        for (DynamicObject role : new HRBaseServiceHelper("hrcs_role").queryOriginalCollection("id,isintersection",
            new QFilter[] {new QFilter("id", "in", roleIds)})) {
            intersections.put(role.getString("id"), isTrue(role.getString("isintersection")));
        }
        for (DynamicObject relat : valid) {
            String roleId = relat.getString("role");
            if (!grantingRoles.contains(roleId)) {
                continue;
            }
            UserRoleInfo info = new UserRoleInfo();
            info.setUserId(userId);
            info.setRoleId(roleId);
            info.setRelatId(relat.getLong("id"));
            info.setCustomenable(isTrue(relat.getString("customenable")));
            // A role with no hrcs_role row counts as not intersecting.
            info.setIntersection(intersections.getOrDefault(roleId, false));
            result.add(info);
        }
        return result;
    }

    private static Set<String> queryGrantingRoles(Set<String> roleIds, String appId, String entityNum,
        String permItemId) {
        DynamicObjectCollection perms = new HRBaseServiceHelper("perm_roleperm").queryOriginalCollection(
            "roleid,roleperm.entity,roleperm.entity.number,roleperm.permitem,roleperm.bizapp",
            new QFilter[] {new QFilter("roleid", "in", roleIds)});
        Set<String> result = Sets.newHashSet();
        for (DynamicObject perm : perms) {
            // The entity matches by either its id or its number. An empty permItemId or appId
            // drops that condition, so any item or application matches.
            if ((HRStringUtils.equals(entityNum, perm.getString("roleperm.entity"))
                || HRStringUtils.equals(entityNum, perm.getString("roleperm.entity.number")))
                && (HRStringUtils.isEmpty(permItemId) || HRStringUtils.equals(permItemId, perm.getString("roleperm.permitem")))
                && (HRStringUtils.isEmpty(appId) || HRStringUtils.equals(appId, perm.getString("roleperm.bizapp")))) {
                result.add(perm.getString("roleid"));
            }
        }
        return result;
    }

    private static boolean isTrue(String flag) {
        // Accepts "1" or "true" in any case; null and everything else are false.
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }
}
