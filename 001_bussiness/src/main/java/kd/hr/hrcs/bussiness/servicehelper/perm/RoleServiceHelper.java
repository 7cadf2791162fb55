package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Helpers of the role screens: the role being edited, its edit locks, the completeness check of
 * its data permission, and the permission caches.
 */
public class RoleServiceHelper {

    /** Callback id of the confirmation shown when a role's data permission is incomplete. */
    public static final String CALLBACK_PERM_DATA_INCOMPLETE = "permdataincomplete";

    /**
     * The most characters a role name keeps on a label before it is cut.
     */
    private static final int NAME_LABEL_WORDS = 20;

    private RoleServiceHelper() {
    }

    /** The id of the role a screen works on, passed to it as the "roleId" parameter. */
    public static String getRoleId(IFormView view) {
        return (String) view.getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * Takes the edit lock of the object for the operation. When another user holds it, the tip
     * is shown and false is returned.
     */
    public static boolean handleLock(String objectId, String entityKey, IFormView view, String operationKey, String tip) {
        StringBuilder errorInfo = new StringBuilder();
        // Whatever MutexHelper writes into errorInfo is not shown; the caller's tip is shown
        // instead.
        boolean required = MutexHelper.require(view, entityKey, objectId, operationKey, true, errorInfo);
        if (!required) {
            view.showTipNotification(tip);
        }
        return required;
    }

    /**
     * Redraws the screen so that its data-permission container reads the permissions now kept in
     * the page cache.
     */
    public static void reloadDataPermContainer(IFormView view) {
        // The whole view is redrawn, not only the container.
        view.updateView();
    }

    /** Gives back every lock the screen took. */
    public static void releaseLock(IFormView view) {
        MutexHelper.release(view);
    }

    /** Drops the cached user-role permissions so that changed assignments take effect. */
    public static void clearUserRolePermCache() {
        // The call takes no role or user argument, so nothing narrows it to the changed
        // assignment.
        CacheMrg.clearAllCache();
    }

    /** Field key -> field name of a business object. */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        return RolePermLogServiceHelper.getEntityFieldMap(entityNum);
    }

    /** A name cut to the words a label shows, with "..." when cut. */
    public static String getFixNumberWords(String name) {
        // Null, and names of up to 20 characters, come back unchanged. A 25-character name becomes
        // its first 20 characters plus "...", 23 in all.
        if (name == null || name.length() <= NAME_LABEL_WORDS) {
            return name;
        }
        return name.substring(0, NAME_LABEL_WORDS) + "...";
    }

    /**
     * Checks that a role whose members use the role's own data range ("0") has that range
     * complete on the screen (see RoleMemberAssignSaveService.checkSaveRoleMember). When it is
     * not, the message is in processInfo and, if asked, shown for confirmation to the plug-in;
     * true is returned.
     */
    public static boolean checkPermDataComplete(IFormView formView, String roleProperty, boolean showTips,
                                                StringBuilder processInfo, IFormPlugin confirmCallBackPlugin) {
        // Only roles of property "0" are checked. Any other property returns false, as if the data
        // were complete.
        if (!"0".equals(roleProperty)) {
            return false;
        }
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        boolean incomplete = RoleMemberAssignSaveService.checkSaveRoleMember(formView, processInfo,
                new ArrayList<>(pageCacheUtil.getDataPermMap().values()));
        // The confirm is shown only when asked for and when there is a message, but the result is
        // returned either way. The callback id lets the plug-in tell this answer apart.
        if (incomplete && showTips && processInfo.length() > 0) {
            formView.showConfirm(processInfo.toString(), MessageBoxOptions.OK,
                    new ConfirmCallBackListener(CALLBACK_PERM_DATA_INCOMPLETE, confirmCallBackPlugin));
        }
        return incomplete;
    }

    /** The caption of the combo field's current value on the screen. */
    public static String getComboValue(String field, IFormView view) {
        Object value = view.getModel().getValue(field);
        kd.bos.dataentity.metadata.IDataEntityProperty prop = view.getModel().getProperty(field);
        if (value == null || !(prop instanceof kd.bos.entity.property.ComboProp)) {
            // A null value gives "". A field that is not a combo gives its value as text.
            return value == null ? "" : String.valueOf(value);
        }
        return ((kd.bos.entity.property.ComboProp) prop).getItemByName(String.valueOf(value));
    }

    /**
     * Sets the tree boxes "only what is already set" and "only related" of a role sub-page: ticked
     * when the page is opened for viewing ("viewStatus" "1"), else clear.
     */
    public static void setInitCheckBoxView(IFormView view) {
        // Only the string "1" counts as viewing. A missing parameter or any other value clears
        // both boxes.
        boolean viewing = "1".equals(view.getFormShowParameter().getCustomParam("viewStatus"));
        view.getModel().setValue("alerdysetcheckbox", viewing);
        view.getModel().setValue("showrelate", viewing);
    }

    /** Whether the permission file is still assigned the role (a hrcs_userrolerelat row). */
    public static boolean checkRoleMemberExist(Long permFileId, String roleId) {
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrcs_userrolerelat").isExists(
                new kd.bos.orm.query.QFilter("permfile", "=", permFileId).and(new kd.bos.orm.query.QFilter("role", "=", roleId)));
    }

    /** Opens the form with the parameters, the callback and the way of showing on the view. */
    public static void showForm(String formId, Map<String, Object> params, kd.bos.form.CloseCallBack closeCallBack,
                                kd.bos.form.ShowType showType, kd.bos.form.FormShowParameter showParameter, IFormView view) {
        showParameter.setFormId(formId);
        if (params != null) {
            // With null params, the parameter keeps the custom params it already has.
            showParameter.setCustomParams(params);
        }
        showParameter.setCloseCallBack(closeCallBack);
        // The passed showParameter is changed in place before it is shown.
        showParameter.getOpenStyle().setShowType(showType);
        view.showForm(showParameter);
    }

    /** The app (bos_devportal_bizapp) with its name, or null when it is unknown. */
    public static kd.bos.dataentity.entity.DynamicObject getAppName(String appId) {
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("bos_devportal_bizapp").queryOne("id,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", appId)});
    }

    /**
     * Adds the function tree's new nodes to the data-permission tree, which shows clouds, apps and
     * business objects but no permission items (a business object is a leaf there); each parent
     * is expanded once per round (hasDoneTreeViewEvents). A list-like tree replaces the last node.
     */
    public static void addNodeToDataTree(kd.bos.form.control.TreeView dataPermTreeView, List<kd.bos.entity.tree.TreeNode> addNodeList,
                                         boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
        // When there is no tree or nothing to add, the tree is left as it is.
        if (dataPermTreeView == null || addNodeList == null || addNodeList.isEmpty()) {
            return;
        }
        List<kd.bos.entity.tree.TreeNode> newNodes = new ArrayList<>(addNodeList.size());
        Set<String> parents = new LinkedHashSet<>(16);
        for (kd.bos.entity.tree.TreeNode node : addNodeList) {
            // Nodes whose id holds "#permItem" never reach the data-permission tree.
            if (node.getId().contains("#permItem")) {
                continue;
            }
            kd.bos.entity.tree.TreeNode copy = kd.hr.hrcs.common.constants.perm.PermTreeUtil.copyNewTreeNode(node);
            if (copy.getId().contains("#entity")) {
                // Business object nodes are added without children.
                copy.setChildren(null);
            }
            newNodes.add(copy);
            parents.add(copy.getParentid());
        }
        // A list-like tree drops only the last new node's id. Otherwise each new node is first
        // deleted by id, so re-adding it replaces it instead of showing it twice.
        if (ifListLikeTree && !newNodes.isEmpty()) {
            dataPermTreeView.deleteNode(newNodes.get(newNodes.size() - 1).getId());
        } else {
            newNodes.forEach(it -> dataPermTreeView.deleteNode(it.getId()));
        }
        dataPermTreeView.addNodes(newNodes);
        List<String> toExpand = new ArrayList<>(parents);
        // Parents are expanded in ascending order of their tree level, not in the order the nodes
        // came.
        toExpand.sort(java.util.Comparator.comparingInt(kd.hr.hrcs.common.constants.perm.PermTreeUtil::getTreeNodeLevel));
        // The round key is the tree key plus the ordered parent list, e.g. "tree_expand_[a, b]".
        // The same parents are not expanded twice in one round. Without a set, every call expands.
        if (hasDoneTreeViewEvents == null || hasDoneTreeViewEvents.add(dataPermTreeView.getKey() + "_expand_" + toExpand)) {
            toExpand.forEach(dataPermTreeView::expand);
        }
    }

    /** Shows how many members (hrcs_userrolerelat) the screen's role has, on its label "lblmembercount". */
    public static void showMember(IFormView view) {
        String roleId = getRoleId(view);
        // The count comes from loading every member id. A screen with no role shows 0.
        int count = roleId == null ? 0 : new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrcs_userrolerelat")
                .query("id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("role", "=", roleId)}).length;
        kd.bos.form.control.Label label = view.getControl("lblmembercount");
        label.setText(String.valueOf(count));
    }

    /** Offers the role types (perm_roletype: number, name) in the "roletype" combo. */
    public static void initRoleTypeMulCombo(IFormView view) {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>(8);
        // Every role type is offered, unfiltered, in query order.
        for (kd.bos.dataentity.entity.DynamicObject type : new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("perm_roletype")
                .query("number,name", new kd.bos.orm.query.QFilter[0])) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(type.getString("name")),
                    type.getString("number")));
        }
        kd.bos.form.field.ComboEdit combo = view.getControl("roletype");
        combo.setComboItems(items);
    }

    /** Takes the role's modify lock; when another user edits the role, the tip says so and false is returned. */
    public static boolean handleRoleModifyLock(String roleId, String entityKey, IFormView view) {
        return handleLock(roleId, entityKey, view, "modify", kd.bos.dataentity.resource.ResManager.loadKDString(
                "当前角色在修改中，不允许修改", "RoleServiceHelper_0", "hrmp-hrcs-business"));
    }

    /** Marks the screen as holding unsaved changes. */
    public static void setEditStatus(kd.bos.form.IPageCache pageCache) {
        // setEditStatus and removeEditStatus work on the same key, "editStatus"; the stored value
        // is always "1".
        pageCache.put("editStatus", "1");
    }

    public static void removeEditStatus(kd.bos.form.IPageCache pageCache) {
        pageCache.remove("editStatus");
    }

    /**
     * Fills the cloud card ("cloudentryentity": cloud, cloudname, bucafuncs) with the clouds the
     * role's function permissions reach and the business functions under each.
     */
    public static void fillCloudEntryCard(IFormView view, Map<String, Set<String>> assignedCloudBuCaFunc,
                                          kd.hr.hrcs.bussiness.util.PermPageCacheUtil permPageCacheUtil,
                                          Map<String, Map<String, String>> parentMap) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        // The card is rebuilt from scratch on each call, one row per cloud in the map's order.
        model.deleteEntryData("cloudentryentity");
        for (Map.Entry<String, Set<String>> cloud : assignedCloudBuCaFunc.entrySet()) {
            int row = model.createNewEntryRow("cloudentryentity");
            model.setValue("cloud", cloud.getKey(), row);
            Map<String, String> info = parentMap.get(cloud.getKey() + "#cloud");
            // A cloud with no "cloudId#cloud" node in parentMap shows its id as its name.
            model.setValue("cloudname", info == null ? cloud.getKey() : info.get("name"), row);
            // The functions are comma-joined: {"c1": ["11", "12"]} gives "11,12".
            model.setValue("bucafuncs", String.join(",", cloud.getValue()), row);
        }
        view.updateView("cloudentryentity");
    }

    /**
     * Caches the business objects of each assigned application, read from the function tree's
     * node map ("appId#app" -> its "entityId|number@appId#entity" children).
     */
    public static void setAssignedAppEntity(Set<String> appIds, Map<String, Map<String, String>> nodeMap,
                                            kd.hr.hrcs.bussiness.util.PermPageCacheUtil permPageCacheUtil) {
        Map<String, Set<String>> appEntity = new java.util.HashMap<>(16);
        for (String appId : appIds) {
            Map<String, String> children = nodeMap.get(appId + "#app");
            Set<String> entities = new LinkedHashSet<>(16);
            if (children != null) {
                for (String entityNodeId : children.keySet()) {
                    // The number is the text between the first '|' and the last '@', so
                    // "5|abc@7#entity" gives "abc". Ids without that shape are skipped.
                    int bar = entityNodeId.indexOf('|');
                    int at = entityNodeId.lastIndexOf('@');
                    if (bar >= 0 && at > bar) {
                        entities.add(entityNodeId.substring(bar + 1, at));
                    }
                }
            }
            // An app with no node in the map still gets an empty set.
            appEntity.put(appId, entities);
        }
        permPageCacheUtil.setAssignedAppEntity(appEntity);
    }

    /** Whether the name is free: no other role (perm_role) is called so. */
    public static boolean checkNameExist(String roleId, String name) {
        // True means the name is free, the opposite sense of checkNumberExist. The role's own row
        // is left out, so keeping its current name passes.
        return !new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("perm_role").isExists(
                new kd.bos.orm.query.QFilter("name", "=", name).and(new kd.bos.orm.query.QFilter("id", "!=", roleId)));
    }

    /** Whether another role (perm_role) has the number already. */
    public static boolean checkNumberExist(String roleId, String number) {
        // True means the number is taken by another role; the role's own row does not count.
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("perm_role").isExists(
                new kd.bos.orm.query.QFilter("number", "=", number).and(new kd.bos.orm.query.QFilter("id", "!=", roleId)));
    }
}
