/*
 * Handles e-signature provider callbacks: each handler parses the JSON body, finds the local
 * record it concerns and writes the result back. Seal events turn a callback key into a local
 * record id through CallBackUtil and update the company-seal or seal-authorization entity. Signing
 * events look up the sign flow by its transReferenceId and go through updateSignStatus. That
 * method sets either the whole flow's status or the status of every person or organization entry.
 * For entry updates it then calls the business app's notification service, found from the sign
 * file's cloud and app number. The seal callbacks return a fixed success JSON string.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContNotifyService;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 法大大回调
 */
public class FddCallBackEvent extends FddBaseService<FddConfig> implements CallBackEvent {

    private final static Log LOGGER = LogFactory.getLog(FddCallBackEvent.class);

    /**
     * Key of the provider's seal id in the callback JSON.
     */
    public final static String SEAL_ID = "sealId";

    /**
     * Fixed reply body returned by each seal callback that completes.
     */
    public final static String SUCESS_MSG = "{\"msg\":\"success\"}";

    @Override
    public String sealCreate(String bizContent) {
        JSONObject reqParam = JSON.parseObject(bizContent);
        // getLong yields null when sealId is absent, and that null is then written to sealid
        // below.
        Long sealId = reqParam.getLong(SEAL_ID);
        // 回调key
        String callBackKey = CallBackUtil.getSealCreateCallBackKey(reqParam);
        // 查询剑龙人力数据的pk
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);

        // Loads the company-seal record that the callback key maps to and writes only the
        // provider's seal id, with no audit status, unlike the verify-success path.
        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);
        // 回写第三方印章id
        dyn.set("sealid", sealId);

        // 更新
        service.updateOne(dyn);

        return SUCESS_MSG;

    }

    @Override
    public String sealVerify(String bizContent, CallBackEventType callBackEventType) {
        // Only the two verify outcomes change data; any other event type is acknowledged with the
        // success body and changes nothing.
        switch (callBackEventType) {
            case SEAL_VERIFY_SUCCESSED:
                return sealVerifySuccessed(bizContent);
            case SEAL_VERIFY_FAILED:
                return sealVerifyFailed(bizContent);
            default: {
                return SUCESS_MSG;
            }
        }

    }

    /**
     * 印章审核通过
     */
    private String sealVerifySuccessed(String bizContent) {
        JSONObject reqParam = JSON.parseObject(bizContent);
        Long sealId = reqParam.getLong(SEAL_ID);
        // 回调key
        String callBackKey = CallBackUtil.getSealCreateCallBackKey(reqParam);
        // 查询剑龙人力数据的pk
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);

        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);
        // 回写第三方印章id
        dyn.set("sealid", sealId);
        // 设置状态为通过
        dyn.set("thirdauditstatus", "1");

        // 更新
        service.updateOne(dyn);

        return SUCESS_MSG;
    }

    /**
     * 印章审核不通过
     */
    private String sealVerifyFailed(String bizContent) {
        // The failed path records only thirdauditstatus "2" and leaves sealid as stored, while the
        // success path sets sealid together with status "1".
        JSONObject reqParam = JSON.parseObject(bizContent);
        // 回调key
        String callBackKey = CallBackUtil.getSealCreateCallBackKey(reqParam);
        // 查询剑龙人力数据的pk
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);

        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);
        // 设置状态为非通过
        dyn.set("thirdauditstatus", "2");

        // 更新
        service.updateOne(dyn);

        return SUCESS_MSG;
    }

    @Override
    public void corporateAuth(String bizContent) {
        LOGGER.info("corporateAuth start");
        JSONObject reqParam = JSON.parseObject(bizContent);
        // 法大大的组织id
        String clientCorpId = reqParam.getString("clientCorpId");
        // 验证结果，success 表示成功
        String authResult = reqParam.getString("authResult");
        // 开通子公司标识
        String openCorpId = reqParam.getString("openCorpId");

        LOGGER.info("corporateAuth clientCorpId={}，authResult={}", clientCorpId, authResult);

        // The comparison is exact and case-sensitive, so any other authResult, including null,
        // leaves the authorization status untouched.
        if ("success".equals(authResult)) {
            // 授权成功，更新企业授权状态为已授权成功
            CallBackUtil.updateCorAuthStatus(clientCorpId, openCorpId);
        }

    }

    @Override
    public void signTaskSigned(String bizContent) {

        // 当签署人完成签署后触发此回调
        LOGGER.info("signTaskSigned, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);

        // transReferenceId is the local contract number used to find the sign flow, and actorId
        // selects which entries updateSignStatus changes.
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");

        updateSignStatus(contractNo, actorId, "signed", null);
    }

    @Override
    public void signTaskSignFailed(String bizContent) {
        // 当签署人签署失败时触发此回调
        LOGGER.info("signTaskSignFailed, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");
        String signFailedReason = reqParam.getString("signFailedReason");
        // The provider's failure reason is stored in the message field of each affected entry and
        // is also sent in the failure notification.
        updateSignStatus(contractNo, actorId, "sign_failed", signFailedReason);
    }

    @Override
    public void signTaskSignRejected(String bizContent) {
        // 当签署人拒绝签署时触发此回调
        LOGGER.info("signTaskSignRejected, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");
        // A rejection carries no reason, so the message fields of the affected entries are
        // overwritten with null.
        updateSignStatus(contractNo, actorId, "sign_rejected", null);
    }

    @Override
    public void signTaskSignFinished(String bizContent) {
        // 当签署任务所有签署人完成签署时触发此回调
        LOGGER.info("signTaskSignFinished, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);

        String contractNo = reqParam.getString("transReferenceId");
        // With a null actorId only the flow-level signstatus becomes "signed"; entry rows stay as
        // they are and no business notification is sent.
        updateSignStatus(contractNo, null, "signed", null);
    }

    @Override
    public void sealAuthorizeFreeSign(String bizContent) {
        LOGGER.info("sealAuthorizeFreeSign, bizContent={}", bizContent);
        // 当用户设置印章使用授权（即开通自动签）时触发该回调
        JSONObject reqParam = JSON.parseObject(bizContent);

        // 回调key
        String callBackKey = CallBackUtil.getSealAuthorizeFreeSignCallBackKey2(reqParam);
        // 查询剑龙人力数据的pk
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);

        // The key comes from getSealAuthorizeFreeSignCallBackKey2 and maps to a record of the
        // seal-authorization entity, not the company-seal entity used by the seal callbacks.
        DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.loadSingle(pkId);
        // 授权成功
        dyn.set("authstatus", "1");

        // 有效期计算
        Long expiresTime = Long.valueOf(reqParam.getString("expiresTime"));
        // expiresTime, parsed above with Long.valueOf, is the timestamp the end time comes from; a
        // missing or non-numeric value throws NumberFormatException before anything is saved.
        Date endTime = HRDateTimeUtils.convertDate(expiresTime);
        // The start time is derived from the same expiry timestamp through
        // convertBefore365DayDate, so the validity window is anchored on the expiry and not on the
        // time of the callback.
        Date startTime = HRDateTimeUtils.convertBefore365DayDate(expiresTime);

        dyn.set("starttime", startTime);
        dyn.set("endtime", endTime);
        // 更新
        ESignDBServiceUtil.eSignSealAuthService.updateOne(dyn);
    }

    @Override
    public void cancelTask(String bizContent) {
        LOGGER.info("cancelTask, bizContent={}", bizContent);
        // 当签署任务被撤销时触发该回调
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        // A cancelled task marks the whole flow sign_canceled without touching its entries or
        // notifying anyone.
        updateSignStatus(contractNo, null, "sign_canceled", null);
    }

    @Override
    public void abolishTask(String bizContent) {
        LOGGER.info("abolishTask, bizContent={}", bizContent);
        // 当作废原签署任务并创建了新的签署任务后触发该回调
        JSONObject reqParam = JSON.parseObject(bizContent);
        String contractNo = reqParam.getString("transReferenceId");
        String abolishSignTaskId = reqParam.getString("abolishedSignTaskId");
        // The flow found by transReferenceId is marked signed, and the loop below marks the flow
        // of the abolished task as revoked.
        updateSignStatus(contractNo, null, "signed", null);

        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        // An empty filter array is passed, so every sign flow row is loaded and matched in memory
        // on the signTaskId stored in its ext map.
        DynamicObject[] query = signFlowServiceHelper.query(new QFilter[0]);
        SignFlowService signFlowService = new SignFlowService();
        for (DynamicObject dynamicObject : query) {
            Map<String, String> signFlowExtMap = signFlowService.getExtMap(dynamicObject);
            String signTaskId = signFlowExtMap.get("signTaskId");
            // Only the first match is revoked before the method returns; a null
            // abolishedSignTaskId matches nothing because equals(null) is false.
            if (signTaskId != null && signTaskId.equals(abolishSignTaskId)) {
                dynamicObject.set("signstatus", "revoked");
                signFlowServiceHelper.updateOne(dynamicObject);
                return;
            }
        }

    }

    /**
     * 更新签署状态
     * 
     * @param contractNo 本次签署唯一编号
     */
    private void updateSignStatus(String contractNo, String actorId, String signTaskStatus, String signFailedReason) {
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject dynamicObject = signFlowService.queryOneByNo(contractNo);
        // When no flow has this contract number, the callback changes nothing and sends no
        // notification.
        if (dynamicObject != null) {
            // A null or empty actorId means a task-level event, so only the flow's own signstatus
            // is set.
            if (HRStringUtils.isEmpty(actorId)) {
                dynamicObject.set("signstatus", signTaskStatus);
            }
            else if ("person".equals(actorId)) {
                DynamicObjectCollection docOrg = dynamicObject.getDynamicObjectCollection("entryentityperson");
                for (int i = 0; i < docOrg.size(); i++) {
                    DynamicObject orgDyn = docOrg.get(i);
                    orgDyn.set("personsignstatus", signTaskStatus);
                    orgDyn.set("personmsg", signFailedReason);
                }
                // Any status other than "signed", such as sign_failed or sign_rejected, goes to
                // the failure notification, with actorId sent as userId.
                if ("signed".equals(signTaskStatus)) {
                    notifyBiz(contractNo, "signNotify");
                } else {
                    failNotifyBiz(contractNo, getDataMap(contractNo, actorId, signFailedReason), "signFailNotify");
                }
            }
            else if ("corp".equals(actorId)) {
                DynamicObjectCollection docOrg = dynamicObject.getDynamicObjectCollection("entryentityorg");
                for (int i = 0; i < docOrg.size(); i++) {
                    DynamicObject orgDyn = docOrg.get(i);
                    orgDyn.set("orgsignstatus", signTaskStatus);
                    orgDyn.set("orgmsg", signFailedReason);
                }
                if ("signed".equals(signTaskStatus)) {
                    notifyBiz(contractNo, "companySignNotify");
                } else {
                    // The company failure payload carries a null userId.
                    failNotifyBiz(contractNo, getDataMap(contractNo, null, signFailedReason), "companySignFailNotify");
                }
            }
            // The notifications above run before this save, so the changed statuses are not yet
            // persisted when the business service is invoked.
            signFlowService.save(dynamicObject);
        }
    }

    /**
     * Builds the failure payload: createTime is the current time in milliseconds as a string, and
     * resultCode is set to "0".
     */
    private Map<String, Object> getDataMap(String contractNo, String userId, String signFailedReason){
        Map<String, Object> result = new HashMap<>(16);
        result.put("contractNo", contractNo);
        result.put("userId", userId);
        result.put("createTime", String.valueOf(new Date().getTime()));
        result.put("resultCode", "0");
        result.put("resultDesc", signFailedReason);
        return result;
    }

    /**
     * Looks up the sign file by contract number to find which cloud and app to notify; a missing
     * file, cloud, app number or registered service name ends the call silently.
     */
    private void notifyBiz(String contractNo, String methodName) {
        SignFileService signFileService = new SignFileService();
        DynamicObject dynamicObject = signFileService.queryOneByNo(contractNo);
        if (dynamicObject == null ) {
            return;
        }
        String cloud = dynamicObject.getString("cloud");
        String appNum = dynamicObject.getString("appnum");
        if (HRStringUtils.isEmpty(cloud) ||  HRStringUtils.isEmpty(appNum)) {
            return;
        }
        String servName = EContNotifyService.querySignNotifyServName(cloud, appNum);
        if(HRStringUtils.isEmpty(servName)){
        	return;
        }
        LOGGER.info("kd-contract-api-handsignnotify to notify biz cloud:{}, appNum:{}, servName{},methodName{}, contractNo{}", cloud, appNum, servName, methodName, contractNo);
        try {
        	// Errors from the invocation are caught and logged at info level, so a failing
        	// business service does not fail the callback.
        	HRMServiceHelper.invokeBizService(cloud, appNum, servName, methodName, new Object[]{contractNo});
        } catch (Exception e) {
            LOGGER.info("kd-contract-api-handsignnotify to notify biz err {}",  e.getMessage());
        }
    }
    
    /**
     * Does the same lookup as notifyBiz, but the business method receives the data map instead of
     * the contract number.
     */
    private void failNotifyBiz(String contractNo, Map<String, Object> data, String methodName) {
        SignFileService signFileService = new SignFileService();
        DynamicObject dynamicObject = signFileService.queryOneByNo(contractNo);
        if (dynamicObject == null ) {
            return;
        }
        String cloud = dynamicObject.getString("cloud");
        String appNum = dynamicObject.getString("appnum");
        if (HRStringUtils.isEmpty(cloud) ||  HRStringUtils.isEmpty(appNum)) {
            return;
        }
        String servName = EContNotifyService.querySignNotifyServName(cloud, appNum);
        if(HRStringUtils.isEmpty(servName)){
        	return;
        }
        LOGGER.info("kd-contract-api-handsignnotify to notify biz cloud:{}, appNum:{}, servName{},methodName{}, data{}", cloud, appNum, servName, methodName, JSON.toJSONString(data));
        try {
              HRMServiceHelper.invokeBizService(cloud, appNum, servName, methodName, new Object[]{data});
        } catch (Exception e) {
            LOGGER.info("kd-contract-api-handsignnotify to notify biz err {}",  e.getMessage());
        }
    }
}
