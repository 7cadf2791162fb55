/*
 * Fetches a company's seals from the provider's seal API and reconciles them with the local seal
 * table and the seal authorization records. getSealList and getSealDetail build a request carrying
 * an access token from a shared OpenApiClient. They send it through FddSealMock when isDevLocalEnv
 * is set and through DealUtil.execute otherwise, and turn any exception into a localized failed
 * ResponseData. synData takes a seal list response, uses buildDealInfo to pick at most one seal
 * per local seal type, then inserts or updates seal rows and creates, refreshes or cancels
 * authorization rows matched by a key built from open corp ID, seal ID and business ID.
 * checkCOSealAuth applies the same matching to a chosen set of seal IDs but only returns the
 * changed rows, without saving them. check validates the configured server URL, then maps provider
 * errors from a token call and a free-sign URL call to a message naming the misconfigured setting.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealStatusMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddSealMock;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.DealUtil;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SealClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealDetailReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealListReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.FreeSignInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetListSealInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealListRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 查询单位印章信息
 **/
public class FddCorporateSealQuery extends FddBaseService<FddConfig> implements CorporateSealQuery {

    private static final Log LOGGER = LogFactory.getLog(FddCorporateSealQuery.class);

    /**
     * A new SealClient is built around the caller's OpenApiClient, so the seal call goes through
     * the same client instance that fetched the token.
     */
    private SealClient getSealClient(OpenApiClient openApiClient) {
        return new SealClient(openApiClient);
    }

    /**
     * 查询单位印章列表
     *
     * @param sealType 印章类型，为空时不按类型过滤
     * @param openCorpId 企业自主ID
     * @return ResponseData
     */
    @Override
    public ResponseData getSealList(String sealType, String openCorpId) {
        // One client instance serves the token request, the seal client and the executor.
        OpenApiClient openApiClient = this.getOpenApiClient();
        SealClient sealClient = this.getSealClient(openApiClient);
        GetSealListReq req = new GetSealListReq();
        req.setAccessToken(this.getAccessToken(openApiClient));
        req.setOpenCorpId(openCorpId);

        // A blank type sends no filter, so every category is returned. Otherwise the local type
        // code is translated to the provider's category through SealTypeMappingEnum.
        if (StringUtils.isNotBlank(sealType)) {
            GetSealListReq.SealListFilter filter = new GetSealListReq.SealListFilter();
            filter.setCategoryType(ImmutableList.of(SealTypeMappingEnum.findFddSealTypeEnum(sealType).getCategoryType()));
            req.setListFilter(filter);
        }
        ResponseData<BaseRes<GetSealListRes>> responseData;
        try {
            // isDevLocalEnv comes from the base service and routes the call to the mock instead of
            // the remote API.
            if (isDevLocalEnv) {
                responseData = FddSealMock.getSealList(req, openApiClient);
            } else {
                responseData = DealUtil.execute("getSealList", req, () -> sealClient.getSealList(req), openApiClient);
            }
            // A successful response returns at once. A failed one falls through and is returned
            // unchanged, so the provider's own failure data reaches the caller. Only an exception
            // swaps it for the generic localized message.
            if (!responseData.isFail()) {
                return responseData;
            }
        } catch (Exception e) {
            responseData = ResponseData.invokeFail(
                ResManager.loadKDString("查询印章列表失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealQuery_1.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealList execution occurred exception", e.getMessage(), e);
        }
        return responseData;
    }

    /**
     * 同步印章
     * <p>
     * 表：hrcs_esigncoseal
     *
     * @param sealListResponseData 三方印章列表
     * @param spId 服务商ID
     * @param corporateId 单位ID
     * @param eSignAppId 电子签章应用ID
     * @param mainCorporateId 电子签章应用主体
     * @param openCorpId 企业自主ID
     * @return boolean
     */
    @Override
    public boolean synData(ResponseData sealListResponseData, Long spId, Long corporateId, Long eSignAppId,
        Long mainCorporateId, String openCorpId) {
        // Expects the data of a getSealList response, a BaseRes wrapping GetSealListRes. Any other
        // payload fails on this unchecked cast.
        BaseRes<GetSealListRes> res = (BaseRes) sealListResponseData.getData();
        GetSealListRes data = res.getData();
        // An empty payload or an empty seal list counts as a completed sync in which nothing is
        // written.
        if (ObjectUtils.isEmpty(data)) {
            return true;
        }
        List<GetListSealInfo> sealInfos = data.getSealInfos();
        if (CollectionUtils.isEmpty(sealInfos)) {
            return true;
        }
        // Holds every known seal type as a key, with a null value where no local seal of that type
        // exists.
        Map<String, DynamicObject> allSealTypeMap = this.buildAllSealTypeMap(spId, corporateId);
        // buildDealInfo fills this with the seal types whose chosen seal has no local row; only
        // those types become inserts below.
        Set<String> addDynSet = new HashSet<>(6);
        Map<String, GetListSealInfo> targetDataMap = this.buildDealInfo(sealInfos, allSealTypeMap, addDynSet);
        List<DynamicObject> addDyns = new ArrayList<>(6);
        List<DynamicObject> updDyns = new ArrayList<>(6);
        List<DynamicObject> authSealAddDyns = new ArrayList<>(6);
        List<DynamicObject> authSealUpdDyns = new ArrayList<>(6);

        // Authorization rows are reconciled only when at least one seal was chosen. Seal saves
        // further down still run either way.
        if (MapUtils.isNotEmpty(targetDataMap)) {
            String businessId = getBusinessId();
            // 先取出所有印章授权数据，后续做内存比对
            Map<String, DynamicObject> dbFreeSignInfos =
                ESignCOSealMgrUtil.getAuthAllSeals(spId, corporateId, mainCorporateId, openCorpId, businessId);

            // When no authorization rows exist, every matching free-sign entry becomes a new
            // authorization, and nothing can be cancelled.
            boolean isExistAuthedSeals = false;
            Set<String> dbFreeSignInfoKeys = new HashSet<>(0);
            if (MapUtils.isNotEmpty(dbFreeSignInfos)) {
                isExistAuthedSeals = true;
                dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
            }

            long currUserId = RequestContext.get().getCurrUserId();
            for (Map.Entry<String, GetListSealInfo> sealInfoEntry : targetDataMap.entrySet()) {
                GetListSealInfo sealInfo = sealInfoEntry.getValue();
                DynamicObject sealDyn;
                if (addDynSet.contains(sealInfoEntry.getKey())) {
                    sealDyn = this.buildAddDyn(spId, eSignAppId, corporateId, sealInfo);
                    addDyns.add(sealDyn);
                } else {
                    sealDyn = allSealTypeMap.get(SealTypeMappingEnum.tranSealType(sealInfo.getCategoryType()));
                    if (ObjectUtils.isEmpty(sealDyn)) {
                        continue;
                    }
                    this.buildUpdDyn(sealDyn, sealInfo);
                    updDyns.add(sealDyn);
                }

                // Collects the authorization keys this seal confirmed, so they can be removed from
                // the cancellation candidates after the seal is handled.
                Set<String> dealedFreeSignInfoKeys = new HashSet<>(8);
                List<FreeSignInfo> freeSignInfos = sealInfo.getFreeSignInfos();
                if (CollectionUtils.isNotEmpty(freeSignInfos)) {
                    // Only free-sign entries whose businessId equals this application's business
                    // ID take part; entries for other businesses are ignored.
                    List<FreeSignInfo> matchFreeSignInfos =
                        freeSignInfos.stream().filter(item -> businessId.equals(item.getBusinessId()))
                            .collect(Collectors.toList());

                    if (CollectionUtils.isNotEmpty(matchFreeSignInfos)) {
                        for (FreeSignInfo matchFreeSignInfo : matchFreeSignInfos) {
                            // The expiry string is parsed as a Long. A non-numeric value throws
                            // here, and since all saves happen after the loop, nothing from this
                            // run is written.
                            Long expiresTime = Long.valueOf(matchFreeSignInfo.getExpiresTime());
                            Date endTime = HRDateTimeUtils.convertDate(expiresTime);
                            // The end date is the expiry itself, and the start date is what the
                            // helper derives from that same expiry.
                            Date startTime = HRDateTimeUtils.convertBefore365DayDate(expiresTime);

                            if (isExistAuthedSeals) {
                                // The lookup depends on this key having the same form as the keys
                                // of dbFreeSignInfos, which come from getAuthAllSeals.
                                String freeSignInfoKey = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId,
                                    String.valueOf(sealInfo.getSealId()), businessId);

                                // The existing authorization gets the new window and status "1",
                                // and its key is recorded as handled so it is not cancelled later.
                                if (dbFreeSignInfoKeys.contains(freeSignInfoKey)) {
                                    dealedFreeSignInfoKeys.add(freeSignInfoKey);
                                    DynamicObject authSealUpdDyn = dbFreeSignInfos.get(freeSignInfoKey);
                                    authSealUpdDyn.set("starttime", startTime);
                                    authSealUpdDyn.set("endtime", endTime);
                                    authSealUpdDyn.set("authstatus", "1");
                                    authSealUpdDyns.add(authSealUpdDyn);
                                } else {
                                    // The new authorization points at sealDyn's id. For a newly
                                    // found seal that id was generated in buildAddDyn, so the link
                                    // is in place before either row is saved.
                                    DynamicObject authSealDyn = this.buildAuthSealAddDyn(spId, mainCorporateId,
                                        sealDyn.getLong("id"), startTime, endTime, currUserId);
                                    authSealAddDyns.add(authSealDyn);
                                }
                            } else { // 无授权数据
                                DynamicObject authSealDyn = this.buildAuthSealAddDyn(spId, mainCorporateId,
                                    sealDyn.getLong("id"), startTime, endTime, currUserId);
                                authSealAddDyns.add(authSealDyn);
                            }
                        }
                    }
                }
                LOGGER.info("dbFreeSignInfoKeys:{} dealedFreeSignInfoKeys:{}", dbFreeSignInfoKeys,
                    dealedFreeSignInfoKeys);
                // 剩余未匹配的授权数据，需要更新授权状态置为取消授权
                dbFreeSignInfoKeys.removeAll(dealedFreeSignInfoKeys);
            }
            // 未匹配的授权数据更新为取消授权
            if (CollectionUtils.isNotEmpty(dbFreeSignInfoKeys)) {
                LOGGER.info("已取消授权的印章信息：{}", dbFreeSignInfoKeys);
                // The array is sized to the remaining key count and filled by scanning the map for
                // those keys.
                DynamicObject[] authSealCancelDyns = new DynamicObject[dbFreeSignInfoKeys.size()];
                int i = 0;
                Set<Map.Entry<String, DynamicObject>> entries = dbFreeSignInfos.entrySet();
                for (Map.Entry<String, DynamicObject> entry : entries) {
                    if (dbFreeSignInfoKeys.contains(entry.getKey())) {
                        DynamicObject authSealCancelDyn = entry.getValue();
                        authSealCancelDyn.set("authstatus", "2");
                        authSealCancelDyns[i] = authSealCancelDyn;
                        i++;
                    }
                }
                // Cancellations are written before the seal and new-authorization saves below.
                ESignDBServiceUtil.eSignCOAuthService.update(authSealCancelDyns);
            }
        }
        // Seal rows are saved before authorization rows, which reference them by id.
        if (CollectionUtils.isNotEmpty(addDyns)) {
            LOGGER.info("新增印章信息：{}",
                addDyns.stream().map(item -> item.get("sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOSealService.save(addDyns.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(updDyns)) {
            LOGGER.info("更新印章信息：{}",
                updDyns.stream().map(item -> item.get("sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOSealService.update(updDyns.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(authSealAddDyns)) {
            LOGGER.info("新增授权的印章信息：{}",
                authSealAddDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOAuthService.save(authSealAddDyns.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(authSealUpdDyns)) {
            LOGGER.info("更新授权的印章信息：{}",
                authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOAuthService.update(authSealUpdDyns.toArray(new DynamicObject[0]));
        }
        // Returns true whenever the method completes; failures surface only as exceptions.
        return true;
    }

    // 对同一种图章种类只取一个图章
    private Map<String, GetListSealInfo> buildDealInfo(List<GetListSealInfo> sealInfos,
        Map<String, DynamicObject> allSealTypeMap, Set<String> addDynSet) {
        // Holds the seal types whose choice is final; any later seal of such a type is skipped.
        Set<String> dealedSealType = new HashSet<>(6);
        Map<String, GetListSealInfo> targetDataMap = new HashMap<>(6);

        // Seals are examined in response order. If a local row exists, only the seal whose ID
        // equals the row's sealid is taken, and the type is closed. If not, a seal whose status
        // maps to "2" is skipped, the first other seal is taken provisionally and flagged for
        // insert, and a later seal carrying a free-sign entry for this business replaces it and
        // closes the type. Example: seals 11 (no entry) and 12 (entry for this business) share
        // type X with no local row, so 12 ends up inserted.
        for (GetListSealInfo sealInfo : sealInfos) {
            String sealType = SealTypeMappingEnum.tranSealType(sealInfo.getCategoryType());
            if (dealedSealType.contains(sealType)) {
                continue;
            }
            String sealStatus = SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus());
            Long sealId = sealInfo.getSealId();
            DynamicObject dbSealInfo = allSealTypeMap.get(sealType);
            // 不存在印章信息
            if (ObjectUtils.isEmpty(dbSealInfo)) {
                // 无需同步数据
                if ("2".equals(sealStatus)) {
                    continue;
                }

                // A replacement keeps the type in addDynSet, so the replacing seal is still
                // inserted rather than updated.
                GetListSealInfo targetSealInfo = targetDataMap.get(sealType);
                if (ObjectUtils.isEmpty(targetSealInfo)) {
                    targetDataMap.put(sealType, sealInfo);
                    addDynSet.add(sealType);
                } else {
                    // 后续印章有当前业务的免密授权时优先取该印章，且不再比对
                    List<FreeSignInfo> freeSignInfos = sealInfo.getFreeSignInfos();
                    if (CollectionUtils.isNotEmpty(freeSignInfos)) {
                        String businessId = getBusinessId();
                        Optional<FreeSignInfo> findData =
                            freeSignInfos.stream().filter(item -> businessId.equals(item.getBusinessId())).findFirst();
                        if (findData.isPresent()) {
                            targetDataMap.put(sealType, sealInfo);
                            dealedSealType.add(sealType);
                        }
                    }
                }
            } else {
                // 存在印章信息则比对印章ID
                if (String.valueOf(sealId).equals(dbSealInfo.getString("sealid"))) {
                    targetDataMap.put(sealType, sealInfo);
                    dealedSealType.add(sealType);
                }
            }
        }
        return targetDataMap;
    }

    /**
     * Pre-seeding every known type with null means a missing local seal and an unknown type both
     * look up as null.
     */
    private Map<String, DynamicObject> buildAllSealTypeMap(Long spId, Long corporateId) {
        DynamicObject[] allSeals = ESignCOSealMgrUtil.queryAllSeal(spId, corporateId);

        Map<String, DynamicObject> allSealTypeMap = new HashMap<>(6);
        for (String sealType : SealTypeMappingEnum.getAllSealTypes()) {
            allSealTypeMap.put(sealType, null);
        }
        if (ArrayUtils.isNotEmpty(allSeals)) {
            for (DynamicObject seal : allSeals) {
                String sealType = seal.getString("sealtype.orinumber");
                String sealSort = seal.getString("sealsortradiogrp");
                // Legal-person seals are keyed under 1060_S whatever their sealtype number,
                // mirroring buildAddDyn, which marks 1060_S seals as larseal. If two local seals
                // share a key, the one queried later wins.
                if ("larseal".equals(sealSort)) { // 法人印章统一按1060_S处理
                    sealType = "1060_S";
                }
                allSealTypeMap.put(sealType, seal);
            }
        }
        return allSealTypeMap;
    }

    private DynamicObject buildAddDyn(Long spId, Long eSignAppId, Long corporateId, GetListSealInfo sealInfo) {
        DynamicObject dyn = ESignDBServiceUtil.eSignCOSealService.generateEmptyDynamicObject();
        String sealId = String.valueOf(sealInfo.getSealId());
        // The id is generated before saving so that authorization rows built in the same run can
        // reference it.
        dyn.set("id", ORM.create().genLongId("hrcs_esigncoseal"));
        // The provider's seal ID serves as both the number and the sealid, and sealid is what
        // buildDealInfo compares on later syncs.
        dyn.set("number", sealId);
        dyn.set("name", sealInfo.getSealName());
        dyn.set("esignsp", spId);
        dyn.set("corporate", corporateId);
        dyn.set("esignapp", eSignAppId);

        String sealType = SealTypeMappingEnum.tranSealType(sealInfo.getCategoryType());
        if ("1060_S".equals(sealType)) {
            dyn.set("sealsortradiogrp", "larseal");
        } else {
            dyn.set("sealsortradiogrp", "coseal");
        }
        dyn.set("sealtype", SealTypeMappingEnum.getSealTypeId(sealType));
        dyn.set("sealid", String.valueOf(sealId));
        dyn.set("sealsource", "synfromsp");

        // The provider's picture URL is passed to the upload helper; a blank result leaves sealpic
        // unset.
        String picFileUrl = ESignCOSealMgrUtil.uploadUrl(sealInfo.getPicFileUrl());
        if (StringUtils.isNotBlank(picFileUrl)) {
            dyn.set("sealpic", picFileUrl);
        }

        // enable follows the mapped provider status, while status "C", thirdauditstatus "1" and
        // source "synfromsp" are fixed for every synced seal.
        dyn.set("enable", SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus()));
        dyn.set("status", "C");
        dyn.set("thirdauditstatus", "1");
        return dyn;
    }

    /**
     * Name, enable and thirdauditstatus are refreshed on every sync. The picture is uploaded only
     * when the local row has none, so an existing picture is never replaced.
     */
    private void buildUpdDyn(DynamicObject sealDyn, GetListSealInfo sealInfo) {
        sealDyn.set("name", sealInfo.getSealName());
        String sealPic = sealDyn.getString("sealpic");
        if (StringUtils.isBlank(sealPic)) {
            String picFileUrl = ESignCOSealMgrUtil.uploadUrl(sealInfo.getPicFileUrl());
            if (StringUtils.isNotBlank(picFileUrl)) {
                sealDyn.set("sealpic", picFileUrl);
            }
        }
        sealDyn.set("enable", SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus()));
        sealDyn.set("thirdauditstatus", "1");
    }

    private DynamicObject buildAuthSealAddDyn(Long spId, Long mainCorporateId, Long eSignSealId, Date startTime,
        Date endTime, long currUserId) {
        // New authorization rows get type "1", range "1", status "1", enable "1" and status "C",
        // with the current user as creator and the server time as creation time.
        DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.generateEmptyDynamicObject();
        dyn.set("esignsp", spId);
        dyn.set("authcompany", mainCorporateId);
        dyn.set("seal", eSignSealId);
        dyn.set("auttype", "1");
        dyn.set("authrange", "1");
        dyn.set("authstatus", "1");
        dyn.set("starttime", startTime);
        dyn.set("endtime", endTime);
        dyn.set("enable", "1");
        dyn.set("status", "C");
        dyn.set("creator", currUserId);
        dyn.set("createtime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * 查询印章详情
     *
     * @param sealInfo 印章信息
     * @return ResponseData<BaseRes < GetSealDetailRes>>
     */
    @Override
    public ResponseData getSealDetail(SealInfo sealInfo) {
        // Follows the same token, mock and execute pattern as getSealList, but returns the
        // executor's result directly, whether it succeeded or failed.
        OpenApiClient openApiClient = this.getOpenApiClient();
        SealClient sealClient = this.getSealClient(openApiClient);
        GetSealDetailReq req = new GetSealDetailReq();
        req.setAccessToken(this.getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        req.setSealId(sealInfo.getSealId());
        try {
            if (isDevLocalEnv) {
                return FddSealMock.getSealDetail(req, openApiClient);
            }
            return DealUtil.execute("getSealDetail", req, () -> sealClient.getSealDetail(req), openApiClient);
        } catch (Exception e) {
            ResponseData responseData = ResponseData.invokeFail(
                ResManager.loadKDString("查询印章明细失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealQuery_2.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealDetail execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * 配置校验
     */
    public static final Pattern URL_PATTERN = Pattern.compile(
        "([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://|[wW]{3}.|[wW][aA][pP].|[fF][tT][pP].|[fF][iI][lL][eE].)[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");

    /**
     * check runs three stages in order: the URL format, the access token call, and a free-sign URL
     * request. Each stage can stop with a message naming one configuration value.
     */
    @Override
    public ResponseData check(ESignAppInfo eSignAppInfo) {
        if (!URL_PATTERN.matcher(eSignAppInfo.getServerUrl()).matches()) {
            return ResponseData.invokeFail(String.format(ResManager.loadKDString("ServerUrl=[%s]配置有误。",
                HrcsBusinessRes.FddCorporateSealQuery_3.resId(), "hrmp-hrcs-business"), eSignAppInfo.getServerUrl()));
        }

        // The request is built for the single fixed seal ID below, under the configured
        // third-party corp ID.
        Set<Object> sealIds = new HashSet<>(1);
        sealIds.add(66668888L); // 用于校验配置的印章ID
        SealAuthInfo sealAuthInfo = new SealAuthInfo(eSignAppInfo.getThirdCorpId(), sealIds);

        OpenApiClient openApiClient = this.getOpenApiClient();
        GetSealFreeSignUrlReq req = new GetSealFreeSignUrlReq();
        // When the token call fails, its response is mapped through checkResponseData. A
        // recognized error ends the check, but an unrecognized one lets the check go on to the
        // free-sign request.
        ResponseData accessTokenResp = FddServiceHelper.getAccessTokenResp(openApiClient);
        if (accessTokenResp.isFail()) {
            BaseRes<AccessTokenRes> res = (BaseRes<AccessTokenRes>) accessTokenResp.getData();
            ResponseData<Object> checkResponseData = checkResponseData(eSignAppInfo, res);
            if (checkResponseData.isFail()) {
                return checkResponseData;
            }
        }
        req.setAccessToken(this.getAccessToken(openApiClient));
        String openCorpId = sealAuthInfo.getOpenCorpId();
        req.setOpenCorpId(openCorpId);
        // The Object set is converted to a List<Long> by parsing each element's string form.
        List<Long> targetSealIds =
            sealIds.stream().map(item -> Long.parseLong(String.valueOf(item))).collect(Collectors.toList());
        req.setSealIds(targetSealIds);
        req.setBusinessId(getBusinessId());
        req.setClientUserId(sealAuthInfo.getClientUserId());

        // Only the error mapping of this call is used. Success, or a failure whose code is not
        // recognized, both end in success, and only a null response, HTTP 404 or a mapped code
        // reports a configuration error.
        ResponseData responseData = SealUtil.getSealFreeSignUrl(sealAuthInfo, openApiClient, req);
        if (responseData.isFail()) {
            BaseRes<GetSealFreeSignUrlRes> res = (BaseRes<GetSealFreeSignUrlRes>) responseData.getData();
            return checkResponseData(eSignAppInfo, res);
        }
        return ResponseData.success();
    }

    /**
     * Maps a provider response to the setting to blame: null or HTTP 404 points to the server URL,
     * and HTTP 200 with a known code points to the AppID, AppSecret, third-party corp ID or
     * businessId.
     */
    private static ResponseData<Object> checkResponseData(ESignAppInfo eSignAppInfo, BaseRes res) {
        String errMsg = null;
        if (res == null) {
            errMsg = String.format(ResManager.loadKDString("ServerUrl=[%s]配置有误。",
                HrcsBusinessRes.FddCorporateSealQuery_3.resId(), "hrmp-hrcs-business"), eSignAppInfo.getServerUrl());
        } else if (Integer.valueOf("404").equals(res.getHttpStatusCode())) {
            errMsg = String.format(ResManager.loadKDString("ServerUrl=[%s]配置有误。",
                HrcsBusinessRes.FddCorporateSealQuery_3.resId(), "hrmp-hrcs-business"), eSignAppInfo.getServerUrl());
        } else if (Integer.valueOf("200").equals(res.getHttpStatusCode())) {
            String code = res.getCode();
            if ("100001".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("AppID=[%s]配置有误。",
                    HrcsBusinessRes.FddCorporateSealQuery_4.resId(), "hrmp-hrcs-business"), eSignAppInfo.getAppId());
            } else if ("100003".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("AppSecret=[%s]配置有误。",
                    HrcsBusinessRes.FddCorporateSealQuery_5.resId(), "hrmp-hrcs-business"), eSignAppInfo.getAppSecret());
            } else if ("215008".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("第三方企业ID=[%s]配置有误。",
                    HrcsBusinessRes.FddCorporateSealQuery_6.resId(), "hrmp-hrcs-business"), eSignAppInfo.getThirdCorpId());
            } else if ("215015".equals(code) || "100011".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("businessId=[%s]配置有误。",
                    HrcsBusinessRes.FddCorporateSealQuery_7.resId(), "hrmp-hrcs-business"),
                    eSignAppInfo.getExtParam().get("businessId"));
            }
        }

        // Any combination not mapped above leaves errMsg null and yields success.
        if (StringUtils.isBlank(errMsg)) {
            return ResponseData.success();
        }
        return ResponseData.invokeFail(errMsg);
    }

    /**
     * Returns three empty collections when the list response carries no seals. Otherwise it
     * delegates to the overload that does the actual matching.
     */
    @Override
    public Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuth(
        ResponseData sealListResponseData, Long spId, Long corporateId, Long mainCorporateId, String openCorpId,
        Set<String> checkSealIds) {
        BaseRes<GetSealListRes> res = (BaseRes) sealListResponseData.getData();
        GetSealListRes data = res.getData();
        if (ObjectUtils.isEmpty(data)) {
            return Triple.of(new ArrayList<>(0), new HashSet<>(0), new ArrayList<>(0));
        }
        List<GetListSealInfo> sealInfos = data.getSealInfos();
        if (CollectionUtils.isEmpty(sealInfos)) {
            return Triple.of(new ArrayList<>(0), new HashSet<>(0), new ArrayList<>(0));
        }
        return checkCOSealAuth(sealInfos, spId, corporateId, mainCorporateId, openCorpId, checkSealIds);
    }

    private Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuth(List<GetListSealInfo> sealInfos,
        Long spId, Long corporateId, Long mainCorporateId, String openCorpId, Set<String> checkSealIds) {
        // Loads only the stored authorizations for the seal IDs being checked, keyed in the same
        // form that buildFreeSignInfoKey produces.
        String businessId = getBusinessId();
        // 先取出待校验印章的授权数据，后续做内存比对
        Map<String, DynamicObject> dbFreeSignInfos =
            ESignCOSealMgrUtil.getAuthSeals(spId, corporateId, mainCorporateId, openCorpId, businessId, checkSealIds);

        Set<String> dbFreeSignInfoKeys = new HashSet<>(0);

        boolean isExistAuthedSeals = false;
        if (MapUtils.isNotEmpty(dbFreeSignInfos)) {
            isExistAuthedSeals = true;
            dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
        }

        Set<String> checkErrSealIds = new HashSet<>(8);
        List<DynamicObject> authSealUpdDateDyns = new ArrayList<>(6);
        Set<String> dealedFreeSignInfoKeys = new HashSet<>(8);
        // Seals outside checkSealIds, and seals whose status maps to "2", are skipped. Unlike
        // synData, this path never creates new authorization rows.
        for (GetListSealInfo sealInfo : sealInfos) {
            String sealStatus = SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus());
            String sealId = String.valueOf(sealInfo.getSealId());
            if (!checkSealIds.contains(sealId)) {
                continue;
            }
            // 无需同步数据
            if ("2".equals(sealStatus)) {
                continue;
            }
            List<FreeSignInfo> freeSignInfos = sealInfo.getFreeSignInfos();
            if (CollectionUtils.isNotEmpty(freeSignInfos)) {
                List<FreeSignInfo> matchFreeSignInfos =
                    freeSignInfos.stream().filter(item -> businessId.equals(item.getBusinessId()))
                        .collect(Collectors.toList());

                if (CollectionUtils.isNotEmpty(matchFreeSignInfos)) {
                    for (FreeSignInfo matchFreeSignInfo : matchFreeSignInfos) {
                        Long expiresTime = Long.valueOf(matchFreeSignInfo.getExpiresTime());
                        Date startTime = HRDateTimeUtils.convertBefore365DayDate(expiresTime);
                        Date endTime = HRDateTimeUtils.convertDate(expiresTime);

                        if (isExistAuthedSeals) {
                            String freeSignInfoKey = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId,
                                String.valueOf(sealInfo.getSealId()), businessId);
                            // 授权数据未过期
                            if (dbFreeSignInfoKeys.contains(freeSignInfoKey)
                                && (endTime.getTime() - new Date().getTime() >= 0)) {
                                dealedFreeSignInfoKeys.add(freeSignInfoKey);
                                // Collects the IDs of seals that passed, meaning a stored,
                                // unexpired, business-matching authorization exists for them.
                                checkErrSealIds.add(sealId);
                                DynamicObject authSealUpdDateDyn = dbFreeSignInfos.get(freeSignInfoKey);
                                authSealUpdDateDyn.set("starttime", startTime);
                                authSealUpdDateDyn.set("endtime", endTime);
                                authSealUpdDateDyn.set("authstatus", "1");
                                authSealUpdDateDyns.add(authSealUpdDateDyn);
                            }
                        }
                    }
                }
            }
            LOGGER.info("dbFreeSignInfoKeys:{} dealedFreeSignInfoKeys:{}", dbFreeSignInfoKeys,
                dealedFreeSignInfoKeys);
            // 剩余未匹配的授权数据为已取消授权或已过期
            dbFreeSignInfoKeys.removeAll(dealedFreeSignInfoKeys);
        }
        List<DynamicObject> authSealNonuseDyns = new ArrayList<>(6);

        // 未匹配的授权数据标记为不可用
        if (CollectionUtils.isNotEmpty(dbFreeSignInfoKeys)) {
            LOGGER.info("已取消授权或者已过期的印章信息：{}", dbFreeSignInfoKeys);
            Set<Map.Entry<String, DynamicObject>> entries = dbFreeSignInfos.entrySet();
            for (Map.Entry<String, DynamicObject> entry : entries) {
                if (dbFreeSignInfoKeys.contains(entry.getKey())) {
                    DynamicObject authSealNonuseDyn = entry.getValue();
                    authSealNonuseDyn.set("authstatus", "0");
                    authSealNonuseDyns.add(authSealNonuseDyn);
                }
            }
        }
        // Left: rows refreshed with the new window. Middle: seal IDs that passed. Right: rows
        // marked "0". Nothing is written to the database in this method.
        return Triple.of(authSealUpdDateDyns, checkErrSealIds, authSealNonuseDyns);
    }
}
