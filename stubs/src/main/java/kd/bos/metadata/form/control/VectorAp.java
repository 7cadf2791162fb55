// Stand-in for the host platform (kd.bos): the layout metadata of a vector (font) icon.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private boolean needHoverClass = true;
    private String fontClass;

    public boolean isNeedHoverClass() { return needHoverClass; }
    public void setNeedHoverClass(boolean needHoverClass) { this.needHoverClass = needHoverClass; }
    public String getfontClass() { return fontClass; }
    public void setfontClass(String fontClass) { this.fontClass = fontClass; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (fontClass != null) m.put("fontClass", fontClass);
        return m;
    }
}
