// Stand-in for the host platform (kd.bos): a form finished binding its data.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
