// Stand-in for the host platform (kd.bos): actions a view sends to its client page (kept for printing).
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    AbstractGrid.GridState getEntryState(String key);

    void postBack(String key, Object state);

    void setEntryProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
