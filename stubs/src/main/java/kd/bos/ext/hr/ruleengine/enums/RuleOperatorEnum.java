// Stand-in for the host platform (kd.bos): operators of the HR rule engine whose name carries the
// value in its middle ("..." marks where).
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    IN("in", "in ..."),
    NOT_IN("not_in", "not in ..."),
    IS_OR_IS_SUB("is_or_is_sub", "is ... or under it"),
    STARTS_WITH("starts_with", "starts with ..."),
    ENDS_WITH("ends_with", "ends with ...");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The operator with this value; null for none. */
    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }
}
