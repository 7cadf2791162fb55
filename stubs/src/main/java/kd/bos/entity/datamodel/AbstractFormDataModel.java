// Stand-in for the host platform (kd.bos): the data model over a DynamicObject of the form's entity; value changes reach the plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    protected MainEntityType entityType;
    protected DynamicObject dataEntity;
    protected final Map<String, Integer> entryCurrentRow = new HashMap<>();
    protected final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    protected final Map<String, Object> contextVariables = new LinkedHashMap<>();
    private final Map<String, kd.bos.entity.property.entryfilter.EntryQueryParam> entryQueryParams = new HashMap<>();
    private int initDepth;
    /** The entry last worked on; an untyped field set or read at a row belongs to it. */
    private String lastEntry;
    private boolean dataChanged;
    private boolean dataLoaded;
    /** The change whose event was raised last. */
    private ChangeData lastChange;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here, so the same entity, with its entry rows, comes back either
     * way; on the host, false may leave the entry rows out.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public void createNewData() {
        createNewData(entityType.createInstance());
    }

    @Override
    public void createNewData(DynamicObject data) {
        this.dataEntity = data;
        entryCurrentRow.clear();
        dataLoaded = true;
        dataChanged = false;
    }

    @Override
    public void load(Object pkValue) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pkValue, entityType.getName());
        createNewData(loaded);
    }

    @Override
    public Object getPKValue() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = entityType.findProperty(name);
        if (p == null && dataEntity != null) {
            p = dataEntity.getDynamicObjectType().getProperty(name);
        }
        return p;
    }

    /** The entry (or sub-entry) whose rows hold this field; null for a field of the head. */
    protected String entryOf(String field) {
        if (dataEntity != null && dataEntity.getDynamicObjectType().getProperty(field) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : entityType.getAllEntities().entrySet()) {
            if (!e.getKey().equals(entityType.getName()) && e.getValue().getProperty(field) != null) {
                return e.getKey();
            }
        }
        if (dataEntity != null) {
            for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
                Object v = dataEntity.get(p.getName());
                if (v instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(field) != null) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** The entry of a field read or set at a row: its own, else (an untyped field) the entry last worked on. */
    protected String entryOfRow(String field, int rowIndex) {
        // "id" at a row is the entry row's own key (every entry row has one), not the head's
        if ("id".equals(field) && rowIndex >= 0 && lastEntry != null) {
            return lastEntry;
        }
        String entry = entryOf(field);
        if (entry == null && rowIndex >= 0 && lastEntry != null
                && (dataEntity == null || dataEntity.getDynamicObjectType().getProperty(field) == null)) {
            return lastEntry;
        }
        return entry;
    }

    /** The entry that holds a sub-entry; null for an entry of the head. */
    protected String parentEntryOf(String entryKey) {
        EntityType t = entityType.getAllEntities().get(entryKey);
        DynamicObjectType parent = t == null ? null : t.getParent();
        if (parent == null || parent.getName() == null || parent.getName().equals(entityType.getName())) {
            return null;
        }
        return parent.getName();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = entryKey;
        String parentEntry = parentEntryOf(entryKey);
        if (parentEntry != null) {
            DynamicObject parentRow = getEntryRowEntity(parentEntry, getEntryCurrentRowIndex(parentEntry));
            return parentRow == null ? null : parentRow.getDynamicObjectCollection(entryKey);
        }
        // before the form's data is created (registerListener) the model holds no rows
        return dataEntity == null ? null : dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String subEntryKey, int rowIndex, int parentRowIndex) {
        String parentEntry = parentEntryOf(subEntryKey);
        DynamicObject parentRow = parentEntry == null ? null : getEntryRowEntity(parentEntry, parentRowIndex);
        if (parentRow == null) {
            return getEntryRowEntity(subEntryKey, rowIndex);
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = parentRow.getDynamicObjectCollection(subEntryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        return getEntryRowEntity(entryKey, rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = entryCurrentRow.get(entryKey);
        if (row == null) {
            return getEntryRowCount(entryKey) > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        lastEntry = entryKey;
        entryCurrentRow.put(entryKey, rowIndex);
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity.get(name);
        }
        return getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOfRow(name, rowIndex);
        if (entry == null) {
            return dataEntity == null ? null : dataEntity.get(name);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOfRow(name, rowIndex);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, rowIndex);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + rowIndex + " in entry " + entry + " for field " + name);
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (!same(old, now)) {
            dataChanged = true;
            if (initDepth == 0) {
                Object oldValue = old;
                Object newValue = now;
                if (old instanceof kd.bos.dataentity.entity.LocaleString || now instanceof kd.bos.dataentity.entity.LocaleString) {
                    // a multi-language field's change carries its per-language rows, old and new in one language order
                    java.util.Set<String> locales = new java.util.TreeSet<>();
                    locales.add(kd.bos.context.RequestContext.get().getLang().name());
                    if (old instanceof java.util.Map) {
                        locales.addAll(((java.util.Map<String, String>) old).keySet());
                    }
                    if (now instanceof java.util.Map) {
                        locales.addAll(((java.util.Map<String, String>) now).keySet());
                    }
                    oldValue = kd.bos.dataentity.entity.LocaleDynamicObjectCollection.of(name,
                            old instanceof java.util.Map ? (java.util.Map<String, String>) old : null, locales);
                    newValue = kd.bos.dataentity.entity.LocaleDynamicObjectCollection.of(name,
                            now instanceof java.util.Map ? (java.util.Map<String, String>) now : null, locales);
                }
                firePropertyChanged(name, new ChangeData(entry == null ? 0 : rowIndex, target, oldValue, newValue));
                // a value a plug-in put straight into the row meanwhile (e.g. the old one restored) raises its change too, as on the host
                Object put = target.get(name);
                if (!same(now, put) && !(lastChange.getDataEntity() == target && same(lastChange.getNewValue(), put))) {
                    firePropertyChanged(name, new ChangeData(entry == null ? 0 : rowIndex, target, now, put));
                }
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            Object pb = ((DynamicObject) b).getPkValue();
            return pa != null && pa.equals(pb);
        }
        return a == null ? b == null : a.equals(b);
    }

    protected void firePropertyChanged(String name, ChangeData change) {
        IDataEntityProperty p = getProperty(name);
        if (p == null) {
            p = new DynamicProperty(name, Object.class);
        }
        lastChange = change;
        PropertyChangedArgs args = new PropertyChangedArgs(this, p, new ChangeData[] {change});
        for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
            l.beforePropertyChanged(args);
        }
        for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
            l.propertyChanged(args);
        }
    }

    @Override
    public void setItemValueByID(String name, Object id) {
        setValue(name, id);
    }

    @Override
    public void setItemValueByID(String name, Object id, int rowIndex) {
        setValue(name, id, rowIndex);
    }

    @Override
    public void setItemValueByNumber(String name, String number) {
        IDataEntityProperty p = getProperty(name);
        String target = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
        Object id = null;
        if (target != null && number != null) {
            DynamicObject row = QueryServiceHelper.queryOne(target, "id",
                    new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
            id = row == null ? null : row.get("id");
        }
        setValue(name, id);
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return new DynamicObject(rows.getDynamicObjectType());
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, newRow(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        int index = rows.size() - 1;
        if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
            row.set("seq", index + 1); // a new row's sequence number counts from 1
        }
        entryCurrentRow.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = rowIndex < 0 || rowIndex > rows.size() ? rows.size() : rowIndex;
        rows.add(index, newRow(entryKey));
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1); // sequence numbers follow the rows' order
            }
        }
        entryCurrentRow.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[Math.max(0, rowCount)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = newRow(entryKey);
            Object[] values = setter.getRow(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                row.set(setter.getFields().get(f), values[f]);
            }
            rows[i] = createNewEntryRow(entryKey, row);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null && rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            dataChanged = true;
            entryCurrentRow.put(entryKey, Math.min(rowIndex, rows.size() - 1));
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        entryCurrentRow.remove(entryKey);
    }

    /** The column filters and sorts set on an entry's grid (empty until the user sets some). */
    @Override
    public kd.bos.entity.property.entryfilter.EntryQueryParam getEntryQueryParam(String entryKey) {
        return entryQueryParams.computeIfAbsent(entryKey, k -> new kd.bos.entity.property.entryfilter.EntryQueryParam());
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** Nothing to push to a page cache: the model lives in memory. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public String getChangeDesc() {
        return dataChanged ? "data changed" : "";
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
