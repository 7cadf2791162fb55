// Stand-in for the host platform (kd.bos): the kinds of base-data log.
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("perm");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
