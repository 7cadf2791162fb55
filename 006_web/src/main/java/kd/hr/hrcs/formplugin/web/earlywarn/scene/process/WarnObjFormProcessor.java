/*
 * Drives the step-by-step editing form for a warning object. It sends command maps to front-end
 * custom controls: fetch all data, jump to step 2, or clear the data-filter table. It finds the
 * tab before or after the current one from the Tab control's item order and shows or hides the
 * navigation buttons for each tab. It also sets the bill status from whether the entity was loaded
 * from the database, and decides whether the warning-object template may change. View, model, page
 * cache and plugin come from inherited accessors, and changeObjTplCheck leaves page-cache entries
 * and a "warnobjtpl" confirm callback for the plugin to act on later.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

/**
 * 预警对象表单处理器
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjFormProcessor extends WarnObjCommonProcessor {
    private static final Log LOGGER = LogFactory.getLog(WarnObjFormProcessor.class);


    public  WarnObjFormProcessor(WarnSceneCommonEdit plugin){
        super(plugin);
    }

    /**
     * 通知自定义组件获取全部数据
     *
     */
    public void sendFlagForGetAllData(String operationKey, String nextTab){
        CustomControl customControl = (CustomControl) getView().getControl("customcontrolap");
        // The default message asks the control for all data and a next step, with a Date as the
        // time value. The branches below only override fields.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "getAllData");
        dataMap.put("operate", "nextStep");
        dataMap.put("time", new Date());
        // Branches are checked in order: preview first, then save, then nextTab. For example,
        // operationKey "save" with nextTab "filterdata" sends operate "save" and keeps the Date
        // time.
        if(HRStringUtils.equals(operationKey, "previewdata")){
            //点击了预览按钮，不进行下一页
            dataMap.put("operate", "dataPreview");
            // The Date is replaced by a millisecond timestamp, so each preview request carries a
            // new value.
            dataMap.put("time", System.currentTimeMillis());
        }else if (HRStringUtils.equals(operationKey, "save")){
            dataMap.put("operate", "save");
        }else if (HRStringUtils.equals(nextTab, "filterdata")){
            //使用时间戳作为标识，强制动态组件重画
            dataMap.put("operate", "nextStep");
            dataMap.put("time", System.currentTimeMillis());
        }
        try {
            // Blocks the calling thread for 500 ms before sending. An interruption is only logged,
            // and the message is still sent.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            LOGGER.error(e);
        }
        //发送消息
        customControl.setData(dataMap);
    }


    /**
     * 通知自定义组件跳到第2步
     */
    public void sendFlagForToStep2() {
        CustomControl customControl = (CustomControl) getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "toStep2");
        // A fresh random UUID gives every toStep2 payload a distinct value, even on repeated
        // calls.
        dataMap.put("uuid", UUID.randomUUID());

        //发送消息
        customControl.setData(dataMap);
    }

    /**
     * 获取下一步标签页
     *
     * @param tab 标签页
     * @return String
     */
    public String getNextTab(Tab tab){
        // Stays null when the current tab is the last item or is not among the items.
        String nextTab = null;

        String currentTab = tab.getCurrentTab();

        List<Control> items = tab.getItems();
        boolean flag = false;
        // For items [defineobj, definefield, filterdata] with current definefield, the flag is set
        // on definefield and the loop returns filterdata on the next pass.
        for (Control item : items) {
            if (flag){
                nextTab = item.getKey();
                break;
            }
            if (HRStringUtils.equals(currentTab, item.getKey())){
                flag = true;
            }
        }

        return nextTab;
    }

    /**
     * 获取上一步标签页
     *
     * @param tab 标签页
     * @return String
     */
    public String getLastTab(Tab tab){
        String currentTab = tab.getCurrentTab();

        List<Control> items = tab.getItems();
        // items.get(0) requires the tab to have at least one item. lastTab starts as the first
        // key, one step behind the loop index.
        String lastTab = items.get(0).getKey();

        if (HRStringUtils.equals(lastTab, currentTab)) {
            // 第一个标签页，没有上一步
            return null;
        }

        // For current filterdata: at i=1 definefield does not match, so lastTab becomes
        // definefield; at i=2 filterdata matches and definefield is returned. If the current tab
        // is never found, the key of the final item is returned.
        for (int i =1 ; i < items.size(); i++){
            if (HRStringUtils.equals(currentTab, items.get(i).getKey())){
                return lastTab;
            }

            lastTab = items.get(i).getKey();
        }

        return lastTab;
    }

    /**
     * 根据标签页设置按钮是否可见
     *
     */
    public void setVisibleForBtn(String tab, IFormView view){
        // Any tab key other than these three leaves button visibility unchanged.
        if (HRStringUtils.equals(tab, "defineobj")){
            view.setVisible(Boolean.TRUE, "nextstepbtn");
            view.setVisible(Boolean.FALSE, "laststepbtn","previewbtn","bar_save");
        }else if (HRStringUtils.equals(tab, "definefield")){
            view.setVisible(Boolean.TRUE, "laststepbtn","nextstepbtn","previewbtn");
            view.setVisible(Boolean.FALSE, "bar_save");
        }else if (HRStringUtils.equals(tab, "filterdata")){
            view.setVisible(Boolean.TRUE, "laststepbtn","bar_save");
            view.setVisible(Boolean.FALSE, "previewbtn","nextstepbtn");
        }
    }

    /**
     * 根据数据来源和审核配置设置表单状态
     *
     */
    public void updateFormStatus(){
        // The entity type name is the form id used for the audit configuration lookup below.
        String formId = getView().getModel().getDataEntityType().getName();
        IDataEntityProperty property = getModel().getProperty("status");

        // Forms whose model has no "status" property are left untouched.
        if (property != null){
            LOGGER.info("HRBaseDataTplEdit getStatus:" + getView().getFormShowParameter().getStatus());
            LOGGER.info("HRBaseDataTplEdit getValue:" + getModel().getValue("status"));

            boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // An entity not loaded from the database is treated as new and set to ADDNEW. The
            // audit check is skipped.
            if (!bFromDb){
                //新增单据
                ((IBillView) getView()).setBillStatus(BillOperationStatus.ADDNEW);
                return;
            }

            BillOperationStatus billStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
            boolean bAudit = false;
            // Edit mode is forced only when the form was not opened as VIEW and auditing is off
            // for this form id. In every other case the existing status stays.
            if (billStatus != BillOperationStatus.VIEW && !HRBaseDataConfigUtil.getAudit(formId)){
                bAudit = true;
            }


            // Both the view and its show parameter are switched to EDIT so the two report the same
            // status.
            if (bAudit){
                LOGGER.info("HRBaseDataTplEdit getAudit false:");
                ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);

                ((BillShowParameter) getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
            }
        }
    }

    /**
     * 校验预警对象是否可以修改
     *
     * @param oldValueId oldValueId
     * @param showErrorMsg showErrorMsg
     * @return boolean
     */
    public boolean changeObjTplCheck(Object oldValueId, boolean showErrorMsg){
        // 修改预警对象与对应的预警方案是否关联，是则不允许修改并提示对应的方案名称
        List<String> schemeNames = WarnSchemeService.getSceneRelSchemeNames(getModel().getDataEntity().getPkValue());
        // Any scheme linked to this scene's primary key blocks the change. With showErrorMsg false
        // the method just returns false, without a message or revert.
        if(!schemeNames.isEmpty()) {
            if (showErrorMsg) {
                // Each name is wrapped in Chinese quotes and the names are joined with "、", so [A,
                // B] becomes “A”、“B” in the message.
                schemeNames = schemeNames.stream().map(name -> "“" + name + "”").collect(Collectors.toList());
                getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("修改失败，预警方案{0}引用了此预警对象字段，需取消引用关系才可修改。", "WarnSceneEdit_0", "hrmp-hrcs-warn-formplugin", new Object[]{}), String.join("、", schemeNames)));
                // The cancel flag is cached before warnobjtpl is set back to the old id.
                getPageCache().put("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", "true");

                // 下拉框的值改回原来的值
                getModel().setValue("warnobjtpl", oldValueId);
            }
            return false;
        }

        // 假如修改有“预警数据过滤”、“常用条件”配置时，则弹出确认框进行提示
        List<String> clearTabNames = Lists.newArrayListWithExpectedSize(5);
        HRFilter ruleCondition = (HRFilter) getView().getControl("hrfilterap");
        // The data filter counts only when its JSON holds a non-null, non-empty condition list. An
        // empty string adds nothing.
        String dataFilterStr = ruleCondition.getValue();
        if(HRStringUtils.isNotEmpty(dataFilterStr)){
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(dataFilterStr, RuleConditionInfo.class);
            List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            if(conditionList != null && !conditionList.isEmpty()){
                clearTabNames.add(ResManager.loadKDString("“预警数据过滤”", "WarnSceneEdit_1", "hrmp-hrcs-warn-formplugin", new Object[]{}));
            }
        }
        String commonConditionStr = (String) getModel().getValue("commoncondition");
        if(HRStringUtils.isNotEmpty(commonConditionStr)){
            // The common-condition field holds a JSON array of condition objects. It counts only
            // when that array is non-empty.
            List<WarnCommonConditionBo> commonConditionBos = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
            if(commonConditionBos != null && !commonConditionBos.isEmpty()){
                clearTabNames.add(ResManager.loadKDString("“常用条件”", "WarnSceneEdit_2", "hrmp-hrcs-warn-formplugin", new Object[]{}));
            }
        }

        // Returns false whether or not the confirm box is shown. True means no scheme references
        // the scene and neither configuration has entries.
        if(!clearTabNames.isEmpty()){
            if(showErrorMsg){
                // 把老的预警对象ID放到缓存中
                getPageCache().put("CACHE_KEY_OLD_OBJ_TPL_ID", String.valueOf(oldValueId));
                // The callback id "warnobjtpl" routes the user's OK/Cancel answer back to the
                // owning plugin.
                ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("warnobjtpl", getPlugin());
                getView().showConfirm(MessageFormat.format(ResManager.loadKDString("修改预警对象后，将清空{0}配置，确定修改吗？", "WarnSceneEdit_3", "hrmp-hrcs-warn-formplugin", new Object[]{}), String.join("、", clearTabNames)), MessageBoxOptions.OKCancel, confirmListener);
            }
            return false;
        }

        return true;
    }

    /**
     * 清空页面数据过滤的表格
     *
     */
    public void clearDataFilterTable(){
        // 发送消息到自定义组件，用来清空分录的内容
        CustomControl dataFilterControl = (CustomControl) getView().getControl("anobjdatafiltercontrol");
        // The millisecond timestamp makes each clear request differ from the previous payload.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("eventKey", "confirmDeleteDataFilter");
        dataMap.put("date", System.currentTimeMillis());

        //发送消息
        dataFilterControl.setData(dataMap);
    }

}
