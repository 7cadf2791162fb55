// Stand-in for the host platform (kd.bos): the grid of an entry (rows of the form's entry collection).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;

public class EntryGrid extends AbstractGrid {
    private boolean splitPage;

    private String entryKey;
    private IDataModel model;

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void setPageRow(int pageRow) {
        entryState.setPageRows(pageRow);
    }

    /**
     * The user's column filters on the grid (each {"fieldName": [field], "compareType": [op],
     * "value": [values...]}), kept as the entry's query parameter with the entry key before each field.
     */
    public void getGridDataByFilter(List<Map<String, List<Object>>> filter) {
        List<kd.bos.entity.property.entryfilter.EntryFilterItemInfo> items = new ArrayList<>();
        for (Map<String, List<Object>> column : filter == null ? new ArrayList<Map<String, List<Object>>>() : filter) {
            kd.bos.entity.property.entryfilter.EntryFilterItemInfo item = new kd.bos.entity.property.entryfilter.EntryFilterItemInfo();
            item.setPropName(getEntryKey() + "." + first(column.get("fieldName")));
            Object cp = first(column.get("compareType"));
            item.setCompareType(cp == null ? "=" : String.valueOf(cp));
            List<Object> values = column.get("value");
            item.setValue(values == null || values.size() != 1 ? values : values.get(0));
            items.add(item);
        }
        getModel().getEntryQueryParam(getEntryKey()).setFilterItems(items);
    }

    private static Object first(List<Object> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model == null ? super.getModel() : model;
    }

    public boolean isNeedPaged() {
        return false;
    }

    public int getPageRow() {
        return entryState.getPageRows();
    }

    protected int getDataIndex() {
        return 0;
    }

    protected int getRuleCount() {
        return 0;
    }

    @Override
    protected void onSelect(int focusRow) {
        IDataModel model = getModel();
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
    }

    @Override
    protected boolean hasRow(int row) {
        return super.hasRow(row) && (getModel() == null || row < getModel().getEntryRowCount(getEntryKey()));
    }

    /** The entry's rows in the model. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    @Override
    public void bindData(BindingContext bindingContext) {
        bindPageData(bindingContext);
    }

    /** A paged grid reads the rows of its current page (getRowCount, getEntryDataEntities). */
    protected void bindPageData(BindingContext bindingContext) {
        if (!isNeedPaged()) {
            return;
        }
        int rowCount = getRowCount();
        int start = Math.max(0, (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows());
        int end = Math.min(rowCount, start + entryState.getPageRows());
        getEntryDataEntities(start, Math.max(start, end));
        properties.put("rowcount", rowCount);
    }

    /** The number of rows of the entry in the model. */
    protected int getRowCount() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        return rows == null ? 0 : rows.size();
    }

    /** The rows between two indexes, read from the model's entry. */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        List<DynamicObject> list = new ArrayList<>();
        for (int i = Math.max(0, startIndex); rows != null && i < Math.min(endIndex, rows.size()); i++) {
            list.add(rows.get(i));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Hands bound rows to the page (kept as the grid's "data" property). */
    protected void fireBindEntryGridDataEvent(List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
        properties.put("rowcount", data.get("rowcount"));
    }

    /** The values of one bound row, in property order. */
    protected Object getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        Object entity = ctx.getDataEntity();
        if (entity instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) entity;
            row.getDynamicObjectType().getProperties().forEach(p -> values.add(row.get(p.getName())));
        }
        return values;
    }
}
