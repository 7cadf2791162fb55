package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;

/**
 * What the role wizard screens (function assignment, member assignment, dynamic-scheme role
 * assignment) share: the related permissions (hrcs_permrelat) that come with the function
 * permissions chosen for a role.
 */
public class NewRoleWizardHelper {

    private NewRoleWizardHelper() {
    }

    /**
     * The related-permission rows (hrcs_permrelat's entryentity rows: app, entitytypeid,
     * permitemid) reached from the given function permissions ({appId, entityNumber, permItemId}),
     * and from the related permissions those rows grant in turn, each row once.
     */
    public static List<DynamicObject> getAllRelatedPerms(List<Map<String, String>> funcPermDataList) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (funcPermDataList == null || funcPermDataList.isEmpty()) {
            return result;
        }
        Map<String, String> numberIdMap = PermRelateServiceHelper.queryPermItems();
        Map<String, String> idNumberMap = new HashMap<>(numberIdMap.size());
        numberIdMap.forEach((number, id) -> idNumberMap.put(id, number));

        DynamicObject[] relateds = new HRBaseServiceHelper("hrcs_permrelat").loadDynamicObjectArray(new QFilter[0]);
        Map<String, List<DynamicObject>> relatedByMain = new HashMap<>(relateds.length);
        for (DynamicObject related : relateds) {
            String key = relateKey(related.getString("bizapp.id"), related.getString("entitytype.id"),
                    related.getString("mainpermitem"));
            relatedByMain.computeIfAbsent(key, k -> new ArrayList<>(4)).addAll(related.getDynamicObjectCollection("entryentity"));
        }

        Deque<String> toVisit = new ArrayDeque<>();
        for (Map<String, String> funcPerm : funcPermDataList) {
            toVisit.add(relateKey(funcPerm.get("appId"), funcPerm.get("entityNumber"), idNumberMap.get(funcPerm.get("permItemId"))));
        }
        Set<String> visited = new HashSet<>(16);
        Set<Object> taken = new HashSet<>(16);
        while (!toVisit.isEmpty()) {
            String key = toVisit.poll();
            if (!visited.add(key)) {
                continue;
            }
            for (DynamicObject entry : relatedByMain.getOrDefault(key, new ArrayList<>(0))) {
                if (taken.add(entry.getPkValue())) {
                    result.add(entry);
                }
                String permNumbers = entry.getString("permitemid");
                if (permNumbers == null) {
                    continue;
                }
                for (String number : permNumbers.split(",")) {
                    toVisit.add(relateKey(entry.getString("app.id"), entry.getString("entitytypeid.id"), number.trim()));
                }
            }
        }
        return result;
    }

    private static String relateKey(String appId, String entityNumber, String permItemNumber) {
        return appId + '|' + entityNumber + '|' + permItemNumber;
    }
}
