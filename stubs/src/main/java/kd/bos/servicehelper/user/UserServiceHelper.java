// Stand-in for the host platform (kd.bos): users. A user's main org is the org of the row of its
// bos_user entry "entryentity" marked ispartjob = false (its main job), else its "mainorg" field.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            return 0L;
        }
        if (user.getDynamicObjectType().getProperty("entryentity") != null) {
            DynamicObjectCollection jobs = user.getDynamicObjectCollection("entryentity");
            for (DynamicObject job : jobs) {
                if (!job.getBoolean("ispartjob") && job.get("dpt") != null) {
                    return job.getLong("dpt.id");
                }
            }
        }
        if (user.getDynamicObjectType().getProperty("mainorg") != null && user.get("mainorg") != null) {
            return user.getLong("mainorg.id");
        }
        return 0L;
    }
}
