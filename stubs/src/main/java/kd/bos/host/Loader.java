// Stand-in for the host platform (kd.bos): turns JSON into rows of the store (the launcher's "load").
// File format: {"<entity>": [ {"id": 1, "number": "x", "ref": 2, "entry": [ {...} ], "mulref": [1, 2]}, ... ], ...}
// A reference is an id (the target entity comes from the metadata) or {"$entity": "target", "id": 2};
// {"$idOf": "entity", "number": "x"} gives the id of that entity's row numbered x;
// a multi-language text is a string or {"zh_CN": "...", "en_US": "..."}.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public final class Loader {
    private Loader() {
    }

    /** Loads rows of several entities; returns how many rows were saved. */
    public static int load(String json) {
        JSONObject all = (JSONObject) longs(JSON.parseObject(json, Feature.OrderedField));
        int n = 0;
        for (Map.Entry<String, Object> e : all.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object o : (JSONArray) e.getValue()) {
                rows.add(row(e.getKey(), (JSONObject) o));
            }
            Store.save(rows.toArray(new DynamicObject[0]));
            n += rows.size();
        }
        return n;
    }

    /** The JSON value with its whole numbers as Long whatever their size, as the host keeps ids and long fields. */
    @SuppressWarnings("unchecked")
    public static Object longs(Object v) {
        if (v instanceof Integer) return ((Integer) v).longValue();
        if (v instanceof Map) ((Map<Object, Object>) v).replaceAll((k, x) -> longs(x));
        if (v instanceof List) ((List<Object>) v).replaceAll(Loader::longs);
        return v;
    }

    /** A row of an entity from a JSON object. */
    public static DynamicObject row(String entity, JSONObject js) {
        DynamicObjectType type = entity == null ? new DynamicObjectType("row") : Meta.entityType(entity);
        DynamicObject d = new DynamicObject(type);
        fill(d, js);
        return d;
    }

    /** {"$idOf": entity, "number": n}: the id of that entity's row numbered n (made earlier in the session). */
    public static Object idOf(JSONObject o) {
        DynamicObject one = kd.bos.servicehelper.QueryServiceHelper.queryOne(o.getString("$idOf"), "id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", o.get("number"))});
        if (one == null) {
            throw new IllegalArgumentException("no " + o.getString("$idOf") + " numbered " + o.get("number"));
        }
        return one.get("id");
    }

    static void fill(DynamicObject d, JSONObject js) {
        DynamicObjectType type = d.getDynamicObjectType();
        for (Map.Entry<String, Object> e : js.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("$")) continue;
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(k);
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                if (v instanceof JSONArray) for (Object o : (JSONArray) v) ids.add(o instanceof JSONObject ? ((JSONObject) o).get("id") : o);
                d.set(p, ids);
            } else if (p instanceof DynamicCollectionProperty || (p == null && v instanceof JSONArray
                    && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection c = d.getDynamicObjectCollection(k);
                for (Object o : (JSONArray) v) {
                    DynamicObject r = new DynamicObject(c.getDynamicObjectType());
                    fill(r, (JSONObject) o);
                    c.add(r);
                }
            } else if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                if (o.containsKey("$idOf")) {
                    d.set(k, idOf(o));
                } else if (o.containsKey("$entity")) {
                    d.set(k, Store.ref(o.getString("$entity"), o.get("id")));
                } else if (p instanceof DynamicComplexProperty) {
                    d.set(p, o.get("id"));
                } else if (p instanceof MuliLangTextProp || p == null) {
                    d.set(k, LocaleString.fromMap(o));
                } else {
                    d.set(p, o.toJSONString());
                }
            } else if (v instanceof JSONArray) {
                d.set(k, new ArrayList<>((JSONArray) v));
            } else {
                d.set(k, v);
            }
        }
    }
}
