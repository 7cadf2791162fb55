/*
 * Drives the warning-scene edit form by handing each form event to processors inherited from
 * WarnSceneCommonEdit (initProcessor, formProcessor, dataProcessor, fieldProcessor,
 * commonProcessor, entityProcessor). The scene's configuration is held as JSON strings in the page
 * cache under joinEntities, queryFields, entityRelations and calculateFields. Save copies those
 * strings into the operation options, and data preview parses them into a complex-object context.
 * Changing the warning object template clears cache, conditions and filter, or restores the old
 * template if the user declines, using a page-cache flag to stop a second prompt. Each event
 * handler catches and logs its own exceptions instead of rethrowing.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.DataPreviewService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * @Description: 预警场景编辑页面
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSceneEdit extends WarnSceneCommonEdit implements BeforeF7SelectListener {

    /**
     * Shared logger; each handler logs under a prefix built from this class and the method name.
     */
    private static final Log LOGGER = LogFactory.getLog(WarnSceneEdit.class);
    /**
     * Toolbar save button key, hidden together with the step buttons when data is bound.
     */
    private static final String BAR_SAVE = "bar_save";

    /**
     * Preview job key is "PRE" joined to the scene name with an underscore, e.g. a name "Overdue"
     * gives "PRE_Overdue"; openDataPreview passes the localized name.
     */
    public static String getPreAlgoXJobKeyByWarnScene(String warnSceneName) {
        return String.join("_", "PRE", warnSceneName);
    }

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Listening to the step buttons means their clicks reach itemClick, which refreshes
            // the form status.
            this.addItemClickListeners("laststepbtn", "nextstepbtn");
            BasedataEdit objTplEdit = (BasedataEdit) this.getView().getControl("warnobjtpl");
            // The plugin registers itself so beforeF7Select can replace the list form opened for
            // the template field.
            objTplEdit.addBeforeF7SelectListener(this);
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_registerListener_error:", exception);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        try {
            super.afterLoadData(e);
            // Loads the cached configuration for the loaded scene; null is passed here, whereas
            // the copy path passes a freshly generated id.
            initProcessor.initCacheData(null);
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_afterLoadData_error:", exception);
        }
    }


    /**
     * Copy path: the entity id is first set to the source primary key, then initCacheData runs
     * with the new id, and only after that is the entity id switched to the new id.
     */
    public void afterCopyData(EventObject e) {
        try {
            super.afterLoadData(e);
            // Cast to Long; a primary key of another type throws here and ends in the log below,
            // leaving the ids unchanged.
            Long pkId = (Long) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            // 为复制场景生成一个新场景id
            long newWarnSceneId = ORM.create().genLongId(getModel().getDataEntityType().getName());
            // 原场景id
            getModel().getDataEntity().set("id", pkId);
            initProcessor.initCacheData(newWarnSceneId);
            // 修改场景id为新场景id
            getModel().getDataEntity().set("id", newWarnSceneId);
            // The new id is kept as a string under copyWarnSceneId in the page cache.
            this.getView().getPageCache().put("copyWarnSceneId", String.valueOf(newWarnSceneId));
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_afterCopyData_error:", exception);
        }
    }

    /**
     * 绑定数据前
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        try {
            super.beforeBindData(eventObject);
            //新增场景时的默认值设置
            setDefaultValue();
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_beforeBindData_error:", exception);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            //初始化时隐藏上一步按钮、预览按钮和保存按钮
            this.getView().setVisible(Boolean.FALSE, "laststepbtn", "previewbtn", BAR_SAVE);
            // Only in edit status: a system preset scene (issyspreset true) is switched to view
            // status, so it opens read-only.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
                if ((Boolean) getModel().getValue("issyspreset")) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                }
            }
            // Main tab area is shown only when a warning object template is chosen.
            setTabVisible();
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_afterBindData_error:", exception);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        try {
            super.propertyChanged(args);
            String fieldKey = args.getProperty().getName();
            // Every field except warnobjtpl stops here after the parent handler has run.
            if (!"warnobjtpl".equals(fieldKey)) {
                return;
            }
            // Only the first entry of the change set is read, for the previous template.
            ChangeData changeData = args.getChangeSet()[0];
            DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
            //用户取消切换对象后，不弹框防止循环
            if ("true".equals(this.getPageCache().get("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL"))) {
                this.getPageCache().remove("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL");
                return;
            }
            //更改前没有预警对象
            //如果更改前的预警对象换了，并且继续更改，那么清空以下数据
            if (oldValue == null || formProcessor.changeObjTplCheck(oldValue.getPkValue(), true)) {
                //更换预警对象后，显示正确的tab
                setTabVisible();
                // Reset order: reload cache for the new template, clear and re-render the common
                // condition, then empty and reinitialize the data filter.
                initProcessor.initCacheData(null);
                getModel().setValue("commoncondition", null);
                initProcessor.initCommonCondition("reRenderControlAndClearCondition");
                getModel().setValue("datafilter", "");
                initProcessor.initDataFilter();
            }

        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_propertyChanged_error:", exception);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            String actionId = event.getCallBackId();
            //更换预警对象
            if ("warnobjtpl".contains(actionId)) {
                // Yes applies the same reset sequence as propertyChanged.
                if (event.getResult() == MessageBoxResult.Yes) {
                    //更换预警对象后，显示正确的tab
                    setTabVisible();
                    initProcessor.initCacheData(null);
                    getModel().setValue("commoncondition", null);
                    initProcessor.initCommonCondition("reRenderControlAndClearCondition");
                    getModel().setValue("datafilter", "");
                    initProcessor.initDataFilter();
                } else {
                    // On any other answer the old template id is read back from the page cache.
                    String oldObjTplId = this.getPageCache().get("CACHE_KEY_OLD_OBJ_TPL_ID");
                    // The flag must be set before setValue, because setValue triggers
                    // propertyChanged, which consumes it and skips the reset.
                    this.getPageCache().put("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", "true");
                    if (HRStringUtils.isNotEmpty(oldObjTplId)) {
                        // An empty or missing cached id clears the field to null instead.
                        getModel().setValue("warnobjtpl", Long.parseLong(oldObjTplId));
                    } else {
                        getModel().setValue("warnobjtpl", null);
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_confirmCallBack_error:", exception);
        }
    }


    @Override
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            Tab tab = this.getView().getControl("tabap");
            // Only save, nextstep and previewdata get extra handling; other keys just run the
            // parent logic.
            switch (operateKey) {
                case "save":
                    beforeSave(tab, args, op);
                    break;
                case "nextstep":
                    beforeNextStepOption(tab, args, op);
                    break;
                case "previewdata":
                    // Preview runs only if field definitions validate; the first join entity's
                    // virtual entity then sets the base-data id fields, and an empty join list
                    // throws here and is logged.
                    if (dataProcessor.validateFieldDefineData("previewdata")) {
                        List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
                        fieldProcessor.setBaseDataIdFields(allJoinEntity.get(0).getVirtualEntity());
                        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "WarnObjectEdit_23",
                                "hrmp-hrcs-warn-formplugin")));
                        try {
                            openDataPreview();
                        } finally {
                            this.getView().hideLoading();
                        }
                    } else {
                        this.getView().hideLoading();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_beforeDoOperation_error:", exception);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            switch (operateKey) {
                //功能按钮
                case "save":
                    // Save only hides the loading mask after it finishes.
                    this.getView().hideLoading();
                    break;
                case "nextstep":
                    // Step navigation runs after the operation, and each helper checks that it
                    // succeeded.
                    afterNextStepOption(args);
                    break;
                case "laststep":
                    afterLastStepOption(args);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_afterDoOperation_error:", exception);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            // Runs after every toolbar item click, including both step buttons.
            formProcessor.updateFormStatus();
        } catch (Exception exception) {
            LOGGER.error("WarnSceneEdit_itemClick_error:", exception);
        }
    }

    // 选择预警对象时使用指定的列表页面
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        try {
            String fieldKey = evt.getProperty().getName();
            // For warnobjtpl the F7 list uses hrcs_warnobjtpl_listout in place of its default list
            // form.
            if (HRStringUtils.equals(fieldKey, "warnobjtpl")) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setBillFormId("hrcs_warnobjtpl_listout");
            }
        } catch (Exception exception) {
            LOGGER.error("WarnSceneCommonConditionsEdit_beforeF7Select_error_", exception);
        }
    }

    /**
     * 保存前，将页面缓存中的配置数据写入保存操作的扩展参数
     */
    private void beforeSave(Tab tab, BeforeDoOperationEventArgs args, AbstractOperate op) {
        // Each cached JSON string goes into the save option under the same key; a key absent from
        // the cache is passed on as null.
        String joinEntities = this.getPageCache().get("joinEntities");
        String queryFields = this.getPageCache().get("queryFields");
        String entityRelations = this.getPageCache().get("entityRelations");
        String calFields = this.getPageCache().get("calculateFields");
        op.getOption().setVariableValue("joinEntities", joinEntities);
        op.getOption().setVariableValue("queryFields", queryFields);
        op.getOption().setVariableValue("entityRelations", entityRelations);
        op.getOption().setVariableValue("calculateFields", calFields);
    }


    private void beforeLastStepOption(Tab tab) {
    }

    private void beforeNextStepOption(Tab tab, BeforeDoOperationEventArgs args, AbstractOperate op) {
    }

    /**
     * 如果上一步执行成功则跳转到上一步
     */
    private void afterLastStepOption(AfterDoOperationEventArgs args) {
        // A failed operation leaves the tab and buttons unchanged.
        if (args.getOperationResult().isSuccess()) {
            Tab tab = this.getView().getControl("tabap");
            String lastTab = formProcessor.getLastTab(tab);
            // 跳转到本步骤的上一步页签
            if (lastTab != null) {
                tab.activeTab(lastTab);
            } else {
                lastTab = tab.getCurrentTab();
            }
            formProcessor.setVisibleForBtn(lastTab, this.getView());
        }
    }


    /**
     * 如果下一步执行成功则跳转到下一步
     */
    @SuppressWarnings("squid:S1172")
    private void afterNextStepOption(AfterDoOperationEventArgs args) {
        // Same navigation as laststep, but after moving the data filter is reinitialized for the
        // new step.
        if (args.getOperationResult().isSuccess()) {
            Tab tab = this.getView().getControl("tabap");
            String nextTab = formProcessor.getNextTab(tab);
            // 跳转到本步骤的下一步页签
            if (nextTab != null) {
                tab.activeTab(nextTab);
            } else {
                // 如果没有下一步页签，则保持当前页签
                nextTab = tab.getCurrentTab();
            }
            formProcessor.setVisibleForBtn(nextTab, this.getView());
            initProcessor.initDataFilter();
        }
    }

    private void openDataPreview() {
        // Each list starts empty and immutable and is replaced only when its cache entry is
        // non-empty, so a missing entry previews with no items of that kind.
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        String joinEntitiesStr = this.getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        String queryFieldsStr = this.getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        }
        String entityRelationsStr = this.getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        String calculateFieldsStr = this.getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
        }
        // Passed to the transfer as an empty list, so no extra filters are added here.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
        // 筛选出已选中的计算字段
        List<WarnCalFieldBo> selectedCalFields = calculateFields.stream().filter(WarnCalFieldBo::getSelected)
                .collect(Collectors.toList());
        // 对选中字段按order升序排序
        List<WarnCalFieldBo> sortedCalFields = selectedCalFields.stream()
                .sorted(Comparator.comparingInt(WarnCalFieldBo::getOrder)).collect(Collectors.toList());
        // 对关联实体排序
        joinEntities = entityProcessor.sortEntities(joinEntities);
        // 转化算法接口
        HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields,
                entityRelations, sortedCalFields, qFilters);
        // A null context gets no job key and is still passed to DataPreviewService below.
        if (context != null) {
            ILocaleString name = (ILocaleString) getModel().getValue("name");
            context.setAlgoxJobKey(getPreAlgoXJobKeyByWarnScene(name.getLocaleValue()));
            // Field transfer is turned off on the preview context.
            context.setTransferField(false);
        }

        //获取字段
        List<Map<String, String>> fieldMapList = Lists.newArrayListWithExpectedSize(queryFields.size());
        for (WarnQueryFieldBo queryFieldBo : queryFields) {
            Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(3);
            // Query fields use their alias as column id, while calculated fields use their field
            // number.
            fieldMap.put("id", queryFieldBo.getFieldAlias());
            fieldMap.put("name", queryFieldBo.getFieldName().getLocaleValue());
            fieldMap.put("type", queryFieldBo.getValueType());
            fieldMapList.add(fieldMap);
        }
        for (WarnCalFieldBo selectedCalField : selectedCalFields) {
            Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(3);
            fieldMap.put("id", selectedCalField.getFieldNumber());
            fieldMap.put("name", selectedCalField.getFieldName().getLocaleValue());
            fieldMap.put("type", selectedCalField.getValueType());
            fieldMapList.add(fieldMap);
        }
        // The preview form is built from the context and the column list and opened from this
        // view.
        FormShowParameter dataPreviewShowParameter = DataPreviewService.getDataPreviewShowParameter(context, fieldMapList);
        this.getView().showForm(dataPreviewShowParameter);
    }

    //初始化时默认值
    private void setDefaultValue() {
        // An owner of null or id 0 counts as unset and becomes the current user.
        Object owner = getModel().getValue("owner");
        if (owner == null || "0".equals(String.valueOf(owner))) {
            getModel().setValue("owner", RequestContext.get().getCurrUserId());
        }
        // Resetting the changed flag keeps this default from counting as a user edit, so a new
        // scene left untouched is not reported as modified.
        getModel().setDataChanged(false);
    }

    /**
     * Hides maintabap when no template is chosen and shows it otherwise; it is called on bind and
     * after each template reset.
     */
    private void setTabVisible() {
        //显示页签
        DynamicObject objTplDy = (DynamicObject) this.getModel().getValue("warnobjtpl");
        if (objTplDy == null) {
            this.getView().setVisible(Boolean.FALSE, "maintabap");
        } else {
            this.getView().setVisible(Boolean.TRUE, "maintabap");
        }
    }

}
