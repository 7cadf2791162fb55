package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * How to reach the platform for one e-sign application: the provider id (as text), server URL,
 * app id and secret, the corporate's id at the platform and the application's business id there.
 */
public class FddConfig {

    private String spId;
    private String serverUrl;
    private String appId;
    private String appSecret;
    private String openCorpId;
    private String businessId;

    /**
     * The values are copied at call time, so later changes to appInfo do not reach this config.
     */
    public static FddConfig of(ESignAppInfo appInfo) {
        FddConfig config = new FddConfig();
        config.spId = appInfo.getSpId();
        config.serverUrl = appInfo.getServerUrl();
        config.appId = appInfo.getAppId();
        config.appSecret = appInfo.getAppSecret();
        // The application calls the provider's corporate id thirdCorpId; here it is openCorpId.
        config.openCorpId = appInfo.getThirdCorpId();
        // A null extParam or a missing key leaves businessId null.
        config.businessId = appInfo.getExtParam() == null ? null : appInfo.getExtParam().get("businessId");
        return config;
    }

    public String getSpId() {
        return spId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public String getBusinessId() {
        return businessId;
    }
}
