/*
 * Implements the strategy with fastjson's static JSON calls. It keeps no state, so one instance
 * can be shared.
 */
package kd.hr.hrcs.esign3rd.fadada.stratey;

import com.alibaba.fastjson.JSON;

/**
 * JSON through fastjson.
 */
public class FastJsonStrategy implements JsonStrategy {

    @Override
    public String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    @Override
    public <T> T toJavaBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
