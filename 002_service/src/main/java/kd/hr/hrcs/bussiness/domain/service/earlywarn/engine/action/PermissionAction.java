/*
 * Writes a start entry and a success entry to the engine log for the permission step. As shown,
 * execute reads nothing from the context and changes nothing in it, so the two entries are its
 * only effect.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * 权限过滤动作
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PermissionAction implements IEarlyWarnAction {

    /**
     * Inside execute the parameter log hides this static logger, so both entries go to the
     * EngineLog.
     */
    public static final Log log = LogFactory.getLog(PermissionAction.class);

    /**
     * 动作 标识
     */
    private String ACTION_TAG_PERMISSION = ResManager.loadKDString("权限过滤动作",
            "PermissionAction_0",
            "hrmp-hrcs-warn-business",
            new Object[0]);

    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        log.logRecord(ACTION_TAG_PERMISSION, ResManager.loadKDString("开始处理权限过滤...",
                "PermissionAction_1",
                "hrmp-hrcs-warn-business",
                new Object[0]));

        // String.format with no arguments returns the localized text unchanged, provided it holds
        // no format specifiers.
        log.logRecord(ACTION_TAG_PERMISSION,
                String.format(ResManager.loadKDString("权限过滤成功",
                        "PermissionAction_2",
                        "hrmp-hrcs-warn-business",
                        new Object[0])));


    }


}
