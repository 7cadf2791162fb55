/*
 * Four receiver types, each mapped to the lowercase key that getType() returns; no reverse lookup
 * from key to constant is defined.
 */
package kd.hr.hrcs.common.constants.earlywarn;

public enum ReceiverTypeEnum {

    RECEIVERTYPE_PRERELATION("prerelation"),

    RECEIVERTYPE_ROLE("role"),

    RECEIVERTYPE_ORG("org"),

    RECEIVERTYPE_USER("user");

    private final String type;

    public String getType() {
        return type;
    }

    ReceiverTypeEnum(String type) {
        this.type = type;
    }

}
