// Stand-in for the host platform (kd.bos): lets a JSON object {"$entity": "x", fields...} become a
// DynamicObject wherever fastjson converts JSON to a typed value (also inside beans, lists and maps
// given to a micro-service call).
package kd.bos.host;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;

import kd.bos.dataentity.entity.DynamicObject;

final class DynamicObjectJson extends JavaBeanDeserializer {

    private static volatile boolean registered;

    private DynamicObjectJson(ParserConfig config) {
        super(config, DynamicObject.class);
    }

    static void register() {
        if (!registered) {
            synchronized (DynamicObjectJson.class) {
                if (!registered) {
                    ParserConfig config = ParserConfig.getGlobalInstance();
                    config.putDeserializer(DynamicObject.class, new DynamicObjectJson(config));
                    registered = true;
                }
            }
        }
    }

    @Override
    public Object createInstance(Map<String, Object> map, ParserConfig config) {
        JSONObject js = map instanceof JSONObject ? (JSONObject) map : new JSONObject(map);
        return Loader.row(js.getString("$entity"), js);
    }
}
