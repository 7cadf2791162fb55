/*
 * Offers message-center operations as a service: saving and sending messages, reading publisher,
 * subscriber, action and API details, recording consumption results, and saving publishers,
 * subscribers, actions and action types. Nearly every method passes its arguments unchanged to the
 * static MsgCenterServiceHelper or PublisherConsumerServiceHelper and returns their result, and
 * the class keeps no fields. The only local logic is in two methods. The batch publisher save
 * loops over single saves and collects the results by publisher name. The group-strategy check
 * supplies a helper bound to the hrcs_msgcenter entity.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.PublisherConsumerServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSMsgService;

public class HRCSMsgService implements IHRCSMsgService {

    public void saveMsgProbo(DynamicObject dy) {
        MsgCenterServiceHelper.saveMsgProbo(dy);
    }

    @Override
    public long sendMsgToMsgCenter(DynamicObject dy) {
        return MsgCenterServiceHelper.sendMsgToMsgCenter(dy);
    }

    @Override
    public Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        return MsgCenterServiceHelper.getSimplePubAndSubInfo(msgPubNo);
    }

    @Override
    public Map<String, Object> getSimpleActionInfo(String msgPubNo) {
        return MsgCenterServiceHelper.getSimpleActionInfo(msgPubNo);
    }

    @Override
    public String getXMLDescById(long id) {
        return MsgCenterServiceHelper.getXMLDescById(id);
    }

    @Override
    public List<Map<String, String>> getAPIInfoByMsgSubNo(String msgSubNo) {
        return MsgCenterServiceHelper.getAPIInfoByMsgSubNo(msgSubNo);
    }

    @Override
    public List<Map<String, Object>> getDataBySub(Long apiId, QFilter qFilter, String orderby) {
        return MsgCenterServiceHelper.getDataBySub(apiId, qFilter, orderby);
    }

    @Override
    public List<Map<String, String>> getPubByActionId(Long actionId) {
        return MsgCenterServiceHelper.getPubByActionId(actionId);
    }

    /**
     * Takes a full MsgCenterResult for each subscriber id.
     */
    @Override
    public void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, MsgCenterResult> subInvokeResult) {
        MsgCenterServiceHelper.consumeMsgToMsgCenter(msgCenterId, subInvokeResult);
    }

    /**
     * Takes a success flag per subscriber id plus a separate map of error messages keyed by the
     * same subscriber ids.
     */
    @Override
    public void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, Boolean> subInvokeResult,
        Map<Long, String> errorMsgMap) {
        MsgCenterServiceHelper.consumeMsgToMsgCenter(msgCenterId, subInvokeResult, errorMsgMap);
    }

    @Override
    public boolean validateMsgIsDuplicate(QFilter[] filters) {
        return MsgCenterServiceHelper.validateMsgIsDuplicate(filters);
    }

    @Override
    public Long queryMsgCenter(QFilter[] filters) {
        return MsgCenterServiceHelper.queryMsgCenter(filters);
    }

    @Override
    public void updateConsumeMsgInfo(Map<String, Object> consumeMsgMap) {
        MsgCenterServiceHelper.updateConsumeMsgInfo(consumeMsgMap);
    }

    @Override
    public List<Map<String, Object>> getMsgCenterInfo(String msgNumber, long actionId) {
       return MsgCenterServiceHelper.getMsgCenterInfo(msgNumber,actionId);
    }

    @Override
    public String saveMsgPublisher(Map<String, Object> publisherMap, boolean isModify) {
       return PublisherConsumerServiceHelper.saveMsgPublisher(publisherMap,isModify);
    }

    @Override
    public Map<String, String> saveMsgPublisherBatch(List<Map<String, Object>> publisherMapList, boolean isModify) {
        // Sized to the input list; a null list throws NullPointerException before anything is
        // saved.
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(publisherMapList.size());
        for (Map<String, Object> publisherMap : publisherMapList) {
            // The name key is read before each save, so a publisher without a name throws
            // NullPointerException and stops the loop, after the earlier publishers in the list
            // have been saved; when names repeat, each publisher is still saved, but only the
            // result of the last one stays under that name.
            resultMap.put(publisherMap.get("name").toString(),
                    PublisherConsumerServiceHelper.saveMsgPublisher(publisherMap, isModify));
        }
        return resultMap;
    }
    @Override
    public long saveActionDy(DynamicObject actionDy){
        return MsgCenterServiceHelper.saveActionDy(actionDy);
    }

    @Override
    public long saveActionTypeDy(DynamicObject actionTypeDy){
        return MsgCenterServiceHelper.saveActionTypeDy(actionTypeDy);
    }
    @Override
    public List<Map<String, Object>> getConsumerInfoByPubId(long pubId){
       return MsgCenterServiceHelper.getConsumerInfoByPubId(pubId);
    }

    @Override
    public boolean checkGroupStrategy(String groupNum, Date createTime, long subscribeId) {
        // A new helper bound to the hrcs_msgcenter entity is built on each call and passed in,
        // together with the group number, creation time and subscriber id.
        return MsgCenterServiceHelper.checkGroupStrategy(groupNum,createTime,new HRBaseServiceHelper("hrcs_msgcenter"),subscribeId);
    }

    @Override
    public List<Map<String, Object>> getMsgCenterListInfo(List<Map<String, Object>> paramsList) {
        return MsgCenterServiceHelper.getMsgCenterListInfo(paramsList);
    }

    @Override
    public List<Long> saveMsgSubscriberList(List<Map<String, Object>> subscriberMapList) {
        return PublisherConsumerServiceHelper.saveMsgSubscriberList(subscriberMapList);
    }
}
