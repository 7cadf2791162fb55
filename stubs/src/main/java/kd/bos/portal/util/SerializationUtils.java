// Stand-in for the host platform (kd.bos): JSON serialization, through fastjson.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
