/*
 * Declares what a provider must offer for company seals: listing the seals certified for an
 * organization, checking a company seal's authorization against local records, syncing a seal's
 * data, fetching one seal's details and checking an app's authorization.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

import org.apache.commons.lang3.tuple.Triple;

public interface CorporateSealQuery {
    /**
     * Implementations that don't override this check report true.
     */
    default boolean check() {
        return true;
    }

    /**
     * 获取完成认证的章列表
     *
     * @param clientCorpId      验证时的组织id
     * @param openCorpId        认证完成后生成授权码的组织的id
     */
    ResponseData getSealList(String clientCorpId, String openCorpId);
    /*
      校验企业章授权信息
     */
    Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuth(ResponseData responseData,Long orgId,Long corpId,Long userId,String sealNo,Set<String> lFCompanyIds);

    boolean synData(ResponseData responseData,Long orgId,Long corpId,Long userId,Long sealId, String thirdSealId);

    ResponseData getSealDetail(SealInfo sealInfo);

    /*
      校验授权信息
     */
    ResponseData check(ESignAppInfo appInfo);
}
