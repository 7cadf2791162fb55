package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;

/**
 * Reads the parts of a function-permission tree node id. A business object's node id is
 * "entityId|entityNumber@appId#entity" (for an information-class object the "appId" part is the
 * class mark of its parent node).
 */
public class AllFuncPermTreeUtil {

    private AllFuncPermTreeUtil() {
    }

    /** The business object's id: the text before '|'; null when the id has no '|'. */
    public static String getEntityIdFromNodeId(String nodeId) {
        int bar = nodeId == null ? -1 : nodeId.indexOf('|');
        return bar < 0 ? null : nodeId.substring(0, bar);
    }

    /** The business object's number: between '|' and '@'; null when the id is not shaped so. */
    public static String getEntityNumFromNodeId(String nodeId) {
        int bar = nodeId == null ? -1 : nodeId.indexOf('|');
        int at = nodeId == null ? -1 : nodeId.indexOf('@', bar + 1);
        return bar < 0 || at < 0 ? null : nodeId.substring(bar + 1, at);
    }

    /** The application id (or class mark): between '@' and '#'; null when the id is not shaped so. */
    public static String getAppIdFromNodeId(String nodeId) {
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
        for (DynamicObject item : QueryServiceHelper.query("perm_permitem", "id,number,seq", new QFilter[0])) {
            items.put(item.getString("id"), item);
        }
        permItemNodes.sort(Comparator.comparingInt((TreeNode node) -> {
            DynamicObject item = items.get(permItemIdOf(node.getId()));
            return item == null ? Integer.MAX_VALUE : item.getInt("seq");
        }).thenComparing(node -> {
            DynamicObject item = items.get(permItemIdOf(node.getId()));
            return item == null ? node.getId() : String.valueOf(item.getString("number"));
        }));
    }

    private static String permItemIdOf(String nodeId) {
        int bar = nodeId.indexOf('|');
        int at = nodeId.lastIndexOf('@');
        return bar < 0 || at < bar ? nodeId : nodeId.substring(bar + 1, at);
    }

    private static String quoted(java.util.Collection<String> values) {
        return values.stream().map(it -> "'" + String.valueOf(it).replace("'", "''") + "'").collect(Collectors.joining(","));
    }
}
