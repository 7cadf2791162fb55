// Stand-in for the HR base platform (kd.hr.hbp): the control type of a query field.
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {
    TEXT("TextField"), INTEGER("IntegerField"), BIGINT("BigIntField"), DECIMAL("DecimalField"),
    CHECKBOX("CheckBoxField"), COMBO("ComboField"), MUL_COMBO("MulComboField"),
    BASE_DATA("BasedataField"), HIS_BASE_DATA("HisModelBasedataField");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
