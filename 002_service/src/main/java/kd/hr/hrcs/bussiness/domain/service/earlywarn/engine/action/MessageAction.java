/*
 * Frames message handling between a start entry and a success entry in the engine log. The work
 * itself goes to the shared MessageProcessor instance, which receives the same context and log, so
 * any entries it writes fall between these two.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * 消息动作
 *
 */
@ExcludeFromJacocoGeneratedReport
public class MessageAction implements IEarlyWarnAction {

    /**
     * Inside execute the parameter named log hides this static logger, so every log call there
     * goes to the EngineLog.
     */
    public static final Log log = LogFactory.getLog(MessageAction.class);

    /**
     * 动作 标识
     */
    private String ACTION_TAG_MESSAGE = ResManager.loadKDString("处理消息动作",
            "MessageAction_17",
            "hrmp-hrcs-warn-business",
            new Object[0]);



    /**
     * 处理消息
     *
     * @param context
     */
    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {

        // Written before processing begins, so it appears even if the processor fails.
        log.logRecord(ACTION_TAG_MESSAGE,ResManager.loadKDString("开始处理消息...", "MessageAction_15", "hrmp-hrcs-warn-business", new Object[0]));

        //执行发送动作
        MessageProcessor.getInstance().processMessage(context,log);

        // Reached only when processMessage returns normally; an exception skips this entry.
        log.logRecord(ACTION_TAG_MESSAGE,ResManager.loadKDString("成功处理消息...", "MessageAction_16", "hrmp-hrcs-warn-business", new Object[0]));

    }


}
