/*
 * Data part of ServiceClient.getAccessToken. expiresIn is held as text, so any arithmetic on the
 * lifetime must parse it first.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.service;

/**
 * An access token and how many seconds it lives.
 */
public class AccessTokenRes {

    private String accessToken;
    private String expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

}
