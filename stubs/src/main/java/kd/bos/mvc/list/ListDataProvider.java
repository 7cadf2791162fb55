// Stand-in for the host platform (kd.bos): reads a list's rows from the store (entity, fields, filters, order).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();
    /** The rows the last read put into the query result. */
    private DynamicObjectCollection read;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The page read last (rows and the count of all rows). */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows from {@code start}, at most {@code limit} of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, selectFields,
                qFilters.toArray(new QFilter[0]), orderBy);
        queryResult.setDataCount(all.size());
        if (start <= 0 && (limit <= 0 || limit >= all.size())) {
            queryResult.setCollection(all);
            read = all;
            return all;
        }
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(0, start); i < all.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject row = all.get(i);
            page.add(row);
        }
        queryResult.setCollection(page);
        read = page;
        return page;
    }

    /** The rows a list shows of what getData returned: those a plug-in put into the query result instead, if it did. */
    public DynamicObjectCollection shown(DynamicObjectCollection returned) {
        DynamicObjectCollection held = queryResult.getCollection();
        return held != null && held != read ? held : returned;
    }

    public int getRealCount() {
        return QueryServiceHelper.query(entityId, "id", qFilters.toArray(new QFilter[0]), null).size();
    }
}
