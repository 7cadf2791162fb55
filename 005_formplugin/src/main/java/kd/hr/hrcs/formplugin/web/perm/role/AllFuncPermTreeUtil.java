package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/**
 * Reads the parts of a function-permission tree node id. A business object's node id is
 * "entityId|entityNumber@appId#entity" (for an information-class object the "appId" part is the
 * class mark of its parent node).
 */
public class AllFuncPermTreeUtil {

    private TreeView allFuncPermTreeView;

    private AllFuncPermTreeUtil() {
    }

    /**
     * The tree of every function permission the HR clouds offer (clouds, their applications, the
     * applications' business objects and their permission items), loaded level by level from the
     * host's metadata. orgIds and appNum narrow nothing yet (null).
     */
    public AllFuncPermTreeUtil(TreeView allFuncPermTreeView, List<Long> orgIds, String appNum) {
        // orgIds and appNum are not kept; only the tree view is.
        this.allFuncPermTreeView = allFuncPermTreeView;
    }

    /**
     * The root and the HR clouds under it; with expandRoot the root is shown open. The business
     * objects and applications barred from authorisation (hrcs_entityforbid) are kept in the page
     * cache for the role's own trees: "forBids", "forBidApps", "forBidAppEntity", "entityPerm",
     * "appEntityPerm".
     */
    public void initTree(boolean expandRoot) {
        List<String> forBids = new ArrayList<>(16);
        List<String> forBidApps = new ArrayList<>(16);
        Map<String, List<String>> forBidAppEntity = new HashMap<>(16);
        Map<String, List<String>> entityPerm = new HashMap<>(16);
        Map<String, Map<String, List<String>>> appEntityPerm = new HashMap<>(16);
        // The helper fills the five collections passed in. They are stored in the page cache as
        // JSON under the same names.
        EntityCtrlServiceHelper.queryEntityForBidInfo(forBids, forBidApps, forBidAppEntity, entityPerm, appEntityPerm);
        kd.bos.form.IPageCache pageCache = allFuncPermTreeView.getView().getPageCache();
        pageCache.put("forBids", com.alibaba.fastjson.JSON.toJSONString(forBids));
        pageCache.put("forBidApps", com.alibaba.fastjson.JSON.toJSONString(forBidApps));
        pageCache.put("forBidAppEntity", com.alibaba.fastjson.JSON.toJSONString(forBidAppEntity));
        pageCache.put("entityPerm", com.alibaba.fastjson.JSON.toJSONString(entityPerm));
        pageCache.put("appEntityPerm", com.alibaba.fastjson.JSON.toJSONString(appEntityPerm));
        TreeNode root = new TreeNode("", "root", "");
        root.setIsOpened(expandRoot);
        // For no clouds inList gives one empty literal, so the IN clause stays valid SQL. The name
        // falls back to the cloud number when the current language has no row.
        for (String[] cloud : queryRows("select c.fid, coalesce(l.fname, c.fnumber) from t_meta_bizcloud c "
                + "left join t_meta_bizcloud_l l on l.fid = c.fid and l.flocaleid = ? where c.fid in (" + inList(HRCloudServiceHelper.getAllHRCloudId())
                + ") order by c.fseq, c.fid", lang())) {
            TreeNode cloudNode = new TreeNode("root", cloud[0] + "#cloud", cloud[1]);
            // An empty child list makes the node openable, so its applications load only when it
            // is opened (initListener).
            cloudNode.setChildren(new ArrayList<>(0));
            root.addChild(cloudNode);
        }
        allFuncPermTreeView.addNode(root);
        if (expandRoot) {
            allFuncPermTreeView.expand("root");
        }
    }

    /** Opening a node loads its children: a cloud's applications, an application's business objects, their permission items. */
    public void initListener() {
        allFuncPermTreeView.addTreeNodeQueryListener(evt -> {
            String nodeId = String.valueOf(evt.getNodeId());
            List<TreeNode> children = queryChildren(nodeId);
            if (!children.isEmpty()) {
                // Nodes with the same ids are removed before adding, so reopening a node does not
                // list its children twice. No children, or an id of no known kind, changes
                // nothing.
                allFuncPermTreeView.deleteNodes(children.stream().map(TreeNode::getId).collect(Collectors.toList()));
                allFuncPermTreeView.addNodes(children);
            }
        });
    }

    /** The tree again, holding only the business objects whose name or number holds the text, under their clouds and applications. */
    public void searchAllFuncPermTreeByText(String text, String appNum, List<String> cloudIds) {
        allFuncPermTreeView.deleteAllNodes();
        TreeNode root = new TreeNode("", "root", "");
        root.setIsOpened(true);
        // Keyed by node id in insertion order. Each cloud and application node is made once, only
        // when it holds a match, in the order found.
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        for (String cloudId : cloudIds) {
            for (TreeNode app : queryChildren(cloudId + "#cloud")) {
                // The application id is the text before the first '#': "a1#app" gives "a1". appNum
                // is compared with this id, and a null or empty appNum keeps every application.
                String appId = app.getId().substring(0, app.getId().indexOf('#'));
                if (appNum != null && !appNum.isEmpty() && !appNum.equals(appId)) {
                    continue;
                }
                for (TreeNode entity : queryChildren(app.getId())) {
                    String number = getEntityNumFromNodeId(entity.getId());
                    // Matches either the shown name or the number. text must not be null, and an
                    // empty text matches every object.
                    if (!entity.getText().contains(text) && (number == null || !number.contains(text))) {
                        continue;
                    }
                    TreeNode cloud = nodes.computeIfAbsent(cloudId + "#cloud", id -> {
                        TreeNode node = new TreeNode("root", id, cloudName(cloudId));
                        node.setIsOpened(true);
                        root.addChild(node);
                        return node;
                    });
                    TreeNode appNode = nodes.computeIfAbsent(app.getId(), id -> {
                        // The node from queryChildren is reused, opened and given a fresh child
                        // list, so it lists only the matching objects.
                        app.setIsOpened(true);
                        app.setChildren(new ArrayList<>(4));
                        cloud.addChild(app);
                        return app;
                    });
                    appNode.addChild(entity);
                }
            }
        }
        allFuncPermTreeView.addNode(root);
        allFuncPermTreeView.expand("root");
    }

    /**
     * Child ids by level: "cloudId#cloud", "appId#app", "entityId|entityNumber@appId#entity",
     * "entityNumber|permItemId@appId#permItem". Parts are split on '#', '|' and '@', so ids and
     * numbers must not hold these characters.
     */
    private List<TreeNode> queryChildren(String nodeId) {
        List<TreeNode> children = new ArrayList<>(16);
        if (nodeId.endsWith("#cloud")) {
            String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
            for (String[] app : queryRows("select a.fid, coalesce(l.fname, a.fname, a.fnumber) from t_meta_bizapp a "
                    + "left join t_meta_bizapp_l l on l.fid = a.fid and l.flocaleid = ? where a.fbizcloudid = ? "
                    + "and a.fdeploystatus = '2' and a.fvisible = '1' order by a.fseq, a.fid", lang(), cloudId)) {
                TreeNode app2 = new TreeNode(nodeId, app[0] + "#app", app[1]);
                app2.setChildren(new ArrayList<>(0));
                children.add(app2);
            }
        } else if (nodeId.endsWith("#app")) {
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            // Without a design row, the object's id part falls back to its number.
            for (String[] entity : queryRows("select distinct coalesce(e.fid, f.fdentitytypeid), f.fdentitytypeid, "
                    + "coalesce(l.fname, e.fname, f.fdentitytypeid) from t_perm_functionperm f "
                    + "left join t_meta_entitydesign e on e.fnumber = f.fdentitytypeid "
                    + "left join t_meta_entitydesign_l l on l.fid = e.fid and l.flocaleid = ? "
                    + "where f.fbizappid = ? and f.fenable = '1' order by 2", lang(), appId)) {
                TreeNode entityNode = new TreeNode(nodeId, entity[0] + '|' + entity[1] + '@' + appId + "#entity", entity[2]);
                entityNode.setChildren(new ArrayList<>(0));
                children.add(entityNode);
            }
        } else if (nodeId.endsWith("#entity")) {
            String entityNum = getEntityNumFromNodeId(nodeId);
            String appId = getAppIdFromNodeId(nodeId);
            for (String[] item : queryRows("select p.fid, coalesce(l.fname, p.fname, p.fnumber) from t_perm_functionperm f "
                    + "inner join t_perm_permitem p on p.fid = f.fpermitemid "
                    + "left join t_perm_permitem_l l on l.fid = p.fid and l.flocaleid = ? "
                    + "where f.fbizappid = ? and f.fdentitytypeid = ? and f.fenable = '1'", lang(), appId, entityNum)) {
                TreeNode permItem = new TreeNode(nodeId, entityNum + '|' + item[0] + '@' + appId + "#permItem", item[1]);
                // Permission items are leaves and are never queried for children.
                permItem.setLeaf(true);
                children.add(permItem);
            }
            sortPermItemSeq(entityNum, children);
        }
        return children;
    }

    private static String cloudName(String cloudId) {
        List<String[]> rows = queryRows("select coalesce(l.fname, c.fnumber) from t_meta_bizcloud c left join t_meta_bizcloud_l l "
                + "on l.fid = c.fid and l.flocaleid = ? where c.fid = ?", lang(), cloudId);
        // A cloud with no row is shown by its id.
        return rows.isEmpty() ? cloudId : rows.get(0)[0];
    }

    private static String lang() {
        // The language's name is bound as flocaleid in every query.
        return RequestContext.get().getLang().name();
    }

    private static String inList(List<String> values) {
        return values.isEmpty() ? "''" : quoted(values);
    }

    /**
     * Each row as strings in column order; SQL NULL cells come back null.
     */
    private static List<String[]> queryRows(String sql, Object... params) {
        return DB.query(DBRoute.meta, sql, params, rs -> {
            List<String[]> rows = new ArrayList<>();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The business object's id: the text before '|'; null when the id has no '|'. */
    public static String getEntityIdFromNodeId(String nodeId) {
        int bar = nodeId == null ? -1 : nodeId.indexOf('|');
        return bar < 0 ? null : nodeId.substring(0, bar);
    }

    /** The business object's number: between '|' and '@'; null when the id is not shaped so. */
    public static String getEntityNumFromNodeId(String nodeId) {
        int bar = nodeId == null ? -1 : nodeId.indexOf('|');
        // '@' is searched only after the '|': "e1|n1@a1#entity" gives "n1".
        int at = nodeId == null ? -1 : nodeId.indexOf('@', bar + 1);
        return bar < 0 || at < 0 ? null : nodeId.substring(bar + 1, at);
    }

    /** The application id (or class mark): between '@' and '#'; null when the id is not shaped so. */
    public static String getAppIdFromNodeId(String nodeId) {
        // The last '@' is used, so "e1|n1@a1#entity" gives "a1".
        int at = nodeId == null ? -1 : nodeId.lastIndexOf('@');
        int hash = nodeId == null ? -1 : nodeId.indexOf('#', at + 1);
        return at < 0 || hash < 0 ? null : nodeId.substring(at + 1, hash);
    }

    /** The user types an application is for (t_meta_bizapp.fusertype, comma-separated); empty when none. */
    public static String getUserTypesByAppNum(String appNum) {
        String userTypes = DB.query(DBRoute.meta, "select fusertype from t_meta_bizapp where fnumber = ? or fid = ?",
                new Object[]{appNum, appNum}, rs -> rs.next() ? rs.getString(1) : null);
        return userTypes == null ? "" : userTypes;
    }

    /**
     * The condition on the function tree's data set ("burf_appid") that keeps the HR applications'
     * business objects and leaves out the forbidden applications.
     */
    public static String getHRCondition(List<String> forBidApps) {
        StringBuilder condition = new StringBuilder("burf_appid in (")
                .append(quoted(EntityCtrlServiceHelper.getHRApps(false))).append(')');
        if (forBidApps != null && !forBidApps.isEmpty()) {
            condition.append(" and burf_appid not in (").append(quoted(forBidApps)).append(')');
        }
        return condition.toString();
    }

    /** A filter on the field that leaves out the forbidden business objects (the JSON list forBids); null when none. */
    public static String buildEntityForBidFilterStr(String forBids, String field) {
        if (forBids == null || forBids.isEmpty()) {
            return null;
        }
        // The JSON "[]" gives null as well.
        List<String> ids = com.alibaba.fastjson.JSON.parseArray(forBids, String.class);
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return field + " not in (" + quoted(ids) + ")";
    }

    /**
     * Orders a business object's permission-item nodes ("entityNumber|permItemId@appId#permItem"):
     * by the items' sequence (perm_permitem "seq"), then by their numbers.
     */
    public static void sortPermItemSeq(String entityNum, List<TreeNode> permItemNodes) {
        Map<String, DynamicObject> items = new HashMap<>(16);
        // Every permission item is read on each call.
        for (DynamicObject item : QueryServiceHelper.query("perm_permitem", "id,number,seq", new QFilter[0])) {
            items.put(item.getString("id"), item);
        }
        permItemNodes.sort(Comparator.comparingInt((TreeNode node) -> {
            DynamicObject item = items.get(permItemIdOf(node.getId()));
            // Nodes whose item is not found sort last, ordered among themselves by node id.
            return item == null ? Integer.MAX_VALUE : item.getInt("seq");
        }).thenComparing(node -> {
            DynamicObject item = items.get(permItemIdOf(node.getId()));
            // A null number compares as the text "null".
            return item == null ? node.getId() : String.valueOf(item.getString("number"));
        }));
    }

    private static String permItemIdOf(String nodeId) {
        int bar = nodeId.indexOf('|');
        int at = nodeId.lastIndexOf('@');
        // The text between the first '|' and the last '@': "n1|p1@a1#permItem" gives "p1". An id
        // not shaped so is used whole.
        return bar < 0 || at < bar ? nodeId : nodeId.substring(bar + 1, at);
    }

    private static String quoted(java.util.Collection<String> values) {
        // Each value in single quotes with inner quotes doubled: a'b becomes 'a''b'. An empty
        // collection gives an empty string.
        return values.stream().map(it -> "'" + String.valueOf(it).replace("'", "''") + "'").collect(Collectors.joining(","));
    }
}
