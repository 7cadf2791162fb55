package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * E-sign provider service: signs a contract with the company's seal.
 */
public interface CorpSignTask {

    /**
     * The provider's answer about the company-seal signing comes back as a SignRespParam.
     */
    SignRespParam sign(SignReqParam signReqParam, String contractNo);
}
