/*
 * Builds and sends the early-warning messages for one warning run and records each stage in the
 * engine log. processMessage first checks that the context and its warn scheme exist. It then has
 * the builder from MessageBuilderFactory fill the context's HR message list, and hands the context
 * to MessageSender. Finally it reads the returned result map and logs either the failure
 * description or the number of messages sent.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

@ExcludeFromJacocoGeneratedReport
public class MessageProcessor implements IMessageProcessor {
    /**
     * Tag put on every log record this processor writes, loaded as a localized string once per
     * instance.
     */
    private String ACTION_TAG_MESSAGE = ResManager.loadKDString("处理消息动作","MessageProcessor_1","hrmp-hrcs-warn-business");

    private MessageProcessor(){}

    private static volatile MessageProcessor service = null;

    /**
     * Lazy singleton using double-checked locking; the volatile field makes the instance built
     * inside the lock visible to threads that skip the lock.
     */
    public static MessageProcessor getInstance(){
        if(service == null){
            synchronized (MessageProcessor.class){
                if(service == null){
                    service = new MessageProcessor();
                }
            }
        }
        return service;
    }

    @Override
    public void processMessage(EarlyWarnContext context, EngineLog log) {
        // 数据校验
        if (!validateData(context)) {
            // Stops when the context or its warn scheme is missing, before any logging, so nothing
            // is built or sent.
            throw new KDBizException(ResManager.loadKDString("HR预警解析消息失败。","MessageProcessor_0","hrmp-hrcs-warn-business"));
        }
        log.logRecord(ACTION_TAG_MESSAGE,ResManager.loadKDString("开始构造消息...","MessageProcessor_2","hrmp-hrcs-warn-business"));
        // The factory chooses a builder from the context, and that builder fills the context's HR
        // message list, which the next log line counts and MessageSender reads.
        MessageBuilderFactory.getInstance().createMessageBuilder(context).buildMessage(context);
        log.logRecord(ACTION_TAG_MESSAGE,ResManager.loadKDString("成功构造消息...","MessageProcessor_3","hrmp-hrcs-warn-business"));
        log.logRecord(ACTION_TAG_MESSAGE,String.format(ResManager.loadKDString("开始发送消息共[%s]条","MessageProcessor_4","hrmp-hrcs-warn-business"),context.getHrMessageInfoList().size()));
        Map<String, Object> result = MessageSender.getInstance().sendMessage(context);
        if(result!=null){
            // The result map is read by its "success", "description" and "data" keys; a null
            // result adds no further log record.
            Boolean isSuccess = (Boolean) result.get("success");
            // Only an explicit false counts as failure; a missing "success" value falls to the
            // success branch, which reads successMsgIds from "data".
            if(isSuccess!=null && !isSuccess){
                String errorMsg = (String) result.get("description");
                if(StringUtils.isEmpty(errorMsg)){
                    errorMsg = "";
                }
                log.logRecord(ACTION_TAG_MESSAGE,String.format(ResManager.loadKDString("发送消息失败，错误信息：[%s]","MessageProcessor_6","hrmp-hrcs-warn-business"),errorMsg));
            }else{
                Map<String,Object> data = (Map<String, Object>) result.get("data");
                List<Long> successMsgIds = (List<Long>) data.get("successMsgIds");
                log.logRecord(ACTION_TAG_MESSAGE,String.format(ResManager.loadKDString("成功发送消息[%s]条","MessageProcessor_5","hrmp-hrcs-warn-business"),successMsgIds.size()));
            }
        }
    }

    /**
     * Returns true only when both the context and its warn scheme are present.
     */
    private boolean validateData(EarlyWarnContext context){
        if(context == null) return false;
        DynamicObject dynamicObject = context.getWarnScheme();
        if(dynamicObject == null) return false;
        return true;
    }

}
