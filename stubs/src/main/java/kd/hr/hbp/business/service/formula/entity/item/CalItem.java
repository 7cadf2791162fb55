// Stand-in for the HR base platform (kd.hr.hbp): a value item of the formula editor's tree (a
// field or an output parameter), with its data type and, for base data or enums, where its values
// come from.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    private DataTypeEnum dataType;
    private CalItemTypeEnum itemType;
    private String propertyField;
    private String entityNumber;
    private QFilter[] qFilters;
    private String orders;

    public CalItem() {
    }

    public CalItem(String category, String id, String parentId, String name, String uniqueCode, DataTypeEnum dataType) {
        super(category, id, parentId, name);
        setUniqueCode(uniqueCode);
        this.dataType = dataType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    /** Filters limiting the base data values offered for this item; null when none. */
    public QFilter[] getqFilters() {
        return qFilters;
    }

    /** Order of the base data values offered for this item; null for the store's order. */
    public String getOrders() {
        return orders;
    }

    public CalItemTypeEnum getItemType() {
        return itemType;
    }

    public void setItemType(CalItemTypeEnum itemType) {
        this.itemType = itemType;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
