/*
 * Fetches the download link of a file for a sign task's owner. It passes the request's access
 * token, the request body and OwnerDownloadUrlRes to the shared OpenApiClient.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.exception.ApiException;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetOwnerDownloadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;

/**
 * Sign tasks.
 */
public class SignTaskClient {

    private final OpenApiClient openApiClient;

    public SignTaskClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    /**
     * Any ApiException from invokeWithToken propagates to the caller.
     */
    public BaseRes<OwnerDownloadUrlRes> getOwnerDownloadUrl(GetOwnerDownloadUrlReq req) throws ApiException {
        return openApiClient.invokeWithToken("/sign-task/owner/get-download-url", req.getAccessToken(), req,
            OwnerDownloadUrlRes.class);
    }
}
