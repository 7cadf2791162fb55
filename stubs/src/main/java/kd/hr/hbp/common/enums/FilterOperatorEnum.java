// Stand-in for the HR base platform (kd.hr.hbp): the filter operators a condition row names.
package kd.hr.hbp.common.enums;

public enum FilterOperatorEnum {
    EQUAL("EQUAL"),
    NOT_EQUAL("NOT_EQUAL"),
    GREATER_THAN("GREATER_THAN"),
    GREATER_OR_EQUAL("GREATER_OR_EQUAL"),
    LESS_THAN("LESS_THAN"),
    LESS_OR_EQUAL("LESS_OR_EQUAL"),
    IN("IN"),
    NOT_IN("NOT_IN"),
    CONTAINS("CONTAINS"),
    NOT_CONTAINS("NOT_CONTAINS"),
    STARTS_WITH("STARTS_WITH"),
    ENDS_WITH("ENDS_WITH"),
    IS_NULL("IS_NULL"),
    IS_NOT_NULL("IS_NOT_NULL"),
    TODAY("TODAY"),
    LESS_OR_EQUALS_TODAY("LESS_OR_EQUALS_TODAY"),
    GREATER_OR_EQUALS_TODAY("GREATER_OR_EQUALS_TODAY"),
    YESTERDAY("YESTERDAY"),
    TOMORROW("TOMORROW"),
    THIS_WEEK("THIS_WEEK"),
    LAST_WEEK("LAST_WEEK"),
    NEXT_WEEK("NEXT_WEEK"),
    THIS_MONTH("THIS_MONTH"),
    LAST_MONTH("LAST_MONTH"),
    NEXT_MONTH("NEXT_MONTH"),
    LAST3MONTH("LAST3MONTH"),
    NEXT3MONTH("NEXT3MONTH"),
    THIS_QUARTER("THIS_QUARTER"),
    LAST_QUARTER("LAST_QUARTER"),
    NEXT_QUARTER("NEXT_QUARTER"),
    THIS_YEAR("THIS_YEAR"),
    LAST_YEAR("LAST_YEAR"),
    NEXT_YEAR("NEXT_YEAR"),
    LAST1MONTH("LAST1MONTH"),
    NEXT1MONTH("NEXT1MONTH"),
    LESS_TODAY("LESS_TODAY"),
    GREATER_TODAY("GREATER_TODAY"),
    LAST3DAY("LAST3DAY"),
    LAST7DAY("LAST7DAY"),
    LAST15DAY("LAST15DAY"),
    LAST60DAY("LAST60DAY"),
    MONTH2TODAY("MONTH2TODAY"),
    YEAR2TODAY("YEAR2TODAY");

    private final String value;

    FilterOperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The operator whose value is given, or null. */
    public static FilterOperatorEnum getEnum(String value) {
        for (FilterOperatorEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** Whether a condition with this operator needs a value: comparisons do; null tests and the
     * relative-date operators (today, this month...) carry their own. */
    public boolean isNeedValue() {
        switch (this) {
            case EQUAL: case NOT_EQUAL: case GREATER_THAN: case GREATER_OR_EQUAL: case LESS_THAN: case LESS_OR_EQUAL:
            case IN: case NOT_IN: case CONTAINS: case NOT_CONTAINS: case STARTS_WITH: case ENDS_WITH:
                return true;
            default:
                return false;
        }
    }
}
