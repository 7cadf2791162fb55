/*
 * Drives the editor for a warning object template as a tabbed wizard on the "tabap" tab control,
 * where "definefield" and "filterdata" are steps. Canvas custom events, item clicks, operations
 * and child-form callbacks are routed to inherited processors: entity, field, data, init, form and
 * common. Those steps share state through page-cache keys: "joinEntities", "queryFields",
 * "entityRelations" and "calculateFields" hold JSON, and "initCompleted" and "copyWarnObjTplId"
 * hold flags and ids. A next step, a save that leads into "filterdata", or a data preview is first
 * cancelled at item-click time and handed to formProcessor. The custom event "getAllData" is
 * forwarded to dataProcessor. On save, the cached JSON strings are copied into operation
 * variables. On preview, they are parsed into beans and turned into a complex-object context.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.service.labelandreport.DataPreviewService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 预警对象
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjectTplEdit extends WarnObjTplCommonEdit {
    /**
     * Records the exceptions that pageRelease, itemClick and beforeDoOperation catch and do not
     * rethrow.
     */
    private static final Log LOG = LogFactory.getLog(WarnObjectTplEdit.class);

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the wizard's previous and next buttons to the listeners that super registers, so
        // beforeItemClick and itemClick receive their clicks.
        addItemClickListeners(new String[]{"laststepbtn","nextstepbtn"});
    }

    /**
     * Parses the page's primary key to a long and drops the service's field-alias cache entry for
     * that template id. Any exception, such as a failed cast or an unparsable id, is only logged,
     * so releasing the page never throws from here.
     */
    public void pageRelease(EventObject e) {
        try {
            Object pkId = ((BaseShowParameter)((BaseView) e.getSource()).getFormShowParameter()).getPkId();
            long id = HRLongValueParseService.getInstance().parseLong(pkId);
            WarnObjTplService.getInstance().removeRefByFieldAliasCache(id);
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * Compares the event name against fixed names and forwards the raw args to a single processor
     * for each match. Names that match no branch fall through and do nothing.
     */
    public void customEvent(CustomEventArgs args) {
        if(HRStringUtils.equals(args.getEventName(),"dragEntity")){
            entityProcessor.dragEntity(args);
        }else if(HRStringUtils.equals(args.getEventName(),"clickRelevance")){
            entityProcessor.clickRelevance(args);
        }else if(HRStringUtils.equals(args.getEventName(),"delEntity")){
            entityProcessor.delEntity(args);
        }else if(HRStringUtils.equals(args.getEventName(),"modifyFieldName")) {
            fieldProcessor.openModifyFieldPage(args);
        }else if(HRStringUtils.equals(args.getEventName(),"changeDataSource")){

        }else if(HRStringUtils.equals(args.getEventName(),"getAllData")){
            dataProcessor.getAllData(args);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Runs super first so the model is loaded before initData reads it.
        super.afterLoadData(e);
        //初始化数据
        initProcessor.initData();
    }


    /**
     * In a copy, the show parameter's pk id is the source template. A new id generated for this
     * entity type replaces the copied id on the data entity and is also cached under
     * "copyWarnObjTplId". initData then receives both the source id and the new id.
     */
    public void afterCopyData(EventObject e) {
        super.afterLoadData(e);
        //复制加载数据时缓存预警对象模型ID
        Long pkId = (Long) ((BaseShowParameter)getView().getFormShowParameter()).getPkId();
        long newWarnObjTplId = ORM.create().genLongId(getModel().getDataEntityType().getName());
        getModel().getDataEntity().set("id", newWarnObjTplId);
        getView().getPageCache().put("copyWarnObjTplId",String.valueOf(newWarnObjTplId));
        initProcessor.initData(pkId,newWarnObjTplId);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the previous, save and preview buttons when the data is bound.
        // formProcessor.setVisibleForBtn sets them again for each tab as the wizard moves.
        getView().setVisible(Boolean.FALSE, new String[]{"laststepbtn","bar_save","previewbtn"});
        // A system-preset template opened in edit status is switched to view status, so it cannot
        // be edited.
        if(getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && (boolean) getModel().getValue("issyspreset")) {
            ((IBillView)getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The next tab is worked out from the tab control's current state before any branch uses
        // it.
        Tab tab = (Tab) getView().getControl("tabap");
        String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
        if(HRStringUtils.equals(evt.getOperationKey(), "nextstep")){
            String initCompleted = getPageCache().get("initCompleted");
            // The first move into "definefield" builds the custom control until "initCompleted"
            // equals "1". Later moves only send the step-two flag. afterNextStepOption clears that
            // flag on failure, which forces a rebuild.
            if(HRStringUtils.equals(nextTab, "definefield") && !HRStringUtils.equals(initCompleted, "1")){
                initProcessor.initCustomControl();
            }else if(nextTab.equals("definefield")){
                formProcessor.sendFlagForToStep2();
            }
        }

        // In three cases the loading mask is shown, the click is cancelled, and the operation key
        // and target tab go to formProcessor: "nextstep" or "save" when the next tab is
        // "filterdata", and "previewdata" from any tab. The handlers in beforeDoOperation and
        // afterDoOperation hide that mask later.
        if((HRStringUtils.equals(evt.getOperationKey(), "nextstep") && HRStringUtils.equals(nextTab, "filterdata"))
                ||HRStringUtils.equals(evt.getOperationKey(), "previewdata") || (HRStringUtils.equals(evt.getOperationKey(), "save") && HRStringUtils.equals(nextTab, "filterdata"))){
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin")));
            evt.setCancel(true);
            formProcessor.sendFlagForGetAllData(evt.getOperationKey(),nextTab);

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        args.getProperty().getName();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Returns early when the model has no "status" property. Otherwise the bill status is
        // reset after each item click. Any exception is logged and not rethrown.
        try{
            super.itemClick(evt);
            //获取当前单据的状态
            String formId = this.getView().getModel().getDataEntityType().getName();
            IDataEntityProperty property = this.getModel().getProperty("status");
            if (property == null){
                return;
            }

            // A record loaded from the database becomes EDIT on both the view and its show
            // parameter, unless HRBaseDataConfigUtil reports audit for this form id. A new record
            // becomes ADDNEW.
            boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if(bFromDb){
                boolean audit = HRBaseDataConfigUtil.getAudit(formId);
                if(!audit){
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
                }
            }else{
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
            }
        }catch (Exception exception){
            LOG.error("WarnObjectTplEdit_itemClick_error:", exception);
        }

    }

    /*** 校验数据是否符合要求，是的话在提交，否则在页面上醒目提示*/
    private boolean checkData() {
        // Starts as valid; each required field that is empty sets it to false, and the checks do
        // not stop at the first empty field.
        boolean result = true;//校验结果默认为合法性通过
        IDataModel model =this.getView().getModel();
        // Collects the labels of empty fields, each followed by "、". For example, labels A and C
        // give "A、C、"; the last character is cut off before display, giving "A、C".
        String mustFillField = "";
        //编码必录校验
        String number = (String) model.getValue("number");
        if (HRStringUtils.isEmpty(number)) {
            result = false;
            mustFillField += ((TextEdit)this.getControl("number")).getDisplayName().getLocaleValue() + "、";
            showValidateTip(getView(), ResManager.loadKDString("值不能为空", "WarningObjectWizardPlugin_0", "hrmp-hrcs-warn-formplugin"),"number", false);
        }
        //名称必录校验
        OrmLocaleValue name = (OrmLocaleValue)model.getValue("name");
        // A name counts as empty when it is null, has no locale entries, or its value for the
        // current locale is empty.
        if (Objects.isNull(name) || name.size() == 0 || HRStringUtils.isEmpty(name.getLocaleValue())) {
            result = false;
            mustFillField += ((TextEdit)this.getControl("name")).getDisplayName().getLocaleValue() + "、";
            showValidateTip(getView(), ResManager.loadKDString("值不能为空", "WarningObjectWizardPlugin_0", "hrmp-hrcs-warn-formplugin"),"name", false);
        }

        //描述必录校验
        OrmLocaleValue description = (OrmLocaleValue)model.getValue("description");
        if (Objects.isNull(description) || description.size() == 0 || HRStringUtils.isEmpty(description.getLocaleValue())) {
            result = false;
            mustFillField += ((TextEdit)this.getControl("description")).getDisplayName().getLocaleValue() + "、";
            showValidateTip(getView(), ResManager.loadKDString("值不能为空", "WarningObjectWizardPlugin_0", "hrmp-hrcs-warn-formplugin"),"description", false);
        }

        // The combined notification is shown only when at least one field failed, and it comes in
        // addition to each tip on the field itself.
        if (StringUtils.isNotBlank(mustFillField)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s值不能为空。", "WarningObjectWizardPlugin_1", "hrmp-hrcs-warn-formplugin"), mustFillField.substring(0, mustFillField.length() - 1)));
        }
        return result;
    }

    /*校验提示信息*/
    private void showValidateTip(IFormView formView, String msg, String field,Boolean isHide) {
        // With isHide true, the tip is marked as success and no message is set. With false, msg is
        // shown. Every call in this class passes false.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        formView.showFieldTip(fieldTip);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operation key. An exception is logged and swallowed, so the operation
        // goes on unless a branch already cancelled it.
        try{
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            Tab tab = (Tab) getView().getControl("tabap");

            switch (operateKey) {
                case "save":
                    beforeSave(tab, args, op);
                    break;
                case "laststep":
                    beforeLastStepOption(tab);
                    break;
                case "nextstep":
                    beforeNextStepOption(tab, args);
                    break;
                case "previewdata":
                    // If field validation fails, only the loading mask shown in beforeItemClick is
                    // hidden. Otherwise the first join entity's virtual flag sets the base-data id
                    // fields, and the preview opens under a loading mask.
                    if(!dataProcessor.validateFieldDefineData("previewdata")){
                        getView().hideLoading();
                        break;
                    }else{
                        List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
                        fieldProcessor.setBaseDataIdFields(allJoinEntity.get(0).getVirtualEntity());
                        getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin")));
                        try{
                            openDataPreview();
                        }finally {
                            getView().hideLoading();
                        }
                    }
                    break;
                default:
            }
        }catch (Exception exception){
            LOG.error("WarnObjectTplEdit_beforeDoOperation_error:", exception);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "save":
                // A save only has to hide the mask that beforeItemClick may have shown.
                getView().hideLoading();
                break;
            case "nextstep":
                afterNextStepOption(args);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Both delete prompts delete only on Yes. "delRefCalculateFieldNums" is removed whatever
        // the answer, so that cached state does not carry over into the next delete. The
        // change-data-source prompt passes on the raw result value.
        int result = event.getResult().getValue();
        if (HRStringUtils.equals(event.getCallBackId(), "deleteMainEntity")
                || HRStringUtils.equals(event.getCallBackId(), "deleteEntity")) {
            if (result == MessageBoxResult.Yes.getValue()) {
                entityProcessor.deleteEntityCustomEvent();
            }
            //面板的相关状态保存清除
            getPageCache().remove("delRefCalculateFieldNums");
        } else if (HRStringUtils.equals(event.getCallBackId(), "changeDataSourceConfirm")) {
            dataProcessor.confirmChangeDataSource(result);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // Null return data means the child form closed without returning anything, so nothing is
        // applied.
        if(returnData == null){
            return;
        }

        String actionId = event.getActionId();
        // The action id tells which child form closed: the entity-relation result goes to
        // entityProcessor, and the renamed field goes to fieldProcessor.
        switch (actionId) {
            case "hbp_setentityrelation":
                entityProcessor.updateEntityRelation(returnData);
                break;
            case "hbp_modifyfieldname":
                fieldProcessor.setFieldNewName(returnData);
                break;
            default:
        }
    }

    private void beforeSave(Tab tab, BeforeDoOperationEventArgs args, AbstractOperate op) {
        // Validation runs only when saving from "definefield". A failure cancels the save and
        // hides the loading mask.
        if(HRStringUtils.equals(tab.getCurrentTab() , "definefield")){
            if(!dataProcessor.validateFieldDefineData("save")){
                getView().hideLoading();
                args.setCancel(true);
                return;
            }
        }

        if(HRStringUtils.equals(tab.getCurrentTab() , "definefield")){
            List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
            // The first join entity's virtual flag decides the base-data id fields. Control type
            // and complex type are set only for entities that are not virtual.
            boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
            fieldProcessor.setBaseDataIdFields(virtualEntity);
            if(!virtualEntity){
                fieldProcessor.setFieldControlType();
                fieldProcessor.setFieldComplexType();
            }
        }
        //获取画布实体数据，查询字段，实体关系，计算字段
        String joinEntities = getPageCache().get("joinEntities");
        String queryFields = getPageCache().get("queryFields");
        String entityRelations = getPageCache().get("entityRelations");
        String calFields = getPageCache().get("calculateFields");

        // Copies the four cached JSON strings into operation variables that the save operation can
        // read. A key with no cache entry is passed as null.
        op.getOption().setVariableValue("joinEntities",joinEntities);
        op.getOption().setVariableValue("queryFields",queryFields);
        op.getOption().setVariableValue("entityRelations",entityRelations);
        op.getOption().setVariableValue("calculateFields",calFields);
    }
    private void beforeLastStepOption(Tab tab) {
        //上一步调整字段锁
        commonProcessor.setFieldLock(Lists.newArrayList(WarnSceneControlSceneEnum.DATA_FILTER));
        String lastTab = formProcessor.getLastTab(tab);
        // With no previous tab, the current tab stays active, and the buttons are still refreshed
        // for it.
        if (lastTab != null){
            tab.activeTab(lastTab);
        }else{
            lastTab = tab.getCurrentTab();
        }
        formProcessor.setVisibleForBtn(lastTab, getView());
    }

    /**
     * Only a step into "filterdata" is validated. A failure cancels the operation and hides the
     * mask. A null next tab leaves the operation as it is.
     */
    private void beforeNextStepOption(Tab tab, BeforeDoOperationEventArgs args){
        String nextTab = WarnObjTplService.getInstance().getNextTab(tab);

        if (nextTab != null) {
            if(HRStringUtils.equals(nextTab, "filterdata")){
                if(!dataProcessor.validateFieldDefineData("nextstep")){
                    args.setCancel(true);
                    getView().hideLoading();
                    return;
                }else{
                    List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
                    boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
                    // Same field preparation as in beforeSave, but here control type and complex
                    // type are set before the base-data id fields.
                    if(!virtualEntity){
                        fieldProcessor.setFieldControlType();
                        fieldProcessor.setFieldComplexType();
                    }
                    fieldProcessor.setBaseDataIdFields(virtualEntity);
                }
            }
        }
    }

    private void afterNextStepOption(AfterDoOperationEventArgs args){
        // The tab has not moved yet, so getNextTab here gives the same target that
        // beforeNextStepOption checked. Heading into "filterdata" validates once more, and a
        // failure leaves the tab where it is.
        if (args.getOperationResult().isSuccess()){
            Tab tab = (Tab) getView().getControl("tabap");
            String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
            if(HRStringUtils.equals(nextTab, "filterdata")){
                //定义对象字段,需额外校验
                if(!dataProcessor.validateFieldDefineData("nextstep")){
                    getView().hideLoading();
                    return;
                }
            }

            // With no next tab, the current tab is used. From here on nextTab is not null, so the
            // equals call below is safe.
            if (nextTab != null) {
                tab.activeTab(nextTab);
            } else {
                nextTab = tab.getCurrentTab();
            }
            formProcessor.setVisibleForBtn(nextTab, getView());
            if (nextTab.equals("filterdata")) {
                // The data filter is initialised only when "filterdata" becomes active.
                initProcessor.initDataFilter();
            }
            getView().hideLoading();
        }else{
            Tab tab = (Tab) getView().getControl("tabap");
            String nextTab = WarnObjTplService.getInstance().getNextTab(tab);
            // A failed step into "definefield" means its initialisation did not finish. Removing
            // "initCompleted" makes the next attempt rebuild the custom control.
            if (HRStringUtils.equals(nextTab, "definefield")) {
                //定义对象字段界面，加载失败，不算初始化完成，重入要重新初始化。
                getPageCache().remove("initCompleted");
            }
            getView().hideLoading();
        }
    }

    /**
     * 打开数据预览页面
     */
    private void openDataPreview() {
        // Each list starts empty and is replaced only when its cache string is not empty, so a
        // missing cache entry gives an empty list and never null.
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        String joinEntitiesStr = getPageCache().get("joinEntities");
        if(HRStringUtils.isNotEmpty(joinEntitiesStr)){
            joinEntities = JSON.parseArray(joinEntitiesStr,WarnJoinEntityBo.class);
        }
        String queryFieldsStr = getPageCache().get("queryFields");
        if(HRStringUtils.isNotEmpty(queryFieldsStr)){
            queryFields = JSON.parseArray(queryFieldsStr,WarnQueryFieldBo.class);
        }
        String entityRelationsStr = getPageCache().get("entityRelations");
        if(HRStringUtils.isNotEmpty(entityRelationsStr)){
            entityRelations = JSON.parseArray(entityRelationsStr,WarnEntityRelationBo.class);
        }
        String calculateFieldsStr = getPageCache().get("calculateFields");
        if(HRStringUtils.isNotEmpty(calculateFieldsStr)){
            calculateFields = JSON.parseArray(calculateFieldsStr,WarnCalFieldBo.class);
        }


        // Stays empty, so the context is built without query filters.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        List<WarnCalFieldBo> selectedCalFields = calculateFields.stream().filter(WarnCalFieldBo::getSelected).collect(Collectors.toList());
        // Only selected calculated fields are kept, sorted by order for the context; for example,
        // orders 3, 1, 2 become 1, 2, 3.
        List<WarnCalFieldBo> sortedCalFields = selectedCalFields.stream().sorted(Comparator.comparingInt(WarnCalFieldBo::getOrder)).collect(Collectors.toList());

        joinEntities = entityProcessor.sortEntities(joinEntities);
        HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields, entityRelations, sortedCalFields, qFilters);
        // The context can be null. In that case no job key is set, and the null context is still
        // passed to the preview service.
        if(context != null){
            ILocaleString name = (ILocaleString)getModel().getValue("name");
            // The job key comes from the template name in the current locale. For example,
            // "Overdue" gives "PRE_Overdue".
            context.setAlgoxJobKey(getPreAlgoXJobKeyByWarnObjTpl(name.getLocaleValue()));
            context.setTransferField(false);
        }

        // Builds the preview columns as maps of id, name and type. Query fields come first, keyed
        // by alias. Selected calculated fields follow, keyed by field number, in selection order
        // and not in the sorted order.
        List<Map<String,String>> fieldMapList = Lists.newArrayListWithExpectedSize(queryFields.size());
        for(WarnQueryFieldBo queryFieldBo: queryFields){
            Map<String,String> fieldMap = Maps.newHashMapWithExpectedSize(3);
            fieldMap.put("id", queryFieldBo.getFieldAlias());
            fieldMap.put("name", queryFieldBo.getFieldName().getLocaleValue());
            fieldMap.put("type", queryFieldBo.getValueType());
            fieldMapList.add(fieldMap);
        }
        for(WarnCalFieldBo selectedCalField: selectedCalFields){
            Map<String,String> fieldMap = Maps.newHashMapWithExpectedSize(3);
            fieldMap.put("id", selectedCalField.getFieldNumber());
            fieldMap.put("name", selectedCalField.getFieldName().getLocaleValue());
            fieldMap.put("type", selectedCalField.getValueType());
            fieldMapList.add(fieldMap);
        }

        FormShowParameter dataPreviewShowParameter = DataPreviewService.getDataPreviewShowParameter(context, fieldMapList);
        getView().showForm(dataPreviewShowParameter);
    }


    /**
     * Joins "PRE" and the name with "_"; for example, "Late" becomes "PRE_Late". A null name is
     * joined as the text "null".
     */
    public static String getPreAlgoXJobKeyByWarnObjTpl(String warnObjTplName) {
        return String.join("_", "PRE", warnObjTplName);
    }



}
