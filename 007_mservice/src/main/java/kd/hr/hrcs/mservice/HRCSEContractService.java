/*
 * Routes each electronic-contract request to one of two back ends: the cloud-sign services
 * (EContractSignApiService, UserAuthApiService, ContractSubjectService) or HRCSESignService for
 * the other providers. Calls that create a contract or concern a signer or subject without one
 * (upload, auth, subject and seal checks) choose by the online service-provider setting in
 * ESignSPMgrUtil. Calls on an existing contract choose by its number through
 * ESignConfigService.isKDCloudContractNo. The logger is the only state kept between calls; every
 * call builds fresh service objects. Requests carrying signer data are logged through printLog,
 * which strips the name, identity and mobile values.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.ContractSubjectService;
import kd.hr.hrcs.bussiness.service.econtract.EContractSignApiService;
import kd.hr.hrcs.bussiness.service.econtract.UserAuthApiService;
import kd.hr.hrcs.bussiness.service.esign.ESignConfigService;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.bussiness.util.ParamsUtil;
import kd.hr.hrcs.mservice.api.IHRCSEContractService;

/**
 * 	电子合同    服务
 * */
public class HRCSEContractService implements IHRCSEContractService {

	
	/**
	 * Only field of the class; each public method logs its key arguments through it before
	 * dispatching.
	 */
	private static final Log LOGGER = LogFactory.getLog(HRCSEContractService.class);
	/**
	 * 	 电子合同 - 上传合同
	 * @param signReqParam : 参照employeeinfo页面点击上传
	 * @return  contractNo signUrl
	 * */

	public SignRespParam toSign(SignReqParam signReqParam) {
		
		// Logged before the provider check, so both branches get the same scrubbed request in the
		// log.
		printLog("toSign",signReqParam);
		// An upload creates a new contract, so there is no contract number to route by; the
		// current online provider setting decides instead.
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {    //金蝶云签
			// Must run before the request is passed on, so that upLoadContract receives the
			// nameMd5Val read back on the next line.
			ParamsUtil.setSignReqParam(signReqParam);// 单线程添加 nameMd5Val
			LOGGER.info( "signReqParam nameMd5Val={}", signReqParam.getNameMd5Val());
			
			// The API service is bound to the financial organisation taken from the request
			// itself.
			EContractSignApiService service = new EContractSignApiService(signReqParam.getFiorg());
			return service.upLoadContract(signReqParam);
		} else {     // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			// Other providers get the request as it stands, without the nameMd5Val step.
			HRCSESignService signService = new HRCSESignService();
			return signService.toSign(signReqParam);
		}
		
	}
	
	/**
	 * 	从电子合同重新进行HR企业签署
	 * @param signReqParam : 参照employeeinfo页面点击上传
	 * @param contractNo:合同编号 
	 * @return  contractNo signUrl
	 * */

	public SignRespParam getHandSignUrl(String contractNo,SignReqParam signReqParam) {
		
		// Only the contract number is logged here; the request is logged later, and only on the
		// cloud-sign branch.
		LOGGER.info("getHandSignUrl contractNo={}", contractNo);
		ESignConfigService configService = new ESignConfigService();
		// Routing by contract number keeps an existing contract with the back end that matches its
		// number, whatever the current online setting is.
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			printLog("getHandSignUrl",signReqParam);
			
			ParamsUtil.setSignReqParam(signReqParam);// 单线程添加 nameMd5Val
			LOGGER.info( "signReqParam nameMd5Val={}", signReqParam.getNameMd5Val());
			
			EContractSignApiService service = new EContractSignApiService(signReqParam.getFiorg());
			// Reissues the company hand-sign step for the given contract and returns its response.
			return service.repeatToHandSign(contractNo,signReqParam);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.getHandSignUrl(contractNo,signReqParam);
		}
		
	}

	/**
	 * 	 企业签署
	 * @param fiorg : 财务组织
	 * @param templateTypeId:模板类型id
	 * @param contractNo：合同编号 
	 * @return SignRespParam contractNo 合同编号 signUrl 签署地址
	 * */

	public SignRespParam sign(Long fiorg, Long templateTypeId, String contractNo) {
		// Routed by contract number like every call on an existing contract.
		LOGGER.info("sign fiorg={};tempId={};contractNo={}", fiorg, templateTypeId, contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(fiorg);
			// Passes null as the template id; signNew is the variant that forwards
			// signReqParam.getTemplateId().
			return signService.companySign(fiorg, contractNo, null, templateTypeId);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.sign(fiorg, templateTypeId, contractNo);
		}
	}
	
	
	public SignRespParam signNew(SignReqParam signReqParam, String contractNo) {
		// signReqParam is dereferenced right away for logging, so a null request fails here before
		// any routing.
		LOGGER.info("signNew fiorg={};lowentitiyid={};tempId={};contractNo={}", signReqParam.getFiorg(), signReqParam.getLawEntityId(),signReqParam.getTemplateTypeId(), contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			
			EContractSignApiService signService = new EContractSignApiService(signReqParam.getFiorg());
			// Same company-sign call as sign, but with the template id from the request in place
			// of null.
			return signService.companySign(signReqParam.getFiorg(), contractNo, signReqParam.getTemplateId(), signReqParam.getTemplateTypeId());
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.signNew(signReqParam, contractNo);
		}
		
	}

	/**
	 * 	 查询预览和下载地址   主体
	 * @param fiorg : 财务组织
	 * @param contractNo：合同编号 
	 * @return SignRespParam contractNo 合同编号 signUrl 预览地址   fileUrl 下载地址
	 * */
	public SignRespParam getPrevAndDown(Long fiorg, String contractNo) {
		LOGGER.info("getPrevAndDown fiorg={};contractNo={}", fiorg, contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(fiorg);
			// Only the contract number identifies the document; fiorg serves only to construct the
			// service.
			return signService.contPrevOrDld(contractNo);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.getPrevAndDown(fiorg, contractNo);
		}
		
	}
	
	
	/**
	 * 	 查询预览和下载地址   主体
	 * @param signReqParam : 签署参数（财务组织、法律实体）
	 * @param contractNo：合同编号 
	 * @return SignRespParam contractNo 合同编号 signUrl 预览地址   fileUrl 下载地址
	 * */
	public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
		// The law entity id is logged, but on the cloud-sign branch only fiorg is used.
		LOGGER.info("getPrevAndDownNew fiorg={};lowentitiyid={};contractNo={}",signReqParam.getFiorg(), signReqParam.getLawEntityId(), contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(signReqParam.getFiorg());
			// Identical to the fiorg-only variant; only HRCSESignService receives the full
			// request.
			return signService.contPrevOrDld(contractNo);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.getPrevAndDownNew(signReqParam, contractNo);
		}
		
	}

	/**
	 * 	 作废合同  主体
	 * @param fiorg : 财务组织
	 * @param contractNo：合同编号 
	 * @return boolean 作废是否成功：false 请稍后重试  true ：作废成功
	 * */
	
	public boolean cancel(Long fiorg, String contractNo) {
		LOGGER.info("cancel fiorg={};contractNo={}", fiorg, contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(fiorg);
			// Returns the back end's result directly; per the method doc, false means the caller
			// should retry later.
			return signService.cancel(contractNo);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.cancel(fiorg, contractNo);
		}
		
	}
	
	/**
	 * 	 作废合同  主体
	 * @param signReqParam : 签署参数（财务组织、法律实体）
	 * @param contractNo：合同编号 
	 * @return boolean 作废是否成功：false 请稍后重试  true ：作废成功
	 * */
	
	public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
		LOGGER.info("cancelNew fiorg={};lowentitiyid={};contractNo={}", signReqParam.getFiorg(), signReqParam.getLawEntityId(),contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(signReqParam.getFiorg());
			// As in cancel, the cloud-sign path needs only the contract number.
			return signService.cancel(contractNo);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.cancelNew(signReqParam, contractNo);
		}
		
	}

	/**
	 * 	 查询用户认证状态
	 * @param signReqParam : 身份证、手机号、姓名
	 * @return boolean 是否认证：false 未认证  true ：已认证
	 * */
	@Deprecated
	public boolean authStatus(SignReqParam signReqParam) {
		
		// Auth queries have no contract number, so routing below uses the online provider setting.
		printLog("authStatus",signReqParam);
		
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {   //金蝶云签合同
			
			ParamsUtil.setSignReqParam(signReqParam);// 单线程添加 nameMd5Val
			
			LOGGER.info( "signReqParam nameMd5Val={}", signReqParam.getNameMd5Val());
			
			UserAuthApiService apiService = new UserAuthApiService(signReqParam.getFiorg());
			// Boolean form of the auth query; getAuthStatus returns the result as a string
			// instead.
			return apiService.queryAuthResult(signReqParam);
			
		} else {  // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.authStatus(signReqParam);
		}
		
		
	}
	
	/**
	 * 	 查询用户认证状态  校验方法
	 * @param signReqParam : 身份证、手机号、姓名
	 * @return 认证结果
	 * */
	public String getAuthStatus(SignReqParam signReqParam) {
		
		printLog("getAuthStatus",signReqParam);
		
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {   //金蝶云签合同
			
			ParamsUtil.setSignReqParam(signReqParam);// 单线程添加 nameMd5Val
			
			LOGGER.info( "signReqParam nameMd5Val={}", signReqParam.getNameMd5Val());
			
			UserAuthApiService apiService = new UserAuthApiService(signReqParam.getFiorg());
			// Same routing and nameMd5Val preparation as authStatus, but returns the back end's
			// string result.
			return apiService.getAuthResult(signReqParam);
			
		} else {  // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.getAuthStatus(signReqParam);
		}
		
		
	}
	
	
	/**
	 * 	 查询用户签署状态
	 * @param signReqParam : 签署人信息
	 * @param contractNo：合同编号
	 * @return boolean 是否已经签署：true 已经签署  false ：没有签署
	 * */
	public boolean signStatus(SignReqParam signReqParam, String contractNo) {
		LOGGER.info("signStatus contractNo={}", contractNo);
		// Both the contract number and the scrubbed signer request are logged.
		printLog("signStatus",signReqParam);
	
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			
			ParamsUtil.setSignReqParam(signReqParam);// 单线程添加 nameMd5Val
			
			LOGGER.info( "signReqParam nameMd5Val={}", signReqParam.getNameMd5Val());
			
			EContractSignApiService signService = new EContractSignApiService(signReqParam.getFiorg());
			// The two-argument querySignStatus checks one signer's status; contractSignStatus
			// calls the one-argument form for the company side.
			return signService.querySignStatus(contractNo, signReqParam);
			
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.signStatus(signReqParam, contractNo);
		}
		
		
	}
	
	
	/**
	 * 	 查询主体企业签署状态
	 * @param fiorg : 财务组织
	 * @param contractNo：合同编号 
	 * @return boolean 是否已经签署：false 没签署  true ：已签署
	 * */
	public boolean contractSignStatus(Long fiorg, String contractNo) {
		LOGGER.info("contractSignStatus fiorg={};contractNo={}", fiorg, contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(fiorg);
			// One-argument form: company signing status for the whole contract.
			return signService.querySignStatus(contractNo);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.contractSignStatus(fiorg, contractNo);
		}
		
	}
	
	
	/**
	 * 	 查询主体企业签署状态
	 * @param signReqParam : 签署参数（财务组织、法律实体）
	 * @param contractNo：合同编号 
	 * @return boolean 是否已经签署：false 没签署  true ：已签署
	 * */
	public boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo) {
		LOGGER.info("contractSignStatusNew fiorg={};lowentitiyid={};contractNo={}", signReqParam.getFiorg(), signReqParam.getLawEntityId(), contractNo);
		ESignConfigService configService = new ESignConfigService();
		if(configService.isKDCloudContractNo(contractNo)) {   //金蝶云签合同
			EContractSignApiService signService = new EContractSignApiService(signReqParam.getFiorg());
			// Same query as contractSignStatus; the law entity id is only passed on the other
			// branch.
			return signService.querySignStatus(contractNo);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.contractSignStatusNew(signReqParam, contractNo);
		}
		
	}

	/**
	 * 	 查询主体是否上传匹配用证书 
	 * @param fiorg : 财务组织
	 * @return boolean 是否存在  ture ：存在    false ;不存在
	 * */
	
	public boolean contSubjectExists(Long fiorg) {
		LOGGER.info("contSubjectExists fiorg={}", fiorg);
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {    //金蝶云签
			// Static check keyed by financial organisation alone; no API service object is built.
			return ContractSubjectService.fiorgExists(fiorg);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.contSubjectExists(fiorg);
		}
		
	}
	
	
	/**
	 * 	 查询主体是否上传匹配用证书 
	 * @param signReqParam : 签署参数（财务组织、法律实体）
	 * @return boolean 是否存在  ture ：存在    false ;不存在
	 * */
	
	public boolean contSubjectExistsNew(SignReqParam signReqParam) {
		LOGGER.info("contSubjectExistsNew fiorg={};lowentitiyid={}", signReqParam.getFiorg(), signReqParam.getLawEntityId());
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {    //金蝶云签
			// The cloud-sign check uses only the financial organisation from the request.
			return ContractSubjectService.fiorgExists(signReqParam.getFiorg());
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.contSubjectExistsNew(signReqParam);
		}
		
	}
	
	
	/**
	 * 	 查询主体是否上传企业专属章 
	 * @param fiorg : 财务组织
	 * @return boolean 是否上传  ture ：上传了    false ;未上传
	 * */
	
	public boolean isUploadSignature(Long fiorg) {
		LOGGER.info("isUploadSignature fiorg={}", fiorg);
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {    //金蝶云签
			// Static lookup on ContractSubjectService, keyed by fiorg.
			return ContractSubjectService.isUploadSignature(fiorg);
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.isUploadSignature(fiorg);
		}
		
	}
	
	
	/**
	 * 	 查询主体是否上传企业专属章 
	 * @param signReqParam : 签署参数（财务组织、法律实体）
	 * @return boolean 是否上传  ture ：上传了    false ;未上传
	 * */
	
	public boolean isUploadSignatureNew(SignReqParam signReqParam) {
		LOGGER.info("isUploadSignatureNew fiorg={};lowentitiyid={}", signReqParam.getFiorg(), signReqParam.getLawEntityId());
		if(ESignSPMgrUtil.onlineSPIsFddCloud()) {    //金蝶云签
			// As in contSubjectExistsNew, only fiorg from the request reaches the cloud-sign
			// check.
			return ContractSubjectService.isUploadSignature(signReqParam.getFiorg());
		} else {   // 法大大、CA互签后续 若有扩展分别在下面的服务类中实现
			HRCSESignService signService = new HRCSESignService();
			return signService.isUploadSignatureNew(signReqParam);
		}
		
	}
	
	// 打印请求参数，去掉姓名、证件号、手机号
	private void printLog(String msg,SignReqParam signReqParam) {
		// The whole request is serialised first, then the sensitive values are cut out of the
		// resulting text; a null request skips the scrubbing.
		String reqMsg = JSON.toJSONString(signReqParam);
		
		if (signReqParam != null) {
			// Removal is a plain substring replace across the whole JSON, so every occurrence
			// goes. For example, name "abc" turns "name":"abc" into "name":"", and any other field
			// containing "abc" loses it too.
			reqMsg = removeValue(reqMsg, signReqParam.getName());
			reqMsg = removeValue(reqMsg, signReqParam.getIdentity());
			reqMsg = removeValue(reqMsg, signReqParam.getMobile());
		}
		
		LOGGER.info( "{} signReqParam={}",msg,reqMsg);
	}

	private static String removeValue(String text, String value) {
		// Values HRStringUtils reports as empty leave the text unchanged, so a missing name,
		// identity or mobile skips its replace call.
		return HRStringUtils.isEmpty(value) ? text : text.replace(value, "");
	}

	/**
	 * Unlike the other methods, the check is inverted: non-cloud contracts are handled here, and
	 * cloud-sign contracts fall through to the interface default.
	 */
	@Override
	public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
		// 法大大合同延用CA逻辑，云签使用新逻辑
		LOGGER.info( "abolish fiorg={};lowentitiyid={};preContractNo={}",signReqParam.getFiorg(), signReqParam.getLawEntityId(), preContractNo);
		ESignConfigService configService = new ESignConfigService();
		if(!configService.isKDCloudContractNo(preContractNo)) {
			HRCSESignService signService = new HRCSESignService();
			return signService.abolish(preContractNo, signReqParam);
		}
		
		// Delegates to the default abolish declared in IHRCSEContractService.
		return IHRCSEContractService.super.abolish(preContractNo,signReqParam);
	}

	public boolean isKDCloudSign(String contractNo) {

		LOGGER.info( "isKDCloudSign contractNo={};",contractNo);

		// Built before the empty check but used only when a contract number is present.
		ESignConfigService configService = new ESignConfigService();
		// 合同编号为空时，使用系统参数判断
		if(HRStringUtils.isEmpty(contractNo)){
			return ESignSPMgrUtil.onlineSPIsFddCloud();
		}
		// Otherwise the contract number decides, as in every method that routes by contract
		// number.
		return configService.isKDCloudContractNo(contractNo);
	}
}
