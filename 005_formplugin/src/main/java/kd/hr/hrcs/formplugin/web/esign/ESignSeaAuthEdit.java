/*
 * Backs the edit form for electronic-signature seal authorizations. When a new record is created,
 * it fills in a random code and name, plus the signing provider and authorizing company taken from
 * the caller's parameters. The save operation is intercepted in beforeDoOperation. It loads the
 * chosen seals and lets them through only if they all belong to one app and company pair. It then
 * checks earlier authorization records, locally and through the provider's remote check, and stops
 * with messages if any seal is already authorized. Otherwise it requests a free-sign authorization
 * URL, stores new pending records, opens the URL and closes the form. afterDoOperation reacts only
 * to a successful save: it clears the business-rule cache and returns empty data to the parent.
 */
package kd.hr.hrcs.formplugin.web.esign;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignSealAuthEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOAuthUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 电子签名-印章授权编辑表单插件
 *
 */
public class ESignSeaAuthEdit extends HRDataBaseEdit implements ESignSealAuthEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignSeaAuthEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A 32-character hex UUID with the dashes removed is written to both number and name, so
        // each new record gets a distinct code and name without any user input.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        getModel().setValue("number", uuid);
        getModel().setValue("name", uuid);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long spId = (Long)formShowParameter.getCustomParam("spId");
        // spId is an optional custom parameter; when it is missing, esignsp is left unset.
        if (ObjectUtils.isNotEmpty(spId)) {
            getModel().setValue("esignsp", spId);
        }
        String corporateNumber = (String)formShowParameter.getCustomParam("corporateNumber");
        String appNumber = (String)formShowParameter.getCustomParam("appNumber");
        // If a corporate authorization record exists for this corporate number and app, the
        // company comes from that record's app; otherwise it is looked up directly from the
        // corporate number.
        DynamicObject coAuthDyn = ESignCOAuthUtil.getCOAuthDyn(corporateNumber, appNumber);
        if (ObjectUtils.isEmpty(coAuthDyn)) {
            Long corporateId = ESignCOSealMgrUtil.getCorporateId(corporateNumber);
            getModel().setValue("authcompany", corporateId);
        } else {
            getModel().setValue("authcompany", coAuthDyn.get("authapp.corporate.id"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clears the changed flag so that the values set in afterCreateNewData are not treated as
        // unsaved user edits when the form closes.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate)args.getSource();
        // 该授权是直接跳转出去的
        switch (fo.getOperateKey()) {
            case "save":
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Long spId = (Long)formShowParameter.getCustomParam("spId");
                DynamicObject authCompanyDyn = (DynamicObject)getModel().getValue("authcompany");
                // Precondition: authcompany must already hold a value, normally the one set in
                // afterCreateNewData; the main corporate id comes from its primary key.
                Long mainCorpId = (Long)authCompanyDyn.getPkValue();
                // The service factory is chosen by provider and main company, and its
                // cross-corporate auth service is used both for the business id and for the URL
                // request.
                BaseESignSrvFactory baseESignSrvFactory = ServiceRouter.getSrvFactory(spId, mainCorpId);
                AcrossCorporateAuth acrossCorporateAuth = baseESignSrvFactory.getAcrossCorporateAuth();
                JSONArray customParam = (JSONArray)formShowParameter.getCustomParam("sealIds");
                // 授权获取页面选择的印章信息
                Set<Object> sealPkIds = new HashSet<>(customParam);
                // 其他检查信息
                Map<String, String> otherCheckDatas = new HashMap<>(sealPkIds.size());
                // 印章按数据库应用ID和数据库企业ID分组
                Table<String, String, Set<Object>> dataTable = HashBasedTable.create();
                DynamicObject[] eSignCoSealDyns = ESignDBServiceUtil.eSignCOSealService.loadDynamicObjectArray(sealPkIds.toArray());
                // Groups the seal identifiers by app id (row) and corporate id (column). For
                // example, seals A and B of app 10/corp 20 plus seal C of app 10/corp 30 give two
                // cells, and the save is rejected below.
                for (DynamicObject coSealDyn : eSignCoSealDyns) {
                    String corporateId = coSealDyn.getString("corporate_id");
                    String appId = coSealDyn.getString("esignapp_id");
                    // A new set is created only for the first seal in a cell; putting it back
                    // again for later seals just replaces the cell with the same set.
                    Set<Object> sealIds = dataTable.get(appId, corporateId);
                    if (CollectionUtils.isEmpty(sealIds)) {
                        sealIds = new HashSet<>(8);
                    }
                    Object sealId = coSealDyn.get("sealid");
                    sealIds.add(sealId);
                    dataTable.put(appId, corporateId, sealIds);
                    // Maps the seal identifier to the seal number, so error messages can name the
                    // seal.
                    otherCheckDatas.put(String.valueOf(sealId), coSealDyn.getString("number"));
                }
                // 一次只能选一个企业
                Set<Table.Cell<String, String, Set<Object>>> cells = dataTable.cellSet();
                if (cells.size() > 1) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("只支持选择一个企业授权，请重新选择。",
                            HrcsFormpluginRes.ESignSeaAuthEdit_1.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 错误提示信息
                List<String> errMsg = new ArrayList<>(sealPkIds.size());
                ORM orm = ORM.create();
                // One id is reserved per loaded seal, in the same order as eSignCoSealDyns, so
                // pkIds[i] belongs to seal i; ids for skipped seals go unused.
                long[] pkIds = orm.genLongIds("hrcs_esignsealauth", eSignCoSealDyns.length);
                // keys：印章标识-》值： 授权记录主键ID
                Map<String, Long> sealIdMappingPkId = new HashMap<>(6);
                // Runs at most once because of the check above; if no seals were loaded there are
                // no cells, and the save is simply cancelled at the end.
                for (Table.Cell<String, String, Set<Object>> cell : cells) {
                    Set<String> rpcCheckSealIds = new HashSet<>(sealPkIds.size());
                    Set<Object> sealIds = cell.getValue();
                    // The column key is the corporate id in string form; the row key (app id) is
                    // not needed here.
                    Long corporateId = Long.valueOf(cell.getColumnKey());
                    String openCorpId = ESignAppCfgUtil.getOwnerOpenCorpId(spId, corporateId);
                    String businessId = acrossCorporateAuth.getCurBusinessId();
                    // Earlier authorization records for this company pair, keyed the same way as
                    // freeSignInfoKey below.
                    Map<String, DynamicObject> dbFreeSignInfos =
                        ESignCOSealMgrUtil.getAuthAllSeals(spId, corporateId, mainCorpId, openCorpId, businessId);
                    // 数据库存在授权记录，逐个判断：
                    boolean isExistAuthedSeals = false;
                    Set<String> dbFreeSignInfoKeys = new HashSet<>(0);
                    if (MapUtils.isNotEmpty(dbFreeSignInfos)) {
                        isExistAuthedSeals = true;
                        dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
                    }
                    long currUserId = RequestContext.get().getCurrUserId();
                    DynamicObjectCollection addDyns = new DynamicObjectCollection();
                    // Walks every loaded seal; with a single cell these are exactly the seals in
                    // sealIds.
                    for (int i = 0; i < eSignCoSealDyns.length; i++) {
                        DynamicObject dynamicObject = eSignCoSealDyns[i];
                        String sealId = dynamicObject.getString("sealid");
                        if (isExistAuthedSeals) {
                            // 印章标识映射到印章记录主键ID
                            sealIdMappingPkId.put(sealId, dynamicObject.getLong("id"));

                            // openCorpId + sealId + businessId 构成唯一键
                            String freeSignInfoKey = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId, businessId);
                            // A seal with an existing record never gets a new record. Status 0 is
                            // skipped. Status 1 is an error if still valid and is rechecked
                            // remotely if expired. Status 2 is rechecked. Any other status is just
                            // skipped.
                            if (dbFreeSignInfoKeys.contains(freeSignInfoKey)) {
                                DynamicObject authedSealDyn = dbFreeSignInfos.get(freeSignInfoKey);
                                String authStatus = authedSealDyn.getString("authstatus");
                                // 状态为0的已有记录，跳过
                                if ("0".equals(authStatus)) {
                                    continue;
                                } else if ("1".equals(authStatus)) {
                                    // 授权仍在有效期内，无需调后台接口，给提示
                                    Date endDate = authedSealDyn.getDate("endtime");
                                    // The check uses >= 0, so an end time exactly equal to now
                                    // still counts as valid and gives the "already authorized"
                                    // message.
                                    if ((endDate.getTime() - new Date().getTime()) >= 0) {
                                        errMsg.add(String.format(
                                            ResManager.loadKDString("%1$s：当前选择的印章已授权自动签署，无需重复授权。",
                                                HrcsFormpluginRes.ESignSeaAuthEdit_2.resId(), "hrmp-hrcs-business",
                                                new Object[0]),
                                            otherCheckDatas.get(sealId)));
                                        continue;
                                    }
                                    rpcCheckSealIds.add(sealId);
                                } else if ("2".equals(authStatus)) {
                                    // 授权异常，需调接口检查
                                    rpcCheckSealIds.add(sealId);
                                }
                                continue;
                            }
                        }
                        // New records are built only while no error has been collected; once an
                        // error exists the save is cancelled below anyway.
                        if (!CollectionUtils.isNotEmpty(errMsg)) {
                            DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.generateEmptyDynamicObject();
                            long pkId = pkIds[i];
                            dyn.set("id", pkId);
                            dyn.set("esignsp", spId);
                            dyn.set("authcompany", mainCorpId);
                            dyn.set("seal", dynamicObject.get("id"));
                            // The new record starts with auth status 0, the same value that is
                            // skipped on a later save of the same seal.
                            dyn.set("auttype", "1");
                            dyn.set("authrange", "1");
                            dyn.set("authstatus", "0");
                            dyn.set("enable", "1");
                            dyn.set("creator", currUserId);
                            dyn.set("createtime", TimeServiceHelper.now());
                            sealIdMappingPkId.put(sealId, pkId);
                            addDyns.add(dyn);
                        }
                    }
                    // 不能直接返回接口时，调接口
                    if (CollectionUtils.isNotEmpty(rpcCheckSealIds)) {
                        CorporateSealQuery corporateSealQuery = baseESignSrvFactory.getCorporateSealQuery();
                        // 反馈的是有授权记录，已自动签署的印章
                        Set<String> errSealIds = SealUtil.checkCOSealAuth(spId, mainCorpId, rpcCheckSealIds, corporateId,
                            openCorpId, corporateSealQuery, true);
                        if (CollectionUtils.isNotEmpty(errSealIds)) {
                            for (String errSealId : errSealIds) {
                                errMsg.add(String.format(
                                    ResManager.loadKDString("%1$s：当前选择的印章已授权自动签署，无需重复授权。",
                                        HrcsFormpluginRes.ESignSeaAuthEdit_2.resId(), "hrmp-hrcs-business",
                                        new Object[0]),
                                    otherCheckDatas.get(errSealId)));
                            }
                        }
                    }
                    // Any error stops the save before the URL is requested or anything is written,
                    // and all messages are shown together, one per line.
                    if (CollectionUtils.isNotEmpty(errMsg)) {
                        getView().showMessage(
                            ResManager.loadKDString("印章授权失败", HrcsFormpluginRes.ESignSeaAuthEdit_3.resId(),
                                "hrmp-hrcs-business", new Object[0]),
                            Joiner.on("\r\n").join(errMsg), MessageTypes.Default);
                        args.setCancel(true);
                        return;
                    }
                    // The request carries every seal identifier in the group, including skipped
                    // and rechecked ones, together with the identifier-to-id mapping built above.
                    SealAuthInfo sealAuthInfo = new SealAuthInfo(openCorpId, sealIds);
                    sealAuthInfo.setSealIdMappingPkId(sealIdMappingPkId);
                    ResponseData sealFreeSignUrlResponseData = acrossCorporateAuth.getSealFreeSignUrl(sealAuthInfo);
                    // On failure the exception is thrown before the save below, so no pending
                    // records are stored.
                    if (ResponseUtil.invokeFail(sealFreeSignUrlResponseData)) {
                        LOGGER.warn("AcrossCorporateAuth().getSealFreeSignUrl({}, \"\") fail", sealIds);
                        throw new KDBizException(sealFreeSignUrlResponseData.getMsg());
                    }
                    // Records are stored only after the URL was obtained; clearing the changed
                    // flag keeps the close from prompting about unsaved data.
                    ESignDBServiceUtil.eSignSealAuthService.save(addDyns);
                    getModel().setDataChanged(false);
                    // 跳转印章的页面
                    getView().openUrl((String)sealFreeSignUrlResponseData.getData());
                    getView().close();
                }
                // The standard save is always cancelled here; persistence is handled only by the
                // service save above.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Reacts only to a Save operation with key "save" whose result is present and successful.
        if (formOperate instanceof Save) {
            if (StringUtils.equals("save", formOperate.getOperateKey())) {
                if (args.getOperationResult() == null) {
                    return;
                }
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                OpBizRuleSetServiceHelper.clearCache();
                // 返回数据，以便在关闭的回调函数(afterClosedCallback)里获取
                Map<String, Object> returnData = new HashMap<>(0);
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }
}
