/*
 * Resolves receivers through the shared ReceiverProcessor instance and records the step in the
 * engine log. It writes a start entry, then the number of receiver user ids the processor left on
 * the context, then a success entry. Both the context and the log are handed to the processor.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * 接收人动作
 *
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverAction implements IEarlyWarnAction {

    /**
     * The execute parameter log hides this static logger, so the calls there go to the EngineLog.
     */
    public static final Log log = LogFactory.getLog(ReceiverAction.class);

    /**
     * 动作 标识
     */
    private String ACTION_TAG_RECEIVER = ResManager.loadKDString("获取接收人动作",
            "ReceiverAction_0",
            "hrmp-hrcs-warn-business",
            new Object[0]);

    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        log.logRecord(ACTION_TAG_RECEIVER, ResManager.loadKDString("开始处理接收人信息...", "ReceiverAction_1", "hrmp-hrcs-warn-business", new Object[0]));

        //处理接收人
        ReceiverProcessor.getInstance().processReceiver(context,log);

        // The count is read after processReceiver returns, so it reflects what the processor put
        // on the context; three ids log as "[3]".
        log.logRecord(ACTION_TAG_RECEIVER, String.format(ResManager.loadKDString("解析成功[%s]接收人", "ReceiverAction_2", "hrmp-hrcs-warn-business", new Object[0]),context.getReceiverUserIds().size()));

        // Like the count entry, this is skipped if processReceiver throws.
        log.logRecord(ACTION_TAG_RECEIVER, ResManager.loadKDString("成功处理接收人信息...", "ReceiverAction_3", "hrmp-hrcs-warn-business", new Object[0]));
    }


}
