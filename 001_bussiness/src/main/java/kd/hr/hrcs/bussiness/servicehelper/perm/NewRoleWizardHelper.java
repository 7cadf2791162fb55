package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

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
        // Related rows name permission items by number, but function permissions carry ids, so
        // this map turns ids back into numbers.
        Map<String, String> idNumberMap = new HashMap<>(numberIdMap.size());
        numberIdMap.forEach((number, id) -> idNumberMap.put(id, number));

        // All hrcs_permrelat rows are loaded once, so the walk below needs no further queries.
        DynamicObject[] relateds = new HRBaseServiceHelper("hrcs_permrelat").loadDynamicObjectArray(new QFilter[0]);
        Map<String, List<DynamicObject>> relatedByMain = new HashMap<>(relateds.length);
        for (DynamicObject related : relateds) {
            String key = relateKey(related.getString("bizapp.id"), related.getString("entitytype.id"),
                    related.getString("mainpermitem"));
            // Several rows with the same main key pool their entries under that key.
            relatedByMain.computeIfAbsent(key, k -> new ArrayList<>(4)).addAll(related.getDynamicObjectCollection("entryentity"));
        }

        Deque<String> toVisit = new ArrayDeque<>();
        for (Map<String, String> funcPerm : funcPermDataList) {
            // An item id with no known number makes a key ending in "|null", which matches no row.
            toVisit.add(relateKey(funcPerm.get("appId"), funcPerm.get("entityNumber"), idNumberMap.get(funcPerm.get("permItemId"))));
        }
        Set<String> visited = new HashSet<>(16);
        Set<Object> taken = new HashSet<>(16);
        while (!toVisit.isEmpty()) {
            String key = toVisit.poll();
            // Each key is expanded once. This ends cycles such as A granting B and B granting A.
            if (!visited.add(key)) {
                continue;
            }
            for (DynamicObject entry : relatedByMain.getOrDefault(key, new ArrayList<>(0))) {
                // Rows are de-duplicated by primary key, but their granted keys are still queued.
                // Keys already visited are dropped at the poll.
                if (taken.add(entry.getPkValue())) {
                    result.add(entry);
                }
                String permNumbers = entry.getString("permitemid");
                if (permNumbers == null) {
                    continue;
                }
                // permitemid holds comma-separated item numbers. "a, b" queues keys ending "|a"
                // and "|b" after trimming.
                for (String number : permNumbers.split(",")) {
                    toVisit.add(relateKey(entry.getString("app.id"), entry.getString("entitytypeid.id"), number.trim()));
                }
            }
        }
        return result;
    }

    private static String relateKey(String appId, String entityNumber, String permItemNumber) {
        // For example, relateKey("5", "abc", "view") gives "5|abc|view". A null part shows as
        // "null".
        return appId + '|' + entityNumber + '|' + permItemNumber;
    }

    /**
     * Adds the related permissions of the function permissions to the function tree's node map
     * (app node -> business-object nodes -> permission-item nodes) and to its parent map, so the
     * clouds and business functions they reach are counted too.
     */
    public static void addRelatedNodeMap(Map<String, Map<String, String>> nodeMap, Map<String, Map<String, String>> parentMap,
                                         List<Map<String, String>> funcPermDataList) {
        Map<String, String> numberIdMap = PermRelateServiceHelper.queryPermItems();
        for (DynamicObject related : getAllRelatedPerms(funcPermDataList)) {
            String appId = related.getString("app.id");
            String entityNumber = related.getString("entitytypeid.id");
            String appNodeId = appId + "#app";
            // The number fills both halves, as in "abc|abc@5#entity". reloadAssignedBuCaFunc reads
            // the text between '|' and the last '@' as the entity number.
            String entityNodeId = entityNumber + '|' + entityNumber + '@' + appId + "#entity";
            String entityName = related.getString("entitytypeid.name");
            // putIfAbsent leaves nodes and names already in the tree untouched.
            nodeMap.computeIfAbsent(appNodeId, k -> new HashMap<>(16)).putIfAbsent(entityNodeId, entityName);
            parentMap.computeIfAbsent(entityNodeId, k -> new HashMap<>(4)).putIfAbsent("parentId", appNodeId);
            parentMap.get(entityNodeId).putIfAbsent("name", entityName);
            String permNumbers = related.getString("permitemid");
            if (permNumbers == null) {
                continue;
            }
            for (String number : permNumbers.split(",")) {
                String permItemId = numberIdMap.get(number.trim());
                // A number unknown to perm_permitem adds no item node.
                if (permItemId == null) {
                    continue;
                }
                String permItemNodeId = entityNumber + '|' + permItemId + '@' + appId + "#permItem";
                nodeMap.computeIfAbsent(entityNodeId, k -> new HashMap<>(16)).putIfAbsent(permItemNodeId, number.trim());
                parentMap.computeIfAbsent(permItemNodeId, k -> new HashMap<>(4)).putIfAbsent("parentId", entityNodeId);
            }
        }
    }

    /**
     * Whether saving must stop for the role's use scope: an assign scope ("1") without any
     * administrator group in "assignentryentity", or an open scope ("2") without any in
     * "entryentity"; the screen then says so.
     */
    public static boolean validateCreateAdminGrp(IFormView view) {
        IDataModel model = view.getModel();
        String useScope = String.valueOf(model.getValue("usescope"));
        // For any other use scope there is nothing to check, and saving goes on.
        String entry = "1".equals(useScope) ? "assignentryentity" : "2".equals(useScope) ? "entryentity" : null;
        if (entry == null) {
            return false;
        }
        // Assign-scope rows keep the group in admingroup1; open-scope rows keep it in admingroup.
        String groupField = "1".equals(useScope) ? "admingroup1" : "admingroup";
        // One row with a group is enough. An empty entry counts as having none.
        boolean anyGroup = model.getEntryEntity(entry).stream().anyMatch(it -> it.get(groupField) != null);
        if (!anyGroup) {
            view.showTipNotification(ResManager.loadKDString("请选择使用范围的管理组", "NewRoleWizardHelper_0", "hrmp-hrcs-business"));
            return true;
        }
        return false;
    }

    /**
     * Lists the role's HR business functions in the dimension card ("dimentryentity", field
     * "hrbucafunc"); with reset the card goes back to the first of them.
     */
    public static void showDimEntryCard(IFormView view, boolean reset, PermPageCacheUtil permPageCacheUtil) {
        Set<String> funcIds = new LinkedHashSet<>(16);
        // Cloud functions come first, then the assigned HR set. The set keeps that order and gives
        // each function a single row.
        permPageCacheUtil.getAssignedCloudBuCaFunc().values().forEach(funcIds::addAll);
        funcIds.addAll(permPageCacheUtil.getAssignedHrBuCaSet());
        IDataModel model = view.getModel();
        // The card is rebuilt from scratch on every call.
        model.deleteEntryData("dimentryentity");
        for (String funcId : funcIds) {
            int row = model.createNewEntryRow("dimentryentity");
            model.setValue("hrbucafunc", funcId, row);
        }
        String current = view.getPageCache().get(DimensionHelper.KEY_CURRENT_HRBU_FUNC);
        // The current function is kept unless reset is asked for or it is no longer listed. With
        // no functions at all, the cached value is left as it was.
        if ((reset || current == null || !funcIds.contains(current)) && !funcIds.isEmpty()) {
            view.getPageCache().put(DimensionHelper.KEY_CURRENT_HRBU_FUNC, funcIds.iterator().next());
        }
        view.updateView("dimentryentity");
    }
}
