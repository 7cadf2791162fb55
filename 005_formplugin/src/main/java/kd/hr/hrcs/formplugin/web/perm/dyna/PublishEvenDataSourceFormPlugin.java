/*
 * Drives the edit form for a data source fed by message publish events. The sourceclassify value
 * picks the layout: "2" shows the API panel and makes apisource required, while any other value
 * makes entitytype required and hides the API fields. Picking an API fills the paramentry table
 * from that API's parameters. When a saved record is opened, beforeBindData rebuilds that table
 * from the API definition and copies back the return fields stored on the record. Clicking
 * apifieldkey opens a modal field picker, and closedCallBack writes the chosen field into the
 * current row. Save is blocked until at least one row has a return field.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.PublishEventDataSourceHelper;
import kd.hr.hrcs.common.constants.perm.HRDynaPermConst;

/**消息发布事件,数据源
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PublishEvenDataSourceFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, HRDynaPermConst {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7 opening for both msgpublishers and entitytype is routed to beforeF7Select below, and
        // clicks on apifieldkey go to click().
        BasedataEdit msgPublish = this.getView().getControl("msgpublishers");
        msgPublish.addBeforeF7SelectListener(this);
        this.addClickListeners("apifieldkey");
        BasedataEdit entityType = this.getView().getControl("entitytype");
        entityType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "save" operation is checked here; other operations pass straight through.
        FormOperate operate = (FormOperate)args.getSource();
        // 操作标识
        if(HRStringUtils.equals(operate.getOperateKey(), "save")){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("paramentry");
            // With no parameter rows there is nothing to validate, so the save goes ahead.
            if(CollectionUtils.isEmpty(entryEntity)){
                return;
            }
            boolean flag = false;
            // The loop does not stop at the first hit; flag ends true when any row has a non-empty
            // apifieldkey. For example, three rows with only the second one filled still lets the
            // save go ahead.
            for(DynamicObject dynamicObject : entryEntity){
                String apiFieldKey = dynamicObject.getString("apifieldkey");
                if(HRStringUtils.isNotEmpty(apiFieldKey)){
                    flag = true;
                }
            }
            // Every row lacks a return field, so the save is cancelled and a tip is shown instead.
            if(!flag){
                this.getView().showTipNotification(ResManager.loadKDString("未设置字段来源", "PublishEvenDataSourceFormPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }


    }

    /**
     * 消息发布事件，实体，过滤
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("msgpublishers",propertyName)) {
            // The source classification decides below whether the publisher picker allows only one
            // selection.
            String value = (String) this.getModel().getValue("sourceclassify");
            ListShowParameter param=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // 可选的消息发布事件
            ArrayList<Object> objects = PublishEventDataSourceHelper.queryPublishEvent();
            // The id filter applies whatever the classification, so only events returned by
            // queryPublishEvent can ever be picked.
            QFilter qFilter = new QFilter("id", "in",objects);
            // Classification "1" forces single selection; for other values the list keeps its
            // configured selection mode.
            if(HRStringUtils.equals("1", value)){
                param.setMultiSelect(false);
            }
            param.getListFilterParameter().setFilter(qFilter);
        }else if("entitytype".equals(propertyName)){
            ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String value = (String) getModel().getValue("sourceclassify");
            // The entity type list is narrowed only for classification "1"; for other values it
            // opens unfiltered.
            if(HRStringUtils.equals("1", value)){
                DynamicObjectCollection msgPublishers = (DynamicObjectCollection) getModelVal("msgpublishers");
                // Without a chosen publish event there is nothing to filter by, so the picker is
                // not opened.
                if(CollectionUtils.isEmpty(msgPublishers)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择发布事件", "DynaDatasourceEdit_20", "hrmp-hrcs-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Each row of the multi-valued msgpublishers field holds the referenced event
                // under "fbasedataid", so this collects the selected event ids.
                List<Object> collect = msgPublishers.stream().map(msgPublisher -> msgPublisher.get("fbasedataid.id")).collect(Collectors.toList());
                List<Object> entityByPublishEvent = PublishEventDataSourceHelper.getEntityByPublishEvent(collect);
                // Entities that the helper returns for the chosen events are excluded from the
                // list ("not in"), not kept.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", entityByPublishEvent));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // This repeats the layout toggling done in propertyChanged for sourceclassify, so a loaded
        // record opens with the layout that matches its saved classification.
        String value = (String) getModel().getValue("sourceclassify");
        BasedataEdit control = (BasedataEdit) this.getControl("entitytype");
        BasedataEdit apiSourceContro = (BasedataEdit) this.getControl("apisource");
        if(HRStringUtils.equals("2", value)){
            this.getView().setEnable(false, "entitytype");
            this.getView().setVisible(true, "advconap" , "apisource", "apitype");
            control.setMustInput(false);
            apiSourceContro.setMustInput(true);
        }else{
            this.getView().setEnable(true, "entitytype");
            this.getView().setVisible(false, "advconap" , "apisource", "apitype");
            control.setMustInput(true);
            apiSourceContro.setMustInput(false);
        }
        // A null or zero primary key means a new, unsaved record, so there are no saved mappings
        // to restore.
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        if (pkValue == null || pkValue == 0L) {
            return;
        }
        // Classification "1" has no API parameters to rebuild.
        if(HRStringUtils.equals("1", value)){
            return;
        }
        // 为了得到API， Type 和 参数信息
        DynamicObject apiSource = (DynamicObject)this.getModel().getValue("apisource");
        // API 类型
        String type = apiSource.getString("type");
        // 单据数据
        DynamicObject dynamicObject = PublishEventDataSourceHelper.queryOne(pkValue);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("paramentry");
        // Type "1" is a configured API whose parameters carry an entity; any other type is handled
        // as a custom API with typed input parameters.
        if(HRStringUtils.equals("1", type)) {
            // 参数表字段显示没有类型，描述，默认值
            visableEntryField(false);
            this.getView().setVisible(true, "entitytype");
            List<Map<String, Object>> list = DynaDataSourceServiceHelper.getConfigApiEntryList(apiSource, false);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("paramentry");
            if(!CollectionUtils.isEmpty(entryEntity)){
                // Old rows are cleared so that the rebuilt table has exactly one row per current
                // API parameter.
                getModel().deleteEntryData("paramentry");
            }
            if(CollectionUtils.isEmpty(list)){
                return;
            }
            // The rows are rebuilt in the API's parameter order, and the saved apifieldkey,
            // apifieldname and invokeapisource are merged back where a saved row matches.
            setConfigApiEntry(list,dynamicObjectCollection);
        }else{
            visableEntryField(true);
            this.getView().setVisible(false, "entitytype");
            List<Map<String, Object>> customApiEntryList = getCustomApiEntryList(apiSource);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("paramentry");
            if(!CollectionUtils.isEmpty(entryEntity)){
                getModel().deleteEntryData("paramentry");
            }
            if(CollectionUtils.isEmpty(customApiEntryList)){
                return;
            }
            setCustomApiEntry(customApiEntryList,dynamicObjectCollection);
        }
    }

    /**
     * Returns the first saved row whose inputparamentryid equals the map's, or null when either
     * input is empty or nothing matches. For example, with map id 101 and saved rows 100 and 101,
     * the second row is returned.
     */
    private DynamicObject findCustomParamEntry(DynamicObjectCollection dynamicObjectCollection, Map<String, Object> fieldMap){
        if(CollectionUtils.isEmpty(fieldMap) || CollectionUtils.isEmpty(dynamicObjectCollection)){
            return null;
        }
        // 自定义API参数id
        Long entryIdMap = (Long)fieldMap.get("inputparamentryid");

        for(DynamicObject dynamicObject : dynamicObjectCollection){
            Long entryId = (Long)dynamicObject.get("inputparamentryid");
            if(entryIdMap.equals(entryId)){
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Looks for the saved row whose queryfieldentity equals the map's queryfieldentity and whose
     * inputfieldkey equals the map's apifieldkey. It returns the first such row, or null if there
     * is none.
     */
    private DynamicObject findConfigParamEntry(DynamicObjectCollection dynamicObjectCollection, Map<String, Object> fieldMap){
        // 实体 字段值
        String queryFieldEntitySource = (String)fieldMap.get("queryfieldentity");
        // 参数 字段值
        String apiFieldKeySource = (String)fieldMap.get("apifieldkey");
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            // 实体编号
            String queryFieldEntity = dynamicObject.getString("queryfieldentity");
            // 字段编号
            String inputFieldKye = dynamicObject.getString("inputfieldkey");
            if(findApiOutParamField(queryFieldEntity,inputFieldKye,queryFieldEntitySource,apiFieldKeySource)){
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Appends one paramentry row per custom API parameter, in list order. Saved rows whose
     * parameter id no longer appears in the list are not carried over.
     */
    private void setCustomApiEntry(List<Map<String, Object>> customApiEntryList, DynamicObjectCollection dynamicObjectCollection){
        for(Map<String, Object> fieldMap : customApiEntryList){
            // 自定义API参数id
            Long entryIdMap = (Long)fieldMap.get("inputparamentryid");
            // A matching saved row means the parameter was mapped before, so its return field and
            // call source are restored next to the fresh definition values.
            DynamicObject object = findCustomParamEntry(dynamicObjectCollection, fieldMap);
            if(null != object){
                // This equals entryIdMap because the match was made on equality of this id.
                Long entryId = (Long)object.get("inputparamentryid");
                int[] ints = getModel().batchCreateNewEntryRow("paramentry", 1);
                // 参数编号
                getModel().setValue("inputfieldkey",fieldMap.get("inputfieldkey"),ints[0]);
                // 参数名称
                getModel().setValue("inputfieldname",fieldMap.get("inputfieldname"),ints[0]);
                // 参数类型
                getModel().setValue("inputfieldtype",fieldMap.get("inputfieldtype"),ints[0]);
                // 参数描述
                getModel().setValue("inputfielddesc",fieldMap.get("inputfielddesc"),ints[0]);
                // 默认值
                getModel().setValue("inputfielddefault",fieldMap.get("inputfielddefault"),ints[0]);
                // 调用接口来源API/实体
                getModel().setValue("invokeapisource",object.get("invokeapisource"),ints[0]);
                // 自定义API参数id
                getModel().setValue("inputparamentryid",entryId,ints[0]);
                // 返回参数
                getModel().setValue("apifieldkey",object.get("apifieldkey"),ints[0]);
                // 返回参数
                getModel().setValue("apifieldname",object.get("apifieldname"),ints[0]);
            }else{
                // This parameter is new or was never saved, so the row gets the default call
                // source INVOKE_SOURCE_API and no return field.
                int[] ints = getModel().batchCreateNewEntryRow("paramentry", 1);
                // 参数编号
                getModel().setValue("inputfieldkey",fieldMap.get("inputfieldkey"),ints[0]);
                // 参数名称
                getModel().setValue("inputfieldname",fieldMap.get("inputfieldname"),ints[0]);
                // 参数类型
                getModel().setValue("inputfieldtype",fieldMap.get("inputfieldtype"),ints[0]);
                // 参数描述
                getModel().setValue("inputfielddesc",fieldMap.get("inputfielddesc"),ints[0]);
                // 默认值
                getModel().setValue("inputfielddefault",fieldMap.get("inputfielddefault"),ints[0]);
                // 调用接口来源API/实体
                getModel().setValue("invokeapisource",INVOKE_SOURCE_API,ints[0]);
                // 自定义API参数id
                getModel().setValue("inputparamentryid",entryIdMap,ints[0]);
            }
        }
    }

    /**
     * Works like setCustomApiEntry, but for a configured API. The parameter key and name come from
     * the map's apifieldkey and apifieldname, and queryfieldentity is filled in place of type,
     * description and default.
     */
    private void setConfigApiEntry(List<Map<String, Object>> list, DynamicObjectCollection dynamicObjectCollection){
        for(Map<String, Object> fieldMap : list){
            // 为了对应回显返回值
            DynamicObject object = findCustomParamEntry(dynamicObjectCollection, fieldMap);
            if(null != object){
                int[] ints = getModel().batchCreateNewEntryRow("paramentry", 1);
                // 参数编号
                getModel().setValue("inputfieldkey",fieldMap.get("apifieldkey"),ints[0]);
                // 参数名称
                getModel().setValue("inputfieldname",fieldMap.get("apifieldname"),ints[0]);
                // 实体类型
                getModel().setValue("queryfieldentity",fieldMap.get("queryfieldentity"),ints[0]);
                // 调用接口来源API/实体
                getModel().setValue("invokeapisource",object.get("invokeapisource"),ints[0]);
                // 自定义API参数id
                getModel().setValue("inputparamentryid",fieldMap.get("inputparamentryid"),ints[0]);
                // 返回参数
                getModel().setValue("apifieldkey",object.get("apifieldkey"),ints[0]);
                // 返回参数
                getModel().setValue("apifieldname",object.get("apifieldname"),ints[0]);
            }else{
                // With no saved match, the row takes the default call source and leaves the return
                // field empty for the user to pick.
                int[] ints = getModel().batchCreateNewEntryRow("paramentry", 1);
                // 参数编号
                getModel().setValue("inputfieldkey",fieldMap.get("apifieldkey"),ints[0]);
                // 参数名称
                getModel().setValue("inputfieldname",fieldMap.get("apifieldname"),ints[0]);
                // 实体类型
                getModel().setValue("queryfieldentity",fieldMap.get("queryfieldentity"),ints[0]);
                // 调用接口来源API/实体
                getModel().setValue("invokeapisource",INVOKE_SOURCE_API,ints[0]);
                // 自定义API参数id
                getModel().setValue("inputparamentryid",fieldMap.get("inputparamentryid"),ints[0]);
            }

        }
    }

    /**
     * Returns true only when both the entity numbers and the field keys are equal, compared with
     * HRStringUtils.equals.
     */
    private boolean findApiOutParamField(String queryFieldEntity, String inputFieldKye, String queryFieldEntitySource, String apiFieldKeySource){
        if(HRStringUtils.equals(queryFieldEntity,queryFieldEntitySource)){
            if(HRStringUtils.equals(inputFieldKye, apiFieldKeySource)){
                return true;
            }
        }
        return false;
    }

    /**
     * 输出参数  选择实体或者选择API事件
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args){
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName(); // 字段标识
        // 如果修改的是API字段，将API的入参信息，明细带入
        if(HRStringUtils.equals("apisource", fieldKey)) {
           // When the API field is cleared, only a tip is shown, and the existing parameter rows
           // stay as they are.
           DynamicObject apiSource = (DynamicObject)this.getModel().getValue("apisource");
            if(apiSource == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择API", "PublishEvenDataSourceFormPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            String type = apiSource.getString("type");
            // api类型
            if(HRStringUtils.equals("1", type)) {
                // Configured APIs hide the type, description and default columns and show the
                // entity column.
                visableEntryField(false);
                // 参数表带入实体模型
                DynamicObject mainEntity = apiSource.getDynamicObject("mainentity");
                // The API's main entity is copied into entitytype, so the entity follows the
                // chosen API.
                getModel().setValue("entitytype",mainEntity);
                this.getView().setVisible(true, "entitytype");
                List<Map<String, Object>> list = DynaDataSourceServiceHelper.getConfigApiEntryList(apiSource, false);
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("paramentry");
                if(!CollectionUtils.isEmpty(entryEntity)){
                    // Changing the API discards every earlier row, including return fields the
                    // user had already picked. Unlike beforeBindData, nothing is merged back here.
                    getModel().deleteEntryData("paramentry");
                }
                if(CollectionUtils.isEmpty(list)){
                    return;
                }
                // 存入实体行
                int[] ints = getModel().batchCreateNewEntryRow("paramentry", list.size());
                for(int i = 0; i < list.size(); i++){
                    Map<String, Object> fieldMap = list.get(i);
                    // 参数编号
                    getModel().setValue("inputfieldkey",fieldMap.get("apifieldkey"),ints[i]);
                    // 参数名称
                    getModel().setValue("inputfieldname",fieldMap.get("apifieldname"),ints[i]);
                    // 实体类型
                    getModel().setValue("queryfieldentity",fieldMap.get("queryfieldentity"),ints[i]);
                    // 调用接口来源API/实体
                    getModel().setValue("invokeapisource",INVOKE_SOURCE_API,ints[i]);
                    // 自定义API参数id
                    getModel().setValue("inputparamentryid",fieldMap.get("inputparamentryid"),ints[i]);
                }
            }else{
                visableEntryField(true);
                // A custom API has no main entity, so entitytype is cleared and hidden.
                getModel().setValue("entitytype",null);
                this.getView().setVisible(false, "entitytype");
                List<Map<String, Object>> customApiEntryList = getCustomApiEntryList(apiSource);
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("paramentry");
                if(!CollectionUtils.isEmpty(entryEntity)){
                    getModel().deleteEntryData("paramentry");
                }
                if(CollectionUtils.isEmpty(customApiEntryList)){
                    return;
                }
                // 存入实体行
                int[] ints = getModel().batchCreateNewEntryRow("paramentry", customApiEntryList.size());
                for(int i = 0; i < customApiEntryList.size(); i++){
                    Map<String, Object> fieldMap = customApiEntryList.get(i);
                    // 参数编号
                    getModel().setValue("inputfieldkey",fieldMap.get("inputfieldkey"),ints[i]);
                    // 参数名称
                    getModel().setValue("inputfieldname",fieldMap.get("inputfieldname"),ints[i]);
                    // 参数类型
                    getModel().setValue("inputfieldtype",fieldMap.get("inputfieldtype"),ints[i]);
                    // 参数描述
                    getModel().setValue("inputfielddesc",fieldMap.get("inputfielddesc"),ints[i]);
                    // 默认值
                    getModel().setValue("inputfielddefault",fieldMap.get("inputfielddefault"),ints[i]);
                    // 调用接口来源API/实体
                    getModel().setValue("invokeapisource",INVOKE_SOURCE_API,ints[i]);
                    // 自定义API参数id
                    getModel().setValue("inputparamentryid",fieldMap.get("inputparamentryid"),ints[i]);
                }
            }

        } else if (HRStringUtils.equals("sourceclassify", fieldKey)) {
            BasedataEdit control = (BasedataEdit) this.getControl("entitytype");
            BasedataEdit apiSourceContro = (BasedataEdit) this.getControl("apisource");
            String value = (String) getModel().getValue("sourceclassify");
            // Classification "2" disables entitytype, shows the API panel and makes apisource
            // required instead of entitytype. Any other value, including null, does the reverse.
            if(HRStringUtils.equals("2", value)){
                this.getView().setEnable(false, "entitytype");
                this.getView().setVisible(true, "advconap" , "apisource", "apitype");
                control.setMustInput(false);
                apiSourceContro.setMustInput(true);
            }else{
                this.getView().setEnable(true, "entitytype");
                control.setMustInput(true);
                apiSourceContro.setMustInput(false);
                this.getView().setVisible(false, "advconap" , "apisource", "apitype");
            }
        }
    }

    /**
     * Columns are shown in two groups: true shows the type, description and default columns and
     * hides queryfieldentity, and false does the opposite, so only one group is ever visible.
     */
    private void visableEntryField(Boolean flag){
        // 入参隐藏字段
        this.getView().setVisible(flag, "inputfieldtype");
        this.getView().setVisible(flag, "inputfielddesc");
        this.getView().setVisible(flag, "inputfielddefault");
        // 输出参数字段
        this.getView().setVisible(!flag, "queryfieldentity");
    }


    /**
     * 获取自定义API的入参数
     * @param apiSource
     * @return list
     */
    private List<Map<String, Object>> getCustomApiEntryList(DynamicObject apiSource){
        // Builds one map per input parameter of the custom API. The keys are the same as the
        // paramentry field names, so the callers can copy values across by key.
        List<Map<String, Object>> list = Lists.newArrayListWithCapacity(16);
        // The deployed API record is looked up by the API's primary key, and its inputentryentity
        // rows are the parameters.
        DynamicObject apiDepoly = PublishEventDataSourceHelper.getAPIDepoly(apiSource.getPkValue());
        DynamicObjectCollection inputEntryEntity = apiDepoly.getDynamicObjectCollection("inputentryentity");
        // The rows are sorted in place by seq so that the parameter table follows the declared
        // order and does not depend on load order.
        inputEntryEntity.sort(Comparator.comparing(inputParam -> inputParam.getInt("seq")));
        for(DynamicObject inputParamDy : inputEntryEntity){
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            // 参数编号
            map.put("inputfieldkey", inputParamDy.getString("inputfieldkey"));
            // 参数名称
            map.put("inputfieldname", inputParamDy.getString("inputfieldname"));
            // 参数类型
            map.put("inputfieldtype", inputParamDy.getString("inputfieldtype"));
            // 参数描述
            map.put("inputfielddesc", inputParamDy.getLocaleString("inputfielddesc").getLocaleValue());
            // 默认值
            map.put("inputfielddefault", inputParamDy.getString("inputfielddefault"));
            // 自定义API参数id
            map.put("inputparamentryid", inputParamDy.getPkValue());
            list.add(map);
        }
        return list;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("apifieldkey".equals(key)) {
            // The call source is read without a row index. If it is empty, the picker has no API
            // to list output fields from.
            DynamicObject invokeApi = (DynamicObject)getModel().getValue("invokeapisource");
            if(invokeApi == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择API", "PublishEvenDataSourceFormPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            // 将快速API 的输出信息字段让出来作为选中返回信息字段
            ArrayList<Map<String, Object>> apiOutFieldParam = DynaDataSourceServiceHelper.getApiOutFieldParam(invokeApi.getPkValue());
           showFieldForm(apiOutFieldParam);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // A picker closed without returning data leaves the row unchanged.
        if(evt.getReturnData() == null) {
            return;
        }
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // Only the field picker's callback is handled, and its action id must match the one set in
        // showFieldForm, compared ignoring case.
        if("chooseapifieldpage".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if(res.size() <= 0) {
                return;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("paramentry");
            Set<String> keys = entryEntity.stream().map(entry -> entry.getString("apifieldkey")).collect(Collectors.toSet());

            Iterator<ListSelectedRow> iterator = res.iterator();
            // The chosen field is written into the row that is current when the picker closes.
            int rowIndex = getModel().getEntryCurrentRowIndex("paramentry");
            // Each selection is written into the same row, so if several are returned, the last
            // one is kept.
            while (iterator.hasNext()) {
                ListSelectedRow next = iterator.next();
                // Each selected primary key is a string of the form "key|name". The pipe is
                // escaped because split takes a regular expression, so "a|b" gives apifieldkey "a"
                // and apifieldname "b".
                String id2Name = next.getPrimaryKeyValue().toString();
                String[] infos = id2Name.split("\\|");

                getModel().setValue("apifieldkey",infos[0],rowIndex);
                getModel().setValue("apifieldname",new LocaleString(infos[1]),rowIndex);
            }
        }

    }

    /**
     * 打开选择字段的窗口
     */
    private void showFieldForm(ArrayList<Map<String, Object>> param ) {

        // The current row's existing return field is passed to the picker as the already-selected
        // set. For a row with no return field, the set is empty.
        Set<String> idSet = new HashSet<>();
        getModel().getEntryRowCount("paramentry");
        int rowIndex = getModel().getEntryCurrentRowIndex("paramentry");
        String id = (String) getModel().getValue("apifieldkey", rowIndex);
        if (StringUtils.isNotEmpty(id)){
            idSet.add(id);
        }
        // Opens the list form for hrcs_chooseapifield, with its options supplied through the
        // custom parameters below.
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_chooseapifield", false, 0, true);
        // This action id is what closedCallBack checks before it reads the selection.
        fsp.setCloseCallBack(new CloseCallBack(this, "chooseapifieldpage"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);

        // The field list is passed as a JSON string, not as an object, in the custom parameters.
        fsp.setCustomParam("fieldParam", SerializationUtils.toJsonString(param));

        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }
}
