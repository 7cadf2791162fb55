package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * Micro-service interface of the e-contract services: HRCSEContractService, the entry that routes a
 * contract to its provider, and HRCSESignService, the e-sign provider side it routes to.
 */
public interface IHRCSEContractService {

    /**
     * Answers null where the org has no law entity to sign under.
     */
    SignRespParam getPrevAndDown(Long fiorg, String contractNo);

    /**
     * Abolishes the contract numbered preContractNo. An implementation without a provider-side
     * abolish (the cloud-sign contracts of HRCSEContractService) abolishes nothing and answers null.
     */
    default SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        return null;
    }
}
