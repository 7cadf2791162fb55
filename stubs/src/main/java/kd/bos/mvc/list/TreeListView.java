// Stand-in for the host platform (kd.bos): the tree beside a tree-list; a node click filters the list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListView implements ITreeListView, ITreeModel {
    public static final String TREE = "treeview";

    private final ListView listView;
    private TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();

    public TreeListView(ListView listView) {
        this.listView = listView;
        getTreeView().addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClicked(evt.getNodeId());
            }
        });
    }

    @Override
    public TreeView getTreeView() {
        return listView.getControl(TREE);
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        getTreeView().addTreeNodeClickListener(listener);
    }

    /** Rebuilds the tree, then refreshes the list beside it (its plug-ins set its filter again). */
    @Override
    public void refresh() {
        buildTree();
        listView.getBillList().refresh();
    }

    /** Rebuilds the tree from the tree entity named in the form metadata ("tree"), under the tree filter. */
    private void buildTree() {
        JSONObject tree = listView.getMeta().getTree();
        if (tree == null || tree.getString("entity") == null) {
            if (root != null) {
                getTreeView().deleteAllNodes();
                getTreeView().addNode(root);
            }
            return;
        }
        String parent = tree.getString("parent") == null ? "parent" : tree.getString("parent");
        String text = tree.getString("text") == null ? "name" : tree.getString("text");
        DynamicObjectCollection rows = QueryServiceHelper.query(tree.getString("entity"),
                "id," + parent + ".id," + text, treeFilter.toArray(new QFilter[0]), null);
        if (root == null) {
            root = new TreeNode("", "root", tree.getString("rootText") == null ? "" : tree.getString("rootText"), true);
        }
        root.setChildren(null);
        Map<String, TreeNode> nodes = new HashMap<>();
        for (DynamicObject r : rows) {
            nodes.put(r.getString("id"), new TreeNode(null, r.getString("id"), r.getString(text)));
        }
        for (DynamicObject r : rows) {
            TreeNode n = nodes.get(r.getString("id"));
            String pid = r.getString(parent + ".id");
            TreeNode p = nodes.get(pid);
            if (p == null) {
                p = root;
            }
            n.setParentid(p.getId());
            p.addChild(n);
        }
        getTreeView().deleteAllNodes();
        getTreeView().addNode(root);
    }

    private void nodeClicked(Object nodeId) {
        currentNodeId = nodeId;
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(listView, nodeId);
        for (IFormPlugin p : new ArrayList<>(listView.listPlugins())) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).buildTreeListFilter(e);
            }
        }
        listView.getBillList().getExtraFilters().clear();
        listView.getBillList().getExtraFilters().addAll(e.getQFilters());
        listView.getBillList().refresh();
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public TreeNode refreshNode(Object nodeId) {
        buildTree();
        return root == null || nodeId == null ? null : root.getTreeNode(String.valueOf(nodeId));
    }
}
