package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * Lets one corporate use the seals of another at the e-sign platform.
 */
public interface AcrossCorporateAuth {

    /**
     * The business id of this application at the platform.
     */
    String getCurBusinessId();

    /**
     * The link where a user authorises seals for signing without verification; the answer's data
     * is the link.
     */
    ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo);
}
