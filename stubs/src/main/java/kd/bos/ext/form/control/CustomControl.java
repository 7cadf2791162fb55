// Stand-in for the host platform (kd.bos): a custom client control fed with data.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        // shown as JSON, the way the client receives it
        properties.put("data", data == null || data instanceof String ? data : com.alibaba.fastjson.JSON.toJSONString(data));
    }
}
