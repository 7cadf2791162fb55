package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.List;

/**
 * One condition of a permission rule (a rule parameter, its operator and value), as stored in a
 * scheme's condition JSON and as offered to the scheme page for a rule parameter.
 */
public class PermConditionInfo implements Serializable {

    /**
     * Changing this id makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 4231876543210987654L;

    /** the rule parameter's id, as text */
    private String param;

    /** the rule parameter's name, shown to the user */
    private String displayParam;

    /** the rule parameter's number */
    private String paramNumber;

    /** the rule parameter's data type: bd, org, enum, ... */
    private String paramType;

    /** the data type of the value (e.g. mul_enum for a string parameter with enum values) */
    private String valueDataType;

    /** the operator's number: equals, in, containsub, null, notnull, ... */
    private String operators;

    /**
     * The text shown for operators; it is set separately, and nothing here keeps the two in step.
     */
    private String displayOperators;

    /**
     * value and displayValue are set independently; neither is derived from the other here.
     */
    private String value;

    private String displayValue;

    /** base-data entity of a bd/org parameter */
    private String baseDataNumber;

    /** F7 filters of a bd/org parameter, as JSON */
    private String filters;

    /**
     * Null until set, including on parameters that are not enums.
     */
    private List<EnumInfo> enumInfos;

    public PermConditionInfo() {
    }

    /**
     * This constructor leaves the operator, value, display texts, base-data number, filters and
     * enum infos null.
     */
    public PermConditionInfo(Long paramId, String displayParam, String paramNumber, String paramType) {
        // A null paramId keeps param null instead of turning it into the text "null"; for example,
        // 123L becomes "123".
        this.param = paramId == null ? null : String.valueOf(paramId);
        this.displayParam = displayParam;
        this.paramNumber = paramNumber;
        this.paramType = paramType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber = paramNumber;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getDisplayOperators() {
        return displayOperators;
    }

    public void setDisplayOperators(String displayOperators) {
        this.displayOperators = displayOperators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public List<EnumInfo> getEnumInfos() {
        return enumInfos;
    }

    public void setEnumInfos(List<EnumInfo> enumInfos) {
        this.enumInfos = enumInfos;
    }

    @Override
    public String toString() {
        // Prints only param, operators and value, leaving out the display texts, filters and enum
        // infos.
        return "PermConditionInfo{param=" + param + ", operators=" + operators + ", value=" + value + "}";
    }
}
