/*
 * Declares the calls of the message centre. It sends messages and records their consumption, reads
 * publisher, subscriber, action and API information, and saves publishers, subscribers, actions
 * and action types. It also checks duplicates and group strategies.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.MsgCenterResult;

/**
 * Micro-service interface of HRCSMsgService, as other apps call it by name.
 */
public interface IHRCSMsgService {

    long sendMsgToMsgCenter(DynamicObject dy);

    Map<String, Object> getSimplePubAndSubInfo(String msgPubNo);

    Map<String, Object> getSimpleActionInfo(String msgPubNo);

    String getXMLDescById(long id);

    List<Map<String, String>> getAPIInfoByMsgSubNo(String msgSubNo);

    List<Map<String, Object>> getDataBySub(Long apiId, QFilter qFilter, String orderby);

    List<Map<String, String>> getPubByActionId(Long actionId);

    /**
     * Two ways to record consumption: per subscriber, either a MsgCenterResult, or a Boolean with
     * a separate error message map, both keyed by Long.
     */
    void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, MsgCenterResult> subInvokeResult);

    void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, Boolean> subInvokeResult, Map<Long, String> errorMsgMap);

    boolean validateMsgIsDuplicate(QFilter[] filters);

    Long queryMsgCenter(QFilter[] filters);

    void updateConsumeMsgInfo(Map<String, Object> consumeMsgMap);

    List<Map<String, Object>> getMsgCenterInfo(String msgNumber, long actionId);

    /**
     * Same parameters and return types as PublisherConsumerServiceHelper.saveMsgPublisher; the
     * batch form returns a map of strings.
     */
    String saveMsgPublisher(Map<String, Object> publisherMap, boolean isModify);

    Map<String, String> saveMsgPublisherBatch(List<Map<String, Object>> publisherMapList, boolean isModify);

    long saveActionDy(DynamicObject actionDy);

    long saveActionTypeDy(DynamicObject actionTypeDy);

    List<Map<String, Object>> getConsumerInfoByPubId(long pubId);

    boolean checkGroupStrategy(String groupNum, Date createTime, long subscribeId);

    List<Map<String, Object>> getMsgCenterListInfo(List<Map<String, Object>> paramsList);

    /**
     * Same parameters and return type as PublisherConsumerServiceHelper.saveMsgSubscriberList.
     */
    List<Long> saveMsgSubscriberList(List<Map<String, Object>> subscriberMapList);
}
