// Stand-in for the host platform (kd.bos): a filter container is being set up.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {
    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
