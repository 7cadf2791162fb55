// Stand-in for the HR base platform (kd.hr.hbp): shorthands that build the host's QFilter.
package kd.hr.hbp.common.util;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    /** field = value */
    public static QFilter buildEql(String field, Object value) {
        return new QFilter(field, "=", value);
    }

    /** field in values (a collection or an array) */
    public static QFilter buildIn(String field, Object values) {
        if (values instanceof Object[]) {
            return new QFilter(field, "in", Arrays.asList((Object[]) values));
        }
        return new QFilter(field, "in", values);
    }

    /** enabled rows only: enable = '1' */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
