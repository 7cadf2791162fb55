// Stand-in for the host platform (kd.bos): a filter container's search was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchClickEvent extends EventObject {
    public SearchClickEvent(Object source) {
        super(source);
    }
}
