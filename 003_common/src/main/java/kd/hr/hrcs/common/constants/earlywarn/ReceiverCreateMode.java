/*
 * Two receiver creation modes, each stored as the string code that getMode() returns.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public enum ReceiverCreateMode {
    PRE("1"),
    ZDY("2");
    private final String mode;

    public String getMode() {
        return mode;
    }

    ReceiverCreateMode(String mode) {
        this.mode = mode;
    }
}
