// Stand-in for the host platform (kd.bos): data sets made from store queries.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Sets {
    private Sets() {
    }

    public static DataSet fromStore(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Query.Field> fields = Query.parseSelect(select);
        DynamicObjectCollection rows = Query.flat(entity, select, filters, orderBy, top);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) names[i] = fields.get(i).alias;
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] v = new Object[names.length];
            for (int i = 0; i < names.length; i++) v[i] = r.get(names[i]);
            data.add(v);
        }
        return DataSet.of(names, data);
    }
}
