package kd.hr.hrcs.bussiness.util;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRMD5Util;

/**
 * Request parameters of the e-contract services.
 */
public class ParamsUtil {

    private ParamsUtil() {
    }

    /**
     * Fills the signer's name digest (nameMd5Val), by which the cloud sign service knows the
     * signer without the name itself; a request without a name gets none.
     */
    public static void setSignReqParam(SignReqParam signReqParam) {
        String name = signReqParam.getName();
        // A null or empty name sets the digest to null instead of hashing, clearing any digest set
        // earlier.
        signReqParam.setNameMd5Val(name == null || name.isEmpty() ? null : HRMD5Util.getMD5String(name));
    }
}
