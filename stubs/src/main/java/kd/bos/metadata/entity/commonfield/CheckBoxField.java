// Stand-in for the host platform (kd.bos): the metadata of a check-box field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class CheckBoxField extends Field<Boolean> {

    private static final long serialVersionUID = 1L;

    private int showStyle;

    public int getShowStyle() { return showStyle; }
    public void setShowStyle(int showStyle) { this.showStyle = showStyle; }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> m = super.toMap();
        m.put("showStyle", showStyle);
        return m;
    }
}
