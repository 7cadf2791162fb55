// Stand-in for the HR base platform (kd.hr.hbp): a value item of the formula editor's tree (a
// field or an output parameter), with its data type and, for base data or enums, where its values
// come from.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    private final String uniqueCode;
    private final DataTypeEnum dataType;
    private CalItemTypeEnum itemType;
    private String propertyField;
    private String entityNumber;

    public CalItem(String category, String id, String parentId, String name, String uniqueCode, DataTypeEnum dataType) {
        super(category, id, parentId, name);
        this.uniqueCode = uniqueCode;
        this.dataType = dataType;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public DataTypeEnum getDataType() {
        return dataType;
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
