// Stand-in for the host platform (kd.bos): the HR rule engine's parameter (and value data) types.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    BOOLEAN("boolean"),
    ENUM("enum"),
    MUL_ENUM("mul_enum"),
    BASEDATA("basedata"),
    DYNAMICOBJECT("dynamicObject"),
    ADMINORG("adminorg");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
