// Stand-in for the host platform (kd.bos): the tree beside a tree-list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();

    void refresh();

    void addTreeNodeClickListener(TreeNodeClickListener listener);
}
