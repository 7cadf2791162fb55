// Stand-in for the host platform's permission service (kd.bos): common permission helpers, on
// the store (perm_userrole: user, role; perm_param: number, value; bos_devportal_bizapp).
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermCommonUtil {

    private PermCommonUtil() {
    }

    public static void closeDataSet(DataSet dataSet) {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            closeDataSet(dataSet);
        }
    }

    /** entity number -> entity name, every entity object (bos_entityobject: number, name). */
    public static java.util.Map<String, String> getAllEntNumAndNameMap() {
        java.util.Map<String, String> result = new java.util.HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "number,name", new QFilter[0])) {
            result.put(row.getString("number"), row.getString("name"));
        }
        return result;
    }

    /** The distinct users holding the role. */
    public static List<Long> getUserByRole(String roleId) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user", new QFilter[]{new QFilter("role", "=", roleId)})) {
            long userId = row.getLong("user");
            if (userId != 0L && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /** Whether permission changes are logged (permission parameter "enablepermlog"). */
    public static boolean isEnablePermLog() {
        return isParamOn("enablepermlog");
    }

    /** Whether role assignments have a validity period (permission parameter "enablevalidatetime"). */
    public static boolean isEnableValidateTime() {
        return isParamOn("enablevalidatetime");
    }

    private static boolean isParamOn(String number) {
        DynamicObject param = QueryServiceHelper.queryOne("perm_param", "value", new QFilter[]{new QFilter("number", "=", number)});
        if (param == null) {
            return false;
        }
        String value = param.getString("value");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The id of an application given by id or by number; the input itself when none matches. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber))});
        return app == null ? appIdOrNumber : app.getString("id");
    }

    /**
     * Refuses to open a permission screen to a user who is in no administrator group
     * (perm_useradmingroup: user, usergroup).
     */
    public static void showMesIfUserIsNotAdmin(kd.bos.form.events.PreOpenFormEventArgs e) {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (QueryServiceHelper.query("perm_useradmingroup", "usergroup", new QFilter[]{new QFilter("user", "=", userId)}).isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage("The current user is not an administrator.");
        }
    }
}
