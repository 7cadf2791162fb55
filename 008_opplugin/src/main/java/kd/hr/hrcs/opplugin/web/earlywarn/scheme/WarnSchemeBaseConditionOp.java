/*
 * Registers a WarnSchemeBaseConditionValidator after the base class validators for a scheme's
 * basic-condition operation, so its data is checked by both sets before the operation runs.
 */
package kd.hr.hrcs.opplugin.web.earlywarn.scheme;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBaseConditionConstants;
import kd.hr.hrcs.opplugin.validator.earlywarn.scheme.WarnSchemeBaseConditionValidator;

/**
 * hr-hrcs-opplugin
 * 预警方案-条件配置-基本条件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeBaseConditionOp extends HRDataBaseOp implements WarnSchemeBaseConditionConstants {

    private static final Log LOG = LogFactory.getLog(WarnSchemeBaseConditionOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        try {
            // If the base registration throws, the validator on the next line is never added; the
            // catch only logs the error and the operation goes on.
            super.onAddValidators(eventArgs);
            eventArgs.addValidator(new WarnSchemeBaseConditionValidator());
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }
}
