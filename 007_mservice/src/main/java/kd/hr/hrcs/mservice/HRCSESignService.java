/*
 * Routes contract e-signature requests to a provider and returns the provider's responses.
 * Operations either take a ready SignReqParam or, in the fiorg-based forms, first resolve a legal
 * entity through ESignConfigService, build a request from it and call the matching ...New method.
 * A missing legal entity ends in null or false with an error log. getESignSrvFactory picks the
 * provider factory from the sign configuration on the contract's flow record when there is one,
 * and otherwise uses the legal entity's online factory. When a status query reports signed, that
 * result is written back through SignFlowService.
 */
package kd.hr.hrcs.mservice;

import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContemplateService;
import kd.hr.hrcs.bussiness.service.esign.ESignConfigService;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.mservice.api.IHRCSEContractService;

/**
 * 电子签前端入口接口
 * 电子签实现类
 */
public class HRCSESignService implements IHRCSEContractService {

    private static final Log LOGGER = LogFactory.getLog(HRCSESignService.class);
    private SignFlowService signFlowService = new SignFlowService();

    /**
     * 发起电子合同签署会话<P>
     * <p>
     * 该方法利用数据包装类，封装合同参与人信息，向服务提供商发起签署请求，并获取签署会话和签署链接<P>
     *
     * @param signReqParam 数据包装类<P>
     * @return 该数据数据包装类封装了用户的签署链接<P>
     */
    public SignRespParam toSign(SignReqParam signReqParam) {
        // Passes a null contract number, so the factory is always the online one for the request's
        // legal entity and no flow record is read.
        InitiateSignTask signTaskService = getInitiateSignTask(signReqParam, null);
        return signTaskService.toSign(signReqParam);
    }

    /**
     * 获取合同的签署链接<P>
     *
     * @param contractNo   合同编号<P>
     * @param signReqParam 数据包装类<P>
     * @return 该数据数据包装类封装了签署链接<P>
     */
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        LOGGER.info("getHandSignUrl contractNo={}", contractNo);
        // The factory comes from the contract's flow record. The link is therefore served by the
        // provider that the contract's sign configuration names, or by the legal entity's online
        // provider when it has none.
        ObtainSignLink obtainSignLink = getESignSrvFactory(signReqParam, contractNo).getObtainSignLink();
        return obtainSignLink.getHandSignUrl(contractNo, signReqParam);
    }

    /**
     * 调用服务提供商印章授权接口,用印章对合同进行签署;
     *
     * @param templateTypeId 模板Id
     * @param contractNo     合同编号
     * @return 签署结果；找不到法务主体时返回 null
     */
    public SignRespParam sign(Long fiorg, Long templateTypeId, String contractNo) {
        LOGGER.info("sign fiorg={};tempId={};contractNo={}", fiorg, templateTypeId, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        // A fiorg with no configured legal entity falls through to an error log and a null result.
        // Otherwise a request holding fiorg and the legal entity is handed to signNew.
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return signNew(signReqParam, contractNo);
        }
        LOGGER.error("sign cann't find the lawEntityId.");
        return null;
    }

    /**
     * 调用服务提供商印章授权接口,用印章对合同进行签署;
     *
     * @param signReqParam 数据数据包装类
     * @param contractNo   合同编号
     * @return 签署结果
     */
    public SignRespParam signNew(SignReqParam signReqParam, String contractNo) {
        // Routing is by contractNo, so the corporate seal signing goes to the provider recorded
        // for that contract.
        CorpSignTask corpSignTask = getESignSrvFactory(signReqParam, contractNo).getCorpSignTask();
        return corpSignTask.sign(signReqParam, contractNo);
    }

    /**
     * 获取合同的预览地址和下载地址；
     *
     * @param contractNo 合同编号
     * @return 该数据数据包装类封装了合同的预览地址和下载地址；找不到法务主体时返回 null
     */
    @Override
    public SignRespParam getPrevAndDown(Long fiorg, String contractNo) {
        LOGGER.info("getPrevAndDown fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        // Uses the same resolution as sign: without a legal entity the result is null, and
        // otherwise getPrevAndDownNew handles the request.
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return getPrevAndDownNew(signReqParam, contractNo);
        }
        LOGGER.error("isUploadSignature cann't find the lawEntityId.");
        return null;
    }

    /**
     * 获取合同的预览地址和下载地址；
     *
     * @param signReqParam 签署请求参数
     * @param contractNo 合同编号
     * @return 该数据数据包装类封装了合同的预览地址和下载地址；
     */
    public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
        DownLoadSignFile downLoadSignFile = getESignSrvFactory(signReqParam, contractNo).getDownLoadSignFile();
        return downLoadSignFile.getPrevAndDown(signReqParam, contractNo);
    }

    /**
     * 合同撤销接口；
     *
     * @param contractNo 合同编号
     * @return 是否成功；找不到法务主体时返回 false
     */
    public boolean cancel(Long fiorg, String contractNo) {
        LOGGER.info("cancel fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        // A fiorg with no legal entity gives false rather than an exception, so callers cannot
        // tell that case from a failed cancellation.
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return cancelNew(signReqParam, contractNo);
        }
        LOGGER.error("isUploadSignature cann't find the lawEntityId.");
        return false;
    }

    /**
     * 合同撤销接口；
     *
     * @param signReqParam 签署请求参数
     * @param contractNo   合同编号
     * @return 是否成功；
     */
    public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
        CancelSignTask cancelSignTask = getESignSrvFactory(signReqParam, contractNo).getCancelSignTask();
        return cancelSignTask.cancel(signReqParam, contractNo);
    }

    /**
     * 已废弃：仅记录请求日志，始终返回 true。
     */
    @Deprecated
    public boolean authStatus(SignReqParam signReqParam) {
        printLog("authStatus", signReqParam);
        return true;
    }

    /**
     * 仅记录请求日志，返回 null。
     */
    public String getAuthStatus(SignReqParam signReqParam) {
        printLog("getAuthStatus", signReqParam);
        return null;
    }

    /**
     * 查询个人是否签署完成，签署完成时更新个人签署状态。
     */
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("signStatus contractNo={}", contractNo);
        printLog("signStatus", signReqParam);
        QuerySignTask querySignTask = getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.signStatus(signReqParam, contractNo);
        // Only a true result writes back: the person's sign status is set through a new
        // SignFlowService, and false leaves the stored status unchanged.
        if (isSign) {
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updatePerosnSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * Marks the flow record signed only when both personFlag and entryFlag end true. A row counts
     * as done when its status is signed or sign_rejected. An empty collection keeps its flag
     * false, so the status is left as it is.
     */
    private void updateContractSignStatus(DynamicObjectCollection personDynColl, DynamicObjectCollection entryDynColl, DynamicObject flowSignDyn) {
        boolean personFlag = false;
        boolean entryFlag = false;
        for (DynamicObject person : personDynColl) {
            if (!"signed".equals(person.getString("personsignstatus")) && !"sign_rejected".equals(person.getString("personsignstatus"))) {
                personFlag = false;
            } else {
                personFlag = true;
            }
        }
        for (DynamicObject entry : entryDynColl) {
            if (!"signed".equals(entry.getString("orgsignstatus")) && !"sign_rejected".equals(entry.getString("orgsignstatus"))) {
                entryFlag = false;
            } else {
                entryFlag = true;
            }
        }
        if (personFlag && entryFlag) {
            flowSignDyn.set("signstatus", "signed");
        }
        // The record is saved through the hrcs_signflow helper even when signstatus was not
        // changed.
        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        signFlowServiceHelper.updateOne(flowSignDyn);
    }

    /**
     * 查询合同是否签署完成。
     *
     * @param contractNo 合同编号
     * @return 是否签署完成；找不到法务主体时返回 false
     */
    public boolean contractSignStatus(Long fiorg, String contractNo) {
        LOGGER.info("signStatus fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        // Without a legal entity no query is made and false is returned, which is the same value
        // an unsigned contract gives.
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return contractSignStatusNew(signReqParam, contractNo);
        }
        LOGGER.error("contractSignStatus cann't find the lawEntityId.");
        return false;
    }

    /**
     * 查询合同是否签署完成，签署完成时更新合同签署状态。
     */
    public boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("contractSignStatus contractNo={}", contractNo);
        QuerySignTask querySignTask = getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.contractSignStatus(signReqParam, contractNo);
        // On a signed result the contract-level status is stored through SignFlowService.
        if (isSign) {
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updateContractSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * Picks the provider factory. For example, a null or empty contractNo, a contract with no flow
     * record, or one whose signconfig.id is 0 all give the online factory for the legal entity. A
     * flow record with signconfig.id 5 loads that app config and routes by its spId plus the legal
     * entity id as text.
     */
    private ESignSrvFactory getESignSrvFactory(SignReqParam signReqParam, String contractNo) {
        ESignSrvFactory eSignSrvFactory;
        if (HRStringUtils.isNotEmpty(contractNo)) {
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
            if (flowSignDyn == null || flowSignDyn.getLong("signconfig.id") == 0L) {
                eSignSrvFactory = ServiceRouter.getOnlineSrvFactory(signReqParam.getLawEntityId());
            } else {
                ESignAppInfo eSignAppInfo = ESignAppCfgUtil.getESignAppInfo(flowSignDyn.getLong("signconfig.id"));
                // String.valueOf turns a null legal entity id into the text "null" instead of
                // throwing.
                eSignSrvFactory = ServiceRouter.getSrvFactory(eSignAppInfo.getSpId(), String.valueOf(signReqParam.getLawEntityId()));
            }
        } else {
            eSignSrvFactory = ServiceRouter.getOnlineSrvFactory(signReqParam.getLawEntityId());
        }
        return eSignSrvFactory;
    }

    private InitiateSignTask getInitiateSignTask(SignReqParam signReqParam, String contractNo) {
        ESignSrvFactory eSignSrvFactory = getESignSrvFactory(signReqParam, contractNo);
        return eSignSrvFactory.getInitiateSignTask();
    }

    /**
     * 校验是否配置法务主体
     *
     * @param fiorg 财务组织Id
     * @return true:存在;false:不存在
     */
    public boolean contSubjectExists(Long fiorg) {
        LOGGER.info("contSubjectExists fiorg={}", fiorg);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        // Only the legal entity is resolved here; the existence check itself is made by
        // contSubjectExistsNew against the online app config.
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return contSubjectExistsNew(signReqParam);
        }
        LOGGER.error("contSubjectExists cann't find the lawEntityId.");
        return false;
    }

    /**
     * 校验是否配置法务主体
     *
     * @param signReqParam 请求参数
     * @return true:存在;false:不存在
     */
    public boolean contSubjectExistsNew(SignReqParam signReqParam) {
        try {
            // Returns true only when an online app config is found for the legal entity. Any
            // exception during the lookup is logged and reported as false.
            ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            return appInfo != null;
        } catch (Exception exp) {
            LOGGER.error("contSubjectExistsNew exp:" + exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
    }

    /**
     * 判断是否签署印章
     *
     * @param fiorg 财务组织Id
     * @return true:存在;false:不存在
     */
    public boolean isUploadSignature(Long fiorg) {
        LOGGER.info("isUploadSignature fiorg={}", fiorg);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return isUploadSignatureNew(signReqParam);
        }
        LOGGER.error("isUploadSignature cann't find the lawEntityId.");
        return false;
    }

    /**
     * 判断是否签署印章
     * 1.合同模板是否维护印章；
     * 2.是否存在法人章
     *
     * @param signReqParam 请求参数
     * @return true:存在;false:不存在
     */
    public boolean isUploadSignatureNew(SignReqParam signReqParam) {
        try {
            // The checks run in order: online app config, then the template's seal type, then a
            // legal seal. The first check that fails returns false.
            ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            if (appInfo == null) {
                return false;
            }
            DynamicObject contTplDyo = EContemplateService.queryEContplInfo(signReqParam.getTemplateId());
            // The provider id is parsed from spId as a long. A non-numeric spId throws
            // NumberFormatException, which the catch below turns into false.
            DynamicObject sealDyn = ESignCOSealMgrUtil.querySealBySealType(Long.parseLong(appInfo.getSpId()), signReqParam.getLawEntityId(), contTplDyo.getLong("sealtypeid.id"));
            // The template's seal fails if none is found, if its sealid is 0, or if the template's
            // corporateseal flag is false.
            if (sealDyn == null || sealDyn.getLong("sealid") == 0L || !contTplDyo.getBoolean("corporateseal")) {
                return false;
            }
            // For the legal-type seal only its existence matters; its sealid is not checked as the
            // template seal's was.
            sealDyn = ESignCOSealMgrUtil.querySealBySealType(Long.parseLong(appInfo.getSpId()), signReqParam.getLawEntityId(), ESignConstants.SEAL_TYPE_ID_LEGAL);
            return sealDyn != null;
        } catch (Exception exp) {
            LOGGER.error("isUploadSignatureNew exp:" + exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
    }

    private void printLog(String msg, SignReqParam signReqParam) {
        // fastjson builds the JSON from the request's readable properties before the personal
        // values are stripped from it.
        String reqMsg = JSON.toJSONString(signReqParam);
        // Removes the name, identity and mobile values from the serialized request so they are not
        // written to the log. An unset value is taken as empty, which removes nothing.
        reqMsg = reqMsg.replace(Objects.toString(signReqParam.getName(), ""), "").replace(Objects.toString(signReqParam.getIdentity(), ""), "").replace(Objects.toString(signReqParam.getMobile(), ""), "");
        // msg names the calling operation, so each log line can be traced back to it.
        LOGGER.info("{} signReqParam={}", msg, reqMsg);
    }

    /**
     * 基于多文件发起 电子合同签署会话<P>
     * <p>
     * 该方法封装多文件，向服务提供商发起签署请求，并获取签署会话和签署链接<P>
     *
     * @param signReqParam 数据包装类<P>
     * @return 该数据数据包装类封装了用户的签署链接<P>
     */
    public SignRespParam multFiletoSign(SignReqParam signReqParam) {
        // Routed like toSign with no contract number, but the provider is asked to start a signing
        // over several files.
        InitiateSignTask signTaskService = getInitiateSignTask(signReqParam, null);
        return signTaskService.multFileToSign(signReqParam);
    }

    /**
     * 作废合同
     */
    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        // Routing is by preContractNo, so the provider recorded for the contract being voided
        // handles the request.
        DisuseSignTask disuseSignTask = getESignSrvFactory(signReqParam, preContractNo).getDisuseSignTask();
        return disuseSignTask.abolish(preContractNo,signReqParam);
    }
}
