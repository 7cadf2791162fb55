// Stand-in for the host platform (kd.bos): the layout metadata of a label.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private boolean autoTextWrap = true;
    private String labelStyle;
    private boolean clickable;
    private Tips ctlTips;

    public boolean isAutoTextWrap() { return autoTextWrap; }
    public void setAutoTextWrap(boolean autoTextWrap) { this.autoTextWrap = autoTextWrap; }
    public String getLabelStyle() { return labelStyle; }
    public void setLabelStyle(String labelStyle) { this.labelStyle = labelStyle; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public Tips getCtlTips() { return ctlTips; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("autoTextWrap", autoTextWrap);
        if (labelStyle != null) m.put("labelStyle", labelStyle);
        if (clickable) m.put("clickable", true);
        if (ctlTips != null && ctlTips.getContent() != null) m.put("tips", ctlTips.getContent().getLocaleValue());
        return m;
    }
}
