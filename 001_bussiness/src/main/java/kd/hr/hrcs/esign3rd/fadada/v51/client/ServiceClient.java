/*
 * Obtains an access token through the shared OpenApiClient.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.exception.ApiException;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

/**
 * Access tokens.
 */
public class ServiceClient {

    private final OpenApiClient openApiClient;

    public ServiceClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    /**
     * Calls invokeSigned with a null body rather than invokeWithToken, because this is the call
     * that yields a token.
     */
    public BaseRes<AccessTokenRes> getAccessToken() throws ApiException {
        return openApiClient.invokeSigned("/service/get-access-token", null, AccessTokenRes.class);
    }
}
