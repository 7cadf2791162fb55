/*
 * Maps each callback event name to its enum constant and, for most constants, to a function that
 * derives a lookup key from the callback's parameter map. tranEnum resolves a name through a
 * static map built once from values(). A caller then applies getCallBackKeyFunction() to the same
 * parameter map. The four sign-task result events key on signTaskId, successful seal verification
 * keys on verifyId plus createSerialNo, and free-sign authorization delegates to CallBackUtil.
 * Four constants carry no key function.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;

public enum CallBackEventType {

    /**
     * 签署任务签署成功
     */
    SIGN_TASK_SIGNED("sign-task-signed", CallBackEventType::getSignTaskSignedCallBackKey),
    /**
     * 签署任务签署失败
     */
    SIGN_TASK_SIGN_FAILED("sign-task-sign-failed", CallBackEventType::getSignTaskSignFailedCallBackKey),
    /**
     * 签署任务签署拒绝
     */
    SIGN_TASK_SIGN_REJECTED("sign-task-sign-rejected", CallBackEventType::getSignTaskSignRejectedCallBackKey),
    /**
     * 签署任务签署完成
     */
    SIGN_TASK_FINISHED("sign-task-finished",CallBackEventType::getSignTaskFinishedCallBackKey),
    /**
     * 意愿认证成功
     */
    SEAL_VERIFY_SUCCESSED("seal-verify-successed",CallBackEventType::getSealCreateCallBackKey),
    /**
     * 意愿认证失败
     */
    SEAL_VERIFY_FAILED("seal-verify-failed",null),
    /**
     * 企业授权
     */
    CORP_AUTHORIZE("corp-authorize",null),
    /**
     * 免验证签结果通知
     */
    SEAL_AUTHORIZE_FREE_SIGN("seal-authorize-free-sign",CallBackEventType::getSealAuthorizeFreeSignCallBackKey),

    /**
     * 签署任务撤销
     */
    SIGN_TASK_CANCELED("sign-task-canceled",null),
    /**
     * 签署任务废弃
     */
    SIGN_TASK_ABOLISH("sign-task-abolish",null);

    // 回调事件名与回调 key 生成函数
    final String x_FASC_Event;
    /**
     * Null for SEAL_VERIFY_FAILED, CORP_AUTHORIZE, SIGN_TASK_CANCELED and SIGN_TASK_ABOLISH, so
     * callers must null-check before calling apply.
     */
    final Function<Map<String,String>, String> callBackKeyFunction;

    /**
     * Built in the static initializer that runs after every constant exists. Collectors.toMap
     * throws IllegalStateException on a duplicate key, so two constants sharing an event name
     * would make class initialization fail.
     */
    private static final Map<String, CallBackEventType> cacheMap = Arrays.stream(values())
            .collect(Collectors.toMap(CallBackEventType::getX_FASC_Event, item ->item));

    CallBackEventType(String x_FASC_Event, Function<Map<String,String>, String> callBackKeyFunction) {
        this.x_FASC_Event = x_FASC_Event;
        this.callBackKeyFunction = callBackKeyFunction;
    }

    public String getX_FASC_Event() {
        return x_FASC_Event;
    }

    public Function<Map<String,String>, String> getCallBackKeyFunction() {
        return callBackKeyFunction;
    }

    /**
     * Returns null for an unrecognized or null event name instead of throwing.
     */
    public static CallBackEventType tranEnum(String x_FASC_Event) {
        return cacheMap.get(x_FASC_Event);
    }

    private static String getSealCreateCallBackKey(Map<String,String> paramMap) {
        JSONObject reqParam = CallBackUtil.getReqParamJsonObject(paramMap);
        String createSerialNo = reqParam.getString("createSerialNo");
        // A missing createSerialNo becomes an empty string before key building, while a missing
        // verifyId stays null and is passed on as is.
        createSerialNo = createSerialNo == null ? "" : createSerialNo;
        Long verifyId = reqParam.getLong("verifyId");
        return CallBackUtil.getSealCreateCallBackKey(verifyId,createSerialNo);
    }

    private static String getSignTaskSignedCallBackKey(Map<String,String> paramMap) {
        return getSignTaskId(paramMap);
    }

    private static String getSignTaskSignFailedCallBackKey(Map<String,String> paramMap) {
        return getSignTaskId(paramMap);
    }

    private static String getSignTaskSignRejectedCallBackKey(Map<String,String> paramMap) {
        return getSignTaskId(paramMap);
    }

    private static String getSignTaskFinishedCallBackKey(Map<String,String> paramMap) {
        return getSignTaskId(paramMap);
    }

    /**
     * Shared by all four sign-task result events, so signed, failed, rejected and finished
     * callbacks for one task yield the same key. A request without signTaskId yields null.
     */
    private static String getSignTaskId(Map<String,String> paramMap) {
        JSONObject reqParam = CallBackUtil.getReqParamJsonObject(paramMap);
        return reqParam.getString("signTaskId");
    }

    private static String getSealAuthorizeFreeSignCallBackKey(Map<String,String> paramMap) {
        JSONObject reqParam = CallBackUtil.getReqParamJsonObject(paramMap);
        return CallBackUtil.getSealAuthorizeFreeSignCallBackKey2(reqParam);
    }

}
