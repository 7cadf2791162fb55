package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * E-sign provider service: cancels (revokes) a contract's signing.
 */
public interface CancelSignTask {

    /**
     * Cancels the signing of the given contract number.
     */
    boolean cancel(SignReqParam signReqParam, String contractNo);
}
