package kd.hr.hrcs.esign3rd.fadada.bean.common;

/**
 * An account at the platform: its kind ("corp" or "person") and its id.
 */
public class OpenId {

    private String idType;
    private String openId;

    /**
     * Neither value is checked, and both are sent as given.
     */
    public static OpenId getInstance(String idType, String openId) {
        OpenId result = new OpenId();
        result.idType = idType;
        result.openId = openId;
        return result;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
