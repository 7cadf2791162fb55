package kd.hr.hrcs.bussiness.activity.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the activity services.
 */
public class ActivityErrorCode {

    /**
     * Component id under which the message keys below are loaded.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    private ActivityErrorCode() {
    }

    /**
     * The activity scheme holds a flow control value that is neither "flow by handle" nor "flow by
     * activate" (or none at all).
     */
    public static ErrorCode analyzeSchemeFlowParamError(Integer flowParam) {
        // String.format fills %s with the flow value as given, so a null value prints as "null".
        return new ErrorCode("hrcs.activity.flowparam",
            String.format(ResManager.loadKDString("活动方案流转控制参数解析错误：%s", "ActivityErrorCode_0",
                HRCS_BUSINESS, new Object[0]), flowParam));
    }

    /**
     * The business bill is empty or of a type the activity task cannot be bound to.
     */
    public static ErrorCode billCanNotBeNullOrThisTypeError() {
        return new ErrorCode("hrcs.activity.bill",
            ResManager.loadKDString("业务单据不能为空且必须为字符串或长整型", "ActivityErrorCode_1", HRCS_BUSINESS,
                new Object[0]));
    }
}
