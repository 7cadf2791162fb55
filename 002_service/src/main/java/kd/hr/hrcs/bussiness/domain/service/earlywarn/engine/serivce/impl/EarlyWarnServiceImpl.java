/*
 * Entry point of an early-warning run. It checks that a scheme id and a scene id are present,
 * opens an EngineLog for the given log id and operation type, and hands the work to an
 * EarlyWarnEngine. Progress and failure are written to that EngineLog as tagged entries. Errors
 * are also sent to the server log and rethrown to the caller.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.EarlyWarnEngine;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.IEarlyWarnService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.WarnExecuteParamBo;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

/**
 * 预警微服务
 */
@ExcludeFromJacocoGeneratedReport
public class EarlyWarnServiceImpl implements IEarlyWarnService {
    private static Log logger = LogFactory.getLog(EarlyWarnServiceImpl.class);
    private EarlyWarnServiceImpl(){}
    /**
     * volatile is needed for the double-checked locking in getInstance: a thread that sees a
     * non-null value also sees a fully constructed object.
     */
    private static volatile EarlyWarnServiceImpl service = null;
    public static EarlyWarnServiceImpl getInstance() {
        // The unsynchronized check avoids locking once the instance exists; the second check
        // inside the lock stops two threads that both saw null from creating two instances.
        if(null == service) {
            synchronized (EarlyWarnServiceImpl.class) {
                if(null == service) {
                    service = new EarlyWarnServiceImpl();
                }
            }
        }
        return service;
    }

    private String getActionTag()
    {
        return ResManager.loadKDString("预警执行微服务","EarlyWarnServiceImpl_0", "hrmp-hrcs-warn-business");
    }

    @Override
    public void execute(WarnExecuteParamBo warnExecuteParamBo) {
        String operationType = warnExecuteParamBo.getOperationType();
        WarnScheduleOperationType type = WarnScheduleOperationType.getBy(operationType);
        long earlyWarnLogId = warnExecuteParamBo.getEarlyWarnLogId();
        Long warnSchemeId = warnExecuteParamBo.getWarnSchemeId();
        // Null and zero both count as missing; the run then stops with only a server log entry,
        // and nothing is written to the EngineLog.
        if(null == warnSchemeId || warnSchemeId == 0L) {
            logger.error("warn scheme id is null, can't be execute!");
            return;
        }
        Long warnSceneId = warnExecuteParamBo.getWarnSceneId();
        if(null == warnSceneId || warnSceneId == 0L) {
            logger.error("warn scene id is null, can't be execute!");
            return;
        }
        // Created only after both ids pass; the ids are converted to strings for the log and the
        // engine.
        final EngineLog log = EngineLog.getInstance(earlyWarnLogId, String.valueOf(warnSchemeId), String.valueOf(warnSceneId), type);
        log.logRecord(getActionTag(),ResManager.loadKDString("预警微服务调用成功，等待引擎执行...","EarlyWarnServiceImpl_1", "hrmp-hrcs-warn-business"));
        try {
            EarlyWarnEngine engine = new EarlyWarnEngine(String.valueOf(warnSchemeId), String.valueOf(warnSceneId), log, operationType);
            engine.execute();
            log.logRecord(getActionTag(),ResManager.loadKDString("预警微服务调用完成...","EarlyWarnServiceImpl_2", "hrmp-hrcs-warn-business"));
        } catch (Throwable e) {
            String msg = e.getMessage();
            // A null message becomes an empty string before the error code is built.
            msg = msg == null ? "" : msg;
            ErrorCode errorCode = new ErrorCode("500", msg);
            String info = KDExceptionKit.formatErrorMessage(errorCode, e);
            log.logRecord(getActionTag(), String.format(ResManager.loadKDString("预警微服务异常:[%s]","EarlyWarnServiceImpl_4", "hrmp-hrcs-warn-business"), info));
            logger.error(getActionTag(), e);
            // Rethrown after recording, so the caller still sees the failure; the completion entry
            // is written only when the engine returns normally.
            throw e;
        }
    }
}
