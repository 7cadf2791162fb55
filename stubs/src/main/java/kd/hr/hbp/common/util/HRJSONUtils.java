// Stand-in for the HR base platform (kd.hr.hbp): JSON helpers (fastjson).
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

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
            return JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException("cannot write as JSON", e);
        }
    }
}
