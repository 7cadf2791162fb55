/*
 * Test form for the label service APIs: the user picks a label scene, which refills the
 * "labelentry" grid with that scene's labels, then chooses label values per row and presses
 * buttons that call label service helpers. Each call's result is turned into text and written to
 * the "apiresult" field. registerListener routes every F7 field to beforeF7Select and every button
 * to beforeClick, and both branch on the control key. The label-value picker is a custom list form
 * opened by openLabelValueF7, and its selection comes back through closedCallBack under the action
 * id "labelvaluef7".
 */
package kd.hr.hrcs.formplugin.web.label;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelInfo;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hrcs.bussiness.service.label.APILabelServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelSceneServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LblHelperConstants;

/**
 * 标签API测试页面插件
 */
public class LabelApiTestPlugin extends HRBaseDataCommonEdit implements BeforeF7SelectListener {

    /**
     * generate api logger
     */
    private static final Log logger = LogFactory.getLog(LabelApiTestPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 标签场景
        BasedataEdit labelScene = getView().getControl("labelscene");
        // All four F7 fields share beforeF7Select, which tells them apart by property name; the
        // scene field gets no filter there, so its picker opens unchanged.
        labelScene.addBeforeF7SelectListener(this);

        // 测试标签值
        BasedataEdit labelvaluef7 = getView().getControl("labelvaluef7");
        labelvaluef7.addBeforeF7SelectListener(this);

        // 标签
        BasedataEdit label = getView().getControl("label");
        label.addBeforeF7SelectListener(this);
        //标签值
        BasedataEdit labelValue = getView().getControl("labelvalues");
        labelValue.addBeforeF7SelectListener(this);

        //按钮：获取标签场景
        Button buttonLabelScene = getView().getControl("buttonlabenscene");
        // Every button shares beforeClick, which dispatches on the control key and writes the
        // outcome to "apiresult".
        buttonLabelScene.addClickListener(this);
        //按钮：更新标签
        Button buttonSaveLabel = getView().getControl("buttonsavelabel");
        buttonSaveLabel.addClickListener(this);
        //按钮：查询标签
        Button buttonSearchLabel = getView().getControl("buttonsearchlabel");
        buttonSearchLabel.addClickListener(this);
        // 按钮：查询关联标签对象
        Button buttonsearchlabelobj = getView().getControl("buttonsearchlabelobj");
        buttonsearchlabelobj.addClickListener(this);
        // 按钮：获取标签列表
        Button buttonsearchlabels = getView().getControl("buttonsearchlabels");
        buttonsearchlabels.addClickListener(this);
        // 按钮:获取标签值
        Button buttonlabelvalue = getView().getControl("buttonlabelvalue");
        buttonlabelvalue.addClickListener(this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // The return data is null when the picker is closed without a selection, which the check
        // below skips.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

        // Only the callback registered in openLabelValueF7 is handled here.
        if ("labelvaluef7".equals(actionId) && selectedRows != null) {
            // The selected primary keys are re-queried for id and value only, so the JSON written
            // to "apiresult" holds just those two fields per label value.
            DynamicObject[] labelValueDyns = LblHelperConstants.labelValueServiceHelper.query("id,value",
                    new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});

            try {
                getModel().setValue("apiresult", HRJSONUtils.toString(labelValueDyns));
                getView().updateView("apiresult");
            } catch (IOException exp) {
                // On a serialization failure the error is only logged and "apiresult" keeps its
                // previous text.
                logger.error(exp);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        if (!HRStringUtils.equals(fieldKey, "labelscene")) {
            if (HRStringUtils.equals(fieldKey, "labelvalues")) {

                // The size check below makes sure the current grid row exists before its label is
                // read.
                int curIdx = getModel().getEntryCurrentRowIndex("labelentry");
                DynamicObjectCollection labelrows = this.getEntityRows("labelentry");

                if (labelrows != null && labelrows.size() > curIdx) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> filterList = new ArrayList<>();

                    DynamicObject labelDyn = (DynamicObject) this.getModel().getValue("label", curIdx);
                    if (labelDyn == null) {
                        this.getView().showTipNotification("please select label first.");
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    // The picker then lists only the label values whose "label" field equals the
                    // id of the label chosen in the same row.
                    filterList.add(new QFilter("label", "=", labelDyn.getLong("id")));
                    showParameter.getListFilterParameter().setQFilters(filterList);
                }
            } else if (HRStringUtils.equals(fieldKey, "labelvaluef7")) {
                // This field never opens its standard F7: the event is cancelled below in both
                // branches, and the custom tree list form is opened instead.
                DynamicObject labelScene = this.getModel().getDataEntity().getDynamicObject("labelscene");

                // When the picker type is "add", a label scene must be chosen first.
                if ("add".equals(this.getModel().getDataEntity().getString("labelvaluef7type"))
                        && labelScene == null) {
                    this.getView().showTipNotification("please select label scene first.");
                } else {
                    this.openLabelValueF7();
                }

                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * 打开标签值选择体选择性
     */
    private void openLabelValueF7() {
        DynamicObject labelScene = this.getModel().getDataEntity().getDynamicObject("labelscene");

        // The same check is repeated here because the "buttonlabelvalue" button calls this method
        // directly, without passing through beforeF7Select.
        if ("add".equals(this.getModel().getDataEntity().getString("labelvaluef7type")) && labelScene == null) {
            this.getView().showTipNotification("please select label scene first.");
            return;
        }

        ListShowParameter showParameter =
                ShowFormHelper.createShowListForm("hrcs_labelvaluedisplay", true, 0, true);

        showParameter.setCaption(ResManager.loadKDString("标签", "LabelApiTestPlugin_0", "hrmp-hrcs-formplugin",
                new Object[0]));
        showParameter.setFormId("hrcs_labelvaluetreelistf7");
        showParameter.setBillFormId("hrcs_labelvaluedisplay");

        // Scene, label object and picker type are handed to the list form as custom parameters,
        // and the scene and object are only passed when set.
        if (labelScene != null) {
            showParameter.setCustomParam("sceneId", labelScene.getLong("id"));
        }

        if (this.getModel().getDataEntity().getDynamicObject("labelobject") != null) {
            showParameter.setCustomParam("labelObjectId",
                    this.getModel().getDataEntity().getDynamicObject("labelobject").getLong("id"));
        }

        showParameter.setCustomParam("type", this.getModel().getDataEntity().getString("labelvaluef7type"));
        // The action id must match the one checked in closedCallBack, or the selection is ignored.
        showParameter.setCloseCallBack(new CloseCallBack(this, "labelvaluef7"));
        getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String changeKey = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();

        // Selecting a scene rebuilds the label grid; clearing it (null) leaves the grid as it is.
        if ("labelscene".equals(changeKey)) {
            DynamicObject labelScene = (DynamicObject) newValue;
            if (labelScene != null) {
                this.refreshLabelEntry(labelScene.getString("number"));
            }
        } else if ("labelvalues".equals(changeKey) && args.getChangeSet().length > 0) {

            int rowIndex = args.getChangeSet()[0].getRowIndex();
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) newValue;
            StringBuilder sb = new StringBuilder();

            // Each multi-basedata item holds the chosen label value under "fbasedataid"; the
            // values are joined with a trailing separator, so values A and B give "A; B; ".
            collection.forEach(item -> sb.append(item.getDynamicObject("fbasedataid").getString("value")).append("; "));
            // 更新体单据标签值
            this.getModel().setValue("labelvaluedisplay", sb.toString(), rowIndex);
            this.getView().updateView("labelentry");
        }
    }

    private DynamicObjectCollection getEntityRows(String entityKey) {
        IFormView billView = this.getView();
        IDataModel billModel = billView.getModel();
        return billModel.getEntryEntity(entityKey);
    }

    /**
     * 刷新标签体
     *
     * @param sceneNumber
     */
    private void refreshLabelEntry(String sceneNumber) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 避免影响正常值的修改
        model.beginInit();

        LabelSceneInfo labelSceneInfo = LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);

        // A scene with no labels, or one that is not found, leaves the existing rows untouched.
        if (labelSceneInfo != null && labelSceneInfo.getLabelList() != null && labelSceneInfo.getLabelList().size() > 0) {

            DynamicObjectCollection labelrows = this.getEntityRows("labelentry");

            // 先删除就标签
            int preLabelCount = labelrows.size();

            // Rows are deleted from last to first so the remaining indices stay valid; with three
            // rows, indices 2, 1 and 0 are removed in that order.
            for (int idx = preLabelCount - 1; idx > -1; idx--) {
                getModel().deleteEntryRow("labelentry", idx);
            }

            // 插入最新标签
            for (int idx = 0; idx < labelSceneInfo.getLabelList().size(); idx++) {
                LabelInfo labelInfo = labelSceneInfo.getLabelList().get(idx);

                // Each label gets its own new row at the same index as in the scene's list, filled
                // with the label id.
                getModel().insertEntryRow("labelentry", idx);
                getModel().setValue("label", labelInfo.getLabelId(), idx);
            }
        }

        model.endInit();
        this.getView().updateView("labelentry");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String itemKey = ((Control) evt.getSource()).getKey();
        // apiResult stays null for the "buttonlabelvalue" branch, so String.valueOf writes the
        // text "null" to "apiresult" until the picker's callback replaces it.
        Object apiResult = null;
        String sceneNumber = "";

        if ("buttonsearchlabel".equals(itemKey)) {
            DynamicObject labelObject = this.getModel().getDataEntity().getDynamicObject("labelobject");
            DynamicObject labelDyn = this.getModel().getDataEntity().getDynamicObject("labeldyn");

            if (labelObject == null || labelDyn == null) {
                this.getView().showTipNotification("please select label object and label first.");
                return;
            }

            // The trailing arguments are fixed at null, 0 and 20.
            apiResult = APILabelServiceHelper.getLabelResult(labelObject.getLong("id"),
                    labelDyn.getLong("id"), null, 0, 20);
        } else if ("buttonsearchlabelobj".equals(itemKey)) {
            String entitynumber = this.getModel().getDataEntity().getString("entitynumber");

            apiResult = APILabelServiceHelper.queryLabelObjectsByEntityNumber(entitynumber);
        } else if ("buttonsearchlabels".equals(itemKey)) {
            // All filter arguments are null, with fixed arguments 0 and 2000.
            apiResult = APILabelServiceHelper.getLabels(null, null, null, 0, 2000);
        } else if ("buttonlabelvalue".equals(itemKey)) {
            this.openLabelValueF7();
        } else {
            // 提取当前选定的标签场景
            DynamicObject labelScene = this.getModel().getDataEntity().getDynamicObject("labelscene");

            // 判断是否已维护标签场景
            if (labelScene == null) {
                this.getView().showTipNotification("please select label scene first.");
                return;
            }

            // 提取标签场景的标识
            sceneNumber = labelScene.getString("number");

            if ("buttonlabenscene".equals(itemKey)) {
                apiResult = LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);

                try {
                    // On IOException, apiResult still holds the LabelSceneInfo object, so its
                    // toString text is shown instead of JSON.
                    apiResult = HRJSONUtils.toString(apiResult);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    logger.error(e);
                }
            } else if ("buttonsavelabel".equals(itemKey)) {
                String bizid = this.getModel().getDataEntity().getString("bizid");

                // An empty business object ID stops the save before any service call.
                if (bizid == null || "".equals(bizid)) {
                    this.getView().showTipNotification("please input business object ID first.");
                    return;
                }

                boolean isReplace = this.getModel().getDataEntity().getBoolean("isreplace");
                // Saves one label result for the entered business object, built from the grid,
                // under the current user; isReplace comes from the form's checkbox.
                Map<String, Object> result = APILabelServiceHelper.batchSaveLabels(sceneNumber,
                        RequestContext.get().getCurrUserId(), this.getLabelResult(sceneNumber, bizid), isReplace);

                // The "labels" entry is converted to a JSON string so the map prints readably
                // through String.valueOf below.
                if (result.containsKey("labels")) {
                    result.put("labels", SerializationUtils.toJsonString(result.get("labels")));
                }

                apiResult = result;
            }
        }

        getModel().setValue("apiresult", String.valueOf(apiResult));
        getView().updateView("apiresult");
    }

    /**
     * 获取标签数据
     *
     * @return List
     */
    private List<BaseLabelResult> getLabelResult(String sceneNumber, String bizId) {
        // The list always holds exactly one result, for the single business object ID.
        List<BaseLabelResult> labelResultList = new ArrayList<>(16);

        BaseLabelResult labelResult = new BaseLabelResult();
        labelResult.setId(bizId);
        labelResult.setSceneNumber(sceneNumber);

        DynamicObjectCollection labelRows = this.getEntityRows("labelentry");

        // One model label is added per selected value in every row. For example, two rows with one
        // and two selected values give three entries, each stamped with the current time and user.
        labelRows.forEach(labelRow -> {
            DynamicObjectCollection labelValues = labelRow.getDynamicObjectCollection("labelvalues");

            labelValues.forEach(labelValueItem -> labelResult.addModelLabel(
                    labelRow.getDynamicObject("label").getLong("id"), // 标签ID
                    labelValueItem.getDynamicObject("fbasedataid").getLong("id"),
                    labelValueItem.getDynamicObject("fbasedataid").getString("value"), new Date(),
                    RequestContext.get().getCurrUserId()
            ));
        });

        labelResultList.add(labelResult);
        return labelResultList;
    }
}
