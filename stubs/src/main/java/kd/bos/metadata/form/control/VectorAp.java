// Stand-in for the host platform (kd.bos): the layout metadata of a vector (font) icon.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private boolean needHoverClass = true;
    private String fontClass;
    private Integer grow;
    private boolean clickable;
    private Tips ctlTips;

    public boolean isNeedHoverClass() { return needHoverClass; }
    public void setNeedHoverClass(boolean needHoverClass) { this.needHoverClass = needHoverClass; }
    public String getfontClass() { return fontClass; }
    public void setfontClass(String fontClass) { this.fontClass = fontClass; }

    public Integer getGrow() { return grow; }
    public void setGrow(Integer grow) { this.grow = grow; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public Tips getCtlTips() { return ctlTips; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (fontClass != null) m.put("fontClass", fontClass);
        if (grow != null) m.put("grow", grow);
        if (clickable) m.put("clickable", true);
        if (ctlTips != null && ctlTips.getContent() != null) m.put("tips", ctlTips.getContent().getLocaleValue());
        return m;
    }
}
