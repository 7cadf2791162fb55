// Stand-in for the host platform (kd.bos): the object-relational access to the store; ids from the one sequence.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Ids;
import kd.bos.host.Meta;
import kd.bos.host.Query;
import kd.bos.host.Sets;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final Map<String, Object> customParams = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Ids.next();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = Ids.next();
        return ids;
    }

    public String genStringId(String entityName) {
        return String.valueOf(Ids.next());
    }

    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) ids[i] = String.valueOf(Ids.next());
        return ids;
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entityType(entityName));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.flat(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.flat(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Sets.fromStore(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Sets.fromStore(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Sets.fromStore(entityName, selectFields, filters, orderBy, top);
    }

    /** Rows from {@code start}, at most {@code limit}, distinct. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int start, int limit, kd.bos.orm.query.WithDistinctable distinct) {
        DataSet all = Sets.fromStore(entityName, selectFields, filters, orderBy, -1).distinct();
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        int i = 0;
        for (kd.bos.algo.Row r : all) {
            if (i++ < start) continue;
            if (limit >= 0 && rows.size() >= limit) break;
            Object[] v = new Object[r.size()];
            for (int k = 0; k < v.length; k++) v[k] = r.get(k);
            rows.add(v);
        }
        return new DataSet(all.getRowMeta(), rows);
    }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public void addCustPlugin(Object plugin) { }
}
