package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Orders the nodes the function-permission trees add: permission items by their number (so items of
 * the same name keep one order on every screen), other nodes by their name and then their id.
 */
public class PermRoleDuplicateCodeUtil {

    /**
     * Page-cache key under which the id -> number map is stored as JSON.
     */
    private static final String KEY_PERM_ITEM_INFO = "permItemInfoMap";

    private PermRoleDuplicateCodeUtil() {
    }

    /** The permission items (perm_permitem): id -> number, read once per page and then kept in its cache. */
    public static Map<String, String> getPermItemInfoMap(PermPageCacheUtil permPageCacheUtil) {
        String json = permPageCacheUtil.get(KEY_PERM_ITEM_INFO);
        // An empty map is stored as "{}", which is not empty text, so a page with no permission
        // items still queries only once.
        if (json != null && !json.isEmpty()) {
            return JSON.parseObject(json, new TypeReference<Map<String, String>>() { });
        }
        Map<String, String> permItems = new HashMap<>(16);
        // There is no filter, so every permission item is read.
        for (DynamicObject item : new HRBaseServiceHelper("perm_permitem").query("id,number", new QFilter[0])) {
            permItems.put(item.getString("id"), item.getString("number"));
        }
        permPageCacheUtil.put(KEY_PERM_ITEM_INFO, JSON.toJSONString(permItems));
        return permItems;
    }

    /** The child nodes (node id -> name) in the order they are added to a tree. */
    public static List<Map.Entry<String, String>> sortForAddNodes(List<Map.Entry<String, String>> nodes,
                                                                  PermPageCacheUtil permPageCacheUtil) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Map.Entry<String, String>> sorted = new ArrayList<>(nodes);
        // Permission items are looked up only when some node is one, so trees without them run no
        // query.
        boolean permItems = sorted.stream().anyMatch(it -> it.getKey() != null && it.getKey().endsWith("#permItem"));
        Map<String, String> permItemNumbers = permItems ? getPermItemInfoMap(permPageCacheUtil) : new HashMap<>(0);
        // Ties on the key fall back to the node id, and a null id compares as "null".
        sorted.sort(Comparator.comparing((Map.Entry<String, String> it) -> sortKey(it, permItemNumbers))
                .thenComparing(it -> String.valueOf(it.getKey())));
        return sorted;
    }

    private static String sortKey(Map.Entry<String, String> node, Map<String, String> permItemNumbers) {
        String id = node.getKey() == null ? "" : node.getKey();
        if (id.endsWith("#permItem") && id.contains("|") && id.contains("@")) {
            // The item id sits between the first '|' and the last '@': "a|123@b#permItem" gives
            // "123".
            String permItemId = id.substring(id.indexOf('|') + 1, id.lastIndexOf('@'));
            String number = permItemNumbers.get(permItemId);
            // An item whose number is unknown sorts by its id instead.
            return number == null ? permItemId : number;
        }
        return node.getValue() == null ? "" : node.getValue();
    }
}
