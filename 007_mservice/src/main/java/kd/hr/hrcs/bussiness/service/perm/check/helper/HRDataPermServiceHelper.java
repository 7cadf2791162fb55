package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rows of an entity asked about by their ids, checked against a data rule.
 */
public class HRDataPermServiceHelper {

    private HRDataPermServiceHelper() {
    }

    /** The ids a filter on the primary key names ("id = x", "id in (...)", joined with "or"). */
    public static List<Object> paramQFilterToList(QFilter qFilter) {
        List<Object> ids = Lists.newArrayList();
        if (qFilter == null) {
            return ids;
        }
        Object value = qFilter.getValue();
        // The value may be a collection, an array of any component type (read by reflection, so
        // long[] works too), or a single value.
        if (value instanceof Collection) {
            ids.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                ids.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value != null) {
            ids.add(value);
        }
        // Values of nested filters are added whatever their property or operator. Duplicates are
        // kept.
        for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
            ids.addAll(paramQFilterToList(nest.getFilter()));
        }
        return ids;
    }

    /** The ids (as text) of the rows among idList that the data rule lets through. */
    public static List<String> queryUserDataRulePKValues(List<Object> idList, String entityNumber, QFilter dataRule) {
        return queryIds(idList, entityNumber, dataRule);
    }

    /** The ids (as text) of the rows among idList that exist. */
    public static List<String> queryExistedDataId(List<Object> idList, String entityNumber) {
        return queryIds(idList, entityNumber, null);
    }

    private static List<String> queryIds(List<Object> idList, String entityNumber, QFilter dataRule) {
        List<String> result = Lists.newArrayList();
        // An empty id list returns nothing without querying.
        if (idList.isEmpty()) {
            return result;
        }
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).queryOriginalCollection("id",
            new QFilter[] {new QFilter("id", "in", idList), dataRule})) {
            result.add(row.getString("id"));
        }
        return result;
    }
}
