package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The HR message centre: publishers (hrcs_msgpublisher) publish an action (hrcs_msgaction, of an
 * hrcs_msgactiontype) on their business object; subscribers (hrcs_msgsubscriber) name the service
 * and method that consume it; each message (hrcs_msgcenter) records what was published, and how
 * each subscriber consumed it is kept in hrcs_msgconsume.
 */
public class MsgCenterServiceHelper {

    private static final HRBaseServiceHelper CONSUME_HELPER = new HRBaseServiceHelper("hrcs_msgconsume");

    private static final HRBaseServiceHelper MSG_HELPER = new HRBaseServiceHelper("hrcs_msgcenter");

    private static final HRBaseServiceHelper PUBLISHER_HELPER = new HRBaseServiceHelper("hrcs_msgpublisher");

    private static final HRBaseServiceHelper SUBSCRIBER_HELPER = new HRBaseServiceHelper("hrcs_msgsubscriber");

    /** handle status of a message that every subscriber consumed */
    private static final String HANDLED = "1";

    private static final String FAILED = "3";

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

    /**
     * Saves the business object a message is about, through its own entity.
     */
    public static void saveMsgProbo(DynamicObject dy) {
        new HRBaseServiceHelper(dy.getDataEntityType().getName()).saveOne(dy);
    }

    /**
     * Puts a message (an hrcs_msgcenter row) into the centre, waiting to be consumed; its id.
     */
    public static long sendMsgToMsgCenter(DynamicObject dy) {
        if (dy.get("createtime") == null) {
            dy.set("createtime", new Date());
        }
        dy.set("status", "0");
        return (Long) MSG_HELPER.saveOne(dy);
    }

    /**
     * A publisher (by number) and its subscribers: "id", "number", "name", "subscribers" (each
     * "id", "number", "service", "method", "subStatus"). Empty for an unknown publisher.
     */
    public static Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        DynamicObject publisher = PUBLISHER_HELPER.queryOne("id,number,name", new QFilter("number", "=", msgPubNo));
        if (publisher == null) {
            return result;
        }
        result.put("id", publisher.getLong("id"));
        result.put("number", publisher.getString("number"));
        result.put("name", publisher.getString("name"));
        result.put("subscribers", getConsumerInfoByPubId(publisher.getLong("id")));
        return result;
    }

    /**
     * The action a publisher (by number) publishes: "actionId", "actionNumber", "actionName",
     * "actionTypeNumber". Empty for an unknown publisher or one without an action.
     */
    public static Map<String, Object> getSimpleActionInfo(String msgPubNo) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        DynamicObject publisher = PUBLISHER_HELPER.queryOne("action.id,action.number,action.name,action.actiontype.number",
            new QFilter("number", "=", msgPubNo));
        if (publisher == null || publisher.getLong("action.id") == 0L) {
            return result;
        }
        result.put("actionId", publisher.getLong("action.id"));
        result.put("actionNumber", publisher.getString("action.number"));
        result.put("actionName", publisher.getString("action.name"));
        result.put("actionTypeNumber", publisher.getString("action.actiontype.number"));
        return result;
    }

    /**
     * The XML description of a message; null for an unknown message.
     */
    public static String getXMLDescById(long id) {
        DynamicObject msg = MSG_HELPER.queryOne("xmldesc", new QFilter("id", "=", id));
        return msg == null ? null : msg.getString("xmldesc");
    }

    /**
     * Where a subscriber (by number) consumes: "cloudId", "appId", "service", "method", "apiId".
     */
    public static List<Map<String, String>> getAPIInfoByMsgSubNo(String msgSubNo) {
        List<Map<String, String>> result = new ArrayList<>(1);
        for (DynamicObject sub : SUBSCRIBER_HELPER.query("consumercloudid,consumerappid,consumerservice,consumermethod,api.id",
            new QFilter[]{new QFilter("number", "=", msgSubNo)})) {
            Map<String, String> api = new LinkedHashMap<>(8);
            api.put("cloudId", sub.getString("consumercloudid"));
            api.put("appId", sub.getString("consumerappid"));
            api.put("service", sub.getString("consumerservice"));
            api.put("method", sub.getString("consumermethod"));
            api.put("apiId", sub.getString("api.id"));
            result.add(api);
        }
        return result;
    }

    /**
     * The data a subscriber's API (hrcs_msgapi: entity, fields) offers: the entity's rows that pass
     * the filter, in the order given, as field -> value.
     */
    public static List<Map<String, Object>> getDataBySub(Long apiId, QFilter qFilter, String orderby) {
        DynamicObject api = new HRBaseServiceHelper("hrcs_msgapi").queryOne("entity,fields", new QFilter("id", "=", apiId));
        if (api == null) {
            throw new KDBizException("no message API " + apiId);
        }
        String fields = api.getString("fields");
        QFilter[] filters = qFilter == null ? new QFilter[0] : new QFilter[]{qFilter};
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (DynamicObject row : new HRBaseServiceHelper(api.getString("entity")).queryOriginalArray(fields, filters, orderby)) {
            Map<String, Object> data = new LinkedHashMap<>(8);
            for (String field : fields.split(",")) {
                data.put(field.trim(), row.get(field.trim()));
            }
            result.add(data);
        }
        return result;
    }

    /**
     * The publishers of an action: "id", "number", "name".
     */
    public static List<Map<String, String>> getPubByActionId(Long actionId) {
        List<Map<String, String>> result = new ArrayList<>(4);
        for (DynamicObject publisher : PUBLISHER_HELPER.query("id,number,name", new QFilter[]{new QFilter("action.id", "=", actionId)})) {
            Map<String, String> pub = new LinkedHashMap<>(4);
            pub.put("id", publisher.getString("id"));
            pub.put("number", publisher.getString("number"));
            pub.put("name", publisher.getString("name"));
            result.add(pub);
        }
        return result;
    }

    /**
     * Records each subscriber's (by id) result of consuming the message, then the message's own
     * status: handled once every result is handled ("1"), else failed ("3").
     */
    public static void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, MsgCenterResult> subInvokeResult) {
        boolean allHandled = true;
        for (Map.Entry<Long, MsgCenterResult> entry : subInvokeResult.entrySet()) {
            MsgCenterResult result = entry.getValue();
            String status = result == null ? FAILED : result.getHandleStatus();
            recordConsume(msgCenterId, entry.getKey(), status, result == null ? null : result.getConsumeMsg());
            allHandled &= HANDLED.equals(status);
        }
        setMsgStatus(msgCenterId, allHandled ? HANDLED : FAILED);
    }

    /**
     * As above, with each subscriber's success and, for a failure, its error message.
     */
    public static void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, Boolean> subInvokeResult, Map<Long, String> errorMsgMap) {
        Map<Long, MsgCenterResult> results = new LinkedHashMap<>(subInvokeResult.size());
        for (Map.Entry<Long, Boolean> entry : subInvokeResult.entrySet()) {
            MsgCenterResult result = new MsgCenterResult();
            boolean success = Boolean.TRUE.equals(entry.getValue());
            result.setHandleStatus(success ? HANDLED : FAILED);
            result.setConsumeMsg(success || errorMsgMap == null ? null : errorMsgMap.get(entry.getKey()));
            results.put(entry.getKey(), result);
        }
        consumeMsgToMsgCenter(msgCenterId, results);
    }

    /**
     * Whether a message that passes the filters is already in the centre.
     */
    public static boolean validateMsgIsDuplicate(QFilter[] filters) {
        return MSG_HELPER.isExists(filters);
    }

    /**
     * The id of the first message that passes the filters, or null.
     */
    public static Long queryMsgCenter(QFilter[] filters) {
        DynamicObject[] msgs = MSG_HELPER.query("id", filters, "id asc");
        return msgs.length == 0 ? null : msgs[0].getLong("id");
    }

    /**
     * The messages of a number published for an action: "id", "number", "dataId", "status",
     * "createTime", "publisherNumber".
     */
    public static List<Map<String, Object>> getMsgCenterInfo(String msgNumber, long actionId) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        for (DynamicObject msg : MSG_HELPER.query("id,number,dataid,status,createtime,msgpublisher.number",
            new QFilter[]{new QFilter("number", "=", msgNumber), new QFilter("action.id", "=", actionId)}, "id asc")) {
            Map<String, Object> info = new LinkedHashMap<>(8);
            info.put("id", msg.getLong("id"));
            info.put("number", msg.getString("number"));
            info.put("dataId", msg.getString("dataid"));
            info.put("status", msg.getString("status"));
            info.put("createTime", msg.getDate("createtime"));
            info.put("publisherNumber", msg.getString("msgpublisher.number"));
            result.add(info);
        }
        return result;
    }

    /**
     * getMsgCenterInfo for each map of "msgNumber" and "actionId", one after the other.
     */
    public static List<Map<String, Object>> getMsgCenterListInfo(List<Map<String, Object>> paramsList) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (Map<String, Object> params : paramsList) {
            Object actionId = params.get("actionId");
            if (actionId == null) {
                throw new KDBizException("actionId is required");
            }
            result.addAll(getMsgCenterInfo((String) params.get("msgNumber"), Long.parseLong(actionId.toString())));
        }
        return result;
    }

    public static long saveActionDy(DynamicObject actionDy) {
        return (Long) new HRBaseServiceHelper("hrcs_msgaction").saveOne(actionDy);
    }

    public static long saveActionTypeDy(DynamicObject actionTypeDy) {
        return (Long) new HRBaseServiceHelper("hrcs_msgactiontype").saveOne(actionTypeDy);
    }

    /**
     * A publisher's subscribers: "id", "number", "service", "method", "subStatus".
     */
    public static List<Map<String, Object>> getConsumerInfoByPubId(long pubId) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        for (DynamicObject sub : SUBSCRIBER_HELPER.query("id,number,consumerservice,consumermethod,substatus",
            new QFilter[]{new QFilter("msgpublisher.id", "=", pubId)}, "id asc")) {
            Map<String, Object> info = new LinkedHashMap<>(8);
            info.put("id", sub.getLong("id"));
            info.put("number", sub.getString("number"));
            info.put("service", sub.getString("consumerservice"));
            info.put("method", sub.getString("consumermethod"));
            info.put("subStatus", sub.getString("substatus"));
            result.add(info);
        }
        return result;
    }

    /**
     * Group strategy: messages of a group are consumed in the order they were made, so a message of
     * the group made at createTime may be consumed by the subscriber only when the subscriber has
     * handled every earlier message of the group.
     */
    public static boolean checkGroupStrategy(String groupNum, Date createTime, HRBaseServiceHelper msgCenterHelper, long subscribeId) {
        DynamicObject sub = SUBSCRIBER_HELPER.queryOne("number", new QFilter("id", "=", subscribeId));
        String subNo = sub == null ? null : sub.getString("number");
        Map<Long, String> handled = new HashMap<>(16);
        for (DynamicObject consume : CONSUME_HELPER.query("msgcenter.id,handlestatus", new QFilter[]{new QFilter("msgsubno", "=", subNo)})) {
            handled.put(consume.getLong("msgcenter.id"), consume.getString("handlestatus"));
        }
        for (DynamicObject earlier : msgCenterHelper.query("id", new QFilter[]{new QFilter("groupnum", "=", groupNum),
            new QFilter("createtime", "<", createTime)})) {
            if (!HANDLED.equals(handled.get(earlier.getLong("id")))) {
                return false;
            }
        }
        return true;
    }

    private static void recordConsume(Long msgCenterId, Long subscriberId, String handleStatus, String consumeMsg) {
        DynamicObject sub = SUBSCRIBER_HELPER.queryOne("number", new QFilter("id", "=", subscriberId));
        if (sub == null) {
            throw new KDBizException("no message subscriber " + subscriberId);
        }
        Map<String, Object> consumeMsgInfo = new HashMap<>(8);
        consumeMsgInfo.put("msgCenterId", msgCenterId);
        consumeMsgInfo.put("msgSubNo", sub.getString("number"));
        consumeMsgInfo.put("handleStatus", handleStatus);
        consumeMsgInfo.put("consumeMsg", consumeMsg);
        updateConsumeMsgInfo(consumeMsgInfo);
    }

    private static void setMsgStatus(Long msgCenterId, String status) {
        DynamicObject msg = MSG_HELPER.loadSingle(msgCenterId);
        if (msg == null) {
            throw new KDBizException("no message " + msgCenterId);
        }
        msg.set("status", status);
        MSG_HELPER.updateOne(msg);
    }
}
