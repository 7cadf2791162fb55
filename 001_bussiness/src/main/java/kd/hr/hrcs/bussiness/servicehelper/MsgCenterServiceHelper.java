package kd.hr.hrcs.bussiness.servicehelper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR message centre: how the subscribers consumed its messages.
 */
public class MsgCenterServiceHelper {

    private static final HRBaseServiceHelper CONSUME_HELPER = new HRBaseServiceHelper("hrcs_msgconsume");

    private MsgCenterServiceHelper() {
    }

    /**
     * Records how a subscriber consumed a message: "msgCenterId" (the message), "msgSubNo" (the
     * subscriber), "businessTypeId", "handleStatus" ("1" done, "3" failed) and "consumeMsg". A
     * second report for the same message and subscriber replaces the first.
     */
    public static void updateConsumeMsgInfo(Map<String, Object> consumeMsgInfo) {
        Object msgCenterId = consumeMsgInfo.get("msgCenterId");
        Object msgSubNo = consumeMsgInfo.get("msgSubNo");
        DynamicObject consume = CONSUME_HELPER.queryOne(new QFilter[]{
                new QFilter("msgcenter", "=", msgCenterId), new QFilter("msgsubno", "=", msgSubNo)});
        if (consume == null) {
            consume = CONSUME_HELPER.generateEmptyDynamicObject();
            consume.set("msgcenter", msgCenterId);
            consume.set("msgsubno", msgSubNo);
        }
        consume.set("businesstype", consumeMsgInfo.get("businessTypeId"));
        consume.set("handlestatus", consumeMsgInfo.get("handleStatus"));
        consume.set("consumemsg", consumeMsgInfo.get("consumeMsg"));
        consume.set("consumetime", new Date());
        CONSUME_HELPER.saveOne(consume);
    }
}
