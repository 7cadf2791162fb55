/*
 * Keeps one flow record per outgoing e-sign request in the callback-flow entity, so that a later
 * asynchronous callback can be matched to the business data that started it. A caller first stores
 * a row with insert, keyed by a callback key built by one of the key methods from request fields.
 * When the callback arrives, updateInvokeSucess or updateInvokeFail derives a key from the
 * callback parameters through the event type's key function and records the message and outcome on
 * that row. The lookups filter on key equality, so the key built at insert time and the key built
 * from the callback must be identical strings.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMD5Util;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CallBackUtil {

    private final static Log LOGGER = LogFactory.getLog(CallBackUtil.class);

    /**
     * The same entity number is used to build the shared service and to create empty records in
     * insert.
     */
    private final static String callBackEntityNumber = "hrcs_esigncallbackflow";

    /**
     * Shared static helper for the callback-flow entity. All reads and writes in this class go
     * through it except updateCorAuthStatus and getSignFlow, which use their own entities.
     */
    private final static HRBaseServiceHelper eSignCallBackFlowService = new HRBaseServiceHelper(
            callBackEntityNumber);
    public static final String CALL_BACK_KEY = "callbackkey";
    public static final String CALL_BACK_KEY_DETAIL = "callbackkeydetail";
    private final static String REL_DATA_ID = "reldataid";
    private final static String CALL_BACK_MSG = "callbackmsg";
    private final static String CALL_BACK_STATUS = "callbackstatus";
    private final static String CALL_BACK_RESULT = "callbackresult";
    private final static String FAIL_MSG = "failmsg";
    /**
     * Both update paths set status to "1", so a non-"1" status means no callback has been recorded
     * yet. The result field then tells success ("1") from failure ("0").
     */
    public static final String CALL_BACK_STATUS_Y = "1";
    public static final String CALL_BACK_RESULT_Y = "1";
    public static final String CALL_BACK_RESULT_N = "0";


    /**
     * Only the key, the detail and the related data id are written here. Message, status, result
     * and fail message are left unset until update runs for the same key.
     */
    public static void insert(String callBackKey, String callBackKeyDetail, Long relDataId) {
        DynamicObject dyn = eSignCallBackFlowService.generateEmptyEntryDynamicObject(callBackEntityNumber);
        dyn.set(CALL_BACK_KEY, callBackKey);
        dyn.set(CALL_BACK_KEY_DETAIL, callBackKeyDetail);
        dyn.set(REL_DATA_ID, relDataId);
        eSignCallBackFlowService.saveOne(dyn);
    }

    /**
     * All four callback fields are overwritten together. When no row has this key, the callback is
     * only logged and dropped, so a callback handled before insert leaves no trace in the entity.
     */
    private static void update(String callBackKey, String callBackMsg, String callBackStatus, String callBackResult,
                               String failMsg) {
        DynamicObject dyn = getDynByCallBackKey(callBackKey);
        if (ObjectUtils.isEmpty(dyn)) {
            LOGGER.warn("not query data,no updates callBackKey={}", callBackKey);
            return;
        }
        dyn.set(CALL_BACK_MSG, callBackMsg);
        dyn.set(CALL_BACK_STATUS, callBackStatus);
        dyn.set(CALL_BACK_RESULT, callBackResult);
        dyn.set(FAIL_MSG, failMsg);
        eSignCallBackFlowService.updateOne(dyn);
    }

    public static DynamicObject getDynByCallBackKey(String callBackKey) {
        return eSignCallBackFlowService.loadDynamicObject(new QFilter[]{new QFilter(CALL_BACK_KEY, "=", callBackKey)});
    }

    /**
     * A null key function means the event type is not tracked, and nothing is written. The message
     * is serialized before the blank-key check so that the warning can show the raw parameters.
     */
    public static void updateInvokeFail(CallBackEventType callBackEventType, Map<String, String> paramMap,
                                        String failMsg) {
        Function<Map<String, String>, String> callBackKeyFunction = callBackEventType.getCallBackKeyFunction();
        if (ObjectUtils.isEmpty(callBackKeyFunction)) {
            LOGGER.warn("callBackEventType:[{}] callBackKeyFunction is null", callBackEventType.getX_FASC_Event());
            return;
        }
        String callBackKey = callBackKeyFunction.apply(paramMap);
        String callBackMsg = SerializationUtils.toJsonString(paramMap);
        if (StringUtils.isBlank(callBackKey)) {
            LOGGER.warn("callBackEventType:[{}] callBackKey is null, callBackMsg:[{}]",
                    callBackEventType.getX_FASC_Event(), callBackMsg);
            return;
        }
        // Records the callback as received but failed, storing the caller's reason in failMsg.
        update(callBackKey, callBackMsg, CALL_BACK_STATUS_Y, CALL_BACK_RESULT_N, failMsg);
    }

    public static void updateInvokeSucess(CallBackEventType callBackEventType, Map<String, String> paramMap) {
        Function<Map<String, String>, String> callBackKeyFunction = callBackEventType.getCallBackKeyFunction();
        if (ObjectUtils.isEmpty(callBackKeyFunction)) {
            LOGGER.warn("callBackEventType:[{}] callBackKeyFunction is null", callBackEventType.getX_FASC_Event());
            return;
        }
        String callBackKey = callBackKeyFunction.apply(paramMap);
        String callBackMsg = SerializationUtils.toJsonString(paramMap);
        if (StringUtils.isBlank(callBackKey)) {
            LOGGER.warn("callBackEventType:[{}] callBackKey is null, callBackMsg:[{}]",
                    callBackEventType.getX_FASC_Event(), callBackMsg);
            return;
        }
        // An empty fail message is written rather than left untouched, which clears the reason an
        // earlier failed callback stored under the same key.
        update(callBackKey, callBackMsg, CALL_BACK_STATUS_Y, CALL_BACK_RESULT_Y, StringUtils.EMPTY);
    }

    public static Long queryRelDataIdByCallBackKey(String callBackKey) {
        // Reads only the reldataid column of the row whose key matches.
        final DynamicObject dyn = eSignCallBackFlowService.queryOriginalOne(REL_DATA_ID, new QFilter(CALL_BACK_KEY,
                "=", callBackKey));
        return dyn.getLong(REL_DATA_ID);
    }

    public static String getSealCreateCallBackKey(Long verifyId, String createSerialNo) {
        // The key is the MD5 of "serial&verifyId". For example, serial "S1" and verifyId 42 hash
        // the text "S1&42". A null verifyId is concatenated as "null".
        return HRMD5Util.getMD5String(createSerialNo + "&" + verifyId);
    }

    public static String getSealCreateCallBackKey(JSONObject reqParam) {
        String createSerialNo = reqParam.getString("createSerialNo");
        // A missing serial becomes an empty string, so the hashed text is "&42" rather than
        // "null&42".
        if (createSerialNo == null) {
            createSerialNo = StringUtils.EMPTY;
        }
        Long verifyId = reqParam.getLong("verifyId");
        return getSealCreateCallBackKey(verifyId, createSerialNo);
    }

    /**
     * 授权自由签印章回调标识
     *
     * @param openCorpId 开放平台企业标识
     * @param sealId     印章id
     * @param businessId 企业业务标识
     * @param validStart 自由签有效期开始时间
     * @param validEnd   自由签有效期结束时间
     * @return 返回回调标识
     * @deprecated 使用 {@link CallBackUtil#getSealAuthorizeFreeSignCallBackKey2}
     */
    @Deprecated
    public static String getSealAuthorizeFreeSignCallBackKey(String openCorpId, String sealId, String businessId,
                                                             Date validStart,
                                                             Date validEnd) {
        return HRMD5Util.getMD5String(
                ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId, businessId, validStart, validEnd));
    }

    @Deprecated
    public static String getSealAuthorizeFreeSignCallBackKey(JSONObject reqParam) {

        // Throws NumberFormatException if expiresTime is missing or not numeric. The end date
        // comes from expiresTime and the start date from convertBefore365DayDate on the same
        // value, and both are formatted by buildFreeSignInfoKey before hashing.
        Long expiresTime = Long.valueOf(reqParam.getString("expiresTime"));
        Date endTime = HRDateTimeUtils.convertDate(expiresTime);
        Date startTime = HRDateTimeUtils.convertBefore365DayDate(expiresTime);
        return getSealAuthorizeFreeSignCallBackKey(reqParam.getString("openCorpId"),
                String.valueOf(reqParam.getLong("sealId")),
                reqParam.getString("businessId"), startTime, endTime);
    }

    /**
     * 授权自由签印章回调标识生成
     *
     * @param openCorpId 开放平台企业标识
     * @param sealId     印章id
     * @param businessId 企业业务标识
     * @return 返回回调标识
     */
    public static String getSealAuthorizeFreeSignCallBackKey2(String openCorpId, String sealId, String businessId) {
        // The key is the MD5 of "openCorpId&sealId&businessId". For example, "c1", "100" and "b1"
        // hash the text "c1&100&b1".
        return HRMD5Util.getMD5String(
                ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId, businessId));
    }

    public static String getSealAuthorizeFreeSignCallBackKey2(JSONObject reqParam) {
        // sealId is read as a Long and turned back into text, so an absent sealId contributes
        // "null" to the key.
        return getSealAuthorizeFreeSignCallBackKey2(reqParam.getString("openCorpId"),
                String.valueOf(reqParam.getLong("sealId")), reqParam.getString("businessId"));
    }

    /**
     * pkValue must parse as a Long. The co-auth record it names gets authstatus "1", and the
     * open-platform corporate id is stored as thirdcompanyid.
     */
    public static void updateCorAuthStatus(String pkValue, String openCorpId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_esigncoauth");
        DynamicObject dynamicObject = baseServiceHelper.queryOne(Long.valueOf(pkValue));
        dynamicObject.set("authstatus", "1");
        dynamicObject.set("thirdcompanyid", openCorpId);
        baseServiceHelper.updateOne(dynamicObject);
    }

    public static DynamicObject[] getSignFlow(String signTaskId, String actorId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        QFilter qFilter = new QFilter("entryentity.value", "=", signTaskId);
        qFilter.and(new QFilter("entryentity.value", "=", signTaskId));
        QFilter actorQfilter = new QFilter("entryentityorg.signorg", "=", actorId);
        actorQfilter.or(new QFilter("entryentityperson.naturalid", "=", actorId));
        actorQfilter.or(new QFilter("entryentityperson.candidateid", "=", actorId));
        // The three actor alternatives form one OR group that is ANDed with the task filter. An
        // actor match therefore counts only on flows whose entry value equals signTaskId.
        qFilter.and(actorQfilter);
        return baseServiceHelper.query(new QFilter[]{qFilter});
    }

    public static JSONObject getReqParamJsonObject(Map<String, String> paramMap) {
        // The callback carries its business payload as a JSON string under bizContent, which is
        // parsed into a JSONObject.
        String bizContent = paramMap.get("bizContent");
        return JSON.parseObject(bizContent);
    }
}
