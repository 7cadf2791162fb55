/*
 * One step of early-warning processing: each implementation reads or updates the shared
 * EarlyWarnContext and records its progress in the given EngineLog.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * 预警意图动作接口
 *
 */
@ExcludeFromJacocoGeneratedReport
public interface IEarlyWarnAction {
    void execute(EarlyWarnContext context, EngineLog log);
}
