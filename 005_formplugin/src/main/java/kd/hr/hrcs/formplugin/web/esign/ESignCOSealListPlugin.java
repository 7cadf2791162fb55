/*
 * Backs the corporate seal list of an e-signature service provider, reading the current provider,
 * application number and corporate number from the parent view's model. setFilter limits the rows
 * to that provider and to either the chosen corporate or every corporate returned for the provider
 * and application. beforeDoOperation takes over "new", "barsealauth" and "barsynfromsp": it opens
 * modal forms, checks seals locally and against the provider before authorization, or pulls seal
 * lists from the provider into the database. Both modal forms return through the
 * CLOSECALLBACK_SAVE action, which refreshes the list. afterDoOperation removes duplicate success
 * keys, and packageData fills the authorization count column.
 */
package kd.hr.hrcs.formplugin.web.esign;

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
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOAuthUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 电子签-印章管理
 *
 */
public class ESignCOSealListPlugin extends HRDataBaseList implements BeforeFilterF7SelectListener, ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignCOSealListPlugin.class);

    /**
     * Action id shared by the seal form and the seal authorization form; closedCallBack refreshes
     * the list only for this id.
     */
    String CLOSECALLBACK_SAVE = "closeCallBack_save";

    /**
     * Key of the dynamic text column whose value packageData computes for each row from the row's
     * seal id.
     */
    String LIST_DYN_TEXT_AUTHNUM = "sealauthnum";

    /**
     * Listens for F7 selection in the filter container and for clicks on btnsave and btncancel,
     * which click handles by closing the view.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
        this.addClickListeners("btnsave", "btncancel");
    }

    /**
     * Gets F7 selection events from the filter container and leaves them unchanged.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    }

    /**
     * Narrows the list query to the parent view's provider and corporate scope on top of the
     * filters the superclass builds.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> qFilters = setFilterEvent.getQFilters();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only an explicit Boolean.TRUE clears the current selection; a missing parameter or false
        // keeps it.
        Boolean noSelect = (Boolean) formShowParameter.getCustomParam("noSelect");
        if(Boolean.TRUE.equals(noSelect)){
            BillList billList = this.getView().getControl("billlistap");
            billList.clearSelection();
        }
        // These three parent model values are read again in beforeDoOperation, so the list and its
        // operations share one scope.
        IDataModel parentModel = this.getView().getParentView().getModel();
        String curAppNumber = (String) parentModel.getValue("curappnumber");
        String curCorpNumber = (String) parentModel.getValue("curcorpnumber");

        DynamicObject spDyn = (DynamicObject) parentModel.getValue("esignsp");
        // The parent model must hold a provider here, because its id is read without a null check
        // and every query filters on it.
        long spId = spDyn.getLong("id");
        qFilters.add(new QFilter("esignsp", "=", spId));

        // With a corporate chosen, only that corporate's seals are listed. Otherwise all corporate
        // numbers for the provider and application are used, for example {"C01","C02"} gives an
        // "in" filter. An empty set adds no corporate filter, so only the provider filter applies.
        if(StringUtils.isNotBlank(curCorpNumber)){
            qFilters.add(new QFilter("corporate.number", "=", curCorpNumber));
        }else{
            Pair<String, Set<String>> corpNumberPairs = ESignCOSealMgrUtil.getCorporateNumbers(spId, curAppNumber);
            Set<String> corpNumbers = corpNumberPairs.getRight();
            if(CollectionUtils.isNotEmpty(corpNumbers)){
                qFilters.add(new QFilter("corporate.number", "in", corpNumbers));
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The focused row's key is the seal that was clicked, and it is passed on to open that
        // seal for editing.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = list.getFocusRowPkId();
        // Only the number column is handled; hyperlinks in other columns keep their default
        // behavior.
        if ("number".equals(args.getFieldName())){
            // Cancelling the default hyperlink action means only the modal edit form opens.
            args.setCancel(true);
            showESignCOSeal(pkId);
        }
    }


    /**
     * Cases that fall through to break let the standard operation run; the custom cases cancel it
     * and do their own work.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        String curAppNumber = (String) parentModel.getValue("curappnumber");
        String curCorpNumber = (String) parentModel.getValue("curcorpnumber");

        DynamicObject spDyn = (DynamicObject) parentModel.getValue("esignsp");
        long spId = spDyn.getLong("id");

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "new":
                //判断是否选择了企业
                args.setCancel(true);
                // checkCorporateNumber does not cancel by itself, so the cancel set just above is
                // what stops the standard "new".
                if(checkCorporateNumber(args, curCorpNumber)) return;
                // Opens an empty seal form prefilled with the provider, corporate and application
                // scope.
                showESignCOSeal(spId, curCorpNumber, curAppNumber);
                break;
            // Enable and disable run as standard operations; their success keys are de-duplicated
            // later in afterDoOperation.
            case "disable":
            case "enable":
                break;
            case "barsealauth":
                //判断是否选择了企业
                args.setCancel(true);
                if(checkCorporateNumber(args, curCorpNumber)) return;
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // With no rows selected the operation stays cancelled and no message is shown.
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    return;
                }
                // The three collections are sized to the selection because each one holds at most
                // one entry per selected row.
                int dataSize = listSelectedData.size();
                List<Object> otherCheckIds = new ArrayList<>(dataSize);
                Map<String, String> otherCheckDatas = new HashMap<>(dataSize);
                List<String> errMsg = new ArrayList<>(dataSize);
                //自定义校验
                List<Object> pkValues = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                QFilter idsQFilter = HRQFilterHelper.buildIn("id", pkValues);
                // Reads only the fields the local checks need, with the raw stored values, so
                // status codes compare as strings such as "0".
                DynamicObjectCollection dyns = ESignDBServiceUtil.eSignCOSealService
                        .queryOriginalCollection("id, number, sealid, thirdauditstatus, enable",
                        new QFilter[]{idsQFilter});
                for (DynamicObject dyn : dyns) {
                    String number = dyn.getString("number");
                    String enable = dyn.getString("enable");
                    String sealId = dyn.getString("sealid");
                    String thirdAuditStatus = dyn.getString("thirdauditstatus");
                    //0-待审核 1-审核通过 2-审核不通过
                    if ("0".equals(thirdAuditStatus)) {
                        // When ESignSPMgrUtil.isFdd is true for this provider, the pending message
                        // also gives the provider's review hours. In both branches the seal is
                        // skipped and gets no remote check.
                        if (ESignSPMgrUtil.isFdd(spDyn.getLong("id"))) {
                            errMsg.add(String.format(ResManager.loadKDString("%1$s：当前印章在%2$s还未审核通过，请确保审核通过并印章ID回写成功后再进行印章授权（法大大印章审核时间：工作日9:00~12:00、13:30~18:30）。",
                                    HrcsFormpluginRes.ESignCOSealListPlugin_6.resId(), "hrmp-hrcs-business"), number, spDyn.getString("name")));
                            continue;
                        }
                        errMsg.add(String.format(ResManager.loadKDString("%1$s：当前印章在%2$s还未审核通过，仅审核通过的允许印章授权。",
                                HrcsFormpluginRes.ESignCOSealListPlugin_7.resId(), "hrmp-hrcs-business"), number, spDyn.getString("name")));
                        continue;
                    }
                    // A seal the provider rejected is reported and skipped, and so is one that is
                    // not enabled.
                    if ("2".equals(thirdAuditStatus)) {
                        //   当前印章{0}在{1}审核不通过，仅审核通过的允许印章授权。
                        errMsg.add(String.format(ResManager.loadKDString("%1$s：当前印章在%2$s审核不通过，仅审核通过的允许印章授权。",
                                HrcsFormpluginRes.ESignCOSealListPlugin_8.resId(), "hrmp-hrcs-business"), number, spDyn.getString("name")));
                        continue;
                    }
                    //启用状态（0-未启用，1-启用），未启用不允许
                    if ("0".equals(enable)) {
                        //当前印章未启用，仅启用状态的允许印章授权。
                        errMsg.add(String.format(ResManager.loadKDString("%1$s：当前印章未启用，仅启用状态的允许印章授权。",
                                HrcsFormpluginRes.ESignCOSealListPlugin_9.resId(), "hrmp-hrcs-business"), number));
                        continue;

                    }
                    // Only seals that passed every local check reach here. Keying by sealid lets
                    // remote errors be shown with the seal number. For example, three selected
                    // seals where one is pending and one is disabled leave a single entry.
                    otherCheckDatas.put(sealId, number);
                    otherCheckIds.add(dyn.get("id"));
                }
                // The remote check runs only when at least one seal passed the local checks.
                if (MapUtils.isNotEmpty(otherCheckDatas) ) {
                    //远程自定义校验结果
                    checkAUthCOSeal(spId, curCorpNumber, curAppNumber, otherCheckIds, errMsg, otherCheckDatas);
                }
                // Any error, local or remote, stops the whole authorization. All messages are
                // shown together, one per line, and the form does not open even for seals that
                // passed.
                if (CollectionUtils.isNotEmpty(errMsg)) {
                    this.getView().showMessage(ResManager.loadKDString("印章授权失败", HrcsFormpluginRes.ESignCOSealListPlugin_10.resId(), "hrmp-hrcs-business"),Joiner.on("\r\n").join(errMsg),MessageTypes.Default);
                    return;
                }
                // This point is reached only when no row produced an error, so every selected key
                // is handed to the authorization form.
                showESignSealAuth(spId, curCorpNumber, curAppNumber, pkValues);
                break;
            // These operations run as standard operations with no extra checks here.
            case "unsubmit":
            case "unaudit":
            case "submit":
            case "audit":
            case "refresh":
                break;
            case "barsynfromsp":
                // Syncing needs at least a corporate or an application; when both are blank the
                // operation is cancelled with a tip.
                if(checkCorporateNumberOrAppNumber(args, curCorpNumber, curAppNumber)) return;

                boolean synFlag = false;
                // Without a chosen corporate, each corporate of the application is synced. The
                // pair's left value, the main corporate, routes the provider calls, and blank
                // means the scope cannot be resolved.
                if(StringUtils.isBlank(curCorpNumber)){
                    Pair<String, Set<String>> corpNumberPairs = ESignCOSealMgrUtil.getCorporateNumbers(spId, curAppNumber);
                    String mainCorpNumber = corpNumberPairs.getLeft();
                    if(StringUtils.isBlank(mainCorpNumber)){
                        LOGGER.warn("未查询到相关数据 spId={} corporateNumber={}", spId, curCorpNumber);
                        this.getView().showTipNotification(ResManager.loadKDString("数据错误，请联系管理员。",
                                HrcsFormpluginRes.ESignCOSealListPlugin_1.resId(), "hrmp-hrcs-formplugin"));
                        return;
                    }
                    // Every corporate is tried, and synFlag turns true if any sync reports data. A
                    // failed seal list query throws out of synFromSp and ends the loop.
                    for(String corpNumber : corpNumberPairs.getRight()){
                        boolean flag = synFromSp(args, spId, curAppNumber,  mainCorpNumber, corpNumber);
                        if(flag){
                            synFlag = true;
                        }
                    }
                }else{
                    // With a corporate chosen, the main corporate is the one configured for the
                    // application, and only the chosen corporate is synced.
                    synFlag = synFromSp(args, spId, curAppNumber,
                            ESignAppCfgUtil.getCorporateNumber(curAppNumber), curCorpNumber);
                }
                // The outcome is both shown and written to the operation log under the operation's
                // display name.
                if(synFlag){
                    String sucess = ResManager.loadKDString("同步成功。",
                            HrcsFormpluginRes.ESignCOSealListPlugin_2.resId(), "hrmp-hrcs-formplugin");
                    this.getView().showSuccessNotification(sucess);
                    ESignDBServiceUtil.writeOpLog(this.getView().getEntityId(),
                            this.getView().getFormShowParameter().getAppId(), ((AbstractOperate) args.getSource())
                                    .getOperateName().getLocaleValue(), sucess);
                }else{
                    String notFoundData = ResManager.loadKDString("未检索到数据，同步完成。", HrcsFormpluginRes.ESignCOSealListPlugin_3.resId(), "hrmp-hrcs-formplugin");
                    this.getView().showTipNotification(notFoundData);
                    ESignDBServiceUtil.writeOpLog(this.getView().getEntityId(),
                            this.getView().getFormShowParameter().getAppId(),  ((AbstractOperate) args.getSource())
                                    .getOperateName().getLocaleValue(), notFoundData);
                }
                // The list is reloaded and its selection cleared, then the operation is cancelled
                // so the standard "barsynfromsp" handling does not run.
                refreshList();
                args.setCancel(true);
                break;
            // Delete runs as the standard operation; afterDoOperation de-duplicates its success
            // keys.
            case "delete":
                break;

            default:
                break;
        }
    }

    /**
     * 远程自定义校验结果
     * @param spId spId
     * @param corporateNumber  公司
     * @param appNumber  应用
     * @param otherCheckIds  校验的id
     * @param errMsg  errMsg
     * @param otherCheckDatas otherCheckDatas
     */
    private void checkAUthCOSeal(Long spId, String corporateNumber, String appNumber,
                                 List<Object> otherCheckIds, List<String> errMsg, Map<String, String> otherCheckDatas) {
        // The main corporate comes from the authorization record's application corporate when a
        // record exists for the corporate and application. Otherwise the corporate itself is used.
        DynamicObject coAuthDyn = ESignCOAuthUtil.getCOAuthDyn(corporateNumber, appNumber);
        Long mainCorpId;
        if (ObjectUtils.isEmpty(coAuthDyn)) {
            Long corporateId = ESignCOSealMgrUtil.getCorporateId(corporateNumber);
            mainCorpId = corporateId;
        } else {
            mainCorpId = (Long) coAuthDyn.get("authapp.corporate.id");
        }
        // The provider and main corporate route to a service factory, whose cross-corporate auth
        // supplies the business id used in authorization keys.
        BaseESignSrvFactory baseESignSrvFactory = ServiceRouter.getSrvFactory(spId, mainCorpId);
        AcrossCorporateAuth acrossCorporateAuth = baseESignSrvFactory.getAcrossCorporateAuth();
        // 按应用ID和企业ID对印章分组：行key为应用ID，列key为企业ID，值为印章ID集合
        Table<String, String, Set<Object>> dataTable = HashBasedTable.create();
        // Full objects are loaded only for the seals that passed the local checks, so the
        // application and corporate ids are available for grouping.
        DynamicObject[] eSignCoSealDyns = ESignDBServiceUtil.eSignCOSealService.loadDynamicObjectArray(otherCheckIds.toArray());
        for (DynamicObject coSealDyn : eSignCoSealDyns) {
            String corporateId = coSealDyn.getString("corporate_id");
            String appId = coSealDyn.getString("esignapp_id");
            // Seals are grouped by application id and corporate id. For example, two seals of app
            // A and corporate C share the cell (A, C) holding both seal ids.
            Set<Object> sealIds = dataTable.get(appId, corporateId);
            if(CollectionUtils.isEmpty(sealIds)){
                sealIds = new HashSet<>(8);
            }
            Object sealId = coSealDyn.get("sealid");
            sealIds.add(sealId);
            dataTable.put(appId, corporateId, sealIds);
        }
        Set<Table.Cell<String, String, Set<Object>>> cells = dataTable.cellSet();
        // Seals are grouped by application and corporate. If the selection spans more than one
        // such pair, an error message is added and this method returns without any remote check.
        if(cells.size() > 1){
            errMsg.add(ResManager.loadKDString("只支持选择一个企业授权，请重新选择。",
                    HrcsFormpluginRes.ESignSeaAuthEdit_1.resId(),"hrmp-hrcs-formplugin"));
            return;
        }

        // After the check above there is at most one cell, so this loop runs once or not at all.
        for (Table.Cell<String, String, Set<Object>> cell : cells) {
            // Collects seals whose stored authorization is expired or in status "2"; only these
            // are checked with the provider.
            Set<String> rpcCheckSealIds = new HashSet<>(otherCheckIds.size());
            Set<Object> sealIds = cell.getValue();

            // The column key is the corporate_id string, parsed to the id the config and seal
            // lookups expect.
            Long corporateId = Long.valueOf(cell.getColumnKey());
            String openCorpId = ESignAppCfgUtil.getOwnerOpenCorpId(spId, corporateId);
            String businessId = acrossCorporateAuth.getCurBusinessId();

            // Stored authorizations of this corporate, keyed by buildFreeSignInfoKey(openCorpId,
            // sealId, businessId) so each selected seal can be looked up below.
            Map<String, DynamicObject> dbFreeSignInfos = ESignCOSealMgrUtil.getAuthAllSeals(spId, corporateId,
                    mainCorpId, openCorpId, businessId);
            //数据库中是否已经已经授权了seal
            boolean isExistAuthedSeals = false;
            Set<String> dbFreeSignInfoKeys = new HashSet<>(0);
            if(MapUtils.isNotEmpty(dbFreeSignInfos)){
                isExistAuthedSeals = true;
                dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
            }
            // Every loaded seal is checked; since there is one cell, these are exactly the seals
            // of that cell.
            for(int i = 0; i < eSignCoSealDyns.length; i++){
                DynamicObject dynamicObject = eSignCoSealDyns[i];
                String sealId;
                sealId = dynamicObject.getString("sealid");

                // A seal with no stored authorization, or a scope with none at all, adds no error
                // and is not sent for the remote check.
                if (isExistAuthedSeals){
                    String freeSignInfoKey = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId, businessId);
                    if (dbFreeSignInfoKeys.contains(freeSignInfoKey)){
                        DynamicObject authedSealDyn = dbFreeSignInfos.get(freeSignInfoKey);
                        String authStatus = authedSealDyn.getString("authstatus");
                        // Status "0" passes. Status "1" fails while its end time has not passed
                        // and goes to the remote check once it has. Status "2" always goes to the
                        // remote check.
                        if("0".equals(authStatus)){
                            continue;
                        }else if("1".equals(authStatus)){
                            Date endDate = authedSealDyn.getDate("endtime");
                            // A status "1" record is expected to carry an endtime. For example, an
                            // end time one hour ahead gives a positive difference and a "no need
                            // to authorize again" error, while yesterday's end time gives a
                            // negative difference and a remote check.
                            if(endDate.getTime() - new Date().getTime() >= 0){
                                errMsg.add(String.format(ResManager.loadKDString("%1$s：当前选择的印章已授权自动签署，无需重复授权。",
                                        HrcsFormpluginRes.ESignCOSealListPlugin_11.resId(),"hrmp-hrcs-business"), otherCheckDatas.get(sealId)));
                            }else{
                                rpcCheckSealIds.add(sealId);
                            }
                        }else if("2".equals(authStatus)){
                            rpcCheckSealIds.add(sealId);
                        }
                    }
                }
            }
            // Only seals flagged above are checked with the provider. Each seal id it returns gets
            // the same "already authorized" message, shown with the seal number from
            // otherCheckDatas.
            if(CollectionUtils.isNotEmpty(rpcCheckSealIds)){
                CorporateSealQuery corporateSealQuery =
                        getESignSrvFactory(spId, mainCorpId).getCorporateSealQuery();
                Set<String> errSealIds = SealUtil.checkCOSealAuth(spId, mainCorpId, rpcCheckSealIds, corporateId,
                        openCorpId, corporateSealQuery,false);
                if(CollectionUtils.isNotEmpty(errSealIds)){
                    for(String errSealId : errSealIds){
                        errMsg.add(String.format(ResManager.loadKDString("%1$s：当前选择的印章已授权自动签署，无需重复授权。",
                                HrcsFormpluginRes.ESignCOSealListPlugin_11.resId(),"hrmp-hrcs-business"), otherCheckDatas.get(errSealId)));
                    }

                }
            }

        }
    }

    private boolean synFromSp(BeforeDoOperationEventArgs args, Long spId, String appNumber,
                              String mainCorpNumber, String corporateNumber) {
        // The main corporate routes the provider call, while the target corporate's open corporate
        // id chooses whose seals are listed.
        Long mainCorporateId = ESignCOSealMgrUtil.getCorporateId(mainCorpNumber);
        CorporateSealQuery corporateSealQuery =
                getESignSrvFactory(spId, mainCorporateId).getCorporateSealQuery();
        Long corporateId = ESignCOSealMgrUtil.getCorporateId(corporateNumber);
        String openCorpId = ESignAppCfgUtil.getOwnerOpenCorpId(spId, corporateId);
        Long eSignAppId = ESignAppCfgUtil.getESignAppId(appNumber);

        // One seal list query is made per corporate, and its response is handed unchanged to
        // synData.
        ResponseData sealListResponseData = corporateSealQuery.getSealList(null,openCorpId);
        // A failed query is written to the operation log and then thrown as a business exception
        // with the provider's message. This aborts the operation and every remaining corporate in
        // the caller's loop.
        if(ResponseUtil.invokeFail(sealListResponseData)){
            LOGGER.warn("CorporateSealQuery().getSealList(null) fail");
            ESignDBServiceUtil.writeOpLog(this.getView().getEntityId(),
                    this.getView().getFormShowParameter().getAppId(),
                    ((AbstractOperate) args.getSource()).getOperateName().getLocaleValue(),
                    sealListResponseData.getMsg());
            throw new KDBizException(sealListResponseData.getMsg());
        }
        // synData stores the returned seals under the corporate, application and main corporate
        // ids. Its boolean decides whether the caller reports success or "no data found".
        return corporateSealQuery.synData(sealListResponseData, spId, corporateId, eSignAppId, mainCorporateId,
                openCorpId);
    }

    /**
     * Routes by provider and main corporate in the same way checkAUthCOSeal does, returning the
     * factory type whose seal query both sync and the remote check use.
     */
    private ESignSrvFactory getESignSrvFactory(Long spId, Long mainCorporateId) {
        return ServiceRouter.getSrvFactory(spId, mainCorporateId);
    }

    /**
     * Returns true, and also cancels the operation itself, only when both the corporate and the
     * application are blank.
     */
    private boolean checkCorporateNumberOrAppNumber(BeforeDoOperationEventArgs args, String corporateNumber, String appNumber) {
        if(StringUtils.isBlank(corporateNumber) && StringUtils.isBlank(appNumber)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择企业或者应用再进行操作。",
                    HrcsFormpluginRes.ESignCOSealListPlugin_4.resId(), "hrmp-hrcs-formplugin"));
            args.setCancel(true);
            return true;
        }
        return false;
    }
    /**
     * Returns true after the tip when the corporate is blank. It does not cancel the operation, so
     * callers cancel before calling it.
     */
    private boolean checkCorporateNumber(BeforeDoOperationEventArgs args, String corporateNumber){
        if(StringUtils.isBlank(corporateNumber)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择企业再进行操作。",
                    HrcsFormpluginRes.ESignCOSealListPlugin_5.resId(), "hrmp-hrcs-formplugin"));
            return true;
        }
        return false;
    }

     /**
     * @param spId spId
     * @param corporateNumber 公司编码
     * @param appNumber 应用编码
     * @param sealIds 所选印章主键
     */
    public void showESignSealAuth(Long spId, String corporateNumber, String appNumber, List<Object> sealIds) {
        // Opens the authorization form as a modal in add mode with the scope and the selected seal
        // keys. Its close routes through CLOSECALLBACK_SAVE, which refreshes the list.
        BaseShowParameter showParameter = new BaseShowParameter();

        showParameter.setFormId("hrcs_esignsealauth");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("spId", spId);
        showParameter.setCustomParam("corporateNumber", corporateNumber);
        showParameter.setCustomParam("appNumber", appNumber);
        showParameter.setCustomParam("sealIds", sealIds);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_SAVE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens an existing seal for editing. No scope parameters are passed, so they reach the form
     * as null.
     */
    public void showESignCOSeal(Object pkId) {
        showESignCOSeal(null, null, null, pkId);
    }

    /**
     * Opens the seal form in add mode with the current scope and no primary key.
     */
    public void showESignCOSeal(Long spId, String corporateNumber, String appNumber) {
        showESignCOSeal(spId, corporateNumber, appNumber, null);
    }


    /**
     * A non-null pkId opens that seal in edit mode; null opens an empty form in add mode. Both use
     * the same close callback.
     */
    public void showESignCOSeal(Long spId, String corporateNumber, String appNumber, Object pkId) {
        BaseShowParameter showParameter = new BaseShowParameter();

        showParameter.setFormId("hrcs_esigncoseal");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (pkId != null) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(pkId);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        showParameter.setCustomParam("spId", spId);
        showParameter.setCustomParam("corporateNumber", corporateNumber);
        showParameter.setCustomParam("appNumber", appNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_SAVE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Clearing the selection after the reload keeps rows selected before the sync from carrying
     * over to the next operation.
     */
    private void refreshList() {
        ListView listView = (ListView)this.getView();
        listView.refresh();
        listView.clearSelection();
    }


    /**
     * Both buttons only close the view; nothing is saved here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();

        switch (ctlSource.getKey()) {
            case "btnsave":
            case "btncancel":
                this.getView().close();
                break;
            default:break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A form closed without return data, such as a cancelled dialog, leaves the list
        // unchanged.
        Object returnData = event.getReturnData();
        if (null == returnData) return;
        String actionId = event.getActionId();

        if (CLOSECALLBACK_SAVE.equals(actionId)) {
            BillList billlist = this.getView().getControl("billlistap");
            billlist.refresh();
        }
    }

    /**
     * 对于删除、停用、启用操作的成功主键去重
     *
     * @param args args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation must be the matching type as well as carry the matching key before its
        // success keys are touched.
        FormOperate formOperate = (FormOperate)args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // 操作类型为删除时
        boolean isDelete =
                formOperate instanceof Delete && StringUtils.equals("delete", formOperate.getOperateKey());
        //操作类型为启用时
        boolean isEnable =
                formOperate instanceof StatusConvert && StringUtils.equals("enable", formOperate.getOperateKey());
        //操作类型为停用时
        boolean isDisable =
                formOperate instanceof StatusConvert && StringUtils.equals("disable", formOperate.getOperateKey());

        // The result is changed only for delete, enable or disable, and only when the platform
        // supplied an operation result.
        if ((isDelete || isEnable || isDisable) && operationResult != null) {
            // 成功主键去重
            OperationResult result = args.getOperationResult();
            List<Object> successPkIds = result.getSuccessPkIds();
            LOGGER.info("去重前pkids:{}", successPkIds);
            // Lists of zero or one key cannot hold duplicates. distinct keeps the first occurrence
            // in order, so [5, 5, 7] becomes [5, 7].
            if (null != successPkIds && successPkIds.size() > 1) {
                List<Object> distinctSuccessPkIds = successPkIds.stream().distinct().collect(Collectors.toList());
                result.setSuccessPkIds(distinctSuccessPkIds);
                LOGGER.info("去重后pkids:{}", distinctSuccessPkIds);
            }
        }

    }

    /**
     * For each row of the sealauthnum column, the shown value is the count
     * ESignCOSealMgrUtil.countAuthSeal returns for that row's sealid. The count is computed once
     * per row as rows are packaged, and other columns keep the superclass formatting.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);

        Object source = event.getSource();
        if(source instanceof DynamicTextColumnDesc){
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            String key = columnDesc.getKey();
            if(LIST_DYN_TEXT_AUTHNUM.equals(key)){
                DynamicObject rowData = event.getRowData();
                event.setFormatValue(ESignCOSealMgrUtil
                        .countAuthSeal(rowData.getString("sealid")));
            }
        }
    }
}
