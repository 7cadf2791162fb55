package kd.hr.hrcs.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Publishers (hrcs_msgpublisher) and subscribers (hrcs_msgsubscriber) of the HR message centre, as
 * other apps register them.
 */
public class PublisherConsumerServiceHelper {

    private static final HRBaseServiceHelper PUBLISHER_HELPER = new HRBaseServiceHelper("hrcs_msgpublisher");

    private static final HRBaseServiceHelper SUBSCRIBER_HELPER = new HRBaseServiceHelper("hrcs_msgsubscriber");

    private PublisherConsumerServiceHelper() {
    }

    /**
     * Saves a publisher from "number" (required), "name", "description", "actionId", "pubStatus"
     * and "enable"; isModify changes the publisher of that number, else a new one is made. Its
     * number.
     */
    public static String saveMsgPublisher(Map<String, Object> publisherMap, boolean isModify) {
        Object number = publisherMap.get("number");
        if (number == null || number.toString().isEmpty()) {
            throw new KDBizException("the publisher's number is required");
        }
        DynamicObject publisher = PUBLISHER_HELPER.loadDynamicObject(new QFilter[]{new QFilter("number", "=", number)});
        if (isModify && publisher == null) {
            throw new KDBizException("no message publisher " + number);
        }
        if (!isModify && publisher != null) {
            throw new KDBizException("message publisher " + number + " exists");
        }
        if (publisher == null) {
            publisher = PUBLISHER_HELPER.generateEmptyDynamicObject();
            publisher.set("number", number.toString());
            publisher.set("pubstatus", "P");
            publisher.set("enable", "1");
        }
        setIfGiven(publisher, "name", publisherMap.get("name"));
        setIfGiven(publisher, "description", publisherMap.get("description"));
        setIfGiven(publisher, "action", publisherMap.get("actionId"));
        setIfGiven(publisher, "pubstatus", publisherMap.get("pubStatus"));
        setIfGiven(publisher, "enable", publisherMap.get("enable"));
        PUBLISHER_HELPER.saveOne(publisher);
        return number.toString();
    }

    /**
     * Subscribes (or, with "subStatus" "0", unsubscribes) each map's subscriber "msgSubNo" to the
     * publisher "msgPublisherNo", consumed by "consumerService"."consumerMethod" of
     * "consumerAppId" in "consumerCloudId". The subscribers' ids, in order.
     */
    public static List<Long> saveMsgSubscriberList(List<Map<String, Object>> subscriberMapList) {
        List<Long> ids = new ArrayList<>(subscriberMapList.size());
        for (Map<String, Object> subscriberMap : subscriberMapList) {
            Object subNo = subscriberMap.get("msgSubNo");
            Object pubNo = subscriberMap.get("msgPublisherNo");
            DynamicObject publisher = PUBLISHER_HELPER.queryOne("id", new QFilter("number", "=", pubNo));
            if (subNo == null || publisher == null) {
                throw new KDBizException("a subscription needs its number and a known publisher: " + subNo + ", " + pubNo);
            }
            DynamicObject subscriber = SUBSCRIBER_HELPER.loadDynamicObject(new QFilter[]{new QFilter("number", "=", subNo)});
            if (subscriber == null) {
                subscriber = SUBSCRIBER_HELPER.generateEmptyDynamicObject();
                subscriber.set("number", subNo.toString());
            }
            subscriber.set("msgpublisher", publisher.getLong("id"));
            setIfGiven(subscriber, "substatus", subscriberMap.get("subStatus"));
            setIfGiven(subscriber, "consumercloudid", subscriberMap.get("consumerCloudId"));
            setIfGiven(subscriber, "consumerappid", subscriberMap.get("consumerAppId"));
            setIfGiven(subscriber, "consumerservice", subscriberMap.get("consumerService"));
            setIfGiven(subscriber, "consumermethod", subscriberMap.get("consumerMethod"));
            setIfGiven(subscriber, "isnonoriginal", subscriberMap.get("isNonoriginal"));
            setIfGiven(subscriber, "subscribeddid", subscriberMap.get("subscribeDdId"));
            setIfGiven(subscriber, "description", subscriberMap.get("description"));
            ids.add((Long) SUBSCRIBER_HELPER.saveOne(subscriber));
        }
        return ids;
    }

    private static void setIfGiven(DynamicObject row, String field, Object value) {
        if (value != null) {
            row.set(field, value);
        }
    }
}
