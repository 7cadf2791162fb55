package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * Reads the field permissions a screen keeps as JSON ("appId@entityNumber" -> field permissions).
 */
public class FieldPermInfoJsonUtil {

    private FieldPermInfoJsonUtil() {
    }

    /** The field permissions in the JSON text; an empty map for no text. */
    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String jsonStr) {
        // Null, empty or whitespace-only text gives a new writable map, never null.
        if (StringUtils.isBlank(jsonStr)) {
            return new HashMap<>(16);
        }
        Map<String, UserRoleFieldPermInfo> map = JSON.parseObject(jsonStr,
                new TypeReference<Map<String, UserRoleFieldPermInfo>>() { });
        // The JSON text "null" parses to null; it too becomes an empty map, so callers can always
        // write into the result.
        return map == null ? new HashMap<>(16) : map;
    }
}
