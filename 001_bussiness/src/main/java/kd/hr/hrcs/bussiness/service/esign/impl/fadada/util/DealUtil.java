/*
 * Wraps one platform call. The request is logged before the supplier runs and the answer after it,
 * then success or failure is decided from the answer.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import java.util.function.Supplier;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * Runs one platform call: logs the request and the answer, and wraps the answer as success or
 * failure.
 */
public class DealUtil {

    private DealUtil() {
    }

    public static <T> ResponseData<BaseRes<T>> execute(String method, Object req, Supplier<BaseRes<T>> call,
        OpenApiClient openApiClient) {
        ParamUtil.printLog(req, openApiClient.getJsonStrategy());
        BaseRes<T> res = call.get();
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (res != null && res.isSuccess()) {
            return ResponseData.success(res);
        }
        // A null answer fails with "no answer". Otherwise the message is the method name, a colon,
        // then the code and message, as in "getSealList: " followed by both. The answer is kept as
        // data.
        return ResponseData.invokeFail(method + ": " + (res == null ? "no answer" : res.getCode() + " " + res.getMsg()),
            res);
    }
}
