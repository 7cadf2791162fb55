/*
 * Holds a system date, which is null until set, and a count that starts at 1.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import java.util.Date;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class FixedValueSysParamBo {
    private Date sysDate;
    /**
     * Starts at 1 rather than Java's default of 0.
     */
    private int count = 1;

    public Date getSysDate() {
        return sysDate;
    }

    public void setSysDate(Date sysDate) {
        this.sysDate = sysDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
