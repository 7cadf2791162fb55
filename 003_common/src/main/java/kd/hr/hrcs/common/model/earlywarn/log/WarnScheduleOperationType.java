/*
 * Codes for how a warning run was started: Task carries "0" and Manual carries "1", and toString
 * returns the code.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

public enum WarnScheduleOperationType {

    Task("0"),
    Manual("1");
    private String name;

    WarnScheduleOperationType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Searches the values in order; returns null for an unknown code, and also for null, because
     * equals(null) is false.
     */
    public static WarnScheduleOperationType getBy(String name) {
        WarnScheduleOperationType[] values = WarnScheduleOperationType.values();
        for (WarnScheduleOperationType type : values) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
