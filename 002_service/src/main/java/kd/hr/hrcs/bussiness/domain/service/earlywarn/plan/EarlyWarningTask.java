/*
 * Serves as the scheduled job body for an early-warning plan. It reads the scheme and scene ids
 * from the job parameters, opens an engine log of the Task operation type and runs the
 * early-warning engine once. An error from the engine is caught and recorded rather than thrown.
 * Once the log is open, it is always closed with a success or failure status.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.EarlyWarnServiceImpl;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.WarnExecuteParamBo;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleStatus;

/**
 * 定时任务Job
 **/
@ExcludeFromJacocoGeneratedReport
public class EarlyWarningTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(EarlyWarningTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        // No message handler is supplied for this task.
        return null;
    }

    /**
     * 预警引擎日志输出动作
     *
     * @return 日志输出动作简述
     * */
    private String getActionTag() {
        return ResManager.loadKDString("EarlyWarningTask执行",
            "EarlyWarningTask_0", "hrmp-hrcs-warn-business", new Object[0]);
    }

    /**
     * 调度计划执行入口
     *
     * @param context   请求上下文
     * @param params    参数
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // The keys must match the ones WarnJobAndPlanService writes into the job parameters; the
        // scheme id arrives there as a string and the scene id as a long.
        Long warnSchemeId = HRLongValueParseService.getInstance().parseLong(params.get("warnSchemeId"));
        Long warnSceneId = HRLongValueParseService.getInstance().parseLong(params.get("warnSceneId"));
        // Without both ids the task returns before the engine log is opened, so no run record is
        // written.
        if (warnSchemeId == null || warnSceneId == null) {
            LOGGER.info("warnSchemeId or warnSceneId is empty!");
            return;
        }
        WarnScheduleOperationType operationType = WarnScheduleOperationType.Task;
        EngineLog log = EngineLog.getInstance(String.valueOf(warnSchemeId), String.valueOf(warnSceneId),
                operationType);
        log.logRecord(getActionTag(), ResManager.loadKDString("预警调度计划开始执行",
            "EarlyWarningTask_1", "hrmp-hrcs-warn-business", new Object[0]));
        // This stays Success unless the engine call throws, and the finally block reports whatever
        // value it holds.
        WarnScheduleStatus status = WarnScheduleStatus.Success;
        try {
            // The engine log id is passed along so the engine run is tied to the log opened above.
            WarnExecuteParamBo warnExecuteParamBo = new WarnExecuteParamBo(warnSceneId, warnSchemeId, operationType.toString(), log.getEarlyWarnLogId());
            EarlyWarnServiceImpl.getInstance().execute(warnExecuteParamBo);
        } catch (Throwable e) {
            status = WarnScheduleStatus.Failure;
            log.logRecord(getActionTag(), String.format(ResManager.loadKDString("预警调度计划执行异常：[%s]",
                "EarlyWarningTask_3", "hrmp-hrcs-warn-business", new Object[0]), e.getLocalizedMessage()));
            LOGGER.error(getActionTag(), "warnSchemeId:{}", warnSchemeId, e);
        } finally {
            log.logRecord(getActionTag(), ResManager.loadKDString("预警调度计划执行结束",
                "EarlyWarningTask_2", "hrmp-hrcs-warn-business", new Object[0]));
            log.endRecord(status);
        }

    }

    @Override
    public boolean isSupportReSchedule(){
    	// Reports that rescheduling is not supported for this task.
    	return false;
    }

}
