package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * E-sign provider service: whether a signer, or the whole contract, has signed.
 */
public interface QuerySignTask {

    /**
     * True when the signer in the request has signed contractNo.
     */
    boolean signStatus(SignReqParam signReqParam, String contractNo);

    /**
     * True only when the whole contract has been signed.
     */
    boolean contractSignStatus(SignReqParam signReqParam, String contractNo);
}
