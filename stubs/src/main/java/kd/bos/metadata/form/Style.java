// Stand-in for the host platform (kd.bos): the style metadata of a control (border, margin, padding).
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Style implements Serializable {

    private static final long serialVersionUID = 1L;

    private Border border;
    private Margin margin;
    private Padding padding;

    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Padding getPadding() { return padding; }
    public void setPadding(Padding padding) { this.padding = padding; }

    /** The client form: "b" border, "m" margin, "p" padding. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (border != null) m.put("b", border.toMap());
        if (margin != null) m.put("m", margin.toMap());
        if (padding != null) m.put("p", padding.toMap());
        return m;
    }
}
