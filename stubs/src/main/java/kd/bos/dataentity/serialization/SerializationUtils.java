// Stand-in for the host platform (kd.bos): JSON (fastjson; map keys written as strings, as JSON has
// them; whole numbers read back as Long) and Java-serialization (base64) helpers.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    /** Rows are written as their values (a reference as its id, an entry as a list of rows). */
    private static final com.alibaba.fastjson.serializer.SerializeConfig CONFIG = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        CONFIG.put(kd.bos.dataentity.entity.DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            kd.bos.dataentity.entity.DynamicObject d = (kd.bos.dataentity.entity.DynamicObject) object;
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                String k = p.getName().toLowerCase();
                if (!d.values().containsKey(k)) continue;
                Object v = d.values().get(k);
                m.put(p.getName(), v instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
            }
            serializer.write(m);
        });
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) return null;
        T r = JSON.parseObject(json, cls);
        return cls == Integer.class ? r : (T) kd.bos.host.Loader.longs(r);
    }

    @SuppressWarnings({"rawtypes"})
    public static <T> List fromJsonStringToList(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) return null;
        return JSON.parseArray(json, cls);
    }

    public static String serializeToBase64(Object obj) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("serialize failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        if (base64 == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deserialize failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T clone(T obj) {
        return obj == null ? null : (T) deSerializeFromBase64(serializeToBase64(obj));
    }
}
