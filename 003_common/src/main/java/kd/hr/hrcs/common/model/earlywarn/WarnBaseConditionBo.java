/*
 * Carries one warning condition as a serializable value object with plain getters and setters.
 * equals compares objects field by field through reflection, skipping any field marked
 * @IgnoreEquals, and hashCode hashes the same instance fields, so two conditions that differ only
 * in selectList are equal and share a hash code.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.common.model.earlywarn.annotate.IgnoreEquals;

/**
 * desc: kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo
 * 预警条件bo
 *
 */
public class WarnBaseConditionBo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the field set stays compatible.
     */
    private static final long serialVersionUID = 414048295646422483L;

    /**
     * Used only by equals, to log a field value that could not be read.
     */
    private static final Log LOGGER = LogFactory.getLog(WarnBaseConditionBo.class);

    /**
     * 标识：预警条件
     */
    private LocaleString name;
    /**
     * 条件来源：queryField  commonCondition
     */
    private String source;
    /**
     * 标识:rulevalue
     */
    private String ruleValue;
    /**
     * 标识:rulevalue2
     */
    private String ruleValueUnique;
    /**
     * 标识:datatype
     */
    private String dataType;
    /**
     * 标识:valuetype
     */
    private String valueType;

    /**
     * 字段类型 简单类型 / 复杂类型
     */
    protected String complexType;

    /**
     * 控件类型
     */
    protected String controlType;

    /**
     * 标识:operator
     */
    private String operator;
    /**
     * 标识:basedatanumber
     */
    private String baseDataNumber;
    /**
     * 标识:description
     */
    private LocaleString description;
    /**
     * 标识:unit
     */
    private LocaleString unit;
    /**
     * 标识:selectvalue
     */
    private String selectValue;
    /**
     * 标识:selectvaluename
     */
    private String selectValueName;
    /**
     * 标识:optionalrange
     */
    private String optionalRange;
    /**
     * 标识:conditionsource
     */
    private String conditionSource;
    /**
     * 标识:mustinput
     */
    private boolean mustInput;

    /**
     * 标识:selectlist
     */
    @IgnoreEquals
    private Map<String, String> selectList;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * WarnSchemeBaseConditionConstants defines the two source strings, "commonCondition" and
     * "queryField".
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRuleValue() {
        return ruleValue;
    }

    public void setRuleValue(String ruleValue) {
        this.ruleValue = ruleValue;
    }

    public String getRuleValueUnique() {
        return ruleValueUnique;
    }

    public void setRuleValueUnique(String ruleValueUnique) {
        this.ruleValueUnique = ruleValueUnique;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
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

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public LocaleString getUnit() {
        return unit;
    }

    public void setUnit(LocaleString unit) {
        this.unit = unit;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getSelectValueName() {
        return selectValueName;
    }

    public void setSelectValueName(String selectValueName) {
        this.selectValueName = selectValueName;
    }

    public String getOptionalRange() {
        return optionalRange;
    }

    public void setOptionalRange(String optionalRange) {
        this.optionalRange = optionalRange;
    }

    public String getConditionSource() {
        return conditionSource;
    }

    public void setConditionSource(String conditionSource) {
        this.conditionSource = conditionSource;
    }

    public Map<String, String> getSelectList() {
        return selectList;
    }

    /**
     * Stores the map reference as given. The map is skipped by equals and hashCode, so changing it
     * alters neither equality nor the hash; for Java serialization the map implementation must
     * itself be serializable.
     */
    public void setSelectList(Map<String, String> selectList) {
        this.selectList = selectList;
    }

    /**
     * Defaults to false, since a boolean field starts unset.
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Accepts obj only if it is a WarnBaseConditionBo or subclass, then walks the fields declared
     * by obj's runtime class. For this class that includes the static serialVersionUID and LOGGER,
     * which read the same from both objects, and selectList, which the annotation skips. Values
     * are compared with Objects.equals, so null equals null and mustInput is compared boxed; the
     * first mismatch returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WarnBaseConditionBo)) {
            return false;
        }

        Class<?> objClass = obj.getClass();
        Field[] declaredFields = objClass.getDeclaredFields();
        for (Field declaredField : declaredFields) {
            IgnoreEquals ignoreEquals = declaredField.getAnnotation(IgnoreEquals.class);
            if (ignoreEquals != null) {
                continue;
            }

            // Private fields are readable here because the reflective access check is made from
            // the declaring class itself. If get throws IllegalAccessException, the error is
            // logged and the loop moves on, so that field does not make the result false.
            try {
                Object fieldValue = declaredField.get(obj);
                Object thisObjFieldValue = declaredField.get(this);

                // Example: two conditions with equal values everywhere except selectList maps
                // {a=1} and {b=2} pass this check for every compared field, and equals returns
                // true.
                if (Objects.equals(fieldValue, thisObjFieldValue)) {
                    continue;
                }
                return false;
            } catch (IllegalAccessException e) {
                LOGGER.error("equals_get_value_error");
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, source, ruleValue, ruleValueUnique, dataType, valueType, complexType, controlType,
                operator, baseDataNumber, description, unit, selectValue, selectValueName, optionalRange,
                conditionSource, mustInput);
    }
}
