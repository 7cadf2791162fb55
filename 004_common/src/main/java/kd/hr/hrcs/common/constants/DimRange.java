package kd.hr.hrcs.common.constants;

/**
 * Authorisation range of a dimension rule on an entity (authrange): "1" list only, "2" F7 only,
 * "3" both.
 */
public enum DimRange {
    /**
     * Compared with MethodSource codes. RANGE_ALL covers both the list and F7 sources.
     */
    RANGE_LIST("1"),
    RANGE_F7("2"),
    RANGE_ALL("3");

    private final String code;

    DimRange(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
