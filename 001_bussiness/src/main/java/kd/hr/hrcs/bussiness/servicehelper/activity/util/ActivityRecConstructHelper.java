package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Builds the assignment records (hrcs_actassignrec) that trace what happened to an activity
 * instance.
 */
public class ActivityRecConstructHelper {

    private static final String ENTITYNAME_REC = "hrcs_actassignrec";

    private ActivityRecConstructHelper() {
    }

    /**
     * A record of one action on an activity instance, without handlers unless some are given.
     *
     * @param activityInsId the activity instance
     * @param assignType    CREATE, ASSIGN, TRANSFER, CONSENT, REJECT, TERMINATE, REVOCATION
     * @param operatorId    the user who acted
     * @param description   the user's opinion
     * @param handlerIds    handlers to record, or null
     */
    public static DynamicObject genRecInfoWithOutHandlers(Long activityInsId, String assignType, Long operatorId,
        String description, List<Long> handlerIds) {
        // The record is only built here, not saved. The caller saves it.
        DynamicObject rec = new HRBaseServiceHelper(ENTITYNAME_REC).generateEmptyDynamicObject();
        rec.set("activityins", activityInsId);
        rec.set("assigntype", assignType);
        rec.set("operator", operatorId);
        rec.set("description", description);
        // The operate time is the server time at the moment the record is built.
        rec.set("operatetime", TimeServiceHelper.now());
        // A null list and an empty list both leave the handler collection empty.
        if (handlerIds != null) {
            DynamicObjectCollection handlers = rec.getDynamicObjectCollection("mulhandler");
            for (Long handlerId : handlerIds) {
                // Each handler becomes one row of the multi-select collection, typed from that
                // collection, with the handler id in fbasedataid.
                DynamicObject row = new DynamicObject(handlers.getDynamicObjectType());
                row.set("fbasedataid", handlerId);
                handlers.add(row);
            }
        }
        return rec;
    }
}
