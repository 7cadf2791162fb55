/*
 * Fetches platform access tokens through ServiceClient. getAccessTokenResp wraps the raw answer in
 * a ResponseData, and getAccessToken reduces that to the token string.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.ServiceClient;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

/**
 * Access tokens of the platform.
 */
public class FddServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(FddServiceHelper.class);

    private FddServiceHelper() {
    }

    /**
     * Asks the platform for a token; the answer carries the platform's reply either way.
     */
    public static ResponseData<BaseRes<AccessTokenRes>> getAccessTokenResp(OpenApiClient openApiClient) {
        try {
            BaseRes<AccessTokenRes> res = new ServiceClient(openApiClient).getAccessToken();
            // A successful answer with no data counts as a failure, which lets getAccessToken read
            // the data without a null check.
            if (res.isSuccess() && res.getData() != null) {
                return ResponseData.success(res);
            }
            return ResponseData.invokeFail(res.getMsg(), res);
        } catch (RuntimeException e) {
            LOGGER.warn("fdd getAccessToken failed: {}", e.getMessage());
            return ResponseData.invokeFail(e.getMessage());
        }
    }

    /**
     * The token, or null when the platform refuses one.
     */
    public static String getAccessToken(OpenApiClient openApiClient) {
        ResponseData<BaseRes<AccessTokenRes>> resp = getAccessTokenResp(openApiClient);
        if (resp.isFail()) {
            LOGGER.warn("fdd getAccessToken refused: {}", resp.getMsg());
            // Callers receive null and pass it on; for example, FddAcrossCorporateAuth sets it on
            // its request unchanged.
            return null;
        }
        return resp.getData().getData().getAccessToken();
    }
}
