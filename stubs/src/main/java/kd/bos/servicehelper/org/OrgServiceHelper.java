// Stand-in for the host platform (kd.bos): org look-ups over the org views on the store:
// bos_org_structure rows (view = the view's number or id, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /**
     * The org's long properties in the view: "number" is the numbers of the org and the orgs above
     * it, root first, joined by "!" (null when the org is not in the view).
     */
    public static java.util.Map<String, Object> getOrgLongProperty(String viewId, long orgId) {
        java.util.Map<Long, DynamicObject> byOrg = new java.util.HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,org.number,parent",
            new QFilter[] {new QFilter("view", "=", viewId)})) {
            byOrg.put(row.getLong("org"), row);
        }
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        String number = null;
        DynamicObject row = byOrg.get(orgId);
        java.util.Set<Long> seen = new java.util.HashSet<>();
        while (row != null && seen.add(row.getLong("org"))) {
            number = number == null ? row.getString("org.number") : row.getString("org.number") + "!" + number;
            row = byOrg.get(row.getLong("parent"));
        }
        result.put("number", number);
        return result;
    }

    /** Every org below the given orgs in the view (any depth); the given orgs too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewId, List<Long> orgIds, boolean includeSelf) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org,parent",
            new QFilter[] {new QFilter("view", "=", viewId)});
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                long org = row.getLong("org");
                if (level.contains(row.getLong("parent")) && !result.contains(org)) {
                    result.add(org);
                    next.add(org);
                }
            }
            level = next;
        }
        return result;
    }
}
