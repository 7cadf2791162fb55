/*
 * Holds one field's settings: identity, display title, number and name, type data, a real and a
 * display expression, ordering, selection and disabled flags, and the entity fields and calculated
 * fields it refers to. It is a mutable serializable bean: the no-argument constructor keeps the
 * field defaults, while the two-argument constructor also derives key and title from name and
 * number. It does not override equals or hashCode, so collections compare instances by identity.
 */
package kd.hr.hrcs.common.model.earlywarn;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * desc: kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo
 *
 */
public class WarnCalFieldBo implements Serializable {

    /**
     * Fixed so serialized instances stay readable after recompiling while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 7072526501437074317L;

    /**
     * 主键
     */
    private String id;
    /**
     * 唯一key值
     */
    private String key;
    /**
     * 展示的名字
     */
    private String title;
    /**
     * 位置下标
     */
    private Integer index = 0;
    /**
     * 字段编码
     */
    private String fieldNumber;
    /**
     * 字段名称
     */
    private LocaleString fieldName;
    /**
     * 字段类型
     */
    private String type;
    /**
     * 值类型
     */
    private String valueType;
    /**
     * 字段控件类型
     */
    private String controlType;
    /**
     * 真实表达式
     */
    private String expr;
    /**
     * 展示表达式
     */
    private String viewExpr;
    /**
     * 数据源
     */
    private String source;
    /**
     * 排序
     */
    private Integer order = 0;
    /**
     * 是否选中
     */
    private Boolean isSelected = false;
    /**
     * 引用的预警对象字段ID
     */
    private String sourceId;
    /**
     * 引用的基础资料NUM
     */
    private String baseDataNum;
    /**
     * 是否禁用
     */
    private Boolean disabled = false;
    /**
     * 维度数量
     */
    private Integer dimCount = 0;
    /**
     * 计算方式
     */
    private String calMethod = "normal";
    /**
     * 是否隐藏字段
     */
    private boolean hideField = false;


    /**
     * 引用字段（仅计算字段使用）
     */
    private List<String> refEntityFields = Lists.newArrayListWithCapacity(10);

    /**
     * 引用的计算字段（仅计算字段使用）
     */
    private List<WarnCalFieldBo> refCalculateFields = Lists.newArrayListWithCapacity(10);


    /**
     * Leaves the declared defaults: index, order and dimCount 0, isSelected, disabled and
     * hideField false, calMethod "normal", both reference lists empty; id, key, title and the
     * other fields stay null.
     */
    public WarnCalFieldBo() {}

    /**
     * fieldName must not be null: getLocaleValue is called on it, so null throws
     * NullPointerException.
     */
    public WarnCalFieldBo(LocaleString fieldName, String fieldNumber) {
        this.fieldName = fieldName;
        this.fieldNumber = fieldNumber;

        // Key and title are derived only here; calling setFieldNumber or setFieldName later does
        // not update them. Example: locale value "Age" and number "age" give key "age" and title
        // "Age | age".
        this.key = fieldNumber;
        this.title = fieldName.getLocaleValue() + " | " + fieldNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The wrapper types let setIndex, setOrder, setSelected, setDisabled and setDimCount store
     * null over the 0 or false defaults, so unboxing a getter result can throw
     * NullPointerException.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getViewExpr() {
        return viewExpr;
    }

    public void setViewExpr(String viewExpr) {
        this.viewExpr = viewExpr;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * Named getSelected and setSelected rather than after the isSelected field, so bean tools see
     * the property as "selected".
     */
    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Integer getDimCount() {
        return dimCount;
    }

    public void setDimCount(Integer dimCount) {
        this.dimCount = dimCount;
    }

    public String getCalMethod() {
        return calMethod;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }

    public boolean isHideField() {
        return hideField;
    }

    public void setHideField(boolean hideField) {
        this.hideField = hideField;
    }

    /**
     * Returns the live list, so adding to it changes this object; setRefEntityFields stores the
     * given list reference, and null replaces the empty default.
     */
    public List<String> getRefEntityFields() {
        return refEntityFields;
    }

    public void setRefEntityFields(List<String> refEntityFields) {
        this.refEntityFields = refEntityFields;
    }

    /**
     * Entries are WarnCalFieldBo objects themselves, so a calculated field can refer to other
     * calculated fields; with no equals override, contains and remove on this list match by
     * identity.
     */
    public List<WarnCalFieldBo> getRefCalculateFields() {
        return refCalculateFields;
    }

    public void setRefCalculateFields(List<WarnCalFieldBo> refCalculateFields) {
        this.refCalculateFields = refCalculateFields;
    }
}
