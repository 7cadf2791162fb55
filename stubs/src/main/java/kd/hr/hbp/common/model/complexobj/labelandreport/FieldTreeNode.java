// Stand-in for the HR base platform (kd.hr.hbp): a node of an entity's field tree (an entity, an entry or a field).
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import java.util.List;

public class FieldTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString name;
    private String number;
    private String controlType;
    private Boolean disabled = Boolean.FALSE;
    private String entityNumber;
    private String entityName;
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String complexType;
    private String baseDataNum;
    private String baseDataIdType;
    private String enumEntityNum;
    private String entryNumber;
    private Boolean entryField;
    private Boolean field = Boolean.FALSE;
    private Boolean entry = Boolean.FALSE;
    private Boolean selected = Boolean.FALSE;
    private List<FieldTreeNode> children;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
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

    public String getEnumEntityNum() {
        return enumEntityNum;
    }

    public void setEnumEntityNum(String enumEntityNum) {
        this.enumEntityNum = enumEntityNum;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    /** Whether the node is an entry (its children are the entry's fields). */
    public Boolean getEntry() {
        return entry;
    }

    public void setEntry(Boolean entry) {
        this.entry = entry;
    }

    public Boolean getEntryField() {
        return entryField;
    }

    public void setEntryField(Boolean entryField) {
        this.entryField = entryField;
    }

    public Boolean getField() {
        return field;
    }

    public void setField(Boolean field) {
        this.field = field;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }
}
