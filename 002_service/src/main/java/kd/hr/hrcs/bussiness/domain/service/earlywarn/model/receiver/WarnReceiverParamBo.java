/*
 * Carries the inputs for resolving warning message receivers: the receiver type and the
 * early-warning context. It is a plain mutable holder with no checks, so both values stay null
 * until set.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;

@ExcludeFromJacocoGeneratedReport
public class WarnReceiverParamBo {
    private WarnMessageReceiverType warnMessageReceiverType;

    /**
     * This field has no access modifier, so classes in this package can read or assign it directly
     * without the setter.
     */
    EarlyWarnContext context;

    public WarnMessageReceiverType getWarnMessageReceiverType() {
        return warnMessageReceiverType;
    }

    public void setWarnMessageReceiverType(WarnMessageReceiverType warnMessageReceiverType) {
        this.warnMessageReceiverType = warnMessageReceiverType;
    }

    public EarlyWarnContext getContext() {
        return context;
    }

    public void setContext(EarlyWarnContext context) {
        this.context = context;
    }
}
