// Stand-in for the host platform (kd.bos): the layout metadata of a control; createControl gives the
// map a container's addControls takes.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private String parentId;
    private Style style;
    private int fontSize;
    private String foreColor;
    private String textAlign;
    private String radius;
    private LocaleString height;
    private String visible;
    private Integer shrink;
    private String overflow;
    private String customeStyles;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }

    public String getRadius() { return radius; }
    public void setRadius(String radius) { this.radius = radius; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    public Integer getShrink() { return shrink; }
    public void setShrink(Integer shrink) { this.shrink = shrink; }
    public String getOverflow() { return overflow; }
    public void setOverflow(String overflow) { this.overflow = overflow; }
    public String getCustomeStyles() { return customeStyles; }
    public void setCustomeStyles(String customeStyles) { this.customeStyles = customeStyles; }

    /** The control as the client gets it: its type and every property that is set. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
        if (id != null) m.put("id", id);
        if (key != null) m.put("key", key);
        if (name != null) m.put("name", name.getLocaleValue());
        if (width != null) m.put("width", width.getLocaleValue());
        if (parentId != null) m.put("parentid", parentId);
        if (style != null) m.put("s", style.toMap());
        if (fontSize != 0) m.put("fs", fontSize);
        if (foreColor != null) m.put("fc", foreColor);
        if (textAlign != null) m.put("ta", textAlign);
        if (radius != null) m.put("radius", radius);
        if (height != null) m.put("height", height.getLocaleValue());
        if (visible != null) m.put("visible", visible);
        if (shrink != null) m.put("shrink", shrink);
        if (overflow != null) m.put("overflow", overflow);
        if (customeStyles != null) m.put("customeStyles", customeStyles);
        return m;
    }

    /** The run-time control this metadata builds: its key and the properties the client gets. */
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.control.Control control = new kd.bos.form.control.Control();
        control.setKey(key == null ? null : key.toLowerCase());
        control.getProperties().putAll(createControl());
        return control;
    }
}
