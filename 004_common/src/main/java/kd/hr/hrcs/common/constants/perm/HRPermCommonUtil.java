package kd.hr.hrcs.common.constants.perm;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filter helpers of the permission services.
 */
public class HRPermCommonUtil {

    private HRPermCommonUtil() {
    }

    /** The filters as an array (empty for none). */
    public static QFilter[] listToQFilters(List<QFilter> filters) {
        return filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
    }

    /** Both filters joined with "and"; a null side is left out. */
    public static QFilter qFilterAnd(QFilter left, QFilter right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left.and(right);
    }

    /** Both filters joined with "or"; a null side is left out. */
    public static QFilter qFilterOr(QFilter left, QFilter right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left.or(right);
    }
}
