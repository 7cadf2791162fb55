package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * E-sign provider service: abolishes a signed contract.
 */
public interface DisuseSignTask {

    /**
     * preContractNo names the earlier signed contract to abolish. The answer carries the
     * provider's result.
     */
    SignRespParam abolish(String preContractNo, SignReqParam signReqParam);
}
