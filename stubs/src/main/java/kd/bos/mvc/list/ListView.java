// Stand-in for the host platform (kd.bos): the view of a list (or tree-list) form; its main list reads the entity's rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    public static final String MAIN_LIST = "billlistap";

    private TreeListView treeListView;

    /** The list's plug-ins hear the items of its toolbar ("toolbarap"). */
    @Override
    protected void createPlugins() {
        super.createPlugins();
        kd.bos.form.control.Control bar = getControl("toolbarap");
        for (IFormPlugin p : getPlugins()) {
            if (bar instanceof kd.bos.form.control.Toolbar && p instanceof IListPlugin && p instanceof kd.bos.form.control.events.ItemClickListener) {
                ((kd.bos.form.control.Toolbar) bar).addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
            }
        }
    }

    @Override
    protected String resolveEntityId() {
        if (formShowParameter instanceof ListShowParameter && ((ListShowParameter) formShowParameter).getBillFormId() != null) {
            String bill = ((ListShowParameter) formShowParameter).getBillFormId();
            // a bill form id that is a form of its own (e.g. a list layout) lists its form's entity
            if (kd.bos.mvc.FormMeta.exists(bill) && kd.bos.mvc.FormMeta.get(bill).getEntity() != null) {
                return kd.bos.mvc.FormMeta.get(bill).getEntity();
            }
            return bill;
        }
        return super.resolveEntityId();
    }

    @Override
    public String getBillFormId() {
        return entityId;
    }

    public BillList getBillList() {
        return getControl(MAIN_LIST);
    }

    public boolean isLookUp() {
        return formShowParameter instanceof ListShowParameter && ((ListShowParameter) formShowParameter).isLookUp();
    }

    @Override
    protected void loadData() {
        BillList list = getControl(MAIN_LIST);
        list.setBillFormId(entityId);
        list.setFilterParameter(formShowParameter.getListFilterParameter());
        if (!meta.getColumns().isEmpty()) {
            list.setColumnFields(meta.getColumns());
        }
        List<String> ops = new ArrayList<>();
        Object opColumn = meta.getJson().get("operationColumn");
        if (opColumn instanceof List) {
            ((List<?>) opColumn).forEach(o -> ops.add(String.valueOf(o)));
            list.setOperationKeys(ops);
        }
        if (meta.getJson().get("pageRows") != null) {
            list.setPageRows(meta.getJson().getIntValue("pageRows"));
        }
        Object dynamicText = meta.getJson().get("dynamicTextColumns");
        if (dynamicText instanceof List) {
            List<String> keys = new ArrayList<>();
            ((List<?>) dynamicText).forEach(o -> keys.add(String.valueOf(o)));
            list.setDynamicTextKeys(keys);
        }
        List<IListPlugin> listPlugins = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p instanceof IListPlugin) {
                listPlugins.add((IListPlugin) p);
            }
        }
        list.setPlugins(listPlugins);
        model.beginInit();
        model.createNewData();
        model.endInit();
    }

    @Override
    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        if ("treelist".equals(meta.getKind())) {
            TreeListView tree = getTreeListView();
            fire(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this));
                }
            });
            tree.refresh();
        } else {
            getBillList().refresh();
        }
        preselect();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Selects the rows the show parameter names (ListShowParameter.setSelectedRows, by pk). */
    private void preselect() {
        if (!(formShowParameter instanceof ListShowParameter)) {
            return;
        }
        List<String> wanted = new ArrayList<>();
        ((ListShowParameter) formShowParameter).getSelectedRows().forEach(o -> wanted.add(String.valueOf(o)));
        if (wanted.isEmpty()) {
            return;
        }
        List<Integer> rows = new ArrayList<>();
        ListSelectedRowCollection all = getBillList().getCurrentListAllRowCollection();
        for (ListSelectedRow r : all) {
            if (wanted.contains(String.valueOf(r.getPrimaryKeyValue()))) {
                rows.add(r.getRowKey());
            }
        }
        getBillList().selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
    }

    public TreeListView getTreeListView() {
        if (treeListView == null) {
            treeListView = new TreeListView(this);
        }
        return treeListView;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return getSelectedRows();
    }

    @Override
    protected DynamicObject[] operationData(ListSelectedRowCollection selected) {
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow r : selected) {
            rows.add(BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), entityId));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    @Override
    protected void afterEntityOperation(String operateKey, kd.bos.entity.operate.result.OperationResult result) {
        refresh();
    }

    @Override
    protected void formOperation(String operateKey) {
        if ("refresh".equals(operateKey)) {
            refresh();
        } else if ("new".equals(operateKey) || "modify".equals(operateKey) || "view".equals(operateKey)) {
            showEditForm(operateKey);
        } else {
            super.formOperation(operateKey);
        }
    }

    /** new, modify, view: opens the entity's edit form (metadata "editForm", else the entity's id) on a new or the focused row. */
    private void showEditForm(String operateKey) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        Object editForm = meta.getJson().get("editForm");
        p.setFormId(editForm == null ? entityId : String.valueOf(editForm));
        if (!"new".equals(operateKey)) {
            ListSelectedRow row = getCurrentSelectedRowInfo();
            if (row == null) {
                kd.bos.mvc.HostLog.add("[tip] select a row first");
                return;
            }
            p.setPkId(row.getPrimaryKeyValue());
            p.setStatus("view".equals(operateKey) ? kd.bos.bill.OperationStatus.VIEW : kd.bos.bill.OperationStatus.EDIT);
        }
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(this, "list:" + operateKey));
        showForm(p);
    }

    /** A lookup list hands back its selected rows when closed. */
    @Override
    protected Object defaultReturnData() {
        if (isLookUp()) {
            ListSelectedRowCollection rows = getSelectedRows();
            return rows.isEmpty() ? null : rows;
        }
        return null;
    }

    /** For tree-list plug-ins. */
    public List<IFormPlugin> listPlugins() {
        return plugins;
    }
}
