/*
 * Sends two kinds of incoming message payload, each a DynamicObject, to their handlers and returns
 * the handler's HRMServiceResult unchanged: save messages go to PermFileSyncServiceHelper, and
 * dynamic-permission messages go to DynaPermMsgConsumer.
 */
package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.perm.dyna.consume.DynaPermMsgConsumer;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSMsgConsumerService;

public class HRCSMsgConsumerService implements IHRCSMsgConsumerService {

    /**
     * 消息中心保存基础消息消费转换方法
     *
     * @param tplDy 动态实体
     * @return 消费转换结果
     */
    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        return PermFileSyncServiceHelper.consumerSaveMsg(tplDy);
    }

    /**
     * 动态权限消息消费转换
     *
     * @param tplDy 动态实体
     * @return 消费转换结果
     */
    @Override
    public HRMServiceResult consumerDyPerm(DynamicObject tplDy) {
        // A new consumer is created for each message.
        return new DynaPermMsgConsumer().handleMsg(tplDy);
    }

}
