/*
 * Lists resource keys whose constant names equal their key strings; each constant returns its key
 * through resId(), and lookups pair that key with the shared component id.
 */
package kd.hr.hrcs.bussiness.common;

/**
 * HrcsBusiness资源文件--国际化资源
 */
public enum HrcsBusinessRes {

    DynaSceneHelper_1("DynaSceneHelper_1"),

    FddCorporateSealQuery_1("FddCorporateSealQuery_1"),
    FddCorporateSealQuery_2("FddCorporateSealQuery_2"),
    FddCorporateSealQuery_3("FddCorporateSealQuery_3"),
    FddCorporateSealQuery_4("FddCorporateSealQuery_4"),
    FddCorporateSealQuery_5("FddCorporateSealQuery_5"),
    FddCorporateSealQuery_6("FddCorporateSealQuery_6"),
    FddCorporateSealQuery_7("FddCorporateSealQuery_7"),

    SealUtil_1("SealUtil_1");

    private final String resId;

    /**
     * Component id shared by every key in this enum.
     */
    public static final String COMPONENT_ID = "hrmp-hrcs-business";

    /**
     * The key is stored exactly as passed and is not derived from name(), so the argument alone
     * decides what resId() returns.
     */
    HrcsBusinessRes(String resId) {
        this.resId = resId;
    }

    /**
     * The key passed to ResManager.loadKDString alongside COMPONENT_ID.
     */
    public String resId() {
        return resId;
    }
}
