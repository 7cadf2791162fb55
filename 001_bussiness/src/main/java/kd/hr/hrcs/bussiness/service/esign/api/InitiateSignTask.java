package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * E-sign provider service: starts a signing session for a contract.
 */
public interface InitiateSignTask {

    /**
     * Both methods start a signing from the request. The answer carries the provider's result.
     */
    SignRespParam toSign(SignReqParam signReqParam);

    SignRespParam multFileToSign(SignReqParam signReqParam);
}
