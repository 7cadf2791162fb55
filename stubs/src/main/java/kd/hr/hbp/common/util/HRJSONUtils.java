// Stand-in for the HR base platform (kd.hr.hbp): JSON helpers (fastjson).
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRJSONUtils {

    private HRJSONUtils() {
    }

    /** The JSON text read as the given type; null for null or blank text. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException("not JSON of " + type.getName(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(plain(value));
        } catch (JSONException e) {
            throw new IOException("cannot write as JSON", e);
        }
    }

    /** A host row is written as its fields (a reference as its id, an entry as its rows), also in arrays and lists. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> fields = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                Object v = row.get(p.getName());
                fields.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
            return fields;
        }
        if (value instanceof Object[] || value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object o : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                items.add(plain(o));
            }
            return items;
        }
        return value;
    }
}
