/*
 * Builds the platform request for a seal free-sign link from a SealAuthInfo and this service's
 * configuration, then hands the request and the client to SealUtil to send.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;

/**
 * Seal authorisation across corporates at the platform.
 */
public class FddAcrossCorporateAuth extends FddBaseService<FddConfig> implements AcrossCorporateAuth {

    @Override
    public String getCurBusinessId() {
        return getBusinessId();
    }

    @Override
    public ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo) {
        // One client serves both the token request and the call, so both use the same app
        // credentials.
        OpenApiClient openApiClient = getOpenApiClient();
        GetSealFreeSignUrlReq req = new GetSealFreeSignUrlReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealAuthInfo.getOpenCorpId());
        // Each seal id goes through String.valueOf and then Long.parseLong, so 7 and "7" both
        // become 7L. A non-numeric id throws NumberFormatException.
        List<Long> sealIds = sealAuthInfo.getSealIds().stream().map(item -> Long.parseLong(String.valueOf(item)))
            .collect(Collectors.toList());
        req.setSealIds(sealIds);
        // The business id comes from the configuration, not from the SealAuthInfo.
        req.setBusinessId(getBusinessId());
        req.setClientUserId(sealAuthInfo.getClientUserId());
        return SealUtil.getSealFreeSignUrl(sealAuthInfo, openApiClient, req);
    }
}
