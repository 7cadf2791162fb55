// Stand-in for the host platform (kd.bos): one condition row of the HR rule engine (field, operator, value).
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

public class ConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String param;
    private String displayParam;
    private String paramType;
    private String operators;
    private String displayOperators;
    private String value;
    private String displayValue;
    private String valueType;
    private String valueDataType;
    private String baseDataNumber;
    private String objectId;
    private String objectNumber;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getParam() { return param; }
    public void setParam(String param) { this.param = param; }
    public String getDisplayParam() { return displayParam; }
    public void setDisplayParam(String displayParam) { this.displayParam = displayParam; }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getOperators() { return operators; }
    public void setOperators(String operators) { this.operators = operators; }
    public String getDisplayOperators() { return displayOperators; }
    public void setDisplayOperators(String displayOperators) { this.displayOperators = displayOperators; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getDisplayValue() { return displayValue; }
    public void setDisplayValue(String displayValue) { this.displayValue = displayValue; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getValueDataType() { return valueDataType; }
    public void setValueDataType(String valueDataType) { this.valueDataType = valueDataType; }
    public String getBaseDataNumber() { return baseDataNumber; }
    public void setBaseDataNumber(String baseDataNumber) { this.baseDataNumber = baseDataNumber; }
    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
    public String getObjectNumber() { return objectNumber; }
    public void setObjectNumber(String objectNumber) { this.objectNumber = objectNumber; }

    @Override
    public String toString() {
        return param + " " + operators + " " + value;
    }
}
