package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * The link where the user authorises the seals.
 */
public class GetSealFreeSignUrlRes {

    /**
     * A page for the user; the grant itself arrives later by callback.
     */
    private String freeSignUrl;

    public String getFreeSignUrl() {
        return freeSignUrl;
    }

    public void setFreeSignUrl(String freeSignUrl) {
        this.freeSignUrl = freeSignUrl;
    }

}
