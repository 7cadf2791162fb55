/*
 * Builds download links for the signed documents of one contract. getPrevAndDown reads the
 * provider's signTaskId from the sign flow's ext map. It resolves the owning company's open id
 * from the configured spId and the request's legal entity. getDownloadUrl then asks the provider
 * for one owner download URL per document, counting documents as the fileId keys in the sign
 * file's ext map. The links are returned inside a ContractView.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.bean.common.OpenId;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetOwnerDownloadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;

/**
 * 法大大下载签署文件
 */
public class FddDownLoadSignFile extends FddBaseService<FddConfig> implements DownLoadSignFile {

    private static final Log logger = LogFactory.getLog(FddDownLoadSignFile.class);

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
        Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
        // 法大大signTaskId
        List<String> downloadUrl = getDownloadUrl(signFlowExtMap.get("signTaskId"), contractNo, getOwnerOpenCorpId(signReqParam));
        // The response carries only the contract number and the URL list.
        SignRespParam signRespParam = new SignRespParam(contractNo);
        ContractView contractView = new ContractView();
        contractView.setDownloadUrlList(downloadUrl);
        signRespParam.setSealInfo(contractView);
        return signRespParam;
    }

    /**
     * 本地数据库读取文档数量
     * @param contractNo 本次签署唯一编号
     * @return 签署文件扩展信息中 fileId 的数量
     */
    private long getDocCount(String contractNo){
        SignFileService signFileService = new SignFileService();
        DynamicObject signFile = signFileService.queryOneByNo(contractNo);
        Map<String, String> signFlowExtMap = signFileService.getExtMap(signFile);
        // Counts keys, not values; for example, ext keys fileId1, fileId2 and name give 2, and any
        // key that merely contains fileId is counted.
        return  signFlowExtMap.keySet().stream().filter(key->key.contains("fileId")).count();

    }

    private List<String> getDownloadUrl(String signTaskId, String contractNo, String openCorpId) {
        List<String> downloadUrl = new ArrayList<>(10);
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
        // With a count of 0 the loop never runs and an empty list is returned.
        long docCnt = getDocCount(contractNo);
        logger.info("getDownloadUrl docCnt={}", docCnt);
        // Document ids are sent as 1-based strings; a count of 2 requests "1" then "2", and the
        // URLs are added in that order.
        for (int idx = 1 ; idx <= docCnt; idx++) {
            String accessToken = FddServiceHelper.getAccessToken(openApiClient);
            GetOwnerDownloadUrlReq req = new GetOwnerDownloadUrlReq();
            req.setAccessToken(accessToken);
            req.setOwnerId(OpenId.getInstance("corp", openCorpId));
            req.setSignTaskId(signTaskId);
            req.setFileType("doc");
            req.setId(String.valueOf(idx));
            BaseRes<OwnerDownloadUrlRes> res = signTaskClient.getOwnerDownloadUrl(req);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            // The first unsuccessful response throws KDBizException, and the URLs already
            // collected are discarded.
            if (!res.isSuccess()) {
                throw new KDBizException("get getHandSignUrl error, " + res.getMsg());
            }
            logger.info("getDownloadUrl downloadUrl idx ={}", idx);
            downloadUrl.add(res.getData().getDownloadUrl());
        }
        return downloadUrl;
    }

    private String getOwnerOpenCorpId(SignReqParam signReqParam) {
        // spId from the provider config must be numeric, otherwise Long.parseLong throws
        // NumberFormatException.
        String spId = getConfig().getSpId();
        Long corporateId = signReqParam.getLawEntityId();
        logger.info("getOpenCorpId reqParams:spId={}  corporateId={}", spId, corporateId);
        return ESignAppCfgUtil.getOwnerOpenCorpId(Long.parseLong(spId), corporateId);
    }
}
