package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * Checks on platform answers.
 */
public class ResponseUtil {

    private ResponseUtil() {
    }

    /**
     * A missing answer counts as a failed one.
     */
    public static boolean invokeFail(ResponseData<?> responseData) {
        // Any code other than "0" also counts as a failure.
        return responseData == null || responseData.isFail();
    }
}
