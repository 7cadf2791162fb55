package kd.hr.hrcs.bussiness.service.perm.check.cache;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The field permissions of a user on an entity from the field rules of the user's roles
 * (hrcs_rolefield: role, app, entitytype, fieldpermentry: fieldname, isbanread, isbanwrite). HR roles
 * are not bound to an org, so the rule is the same in every org: a field stays banned only where
 * every role of the user that grants the entity bans it.
 */
public class HRFieldPermServiceHelperWithCache {

    /** Org key of the rule that holds in every org. */
    public static final Long ALL_ORG = 0L;

    private HRFieldPermServiceHelperWithCache() {
    }

    public static FieldControlRules getFieldControlRulesWithCache(long userId, String appId, String entityNum) {
        FieldControlRules rules = new FieldControlRules();
        // The whole rule sits under ALL_ORG (0), since it is the same for every org.
        rules.getRulesByOrg().put(ALL_ORG, getFieldRulesWithoutMainOrgWithCache(userId, appId, entityNum));
        return rules;
    }

    public static FieldControlRule getFieldControlRuleWithCache(String appId, String entityNum, long userId,
        long orgId) {
        // orgId does not change the answer, because the rule is the same in every org.
        return getFieldRulesWithoutMainOrgWithCache(userId, appId, entityNum);
    }

    public static FieldControlRule getFieldRulesWithoutMainOrgWithCache(long userId, String appId, String entityNum) {
        FieldControlRule result = new FieldControlRule();
        List<UserRoleInfo> userRoles = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNum, null);
        Set<String> roleIds = Sets.newHashSet();
        userRoles.forEach(userRole -> roleIds.add(userRole.getRoleId()));
        // With no role there is nothing to ban, so the rule is empty.
        if (roleIds.isEmpty()) {
            return result;
        }
        Map<String, Set<String>> banRead = new java.util.HashMap<>();
        Map<String, Set<String>> banWrite = new java.util.HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_rolefield").queryOriginalCollection(
            "role,app,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite",
            new QFilter[] {new QFilter("role", "in", roleIds), new QFilter("entitytype", "=", entityNum)})) {
            // A row of another app is skipped only when both appId and the row's app are set. A
            // blank on either side lets the row count.
            if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(row.getString("app"))
                && !HRStringUtils.equals(appId, row.getString("app"))) {
                continue;
            }
            String field = row.getString("fieldpermentry.fieldname");
            if (row.getBoolean("fieldpermentry.isbanread")) {
                // Bans are collected per field as sets of role ids, so repeated entry rows for one
                // role count once.
                banRead.computeIfAbsent(field, key -> Sets.newHashSet()).add(row.getString("role"));
            }
            if (row.getBoolean("fieldpermentry.isbanwrite")) {
                banWrite.computeIfAbsent(field, key -> Sets.newHashSet()).add(row.getString("role"));
            }
        }
        banRead.forEach((field, roles) -> {
            // A field is banned only when every role of the user bans it. With roles A and B,
            // where A bans reading "salary" and B does not, salary stays readable.
            if (roles.containsAll(roleIds)) {
                result.getCanNotReadFields().add(field);
            }
        });
        banWrite.forEach((field, roles) -> {
            if (roles.containsAll(roleIds)) {
                result.getCanNotWriteFields().add(field);
            }
        });
        return result;
    }
}
