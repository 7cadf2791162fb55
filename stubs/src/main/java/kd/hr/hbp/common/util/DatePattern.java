// Stand-in for the HR base platform (kd.hr.hbp): date patterns by name.
package kd.hr.hbp.common.util;

public enum DatePattern {
    YYYY_MM_DD("yyyy-MM-dd"),
    YYYY_MM_DD_PURE("yyyyMMdd"),
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss");

    private final String value;

    DatePattern(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
