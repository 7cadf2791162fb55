/*
 * Registers a CommonConditionPluginValidator after the inherited validators, so the condition's
 * common parameters are checked by both sets before the operation runs.
 */
package kd.hr.hrcs.opplugin.web.earlywarn.plugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.earlywarn.plugin.CommonConditionPluginValidator;

/**
 * hr-hrcs-opplugin
 * 预警方案-条件配置-条件设置-公共常量参数设置
 *
 */
@ExcludeFromJacocoGeneratedReport
public class CommonConditionPluginOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(CommonConditionPluginOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        try {
            // If the base registration throws, the plugin validator is not added, and the catch
            // only logs the error.
            super.onAddValidators(eventArgs);
            eventArgs.addValidator(new CommonConditionPluginValidator());
        } catch (final Exception exception) {
            LOG.error("error:", exception);
        }
    }
}
