package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * An authorisation to sign with a seal without verification, for one business, until expiresTime (epoch milliseconds as text).
 */
public class FreeSignInfo {

    private String businessId;
    /**
     * Text, so parse it before comparing: a grant 30 days ahead is now plus 2,592,000,000.
     */
    private String expiresTime;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(String expiresTime) {
        this.expiresTime = expiresTime;
    }

}
