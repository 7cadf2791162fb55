// Stand-in for the host platform (kd.bos): the view's link to its client page; actions are kept for printing.
package kd.bos.mvc;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object param) {
        // Unlike the platform, which sends the action to the client page, this stub only writes it
        // to HostLog.
        HostLog.add("[action " + action + "] " + param);
    }

    @Override
    public AbstractGrid.GridState getEntryState(String key) {
        Control c = view.getControl(key);
        return c instanceof AbstractGrid ? ((AbstractGrid) c).getEntryState() : new AbstractGrid.GridState();
    }

    @Override
    public void postBack(String key, Object state) {
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        Control c = view.getControl(key);
        if (c != null) {
            c.setProperty(property, value);
        }
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        HostLog.add("[" + key + "." + method + "] " + Arrays.toString(args));
    }
}
