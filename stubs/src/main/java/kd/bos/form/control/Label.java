// Stand-in for the host platform (kd.bos): a label that shows a text.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        properties.put("text", text);
    }

    public void setId(String id) {
        properties.put("id", id);
    }

    public void setForeColor(String color) {
        properties.put("foreColor", color);
    }

    public void setNeedHoverClass(boolean need) {
        properties.put("needHoverClass", need);
    }

    public void setfontClass(String fontClass) {
        properties.put("fontClass", fontClass);
    }

    public void setStyle(Object style) {
        properties.put("style", style);
    }

    public void setCtlTips(Tips tips) {
        properties.put("tips", tips);
    }
}
