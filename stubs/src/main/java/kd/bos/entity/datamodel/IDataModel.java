// Stand-in for the host platform (kd.bos): a form's data model (its data entity, fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void setItemValueByID(String name, Object id);

    void setItemValueByID(String name, Object id, int rowIndex);

    void setItemValueByNumber(String name, String number);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    DynamicObject getEntryRowEntity(String subEntryKey, int rowIndex, int parentRowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int insertEntryRow(String entryKey, int rowIndex);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    kd.bos.entity.property.entryfilter.EntryQueryParam getEntryQueryParam(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    void load(Object pkValue);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    String getChangeDesc();

    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);

    Object getPKValue();
}
