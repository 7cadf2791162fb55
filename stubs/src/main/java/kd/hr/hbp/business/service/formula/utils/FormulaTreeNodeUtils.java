// Stand-in for the HR base platform (kd.hr.hbp): builds the formula editor's tree nodes from its
// flat list of tree node items (linked by parent id).
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

public final class FormulaTreeNodeUtils {

    private FormulaTreeNodeUtils() {
    }

    /** The ancestors (from allItems) of the found items that are not found items themselves, each once. */
    public static List<TreeNodeItem> getAllParentTreeNodeItem(List<TreeNodeItem> found, List<TreeNodeItem> allItems) {
        Map<String, TreeNodeItem> byId = new LinkedHashMap<>();
        for (TreeNodeItem item : allItems) {
            byId.putIfAbsent(item.getId(), item);
        }
        Set<String> foundIds = new LinkedHashSet<>();
        found.forEach(item -> foundIds.add(item.getId()));
        Map<String, TreeNodeItem> parents = new LinkedHashMap<>();
        for (TreeNodeItem item : found) {
            TreeNodeItem parent = byId.get(item.getParentId());
            while (parent != null && !foundIds.contains(parent.getId()) && !parents.containsKey(parent.getId())) {
                parents.put(parent.getId(), parent);
                parent = byId.get(parent.getParentId());
            }
        }
        return new ArrayList<>(parents.values());
    }

    /**
     * The shown items as tree nodes: items whose parent is in the list hang under it, the others
     * are roots. Empty when no item is shown.
     */
    public static Optional<List<TreeNode>> loadTreeNodeItemList(List<TreeNodeItem> items) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (TreeNodeItem item : items) {
            if (item.isShow() && !nodes.containsKey(item.getId())) {
                TreeNode node = new TreeNode(item.getParentId(), item.getId(), item.getName(), item.isExpand());
                nodes.put(item.getId(), node);
            }
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        for (TreeNode node : nodes.values()) {
            node.setLeaf(node.getChildren() == null);
        }
        return roots.isEmpty() ? Optional.empty() : Optional.of(roots);
    }
}
