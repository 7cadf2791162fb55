// Stand-in for the host platform (kd.bos): a row handed to validators, with its place in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    public int getDataEntityIndex() { return dataEntityIndex; }

    public int getRowIndex() { return rowIndex; }

    public Object getBillPkId() { return dataEntity.getPkValue(); }

    public String getBillNo() {
        DynamicObject d = dataEntity;
        return d.containsProperty("billno") ? d.getString("billno") : d.containsProperty("number") ? d.getString("number") : null;
    }

    public Object getValue(String name) { return dataEntity.get(name); }

    public void setValue(String name, Object value) { dataEntity.set(name, value); }
}
