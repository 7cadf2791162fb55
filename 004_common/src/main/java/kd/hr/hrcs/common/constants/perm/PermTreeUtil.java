package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Node helpers of the function-permission trees, whose node ids end with their kind: "#cloud",
 * "#app", "#entity" or "#permItem" (a business object's id reads "entityId|entityNumber@appId#entity").
 */
public class PermTreeUtil {

    private PermTreeUtil() {
    }

    /** A copy of the node and of its sub-tree, to be added to another tree. */
    public static TreeNode copyNewTreeNode(TreeNode node) {
        // Copies recursively, so the new tree shares no TreeNode objects with the old one. The
        // node data is passed by reference.
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setIsOpened(node.getIsOpened());
        copy.setLongNumber(node.getLongNumber());
        copy.setIcon(node.getIcon());
        copy.setDisabled(node.isDisabled());
        copy.setCheckable(node.isCheckable());
        copy.setLeaf(node.isLeaf());
        copy.setData(node.getData());
        copy.setColor(node.getColor());
        // A null children list stays null in the copy and does not become an empty list.
        if (node.getChildren() != null) {
            List<TreeNode> children = new ArrayList<>(node.getChildren().size());
            for (TreeNode child : node.getChildren()) {
                children.add(copyNewTreeNode(child));
            }
            copy.setChildren(children);
        }
        return copy;
    }

    /** The level of a node from its id: cloud 1, app 2, business object 3, permission item 4; 0 for the root and others. */
    public static int getTreeNodeLevel(String nodeId) {
        if (nodeId == null) {
            return 0;
        }
        // Only the suffix decides the level, so any id ending in "#app" is level 2.
        if (nodeId.endsWith("#cloud")) {
            return 1;
        }
        if (nodeId.endsWith("#app")) {
            return 2;
        }
        if (nodeId.endsWith("#entity")) {
            return 3;
        }
        if (nodeId.endsWith("#permItem")) {
            return 4;
        }
        return 0;
    }
}
