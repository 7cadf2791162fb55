package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * Gets the download links of the signed files of a signing.
 */
public interface DownLoadSignFile {

    /**
     * contractNo names the signing whose signed files are linked in the answer.
     */
    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);
}
