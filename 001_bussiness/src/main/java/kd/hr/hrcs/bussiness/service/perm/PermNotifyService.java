package kd.hr.hrcs.bussiness.service.perm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Tells users that their permissions changed: the permission caches are dropped so that their
 * next check reads the new roles and data ranges. The users of a role are its members
 * (hrcs_userrolerelat); "by data property" narrows them to the members whose data range is their
 * own ("1", customenable) or the role's ("0").
 */
public class PermNotifyService {

    private static final Log LOGGER = LogFactory.getLog(PermNotifyService.class);

    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    private PermNotifyService() {
    }

    public static void notifyUser(Long userId) {
        Set<Long> userIds = new LinkedHashSet<>();
        // A single user goes through the same path as many.
        userIds.add(userId);
        notifyUsers(userIds);
    }

    public static void notifyUsers(Collection<Long> userIds) {
        LOGGER.info("PermNotifyService notify users:{}", userIds);
        // The ids only go to the log; the cached permissions of every user are dropped, not just
        // these.
        HRPermCacheMgr.clearAllCache();
    }

    /** every member of the role */
    public static void notifyAll(String roleId) {
        // Every member row of the role counts, whatever its data property.
        notifyUsers(roleUsers(new QFilter("role", "=", roleId)));
    }

    /** the members of the role with the given data property: "1" own data range, "0" the role's */
    public static void notifyByDataProperty(String roleId, String dataProperty) {
        // Any data property other than "1", null included, is treated as "0".
        notifyUsers(roleUsers(new QFilter("role", "=", roleId)
                .and(new QFilter("customenable", "=", "1".equals(dataProperty) ? "1" : "0"))));
    }

    private static Set<Long> roleUsers(QFilter filter) {
        Set<Long> userIds = new LinkedHashSet<>();
        // Only user.id is selected. A user on several rows of the role is collected once, in
        // first-seen order.
        for (DynamicObject relat : USER_ROLE_RELAT_HELPER.queryOriginalCollection("user.id", new QFilter[]{filter})) {
            userIds.add(relat.getLong("user.id"));
        }
        return userIds;
    }
}
