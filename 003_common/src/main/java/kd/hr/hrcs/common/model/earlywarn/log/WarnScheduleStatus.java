/*
 * Run status codes: Failure is "0", Success is "1" and Running is "2"; both toString and getStatus
 * return the code.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

public enum WarnScheduleStatus {

    Failure("0"),

    Success("1"),

    Running("2");

    private String status;

    WarnScheduleStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Maps a stored code back to its constant by scanning all values, so "2" gives Running. An
     * unknown or null code gives null, so callers must check the result.
     */
    public static WarnScheduleStatus getBy(String status) {
        WarnScheduleStatus[] values = WarnScheduleStatus.values();
        for (WarnScheduleStatus warnScheduleStatus : values) {
            if (warnScheduleStatus.status.equals(status)) {
                return warnScheduleStatus;
            }
        }
        return null;
    }
}
