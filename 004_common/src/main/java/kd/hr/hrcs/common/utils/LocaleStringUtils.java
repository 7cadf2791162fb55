/*
 * Builds a LocaleString from a value. An OrmLocaleValue is copied entry by entry into a map for
 * LocaleString.fromMap, null stays null, and any other object becomes a LocaleString of its
 * toString text.
 */
package kd.hr.hrcs.common.utils;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class LocaleStringUtils {

    /**
     * 将OrmLocaleValue拷贝为LocaleString
     * 
     * @param value
     * @return
     */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        for (String loId : value.keySet()) {
            map.put(loId, value.get(loId));
        }
        return LocaleString.fromMap(map);
    }

    /**
     * Checks the runtime type, so an OrmLocaleValue passed as Object still reaches the copying
     * overload.
     */
    public static LocaleString getLocaleString(Object value) {
        if(value == null) {
            return null;
        } else if(value instanceof OrmLocaleValue) {
            return getLocaleString((OrmLocaleValue)value);
        }
        return new LocaleString(value.toString());
    }
}
