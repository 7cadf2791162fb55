package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * E-sign provider service: the hand-sign link of a contract.
 */
public interface ObtainSignLink {

    /**
     * contractNo names the signing whose hand-sign link is returned in the answer.
     */
    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);
}
