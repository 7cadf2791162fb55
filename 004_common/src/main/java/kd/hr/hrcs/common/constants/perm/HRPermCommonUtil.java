package kd.hr.hrcs.common.constants.perm;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Filter helpers of the permission services.
 */
public class HRPermCommonUtil {

    private HRPermCommonUtil() {
    }

    /** The filters as an array (empty for none). */
    public static QFilter[] listToQFilters(List<QFilter> filters) {
        // A null list gives an empty array, never null, so the result can be passed straight on.
        return filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
    }

    /** Both filters joined with "and"; a null side is left out. */
    public static QFilter qFilterAnd(QFilter left, QFilter right) {
        // Null counts as no filter, so two nulls give null.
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
        // Null counts as no filter here too. With one side null the result is not widened to match
        // everything.
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left.or(right);
    }

    /** The filter of a filter grid's condition (FilterCondition JSON) on the entity; null for a condition without rows. */
    public static QFilter getQFilterFromFilterCondition(String entityNumber, String filterCondition) {
        // Both services are set before buildFilter is called, and the filter is read only after
        // building.
        FilterCondition fc = SerializationUtils.fromJsonString(filterCondition, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), fc);
        builder.setTimeService(new TimeService());
        builder.setUserService(new UserService());
        builder.buildFilter();
        return builder.getQFilter();
    }
}
