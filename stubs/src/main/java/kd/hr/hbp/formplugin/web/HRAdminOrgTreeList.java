// Stand-in for the HR base platform (kd.hr.hbp): tree-list plug-in over the administrative organisation structure.
package kd.hr.hbp.formplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRAdminOrgTreeList extends AbstractTreeListPlugin {
    protected static final String ADMINORG_STRUCT = "haos_adminorgstruct";

    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = view instanceof ListView ? ((ListView) view).getTreeListView() : null;
    }

    /** The entity the list shows. */
    public String getEntityName() {
        return getView().getEntityId();
    }

    /** Departments are listed by default. */
    protected boolean isShowDepartment() {
        return true;
    }

    /** Disabled organisations are not listed by default. */
    protected boolean isShowDisable() {
        return false;
    }

    /** Organisations not yet in use are not listed by default. */
    protected boolean isShowUnUsing() {
        return false;
    }

    /** The current, enabled organisations directly under {@code parentId}: id, name, longnumber, parentorg. */
    protected DynamicObjectCollection getTreeViewCollection(String entity, String parentId) {
        QFilter filter = new QFilter("parentorg", "=", parentId == null ? 0L : Long.valueOf(parentId));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query(entity,
                "adminorg.id id,adminorg.name name,structlongnumber longnumber,parentorg",
                new QFilter[] {filter}, "structlongnumber");
    }

    /** Adds a node's child organisations to it. */
    protected void loadChildNodes(TreeNode node) {
        for (DynamicObject row : getTreeViewCollection(ADMINORG_STRUCT, node.getId())) {
            TreeNode child = new TreeNode(node.getId(), row.getString("id"), row.getString("name"));
            child.setLongNumber(row.getString("longnumber"));
            node.addChild(child);
        }
    }

    /** A node click filters the list by what {@link #buildNodeClickFilter} gives. */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        QFilter filter = buildNodeClickFilter(e);
        if (filter != null) {
            e.getQFilters().add(filter);
        }
    }

    /** The list rows of the clicked organisation. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        if (e.getNodeId() == null || getListPermProKey() == null) {
            return null;
        }
        return new QFilter(getListPermProKey() + ".id", "=", Long.valueOf(e.getNodeId().toString()));
    }

    /** The tree's search box ("searchap") hands its text to {@link #search}. */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        kd.bos.form.control.Control box = getView().getControl("searchap");
        if (box instanceof kd.bos.form.control.Search) {
            ((kd.bos.form.control.Search) box).addEnterListener(this::search);
        }
    }

    /** Text entered in the tree's search box. */
    public void search(SearchEnterEvent evt) {
    }

    /** The list's organisation property, for the list permission. */
    protected String getListPermProKey() {
        return null;
    }
}
