// Stand-in for the HR base platform (kd.hr.hbp): common filters.
package kd.hr.hbp.common.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    /**
     * Enabled records (enable = "1").
     */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    public static QFilter buildIn(String property, Collection<?> values) {
        return new QFilter(property, "in", values);
    }

    public static QFilter buildIn(String property, Object[] values) {
        return new QFilter(property, "in", values);
    }
}
