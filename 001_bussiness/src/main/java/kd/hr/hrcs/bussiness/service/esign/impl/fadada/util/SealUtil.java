/*
 * Provides two seal helpers for the Fadada integration. getSealFreeSignUrl requests a free-sign
 * URL, from a mock when the env system property is dev and through DealUtil.execute otherwise. It
 * then replaces the response payload with the URL string. For each seal id it stores a callback
 * record, unless one already exists for that open corp id, seal id and business id key.
 * checkCOSealAuth fetches the company's seal list, lets CorporateSealQuery classify the
 * authorization records, and writes the chosen ones back in one batch update. It then returns the
 * set that the classification produced.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddAcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddSealMock;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SealClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

public class SealUtil {
    private static final Log LOGGER = LogFactory.getLog(FddAcrossCorporateAuth.class);

    /**
     * Evaluated once at class load, so setting the property afterwards does not switch to or from
     * the mock.
     */
    public static boolean IS_DEV_LOCAL_ENV = "dev".equals(System.getProperty("env"));

    public static HRBaseServiceHelper eSignCOAuthService = new HRBaseServiceHelper("hrcs_esigncoauth");

    public static ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo, OpenApiClient openApiClient, GetSealFreeSignUrlReq req) {
        LOGGER.info("getSealFreeSignUrl reqParam: sealAuthInfo={}", SerializationUtils.toJsonString(sealAuthInfo));

        SealClient sealClient = new SealClient(openApiClient);

        try {
            ResponseData responseData;
            if (IS_DEV_LOCAL_ENV) {
                responseData = FddSealMock.getSealFreeSignUrl(req, openApiClient);
            } else {
                responseData = DealUtil.execute("getSealFreeSignUrl", req,
                        () -> sealClient.getSealFreeSignUrl(req), openApiClient);
            }
            // A failed call returns at once, so no callback records are created.
            if (responseData.isFail()) {
                return responseData;
            }
            // The payload is expected to be a BaseRes wrapping GetSealFreeSignUrlRes. Any other
            // type raises ClassCastException, which the outer catch turns into the generic
            // failure.
            BaseRes<GetSealFreeSignUrlRes> res = (BaseRes<GetSealFreeSignUrlRes>) responseData.getData();
            // From here on the caller receives only the URL string as data, not the wrapper.
            responseData.setData(res.getData().getFreeSignUrl());

            Map<String, Long> sealIdMappingPkId = sealAuthInfo.getSealIdMappingPkId();
            // Callback records are written only when a seal-id-to-primary-key mapping exists. The
            // loop walks getSealIds(), whose entries are cast to String, and an id absent from the
            // mapping gets a null primary key.
            if (MapUtils.isNotEmpty(sealIdMappingPkId)) {
                Set<Object> sealIds = sealAuthInfo.getSealIds();
                LOGGER.info("sealIds:{} targetSealIds:{}", sealIds, sealIdMappingPkId.keySet());
                String openCorpId = sealAuthInfo.getOpenCorpId();
                String businessId = req.getBusinessId();
                for (Object sealId : sealIds) {
                    String sealIdStr = (String) sealId;
                    String callBackKey = CallBackUtil.getSealAuthorizeFreeSignCallBackKey2(openCorpId, sealIdStr, businessId);
                    // Looking up the key first keeps repeated URL requests for the same seal and
                    // business id from inserting duplicate records.
                    DynamicObject callBackDyn = CallBackUtil.getDynByCallBackKey(callBackKey);
                    if (ObjectUtils.isEmpty(callBackDyn)) {
                        String callBackKeyDetail = String.format("openCorpId=%s, sealId=%s, businessId=%s", openCorpId, sealIdStr, businessId);
                        // A failed insert is only logged, and the URL is still returned
                        // successfully.
                        try {
                            CallBackUtil.insert(callBackKey, callBackKeyDetail, sealIdMappingPkId.get(sealIdStr));
                        } catch (Exception ex) {
                            LOGGER.warn("CallBackUtil.insert execution occurred exception", ex.getMessage(), ex);
                        }
                    }
                }
            }
            return responseData;
        } catch (Exception e) {
            // Any exception, including a failed cast or a client error, becomes a failure with a
            // localized message that points to the log.
            ResponseData responseData = ResponseData.invokeFail(ResManager.loadKDString("获取免验证签url失败，具体错误请查看日志！", HrcsBusinessRes.SealUtil_1.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealFreeSignUrl execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * 检查印章授权是否正常
     */
    public static Set<String> checkCOSealAuth(Long spId, Long mainCorpId, Set<String> rpcCheckSealIds, Long corporateId, String openCorpId, CorporateSealQuery corporateSealQuery,
                                              boolean isAuthPage) {
        // The null first argument is passed through as given. A failed listing aborts with
        // KDBizException carrying the response message, so nothing is updated.
        ResponseData sealListResponseData = corporateSealQuery.getSealList(null, openCorpId);
        if (ResponseUtil.invokeFail(sealListResponseData)) {
            LOGGER.warn("CorporateSealQuery().getSealList(null) fail");
            throw new KDBizException(sealListResponseData.getMsg());
        }
        Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuthTriple
                = corporateSealQuery.checkCOSealAuth(sealListResponseData, spId, corporateId, mainCorpId, openCorpId, rpcCheckSealIds);
        List<DynamicObject> authSealUpdDateDyns = checkCOSealAuthTriple.getLeft();
        List<DynamicObject> authSealNonuseDyns = checkCOSealAuthTriple.getRight();

        // Holds every record to save. The date-update records are always included, and the nonuse
        // records are added only on the authorization page.
        List<DynamicObject> authSealUpdDyns = new ArrayList<>(6);
        if (CollectionUtils.isNotEmpty(authSealUpdDateDyns)) {
            authSealUpdDyns.addAll(authSealUpdDateDyns);
            LOGGER.info("更新授权的authSealUpdDateDyns印章信息：{}", authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
        }
        // Outside the authorization page, the right-hand records are left as they are in storage.
        if (isAuthPage && CollectionUtils.isNotEmpty(authSealNonuseDyns)) {
            authSealUpdDyns.addAll(authSealNonuseDyns);
            LOGGER.info("更新授权的authSealNonuseDyns印章信息：{}", authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
        }

        if (CollectionUtils.isNotEmpty(authSealUpdDyns)) {
            LOGGER.info("更新授权的印章信息：{}", authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
            // A single batch update writes all selected records. It is skipped when the list is
            // empty.
            ESignDBServiceUtil.eSignSealAuthService.update(authSealUpdDyns.toArray(new DynamicObject[0]));
        }

        // The middle element is returned unchanged; its contents are decided by the
        // CorporateSealQuery implementation.
        return checkCOSealAuthTriple.getMiddle();
    }

}
