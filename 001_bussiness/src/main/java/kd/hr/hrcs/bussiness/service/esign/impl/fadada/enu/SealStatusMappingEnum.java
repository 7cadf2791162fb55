package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

/**
 * The platform's seal statuses and the local enable value: "1" usable, "0" disabled, "2" not to
 * be synchronised (the seal is being made, was refused or was cancelled).
 */
public enum SealStatusMappingEnum {

    ENABLE("enable", "1"),
    DISABLE("disable", "0"),
    /**
     * Three statuses share "2", so an enable value does not map back to a single status.
     */
    PENDING("pending", "2"),
    REJECTED("rejected", "2"),
    CANCELLED("cancelled", "2");

    private final String sealStatus;
    private final String enable;

    SealStatusMappingEnum(String sealStatus, String enable) {
        this.sealStatus = sealStatus;
        this.enable = enable;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public String getEnable() {
        return enable;
    }

    /**
     * The local enable value of a platform status; an unknown status is not synchronised.
     */
    public static String tranSealStatus(String sealStatus) {
        // The input is compared with equals against each entry's status, so a null status matches
        // nothing and yields "2".
        for (SealStatusMappingEnum value : values()) {
            if (value.sealStatus.equals(sealStatus)) {
                return value.enable;
            }
        }
        return "2";
    }
}
