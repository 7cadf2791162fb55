// Stand-in for the host platform (kd.bos): a tree control holding its nodes, focus, checked and expanded nodes.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    /** What the user has focused, selected and checked in a tree. */
    public class TreeState implements Serializable {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                list.add(nodeMap(id));
            }
            return list;
        }

        public Map<String, Object> getFocusNode() {
            return focusNodeId == null ? null : nodeMap(focusNodeId);
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getSelectedNodeId() {
            List<String> list = new ArrayList<>();
            if (focusNodeId != null) {
                list.add(focusNodeId);
            }
            return list;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            if (focusNodeId != null) {
                list.add(nodeMap(focusNodeId));
            }
            return list;
        }
    }

    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private String focusNodeId;
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode findNode(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    private Map<String, Object> nodeMap(String id) {
        Map<String, Object> m = new LinkedHashMap<>();
        TreeNode n = findNode(id);
        m.put("id", id);
        m.put("parentid", n == null ? null : n.getParentid());
        m.put("text", n == null ? null : n.getText());
        m.put("longnumber", n == null ? null : n.getLongNumber());
        m.put("data", n == null ? null : n.getData());
        // a node that has (or may load) children, as the page reports it
        m.put("isParent", n != null && (!n.isLeaf() || (n.getChildren() != null && !n.getChildren().isEmpty())));
        return m;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Adds a node: under its parent when the parent is in the tree, else as a root. */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (parent != null && parent != node) {
            if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
                parent.addChild(node);
            }
        } else {
            roots.removeIf(r -> r.getId() != null && r.getId().equals(node.getId()));
            roots.add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                addNode(n);
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        expanded.clear();
        focusNodeId = null;
    }

    public void deleteNode(String id) {
        if (!roots.removeIf(r -> id != null && id.equals(r.getId()))) {
            TreeNode n = findNode(id);
            TreeNode parent = n == null || n.getParentid() == null ? null : findNode(n.getParentid());
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().remove(n);
            }
        }
        checked.remove(id);
    }

    public void deleteNodes(List<String> ids) {
        if (ids != null) {
            for (String id : ids) {
                deleteNode(id);
            }
        }
    }

    public void updateNode(TreeNode node) {
        TreeNode old = node == null ? null : findNode(node.getId());
        if (old == null) {
            addNode(node);
        } else if (old != node) {
            old.setText(node.getText());
            old.setChildren(node.getChildren());
            old.setData(node.getData());
            old.setDisabled(node.isDisabled());
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void showNode(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public void checkNode(TreeNode node) {
        if (node != null) {
            checked.add(node.getId());
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                checkNode(n);
                if (n.getChildren() != null) {
                    checkNodes(n.getChildren());
                }
            }
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                checkNode(n);
            }
        }
    }

    public void uncheckNode(String id) {
        checked.remove(id);
    }

    public void uncheckNodes(List<String> ids) {
        if (ids != null) {
            for (String id : new ArrayList<>(ids)) {
                uncheckNode(id);
                TreeNode n = findNode(id);
                if (n != null && n.getChildren() != null) {
                    List<String> childIds = new ArrayList<>();
                    n.getChildren().forEach(c -> childIds.add(c.getId()));
                    uncheckNodes(childIds);
                }
            }
        }
    }

    public void unCheckNodesWithoutChild(List<String> ids) {
        if (ids != null) {
            checked.removeAll(ids);
        }
    }

    /** A user (or the code) clicks a node: it gets the focus, then every click listener hears it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** The node opens: every query listener may add its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expanded.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    /** A user checks or unchecks a node, then every check listener hears it. */
    public void treeNodeCheck(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNode n = findNode(nodeId);
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }

    @Override
    public String describeState() {
        StringBuilder sb = new StringBuilder(super.describeState());
        for (TreeNode r : roots) {
            appendNode(sb, r, 1);
        }
        if (focusNodeId != null) {
            sb.append("\n    focus=").append(focusNodeId);
        }
        if (!checked.isEmpty()) {
            sb.append("\n    checked=").append(checked);
        }
        return sb.toString();
    }

    private void appendNode(StringBuilder sb, TreeNode n, int depth) {
        sb.append('\n');
        for (int i = 0; i <= depth; i++) {
            sb.append("  ");
        }
        sb.append(n.getId()).append(' ').append(n.getText());
        if (n.getChildren() != null) {
            for (TreeNode c : n.getChildren()) {
                appendNode(sb, c, depth + 1);
            }
        }
    }
}
