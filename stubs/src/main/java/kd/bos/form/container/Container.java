// Stand-in for the host platform (kd.bos): a panel holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();
    private boolean collapse;

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls given as their metadata maps (each with its "key" or "id"). */
    public void addControls(List<Map<String, Object>> controls) {
        if (controls == null) {
            return;
        }
        for (Map<String, Object> meta : controls) {
            Object k = meta.get("key") != null ? meta.get("key") : meta.get("id");
            Control c = new Control();
            c.setKey(k == null ? null : String.valueOf(k).toLowerCase());
            c.setView(view);
            c.getProperties().putAll(meta);
            items.add(c);
        }
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> k != null && k.equalsIgnoreCase(c.getKey()));
        }
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        properties.put("collapse", collapse);
    }

    @Override
    public String describeState() {
        String s = super.describeState();
        if (!items.isEmpty()) {
            List<String> keys = new ArrayList<>();
            for (Control c : items) {
                keys.add(c.getKey());
            }
            s = (s + " items=" + keys).trim();
        }
        return s;
    }
}
