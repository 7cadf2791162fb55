package kd.hr.hrcs.bussiness.service.esign.bo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An e-sign application: the provider (service provider id and number), the corporate it signs
 * for, and how to reach the provider (server URL, app id and secret, the corporate's id at the
 * provider and further provider parameters such as businessId).
 */
public class ESignAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the hrcs_esignapp record the info was read from.
     */
    private Long id;
    private String number;
    /** the provider's id, as text (callers parse it where they need the number) */
    private String spId;
    private String spNumber;
    private Long corporateId;
    private String serverUrl;
    private String appId;
    private String appSecret;
    /**
     * The corporate's id at the provider. FddConfig.of copies it as openCorpId.
     */
    private String thirdCorpId;
    /**
     * Starts empty rather than null, but setExtParam accepts null, so FddConfig.of still checks
     * for it. The key read there is businessId.
     */
    private Map<String, String> extParam = new HashMap<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getSpNumber() {
        return spNumber;
    }

    public void setSpNumber(String spNumber) {
        this.spNumber = spNumber;
    }

    public Long getCorporateId() {
        return corporateId;
    }

    public void setCorporateId(Long corporateId) {
        this.corporateId = corporateId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getThirdCorpId() {
        return thirdCorpId;
    }

    public void setThirdCorpId(String thirdCorpId) {
        this.thirdCorpId = thirdCorpId;
    }

    public Map<String, String> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, String> extParam) {
        this.extParam = extParam;
    }
}
