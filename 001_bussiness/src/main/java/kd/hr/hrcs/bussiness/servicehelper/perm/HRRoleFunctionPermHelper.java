package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Function-permission helpers for HR roles.
 */
public class HRRoleFunctionPermHelper {

    private HRRoleFunctionPermHelper() {
    }

    /**
     * Puts the role's function permissions (perm_roleperm: app, business object, permission item)
     * in the view's page cache, as the permissions being edited and as the role's own:
     * [{appId, entityNumber, permItemId}].
     */
    public static void setAssignedAppEntity(IFormView view, String roleId) {
        List<Map<String, String>> funcPermDataList = new ArrayList<>(16);
        DynamicObject rolePerm = new HRBaseServiceHelper("perm_roleperm").queryOne("roleperm",
                new QFilter[]{new QFilter("roleid", "=", roleId)});
        // A role with no perm_roleperm row gets empty lists, and these still replace whatever the
        // cache held.
        if (rolePerm != null) {
            for (DynamicObject row : rolePerm.getDynamicObjectCollection("roleperm")) {
                Map<String, String> funcPerm = new HashMap<>(4);
                funcPerm.put("appId", row.getString("bizapp.id"));
                funcPerm.put("entityNumber", row.getString("entity.id"));
                funcPerm.put("permItemId", row.getString("permitem.id"));
                funcPermDataList.add(funcPerm);
            }
        }
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        permPageCacheUtil.updateFuncPermDataList(funcPermDataList);
        // The same list is stored as the edited permissions and as the role's own, so the two are
        // equal right after loading.
        permPageCacheUtil.setRoleFuncPermDataList(funcPermDataList);
    }

    /**
     * The HR business functions each cloud's assigned permissions fall under: for every business
     * object in the function tree's node map ("entityId|number@appId#entity" under "appId#app",
     * the app under "cloudId#cloud"), the object's own function, else its application's, else 11.
     * Each object's function by application is cached as well (setEntityBuCaFuncMap).
     */
    public static Map<String, java.util.Set<String>> reloadAssignedBuCaFunc(Map<String, Map<String, String>> nodeMap,
                                                                           Map<String, Map<String, String>> parentMap,
                                                                           PermPageCacheUtil permPageCacheUtil) {
        Map<String, Long> entitySpecFunc = getAllEntitySpecFunc();
        Map<String, Map<String, String>> appFunc = permPageCacheUtil.getAllAppHrBuCaMap();
        Map<String, java.util.Set<String>> cloudFunc = new java.util.LinkedHashMap<>(16);
        Map<String, Map<String, String>> entityFunc = new HashMap<>(16);
        nodeMap.forEach((nodeId, children) -> {
            // Only app nodes are walked. Business-object nodes are handled as their children.
            if (!nodeId.endsWith("#app")) {
                return;
            }
            // For example, "5#app" gives app id "5".
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            Map<String, String> appParent = parentMap.get(nodeId);
            String cloudNodeId = appParent == null ? null : appParent.get("parentId");
            // Math.max covers a cloud node id without '#': indexOf returns -1 and substring(0, 0)
            // gives "". An app with no parent also falls under the cloud "".
            String cloudId = cloudNodeId == null ? "" : cloudNodeId.substring(0, Math.max(0, cloudNodeId.indexOf('#')));
            for (String entityNodeId : children.keySet()) {
                int bar = entityNodeId.indexOf('|');
                int at = entityNodeId.lastIndexOf('@');
                // A child id needs a '|' before its last '@'. For "9|abc@5#entity", bar is 1 and
                // at is 5, so the entity number is "abc".
                if (bar < 0 || at < bar) {
                    continue;
                }
                String entityNum = entityNodeId.substring(bar + 1, at);
                Long specFunc = entitySpecFunc.get(entityNum);
                // The order is: the object's own function, then the app's buCaFuncId, then "11".
                String funcId = specFunc != null ? specFunc.toString()
                        : appFunc.containsKey(appId) && appFunc.get(appId).get("buCaFuncId") != null ? appFunc.get(appId).get("buCaFuncId") : "11";
                // Each cloud lists every function once, in the order first met.
                cloudFunc.computeIfAbsent(cloudId, k -> new java.util.LinkedHashSet<>(4)).add(funcId);
                // An object under several apps keeps one function per app.
                entityFunc.computeIfAbsent(entityNum, k -> new HashMap<>(4)).put(appId, funcId);
            }
        });
        // each business object's function by application, as the role save reads it
        permPageCacheUtil.setEntityBuCaFuncMap(entityFunc);
        return cloudFunc;
    }

    /**
     * The business objects that carry their own HR business function (instead of their
     * application's one): entity number -> function id (hbss_hrbucafunc). When an entity is bound
     * twice, the first binding wins.
     */
    public static Map<String, Long> getAllEntitySpecFunc() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_entitybusinesstype");
        // No filter is applied, so every binding is read on each call.
        DynamicObjectCollection rows = helper.queryOriginalCollection("entitytype,businesstype.controlfuntype", new QFilter[0]);
        Map<String, Long> entitySpecFunc = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String entityNumber = row.getString("entitytype");
            long funcId = row.getLong("businesstype.controlfuntype");
            // Rows with no entity number or a function id of 0 are skipped. Among duplicates, the
            // first in query order is kept.
            if (entityNumber != null && !entityNumber.isEmpty() && funcId != 0L) {
                entitySpecFunc.putIfAbsent(entityNumber, funcId);
            }
        }
        return entitySpecFunc;
    }
}
