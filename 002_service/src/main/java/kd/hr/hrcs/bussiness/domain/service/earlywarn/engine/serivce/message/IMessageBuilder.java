package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * 预警消息构造器：根据上下文中的数据、接收人和消息配置构造消息，放入上下文的消息列表
 */
public interface IMessageBuilder {

    /**
     * 构造消息
     * @param context 预警上下文
     */
    void buildMessage(EarlyWarnContext context);
}
