// Stand-in for the host platform's permission log (kd.bos): the kinds of permission change logged.
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    ADMINGROUPPERM_SAVE("admingroupperm_save");

    private final String busiType;

    EnumPermBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiType() {
        return busiType;
    }
}
