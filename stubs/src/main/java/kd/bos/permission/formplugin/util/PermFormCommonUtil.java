// Stand-in for the host platform's permission screens (kd.bos): the standard black lists of
// applications, clouds and fields that are kept out of permission assignment, as perm_stdblacklist
// rows in the store (type "app" / "cloud" / "field", value, entity for a field).
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermFormCommonUtil {

    private PermFormCommonUtil() {
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return values(new QFilter("type", "=", "app"));
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return values(new QFilter("type", "=", "cloud"));
    }

    public static List<String> getFieldKeysFromStdBlackList(String entityNumber) {
        return values(new QFilter("type", "=", "field").and(new QFilter("entity", "=", entityNumber)));
    }

    private static List<String> values(QFilter filter) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_stdblacklist", "value", new QFilter[]{filter})) {
            values.add(row.getString("value"));
        }
        return values;
    }

    /** Whether the host runs with a single organisation (at most one bos_org row). */
    public static boolean isSingleOrg() {
        return QueryServiceHelper.query("bos_org", "id", new QFilter[0]).size() <= 1;
    }

    /** Closes the screen on the client, without asking its plug-ins again. */
    public static void closeClientForm(kd.bos.form.IFormView view) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).closeClient();
        } else {
            view.close();
        }
    }
}
