// Stand-in for the host platform (kd.bos): the HR rule engine's parameter (and value data) types.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    BOOLEAN("boolean"),
    ENUM("enum"),
    MUL_ENUM("mulenum"),
    BASEDATA("basedata"),
    DYNAMICOBJECT("dynamicobject"),
    ADMINORG("adminorg");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
