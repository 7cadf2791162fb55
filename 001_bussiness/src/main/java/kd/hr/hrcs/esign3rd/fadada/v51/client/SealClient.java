/*
 * Wraps three seal endpoints of the provider's open API around one shared OpenApiClient. Each
 * method passes a fixed path, the access token carried by the request, the request itself as body,
 * and the class to parse the data into. It returns the BaseRes envelope, and any ApiException from
 * the client propagates unchanged.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.exception.ApiException;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealDetailReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealListReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetListSealInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealListRes;

/**
 * Corporate seals.
 */
public class SealClient {

    private final OpenApiClient openApiClient;

    public SealClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    public BaseRes<GetSealListRes> getSealList(GetSealListReq req) throws ApiException {
        return openApiClient.invokeWithToken("/seal/get-list", req.getAccessToken(), req, GetSealListRes.class);
    }

    /**
     * Returns the same GetListSealInfo shape that getSealList yields once per seal.
     */
    public BaseRes<GetListSealInfo> getSealDetail(GetSealDetailReq req) throws ApiException {
        return openApiClient.invokeWithToken("/seal/get-detail", req.getAccessToken(), req, GetListSealInfo.class);
    }

    public BaseRes<GetSealFreeSignUrlRes> getSealFreeSignUrl(GetSealFreeSignUrlReq req) throws ApiException {
        return openApiClient.invokeWithToken("/seal/free-sign/get-url", req.getAccessToken(), req,
            GetSealFreeSignUrlRes.class);
    }
}
