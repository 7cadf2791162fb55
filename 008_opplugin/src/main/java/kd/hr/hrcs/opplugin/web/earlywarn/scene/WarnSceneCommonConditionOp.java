/*
 * Registers a WarnSceneCommonConditionValidator after the base class validators, so a scene's
 * common condition data must pass both sets of checks before the operation runs.
 */
package kd.hr.hrcs.opplugin.web.earlywarn.scene;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.opplugin.validator.earlywarn.scene.WarnSceneCommonConditionValidator;

/**
 * hr-hrcs-opplugin
 * 预警方案-预警方案情景-预警通用常量定义op
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneCommonConditionOp extends HRDataBaseOp implements WarnSceneComConditionConstants {

    /**
     * Logs failures met while validators are being registered.
     */
    private static final Log LOG = LogFactory.getLog(WarnSceneCommonConditionOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        try {
            // This runs before the scene validator is added, so an exception here skips that add,
            // and the catch below logs it without stopping the operation.
            super.onAddValidators(eventArgs);
            eventArgs.addValidator(new WarnSceneCommonConditionValidator());
        } catch (final Exception exception) {
            LOG.error("error:", exception);
        }
    }
}
