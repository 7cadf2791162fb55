// Stand-in for the host platform (kd.bos): the tree model of a tree-list (root, current node, tree filter).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    List<QFilter> getTreeFilter();

    TreeNode refreshNode(Object nodeId);
}
