/*
 * Holds one configurable condition of an early-warning algorithm: its name, source, rule and rule
 * value, data, value and control types, operator, defaults, optional range, unit and
 * lock/select-list settings. Value equality is computed by reflection: equals walks the declared
 * fields and compares each one not marked with IgnoreEquals. hashCode lists the same fields by
 * hand. Any new field must be added to hashCode, or marked IgnoreEquals, to keep the two methods
 * in step.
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
 * 预警算法常用条件
 *
 *
 */
public class WarnCommonConditionBo implements Serializable {

    private static final long serialVersionUID = 2872531462364813177L;

    private static final Log LOGGER = LogFactory.getLog(WarnCommonConditionBo.class);
    public static final String RULE_VALUE_SUFFIX_SPLIT = "δ";

    private LocaleString name;
    private String source;
    private String rule;
    private String ruleValue;
    private String ruleValueUnique;
    private String dataType;
    private String valueType;
    protected String complexType;
    protected String controlType;
    private  String operator;
    private boolean mustInput;
    private String baseDataNumber;
    private String defaultValueName;
    private String defaultValue;
    private String optionalRangeName;
    private String optionalRange;
    private LocaleString description;
    /**
     * Marked IgnoreEquals, so two conditions that differ only in their lock flag still count as
     * equal.
     */
    @IgnoreEquals
    private boolean isLock;
    private LocaleString unit;
    /**
     * Also skipped by equals, so the option map never affects equality, and it is left out of
     * hashCode for the same reason.
     */
    @IgnoreEquals
    private Map<String, String> selectList;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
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

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public String getDefaultValueName() {
        return defaultValueName;
    }

    public void setDefaultValueName(String defaultValueName) {
        this.defaultValueName = defaultValueName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getOptionalRangeName() {
        return optionalRangeName;
    }

    public void setOptionalRangeName(String optionalRangeName) {
        this.optionalRangeName = optionalRangeName;
    }

    public String getOptionalRange() {
        return optionalRange;
    }

    public void setOptionalRange(String optionalRange) {
        this.optionalRange = optionalRange;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    public LocaleString getUnit() {
        return unit;
    }

    public void setUnit(LocaleString unit) {
        this.unit = unit;
    }

    public Map<String, String> getSelectList() {
        return selectList;
    }

    public void setSelectList(Map<String, String> selectList) {
        this.selectList = selectList;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before any reflection runs.
        if(!(obj instanceof WarnCommonConditionBo)){
           return false;
        }
         // Fields are taken from the argument's runtime class. They include the static
         // serialVersionUID, LOGGER and RULE_VALUE_SUFFIX_SPLIT, which read the same for both
         // objects and so never cause a mismatch.
         Class<?> objClass = obj.getClass();
         Field[] declaredFields = objClass.getDeclaredFields();
         // 逐个比较未标记 IgnoreEquals 的字段
         for (Field declaredField : declaredFields) {
             IgnoreEquals ignoreEquals = declaredField.getAnnotation(IgnoreEquals.class);
             if(ignoreEquals != null){
                 continue;
             }
             try {
                 Object fieldValue = declaredField.get(obj);
                 Object thisObjFieldValue = declaredField.get(this);
                 // Objects.equals treats two nulls as equal and a null against a non-null as
                 // different. LocaleString fields rely on that type's own equals.
                 if(Objects.equals(fieldValue, thisObjFieldValue)){
                     continue;
                 }
                 return false;
             } catch (IllegalAccessException e) {
                 LOGGER.error("equals_get_value_error");
             }

         }
         // Reached only when every compared field matched, for example two conditions alike except
         // isLock = true versus false.
         return true;
    }

    @Override
    public int hashCode() {
        // Hashes every instance field except isLock and selectList, matching what equals compares,
        // so equal conditions give equal hash codes.
        return Objects.hash(name, source, rule, ruleValue, ruleValueUnique, dataType, valueType, complexType,
                controlType, operator, mustInput, baseDataNumber, defaultValueName, defaultValue, optionalRangeName,
                optionalRange, description, unit);
    }
}
