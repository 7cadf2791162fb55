/*
 * Writes one info line per platform reply, with its data turned to JSON by the caller's strategy.
 * A null reply gets a line of its own.
 */
package kd.hr.hrcs.esign3rd.fadada.utils;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.stratey.JsonStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the platform's answers.
 */
public class ResultUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ResultUtil.class);

    private ResultUtil() {
    }

    public static void printLog(BaseRes<?> res, JsonStrategy jsonStrategy) {
        if (res == null) {
            LOG.info("fdd result: null");
            return;
        }
        // The data is serialised only when present, so the strategy never gets a null. The
        // arguments are built before the call, so serialisation runs even when info logging is
        // off.
        LOG.info("fdd result: httpStatus={} requestId={} code={} msg={} data={}", res.getHttpStatusCode(),
            res.getRequestId(), res.getCode(), res.getMsg(),
            res.getData() == null ? null : jsonStrategy.toJson(res.getData()));
    }
}
