// Stand-in for the host platform (kd.bos): what a control binds to (entity type, data, row).
package kd.bos.form;

public class BindingContext {
    private final Object entityType;
    private final Object dataEntity;
    private final int rowIndex;

    public BindingContext(Object dataEntity) {
        this(null, dataEntity, 0);
    }

    public BindingContext(Object entityType, Object dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public Object getEntityType() {
        return entityType;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
