/*
 * Each method fabricates a successful answer shaped like the real one, wrapped by ok in a BaseRes
 * with HTTP 200 and the success code. Nothing is sent to the platform. A seal list gets one seal
 * per requested category, a seal detail always reports an official seal, and the free-sign link is
 * built from the client's server URL.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealDetailReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealListReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetListSealInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealListRes;

/**
 * Answers of the platform for a local dev environment (system property env=dev), built from the
 * request: one enabled seal per asked category, seal ids derived from the corporate's id.
 */
public class FddSealMock {

    private FddSealMock() {
    }

    public static ResponseData<BaseRes<GetSealListRes>> getSealList(GetSealListReq req, OpenApiClient openApiClient) {
        List<String> categories = req.getListFilter() == null ? new ArrayList<>()
            : new ArrayList<>(req.getListFilter().getCategoryType());
        // No filter, or an empty category list, yields one seal for each of the six
        // SealTypeMappingEnum entries.
        if (categories.isEmpty()) {
            for (SealTypeMappingEnum type : SealTypeMappingEnum.values()) {
                categories.add(type.getCategoryType());
            }
        }
        List<GetListSealInfo> seals = new ArrayList<>(categories.size());
        // The loop index becomes the last digit of the seal id, so the same corporate always gets
        // the same ids in the same category order.
        for (int i = 0; i < categories.size(); i++) {
            seals.add(seal(req.getOpenCorpId(), mockSealId(req.getOpenCorpId(), i), categories.get(i), openApiClient));
        }
        GetSealListRes data = new GetSealListRes();
        data.setSealInfos(seals);
        return ResponseData.success(ok(data));
    }

    public static ResponseData<BaseRes<GetListSealInfo>> getSealDetail(GetSealDetailReq req,
        OpenApiClient openApiClient) {
        // The seal id is echoed from the request. The category is fixed, whatever category the
        // seal was listed under.
        return ResponseData.success(
            ok(seal(req.getOpenCorpId(), req.getSealId(), SealTypeMappingEnum.OFFICIAL.getCategoryType(), openApiClient)));
    }

    public static ResponseData<BaseRes<GetSealFreeSignUrlRes>> getSealFreeSignUrl(GetSealFreeSignUrlReq req,
        OpenApiClient openApiClient) {
        GetSealFreeSignUrlRes data = new GetSealFreeSignUrlRes();
        // Only the corporate id and the business id appear in the link; the requested seal ids do
        // not.
        data.setFreeSignUrl(openApiClient.getServerUrl() + "/mock/free-sign?openCorpId=" + req.getOpenCorpId()
            + "&businessId=" + req.getBusinessId());
        return ResponseData.success(ok(data));
    }

    /**
     * Widening to long before Math.abs avoids the negative result abs gives for Integer.MIN_VALUE,
     * and String.valueOf turns a null id into "null". Example: a hash of 42 gives ids 420 to 425
     * for six categories.
     */
    private static long mockSealId(String openCorpId, int index) {
        return Math.abs((long) String.valueOf(openCorpId).hashCode()) * 10 + index;
    }

    private static GetListSealInfo seal(String openCorpId, Long sealId, String category, OpenApiClient client) {
        GetListSealInfo seal = new GetListSealInfo();
        seal.setSealId(sealId);
        seal.setSealName(category + "-" + openCorpId);
        seal.setCategoryType(category);
        seal.setSealStatus("enable");
        seal.setPicFileUrl(client.getServerUrl() + "/mock/seal/" + sealId + ".png");
        seal.setFreeSignInfos(Collections.emptyList());
        return seal;
    }

    private static <T> BaseRes<T> ok(T data) {
        BaseRes<T> res = new BaseRes<>();
        res.setHttpStatusCode(200);
        res.setCode(BaseRes.SUCCESS_CODE);
        res.setMsg("success");
        res.setData(data);
        return res;
    }
}
