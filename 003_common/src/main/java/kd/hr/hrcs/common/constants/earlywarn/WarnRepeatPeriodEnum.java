/*
 * Four repeat periods with codes "0" to "3" that match their ordinals; reordering changes
 * ordinal(), not getPeriod().
 */
package kd.hr.hrcs.common.constants.earlywarn;

public enum WarnRepeatPeriodEnum {

    ByDays("0"),
    ByWeeks("1"),
    ByMonths("2"),
    ByYears("3");

    private final String period;

    public String getPeriod() {
        return period;
    }

    WarnRepeatPeriodEnum(String period) {
        this.period = period;
    }

}
