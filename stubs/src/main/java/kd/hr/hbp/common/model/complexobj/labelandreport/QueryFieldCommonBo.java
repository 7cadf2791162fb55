// Stand-in for the HR base platform (kd.hr.hbp): a field a complex-object query selects; its alias is "<entity alias>.<field path>".

package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;

public class QueryFieldCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNumber;
    private String entityName;
    private LocaleString fieldName;
    private String fieldAlias;
    private String fieldPath;
    private String fieldNumber;
    private String valueType;
    private String complexType;
    private String controlType;
    private String baseDataNum;
    private String baseDataIdType;
    private String displayName;
    private boolean selectedField;
    private boolean virtualEntityField;
    private Object data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isSelectedField() {
        return selectedField;
    }

    public void setSelectedField(boolean selectedField) {
        this.selectedField = selectedField;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** A base-data field's id: its alias ends with ".id" and its complex type is a base-data kind. */
    public boolean isBaseDataId() {
        return fieldAlias != null && fieldAlias.endsWith(".id")
                && (FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType));
    }

    /** The parameter a filter condition names the field by: entity number and field path. */
    public String getHRFilterParam() {
        return entityNumber + "." + fieldPath;
    }

    /** The entity the field itself belongs to: the base data's entity for a field read through one, else the query field's entity. */
    public String _getFieldEntityNumber() {
        if (baseDataNum != null && !baseDataNum.isEmpty() && fieldNumber != null && fieldNumber.contains(".")) {
            return baseDataNum;
        }
        return entityNumber;
    }

    /** The field's own name in that entity (the last segment of its number). */
    public String _getField() {
        String number = fieldNumber != null ? fieldNumber : fieldAlias;
        return number == null ? null : number.substring(number.lastIndexOf('.') + 1);
    }
}
