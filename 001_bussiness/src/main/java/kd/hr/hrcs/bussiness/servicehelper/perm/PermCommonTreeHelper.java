package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Data of the dimension-value selector tree (hrcs_permcommontree): the rows of the dimension's
 * base data that may be chosen.
 */
public class PermCommonTreeHelper {

    /**
     * One shared instance serves every caller; the constructor stays protected so that a subclass
     * can still be made.
     */
    private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();

    protected PermCommonTreeHelper() {
    }

    public static PermCommonTreeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The enabled rows (id, number, name, parent) of the base data named by the view's
     * "entityNumber" parameter, narrowed by its "view" filter parameter (the business function's
     * view) and by the given filter, when there are.
     */
    public DynamicObject[] getDataInfo(IFormView view, QFilter filter) {
        FormShowParameter showParameter = view.getFormShowParameter();
        String entityNumber = (String) showParameter.getCustomParam("entityNumber");
        List<QFilter> filters = new ArrayList<>(3);
        // Only enabled rows can be chosen.
        filters.add(new QFilter("enable", "=", "1"));
        Object viewFilter = showParameter.getCustomParam("view");
        // The "view" parameter narrows the query only when it is a QFilter; any other value is
        // ignored.
        if (viewFilter instanceof QFilter) {
            filters.add((QFilter) viewFilter);
        }
        if (filter != null) {
            filters.add(filter);
        }
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray("id,number,name,parent", filters.toArray(new QFilter[0]));
    }

    /** The selector's tree control. */
    private static final String TREE = "treeview";
    /** The selector's list of chosen values. */
    private static final String ENTRY = "entryentity";

    /**
     * Builds the tree of the base data's rows (all of them, or with a search text those whose
     * name or number holds it, with their ancestors), shows its first level in the view's tree
     * and keeps every level in the "parentMap" page cache (parent id -> child id -> {id, name,
     * number, parentId}) for the lazy expansion. Returns the root (id "0") with the whole tree.
     */
    public TreeNode buildTree(IFormView view, String searchText) {
        DynamicObject[] rows = getDataInfo(view, null);
        // Rows are keyed by id in query order. A repeated id keeps its first position but holds
        // the later row.
        Map<String, DynamicObject> byId = new LinkedHashMap<>(rows.length);
        for (DynamicObject row : rows) {
            byId.put(row.getString("id"), row);
        }
        Set<String> shown = new LinkedHashSet<>(byId.keySet());
        // A null, empty or blank text shows every row. The match itself uses the text untrimmed
        // and is case-sensitive.
        if (searchText != null && !searchText.trim().isEmpty()) {
            shown.clear();
            for (DynamicObject row : rows) {
                String name = row.getString("name");
                String number = row.getString("number");
                if ((name != null && name.contains(searchText)) || (number != null && number.contains(searchText))) {
                    String id = row.getString("id");
                    // Walks from a match up to the root and stops at an id already shown. Shared
                    // ancestors are walked once, and a loop in the parent links ends. Example: A
                    // <- B <- C, with C matching, adds C, B and then A.
                    while (id != null && byId.containsKey(id) && shown.add(id)) {
                        id = parentOf(byId.get(id), byId);
                    }
                }
            }
        }
        Map<String, Map<String, Map<String, String>>> parentMap = new LinkedHashMap<>(16);
        Map<String, TreeNode> nodes = new HashMap<>(shown.size());
        TreeNode root = new TreeNode(null, "0", "");
        for (String id : shown) {
            DynamicObject row = byId.get(id);
            String parentId = parentOf(row, byId);
            // A row whose parent is not shown hangs under the root "0". That parent may be
            // disabled, filtered out or outside the search result.
            parentId = parentId == null || !shown.contains(parentId) ? "0" : parentId;
            TreeNode node = new TreeNode(parentId, id, row.getString("name"));
            node.setLongNumber(row.getString("number"));
            nodes.put(id, node);
            Map<String, String> info = new HashMap<>(4);
            info.put("id", id);
            info.put("name", row.getString("name"));
            info.put("number", row.getString("number"));
            info.put("parentId", parentId);
            parentMap.computeIfAbsent(parentId, k -> new LinkedHashMap<>(16)).put(id, info);
        }
        // Children are linked only after every node exists, because a child may come before its
        // parent in query order.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = "0".equals(node.getParentid()) ? root : nodes.get(node.getParentid());
            parent.addChild(node);
        }
        // The cache is written before any node is shown, because expansion and handleTreeNodeCheck
        // read their rows from it.
        new HRPageCache(view).put("parentMap", parentMap);
        TreeView treeView = view.getControl(TREE);
        List<TreeNode> firstLevel = new ArrayList<>(16);
        // Only the first level goes to the control. When nothing is shown, the first level is
        // empty.
        for (Map.Entry<String, Map<String, String>> entry : parentMap.getOrDefault("0", new LinkedHashMap<>(0)).entrySet()) {
            queryChildren(parentMap, firstLevel, entry);
        }
        treeView.addNodes(firstLevel);
        return root;
    }

    private static String parentOf(DynamicObject row, Map<String, DynamicObject> byId) {
        String parentId = row.getString("parent");
        // A parent of "0", a null parent or a parent outside the rows all mean "no parent".
        return parentId == null || "0".equals(parentId) || !byId.containsKey(parentId) ? null : parentId;
    }

    /** Adds the node of one child (from the "parentMap" cache) to the list; a node with children of its own can be expanded. */
    public static void queryChildren(Map<String, Map<String, Map<String, String>>> parentMap, List<TreeNode> treeNodeList,
                                     Map.Entry<String, Map<String, String>> entry) {
        Map<String, String> info = entry.getValue();
        TreeNode node = new TreeNode(info.get("parentId"), entry.getKey(), info.get("name"));
        node.setLongNumber(info.get("number"));
        Map<String, Map<String, String>> children = parentMap.get(entry.getKey());
        // A node is a leaf exactly when the cache holds no children under its id.
        node.setLeaf(children == null || children.isEmpty());
        treeNodeList.add(node);
    }

    /** The chosen values kept while the list is filtered by a search ("originalEntryValue"). */
    public List<PermDimTreeEntryModel> getMemoryEntry(IFormView view) {
        String json = view.getPageCache().get("originalEntryValue");
        List<PermDimTreeEntryModel> models = new ArrayList<>(16);
        // No saved copy gives an empty list.
        if (json == null || json.isEmpty()) {
            return models;
        }
        for (Object item : JSON.parseArray(json)) {
            JSONObject row = (JSONObject) item;
            PermDimTreeEntryModel model = new PermDimTreeEntryModel();
            model.setId(row.getString("id"));
            model.setName(row.getString("name"));
            model.setNumber(row.getString("number"));
            // A missing includesub or haschildren reads as false. A missing admincontainssub or
            // project id stays null, and a missing seq becomes 0.
            model.setIncludesub(Boolean.TRUE.equals(row.getBoolean("includesub")));
            model.setHaschildren(Boolean.TRUE.equals(row.getBoolean("haschildren")));
            model.setAdmincontainssub(row.getBoolean("admincontainssub"));
            model.setCurrentstructprojectid(row.getLong("currentstructprojectid"));
            model.setCurrentotclassifyid(row.getLong("currentotclassifyid"));
            model.setSeq(row.getIntValue("seq"));
            models.add(model);
        }
        return models;
    }

    /**
     * A tree node is ticked or unticked: its value joins or leaves the list of chosen values. The
     * values the user may not change (notHasRightIds) keep their row and their tick.
     */
    public void handleTreeNodeCheck(IFormView view, TreeNodeCheckEvent evt, List<String> notHasRightIds) {
        String nodeId = String.valueOf(evt.getNodeId());
        IDataModel model = view.getModel();
        TreeView treeView = view.getControl(TREE);
        int rowIndex = -1;
        List<DynamicObject> rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (nodeId.equals(rows.get(i).getString("id"))) {
                rowIndex = i;
                break;
            }
        }
        // For a value the user may not change, a tick adds no row. An untick is undone in the tree
        // and the row stays.
        if (notHasRightIds != null && notHasRightIds.contains(nodeId)) {
            if (Boolean.TRUE.equals(evt.getChecked())) {
                return;
            }
            treeView.checkNode(treeView.findNode(nodeId));
            return;
        }
        if (Boolean.TRUE.equals(evt.getChecked())) {
            // A value already listed gets no second row.
            if (rowIndex >= 0) {
                return;
            }
            Map<String, Map<String, Map<String, String>>> parentMap = new HRPageCache(view).get("parentMap", Map.class);
            Map<String, String> info = null;
            // The event gives no parent, so every group of the cache is searched. A node not in
            // the cache adds nothing.
            for (Map<String, Map<String, String>> children : parentMap.values()) {
                if (children.containsKey(nodeId)) {
                    info = children.get(nodeId);
                    break;
                }
            }
            if (info == null) {
                return;
            }
            int index = model.createNewEntryRow(ENTRY);
            model.setValue("id", nodeId, index);
            model.setValue("name", info.get("name"), index);
            model.setValue("number", info.get("number"), index);
            // A new row never includes subordinates; haschildren follows the cache.
            model.setValue("includesub", Boolean.FALSE, index);
            Map<String, Map<String, String>> children = parentMap.get(nodeId);
            model.setValue("haschildren", children != null && !children.isEmpty(), index);
        } else if (rowIndex >= 0) {
            model.deleteEntryRow(ENTRY, rowIndex);
        }
        view.updateView(ENTRY);
    }

    /** OK: the chosen values ({id, name, number, includeSub}) go back to the form that opened the selector. */
    public static void handleOk(IFormView view) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            Map<String, Object> value = new HashMap<>(8);
            value.put("id", row.getString("id"));
            value.put("name", row.getString("name"));
            value.put("number", row.getString("number"));
            // The key handed back is "includeSub", not the field name "includesub".
            value.put("includeSub", row.getBoolean("includesub"));
            values.add(value);
        }
        // The data is returned before close so that the opener's close callback receives it.
        view.returnDataToParent(values);
        view.close();
    }

    /** Clear all: no value stays chosen, in the list or in the tree. */
    public static void handleClearAll(IFormView view) {
        TreeView treeView = view.getControl(TREE);
        treeView.uncheckNodes(new ArrayList<>(treeView.getTreeState().getCheckedNodeIds()));
        view.getModel().deleteEntryData(ENTRY);
        // The saved copy is dropped too, so getMemoryEntry gives an empty list and cleared values
        // do not come back after a search.
        view.getPageCache().remove("originalEntryValue");
        view.updateView(ENTRY);
    }
}
