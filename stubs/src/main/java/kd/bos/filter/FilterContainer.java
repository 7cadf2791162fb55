// Stand-in for the host platform (kd.bos): a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Container {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private String billFormId;
    private boolean needShareScheme = true;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        properties.put("billFormId", billFormId);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    public boolean isNeedShareScheme() {
        return needShareScheme;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }
}
