// Stand-in for the host platform (kd.bos): rows to JSON text and back (references by id).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes each row as a JSON object, reducing a referenced row to its primary key and nesting child
 * rows as arrays. It writes multi-language text as a language map and dates as epoch milliseconds,
 * and ignores the type and option arguments. Reading sets values back by key and rebuilds only
 * arrays whose key names a property of the type.
 */
public class DataEntitySerializer {
    public static List<String> serializerToListString(IDataEntityType type, Collection<DynamicObject> rows,
                                                      DataEntitySerializerOption option) {
        List<String> out = new ArrayList<>();
        if (rows != null) for (DynamicObject d : rows) out.add(toJson(d).toJSONString());
        return out;
    }

    /** Adds the rows read from the texts to the collection. */
    public static void deserializerFromListString(DynamicObjectCollection into, IDataEntityType type, String[] items) {
        for (String s : items) into.add(fromJson((DynamicObjectType) type, JSON.parseObject(s)));
    }

    static JSONObject toJson(DynamicObject d) {
        JSONObject js = new JSONObject(true);
        for (Map.Entry<String, Object> e : d.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                js.put(e.getKey(), ((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) a.add(toJson(r));
                js.put(e.getKey(), a);
            } else if (v instanceof ILocaleString) {
                js.put(e.getKey(), new JSONObject(new java.util.HashMap<>((ILocaleString) v)));
            } else if (v instanceof Date) {
                js.put(e.getKey(), ((Date) v).getTime());
            } else {
                js.put(e.getKey(), v);
            }
        }
        return js;
    }

    static DynamicObject fromJson(DynamicObjectType type, JSONObject js) {
        DynamicObject d = new DynamicObject(type);
        for (Map.Entry<String, Object> e : js.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && type.getProperty(e.getKey()) != null) {
                DynamicObjectCollection c = d.getDynamicObjectCollection(e.getKey());
                for (Object o : (JSONArray) v) c.add(fromJson(c.getDynamicObjectType(), (JSONObject) o));
            } else {
                d.set(e.getKey(), v);
            }
        }
        return d;
    }
}
