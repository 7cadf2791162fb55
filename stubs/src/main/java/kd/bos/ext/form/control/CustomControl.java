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
        properties.put("data", data);
    }
}
