package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
}
