// Stand-in for the host platform (kd.bos): the layout metadata of a field control and the field it shows.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private static final long serialVersionUID = 1L;

    private Integer grow;
    private String labelDirection;
    private int fieldStyle;
    private String fieldTextAlign;
    private boolean fireUpdEvt;
    private boolean showTitle = true;
    private boolean f7MultipleSelect;
    private Field<?> field;
    private boolean hidden;

    public Integer getGrow() { return grow; }
    public void setGrow(Integer grow) { this.grow = grow; }
    public String getLabelDirection() { return labelDirection; }
    public void setLabelDirection(String labelDirection) { this.labelDirection = labelDirection; }
    public int getFieldStyle() { return fieldStyle; }
    public void setFieldStyle(int fieldStyle) { this.fieldStyle = fieldStyle; }
    public String getFieldTextAlign() { return fieldTextAlign; }
    public void setFieldTextAlign(String fieldTextAlign) { this.fieldTextAlign = fieldTextAlign; }
    public boolean isFireUpdEvt() { return fireUpdEvt; }
    public void setFireUpdEvt(boolean fireUpdEvt) { this.fireUpdEvt = fireUpdEvt; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public boolean isF7MultipleSelect() { return f7MultipleSelect; }
    public void setF7MultipleSelect(boolean f7MultipleSelect) { this.f7MultipleSelect = f7MultipleSelect; }
    public Field<?> getField() { return field; }
    public void setField(Field<?> field) { this.field = field; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (grow != null) m.put("grow", grow);
        if (labelDirection != null) m.put("labelDirection", labelDirection);
        if (fieldTextAlign != null) m.put("fieldTextAlign", fieldTextAlign);
        m.put("fireUpdEvt", fireUpdEvt);
        m.put("showTitle", showTitle);
        if (f7MultipleSelect) m.put("mulSelect", true);
        if (hidden) m.put("hidden", true);
        if (field != null) m.put("field", field.toMap());
        return m;
    }
}
