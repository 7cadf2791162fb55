// Stand-in for the host platform (kd.bos): a list control; it reads its rows from the store through its filters and keeps its selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private String billFormId;
    private String entryEntity;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerListeners = new ArrayList<>();
    private final List<IListPlugin> plugins = new ArrayList<>();
    private List<String> columnFields = new ArrayList<>();
    private List<String> operationKeys = new ArrayList<>();
    private List<String> dynamicTextKeys = new ArrayList<>();
    /** Rows of the first page the list reads; -1 reads them all. */
    private int pageRows = -1;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<QFilter> extraFilters = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;
    /** The entry whose rows the list shows, one list row each (set, or named by a column). */
    private String rowEntry;
    private List<CellStyle> cellStyles = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return billFormId;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /** The list plug-ins of the list form whose main list this is. */
    public void setPlugins(List<IListPlugin> listPlugins) {
        plugins.clear();
        plugins.addAll(listPlugins);
    }

    public void setColumnFields(List<String> fields) {
        this.columnFields = new ArrayList<>(fields);
    }

    public void setOperationKeys(List<String> keys) {
        this.operationKeys = new ArrayList<>(keys);
    }

    /** Columns whose text the plug-ins give per row (packageData with a DynamicTextColumnDesc). */
    public void setDynamicTextKeys(List<String> keys) {
        this.dynamicTextKeys = new ArrayList<>(keys);
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter == null ? new ListFilterParameter() : filterParameter;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** Filters added by the host (a tree-list's node filter). */
    public List<QFilter> getExtraFilters() {
        return extraFilters;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        providerListeners.add(l);
    }

    public void addSetFilterListener(SetFilterListener l) {
        setFilterListeners.add(l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        listRowClickListeners.add(l);
    }

    /**
     * Double-click listeners join the click listeners here, so they hear single clicks through
     * listRowClick; the platform's list calls them only on double clicks.
     */
    public void addListRowDoubleClickListener(ListRowClickListener l) {
        listRowClickListeners.add(l);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        columnsListeners.add(l);
    }

    public void addPagerClickListener(PagerClickListener l) {
        pagerListeners.add(l);
    }

    public void setCellStyle(List<CellStyle> styles) {
        this.cellStyles = styles == null ? new ArrayList<>() : styles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public List<IListColumn> getShowListColumns() {
        return columns;
    }

    private List<IListColumn> defaultColumns() {
        List<IListColumn> list = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>(columnFields);
        if (names.isEmpty() && billFormId != null) {
            MainEntityType t = EntityMetadataCache.getDataEntityType(billFormId);
            if (t != null) {
                for (IDataEntityProperty p : t.getProperties()) {
                    if (!(p instanceof ICollectionProperty) && !"id".equals(p.getName())) {
                        names.add(p.getName());
                    }
                }
            }
        }
        for (String n : names) {
            list.add(new ListColumn(n));
        }
        return list;
    }

    /** Builds columns, filter and data provider (firing the plug-ins' list events), then reads the rows. */
    public void refresh() {
        columns = defaultColumns();
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
            l.beforeCreateListColumns(colArgs);
        }
        for (IListPlugin p : plugins) {
            p.beforeCreateListColumns(colArgs);
        }
        for (IListPlugin p : plugins) {
            p.createListColumns(colArgs);
        }
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        filters.addAll(extraFilters);
        SetFilterEvent fe = new SetFilterEvent(this, filters);
        fe.setOrderBy(filterParameter.getOrderBy());
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(fe);
        }
        for (IListPlugin p : plugins) {
            p.setFilter(fe);
        }
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : fe.getQFilters()) {
            if (f != null) {
                all.add(f);
            }
        }
        all.addAll(fe.getCustomQFilters());
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.beforeCreateListDataProvider(pa);
        }
        for (IListPlugin p : plugins) {
            p.beforeCreateListDataProvider(pa);
        }
        ListDataProvider provider = pa.getListDataProvider() == null ? new ListDataProvider() : pa.getListDataProvider();
        provider.setEntityId(billFormId);
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        rowEntry = entryOfColumns();
        if (rowEntry != null) {
            fields.add(rowEntry + ".id");
        }
        for (IListColumn c : columns) {
            if (c.getListFieldKey() != null) {
                fields.add(c.getListFieldKey());
            }
        }
        provider.setSelectFields(String.join(",", fields));
        provider.setQFilters(all);
        provider.setOrderBy(fe.getOrderBy());
        rows = provider.shown(provider.getData(0, pageRows > 0 ? pageRows : Integer.MAX_VALUE)); // the host always asks for a page
        selectRows = new int[0];
        packageRows();
        // the list's plug-ins hear that the list bound its rows (the event's source is the list)
        for (IListPlugin p : plugins) {
            p.afterBindData(new java.util.EventObject(this));
        }
    }

    /** The list's entry, else the entry a column's field belongs to ("entry.field"): the host then lists entry rows. */
    private String entryOfColumns() {
        if (entryEntity != null) {
            return entryEntity;
        }
        MainEntityType t = billFormId == null ? null : EntityMetadataCache.getDataEntityType(billFormId);
        for (IListColumn c : t == null ? new ArrayList<IListColumn>() : columns) {
            String k = c.getListFieldKey();
            IDataEntityProperty p = k == null || !k.contains(".") ? null : t.getProperty(k.substring(0, k.indexOf('.')));
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    private void packageRows() {
        if (rows == null || plugins.isEmpty() && dynamicTextKeys.isEmpty()) {
            return;
        }
        ListOperationColumnDesc opColumn = operationKeys.isEmpty() ? null : new ListOperationColumnDesc("operatecolumn", operationKeys);
        for (DynamicObject row : rows) {
            for (IListColumn c : columns) {
                PackageDataEvent e = new PackageDataEvent(c, row, row.get(c.getListFieldKey()));
                for (IListPlugin p : plugins) {
                    p.packageData(e);
                }
            }
            for (String k : dynamicTextKeys) {
                PackageDataEvent e = new PackageDataEvent(new kd.bos.entity.list.column.DynamicTextColumnDesc(k), row, null);
                for (IListPlugin p : plugins) {
                    p.packageData(e);
                }
                row.set(k, e.getFormatValue());
            }
            if (opColumn != null) {
                PackageDataEvent e = new PackageDataEvent(opColumn, row, opColumn.createItems());
                for (IListPlugin p : plugins) {
                    p.packageData(e);
                }
                // the row shows the operation buttons left visible
                List<String> shown = new ArrayList<>();
                for (Object item : (List<?>) e.getFormatValue()) {
                    if (((kd.bos.form.operatecol.OperationColItem) item).isVisible()) {
                        shown.add(((kd.bos.form.operatecol.OperationColItem) item).getOperationKey());
                    }
                }
                row.set(opColumn.getKey(), String.join(" ", shown));
            }
        }
    }

    /** A list on a form reads its rows when the form binds its data. */
    @Override
    public void bindData(kd.bos.form.BindingContext bindingContext) {
        if (billFormId != null) {
            refresh();
        }
    }

    public DynamicObjectCollection getRows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    private ListSelectedRow toSelectedRow(int index) {
        DynamicObject row = getRows().get(index);
        ListSelectedRow r = new ListSelectedRow(row.get("id"));
        if (rowEntry != null && row.containsProperty(rowEntry + ".id")) {
            r.setEntryPrimaryKeyValue(row.get(rowEntry + ".id"));
        }
        if (row.getDynamicObjectType().getProperty("number") != null) {
            r.setNumber(row.getString("number"));
        }
        if (row.getDynamicObjectType().getProperty("name") != null) {
            r.setName(row.getString("name"));
        }
        r.setRowKey(index);
        return r;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selectRows) {
            if (i >= 0 && i < getRows().size()) {
                c.add(toSelectedRow(i));
            }
        }
        return c;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < getRows().size(); i++) {
            c.add(toSelectedRow(i));
        }
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectRows.length == 0 ? null : toSelectedRow(selectRows[selectRows.length - 1]);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow r = getCurrentSelectedRowInfo();
        return r == null ? null : r.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selectRows = new int[0];
    }

    /** A user clicks a list row: it is selected, then row-click listeners and list plug-ins hear it. */
    public void listRowClick(int row) {
        selectRows(row);
        ListRowClickEvent evt = new ListRowClickEvent(this, toSelectedRow(row), getSelectedRows());
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            l.listRowClick(evt);
        }
        for (IListPlugin p : plugins) {
            p.listRowClick(evt);
        }
    }

    @Override
    public void hyperLinkClick(int row, String fieldName) {
        selectRows(row);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, row, toSelectedRow(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        for (IListPlugin p : plugins) {
            p.billListHyperLinkClick(args);
        }
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /**
     * Only the page index is recorded and the pager listeners are told; the rows are not read
     * again, whereas the platform's list loads the chosen page.
     */
    public void pagerClick(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
        PagerClickEvent evt = new PagerClickEvent(this, pageIndex, entryState.getPageRows());
        for (PagerClickListener l : new ArrayList<>(pagerListeners)) {
            l.pagerClick(evt);
        }
    }

    @Override
    public String describeState() {
        StringBuilder sb = new StringBuilder(super.describeState());
        sb.append(sb.length() == 0 ? "list " : " list ").append(billFormId).append(entryEntity == null ? "" : "." + entryEntity);
        if (rows != null) {
            sb.append(", ").append(rows.size()).append(" rows");
            for (int i = 0; i < rows.size(); i++) {
                sb.append("\n    ").append(i).append(": ").append(rowText(rows.get(i)));
            }
        }
        if (!cellStyles.isEmpty()) {
            sb.append("\n    styles=").append(cellStyles);
        }
        return sb.toString();
    }

    private String rowText(DynamicObject row) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            parts.add(p.getName() + "=" + row.get(p.getName()));
        }
        return String.join(", ", parts);
    }

    @Override
    public String toString() {
        return "BillList " + key + " " + Arrays.toString(selectRows);
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
