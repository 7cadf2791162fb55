// Stand-in for the HR message centre's producer (kd.hr.hbp): publishing an action here keeps it
// in this process's outbox, in order; a consumer run (the launcher's "message") reads it there.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HRProducerServiceHelper {

    private static final List<Map<String, Object>> OUTBOX = new ArrayList<>();

    private HRProducerServiceHelper() {
    }

    /** Publishes the action (actionId, msgPubNo, params ...). */
    public static synchronized void publishAction(Map<String, Object> actionInfo) {
        OUTBOX.add(new HashMap<>(actionInfo));
    }

    /** The actions published so far, oldest first. */
    public static synchronized List<Map<String, Object>> getPublishedActions() {
        return new ArrayList<>(OUTBOX);
    }
}
