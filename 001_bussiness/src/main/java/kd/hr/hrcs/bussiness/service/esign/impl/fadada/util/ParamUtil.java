/*
 * Logs an object as pretty-printed JSON after dropping its top-level accessToken and email fields.
 * Both methods serialize the object, parse the text back into a JSONObject, remove the two keys,
 * and serialize again. Null-valued fields are kept in the output. Serialization errors are
 * swallowed, so logging never throws.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.hr.hrcs.esign3rd.fadada.stratey.JsonStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamUtil {


    private static final Logger log = LoggerFactory.getLogger(ParamUtil.class);

    private ParamUtil() {

    }

    /**
     * 打印请求入参，去掉 accessToken 和 email
     *
     * @param baseRes
     */
    public static void printLog(Object baseRes, JsonStrategy jsonStrategy) {
        // Stays null when baseRes is null, so the log line then shows null. If a later step
        // throws, the value from the last successful assignment is logged.
        String json = null;
        if (baseRes != null) {

            try {
                json = JSON.toJSONString(baseRes,
                        new SerializerFeature[]{SerializerFeature.PrettyFormat,
                                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
                JSONObject parseObject = JSON.parseObject(json);
                // Only top-level keys are checked; a nested accessToken or email passes through
                // unchanged.
                if (parseObject.containsKey("accessToken")) {
                    parseObject.remove("accessToken");
                }
                if (parseObject.containsKey("email")) {
                    parseObject.remove("email");
                }

                // Serializing a second time applies the same formatting flags to the stripped
                // object.
                json = JSON.toJSONString(parseObject,
                        new SerializerFeature[]{SerializerFeature.PrettyFormat,
                                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});

            } catch (Exception ignore) {

            }
        }


        log.info("请求参数：{}", json);
    }

    /**
     * Applies the same serialize, strip and reserialize sequence as printLog to a response object.
     */
    public static void printResLog(Object baseRes, JsonStrategy jsonStrategy) {
        String json = null;
        if (baseRes != null) {

            try {
                json = JSON.toJSONString(baseRes,
                        new SerializerFeature[]{SerializerFeature.PrettyFormat,
                                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
                JSONObject parseObject = JSON.parseObject(json);
                if (parseObject.containsKey("accessToken")) {
                    parseObject.remove("accessToken");
                }
                if (parseObject.containsKey("email")) {
                    parseObject.remove("email");
                }

                json = JSON.toJSONString(parseObject,
                        new SerializerFeature[]{SerializerFeature.PrettyFormat,
                                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});

            } catch (Exception ignore) {

            }
        }
        log.info("请求参数：{}", json);
    }
}
