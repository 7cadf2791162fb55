/*
 * Three receiver relation types, each carrying the string code that getType() returns; no lookup
 * from code to constant is defined.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public enum ReceiverRelationType {

    SELF("1"),
    LEADER("2"),
    DEPT_LEADER("3");

    private final String type;

    public String getType() {
        return type;
    }

    ReceiverRelationType(String type) {
        this.type = type;
    }

}
