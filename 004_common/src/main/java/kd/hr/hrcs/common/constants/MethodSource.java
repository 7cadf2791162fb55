package kd.hr.hrcs.common.constants;

/**
 * Where a data-permission check comes from; a dimension rule's authorisation range (authrange) is
 * compared with this code to decide whether the rule applies: "1" list, "2" F7 selection.
 */
public enum MethodSource {
    /**
     * Codes match DimRange "1" and "2". No code here stands for both sources at once.
     */
    METHOD_LIST("1"),
    METHOD_F7("2");

    private final String code;

    MethodSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
