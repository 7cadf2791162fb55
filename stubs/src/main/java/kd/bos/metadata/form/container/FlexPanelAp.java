// Stand-in for the host platform (kd.bos): the layout metadata of a flex panel and the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private final List<ControlAp> items = new ArrayList<>();
    private boolean wrap;
    private String direction;
    private String alignSelf;
    private String alignItems;
    private Integer grow;
    private String backColor;
    private String justifyContent;

    public List<ControlAp> getItems() { return items; }
    public boolean isWrap() { return wrap; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
    public String getAlignSelf() { return alignSelf; }
    public void setAlignSelf(String alignSelf) { this.alignSelf = alignSelf; }
    public String getAlignItems() { return alignItems; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public String getJustifyContent() { return justifyContent; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    public Integer getGrow() { return grow; }
    public void setGrow(Integer grow) { this.grow = grow; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("wrap", wrap);
        if (direction != null) m.put("direction", direction);
        if (alignSelf != null) m.put("alignSelf", alignSelf);
        if (alignItems != null) m.put("alignItems", alignItems);
        if (grow != null) m.put("grow", grow);
        if (backColor != null) m.put("bc", backColor);
        if (justifyContent != null) m.put("justifyContent", justifyContent);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        m.put("items", children);
        return m;
    }

    /** The run-time panel, holding the run-time controls of its items. */
    @Override
    public kd.bos.form.control.Control buildRuntimeControl() {
        kd.bos.form.container.Container panel = new kd.bos.form.container.Container();
        panel.setKey(getKey() == null ? null : getKey().toLowerCase());
        panel.getProperties().putAll(super.createControl());
        for (ControlAp item : items) {
            panel.getItems().add(item.buildRuntimeControl());
        }
        return panel;
    }
}
