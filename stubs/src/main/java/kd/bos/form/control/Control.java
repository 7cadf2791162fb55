// Stand-in for the host platform (kd.bos): a control on a form, a plain object that keeps its state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected boolean visible = true;
    protected boolean enable = true;
    /** Properties set on the control (caption, data, metadata...), shown by the launcher. */
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** A user click: beforeClick to every listener, then click unless one cancelled. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
        return true;
    }

    /** Called when the form binds its data; a control that shows data overrides it. */
    public void bindData(kd.bos.form.BindingContext bindingContext) {
    }

    /** The state a run prints; controls that hold more add it. */
    public String describeState() {
        StringBuilder sb = new StringBuilder();
        if (!visible) {
            sb.append(" hidden");
        }
        if (!enable) {
            sb.append(" disabled");
        }
        if (!properties.isEmpty()) {
            sb.append(' ').append(properties);
        }
        return sb.toString().trim();
    }
}
