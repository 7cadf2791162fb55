// Stand-in for the host platform (kd.bos, open API): a data row as plain maps: a value per property,
// a referenced row as a nested map, entry rows as a list of maps.
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    public static Map<String, Object> serializeToMap(DynamicObject row) {
        return toMap(row, 0);
    }

    public static List<Map<String, Object>> serializeToListMap(DynamicObject[] rows) {
        List<Map<String, Object>> list = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            list.add(toMap(row, 0));
        }
        return list;
    }

    private static Map<String, Object> toMap(DynamicObject row, int depth) {
        if (row == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            map.put(p.getName(), toValue(row.get(p.getName()), depth));
        }
        return map;
    }

    private static Object toValue(Object value, int depth) {
        if (value instanceof DynamicObject) {
            // references are followed a few levels deep only (rows may point at each other)
            return depth > 3 ? ((DynamicObject) value).getPkValue() : toMap((DynamicObject) value, depth + 1);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (DynamicObjectCollection) value) {
                list.add(toValue(item, depth));
            }
            return list;
        }
        return value;
    }
}
