package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * 预警消息处理：构造并发送消息
 */
public interface IMessageProcessor {

    /**
     * 处理消息
     * @param context 预警上下文
     * @param log 引擎日志
     */
    void processMessage(EarlyWarnContext context, EngineLog log);
}
