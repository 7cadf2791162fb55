// Stand-in for the HR base platform (kd.hr.hbp): the complex type of a query field.
package kd.hr.hbp.common.model.complexobj;

public enum FieldComplexType {
    NORMAL("normal"), BASE_DATA("basedata"), ADMIN_ORG("adminorg"), HIS_BASE_DATA("hisbasedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
