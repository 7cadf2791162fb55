/*
 * Four message system parameters, each a token starting with "@" that getName() returns.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public enum WarnMsgSysParamEnum {

    TOTAL("@total"),
    SYS_DATE("@sysdate"),
    SYS_TIME("@systime"),
    RECEIVER_NAME("@receivername");

    private final String name;

    public String getName() {
        return name;
    }

    WarnMsgSysParamEnum(String name) {
        this.name = name;
    }

}
