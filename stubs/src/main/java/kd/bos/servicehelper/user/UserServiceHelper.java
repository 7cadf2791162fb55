// Stand-in for the host platform (kd.bos): users (bos_user); a user's departments are its entry rows
// (entryentity: dpt, ispartjob) and its main organization is the department of its main job.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class UserServiceHelper {

    /**
     * One map per user that has a main organization: user id -> organization id.
     */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> result = new ArrayList<>();
        DynamicObject[] users = new HRBaseServiceHelper("bos_user")
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", userIds)});
        for (DynamicObject user : users) {
            if (user.getDataEntityType().getProperties().containsKey("entryentity")) {
                for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                    if (!job.getBoolean("ispartjob") && job.getDynamicObject("dpt") != null) {
                        result.add(Collections.singletonMap(user.getLong("id"), job.getDynamicObject("dpt").getLong("id")));
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main organization, 0 when it has none. */
    public static long getUserMainOrgId(long userId) {
        List<Map<Long, Long>> orgs = getUserMainOrgId(Collections.singletonList(userId));
        return orgs.isEmpty() ? 0L : orgs.get(0).getOrDefault(userId, 0L);
    }
}
