package kd.hr.hrcs.esign3rd.fadada.bean.base;

/**
 * Every request carries the access token; it goes in a header, not in the body.
 */
public class BaseReq {

    /**
     * transient keeps the token out of the JSON body that fastjson writes.
     */
    private transient String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
