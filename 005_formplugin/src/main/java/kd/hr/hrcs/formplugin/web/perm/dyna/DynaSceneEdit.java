/*
 * Edit-form logic for a dynamic permission scene, each tied to one message publisher chosen in the
 * msgpublisher field. Selecting that field opens a lookup list restricted to publishers of enabled
 * dynamic data sources, minus publishers that already have a scene. Saving a new record is
 * cancelled when a scene for the publisher already exists. Otherwise the code builds subscriber
 * parameters from the publisher number, sends them to a remote message service, and logs both the
 * request and the result. A confirm callback raises a flag field when one specific callback id
 * comes back.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaSceneHelper;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

/**
 * @description:订阅消息维护
 */
@ExcludeFromJacocoGeneratedReport
public class DynaSceneEdit extends HRDataBaseEdit implements BeforeF7SelectListener{
    /**
     * Records the JSON of the subscription request and of its result during save.
     */
    private final Log logger = LogFactory.getLog(DynaSceneEdit.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering this plugin as the listener is what routes lookups on msgpublisher into
        // beforeF7Select below.
        BasedataEdit entitytypeBD = (BasedataEdit) getView().getControl("msgpublisher");
        entitytypeBD.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("save".equalsIgnoreCase(operateKey)) {
            // Only saves in add-new status are checked and subscribed, so saving an existing scene
            // skips both the duplicate check and the remote call.
            boolean isAddNew = OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus();
            if (isAddNew) {
                // 校验一个订阅事件只能有一个场景（包括禁用状态的）
                HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynascene");
                DynamicObject msgPublisherDyn = (DynamicObject) getModel().getValue("msgpublisher");
                // The lookup has no enable filter, so a disabled scene for the same publisher also
                // counts as existing.
                boolean exists = service.isExists(HRQFilterHelper.buildEql("msgpublisher", msgPublisherDyn.getPkValue()));
                if (exists) {
                    // Cancelling here stops the save before the subscription call below, so a
                    // duplicate never sends a subscription.
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("一个订阅事件只能有一个场景（包括禁用状态的）。",
                            HrcsFormpluginRes.DynaSceneEdit_0.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                // 同时需要调用订阅接口
                List<Map<String, Object>> subscriberMapList = DynaSceneHelper.buildSubscriberMapListForSubscribe(msgPublisherDyn.getString("number"));
                logger.info("动态权限订阅请求参数：{}", SerializationUtils.toJsonString(subscriberMapList));
                // The returned list is only logged; nothing here inspects it, and the save
                // continues whatever it contains.
                List msgSubscriberResult = (List) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
                        "IHRCSMsgService", "saveMsgSubscriberList", new Object[]{subscriberMapList});
                logger.info("动态权限订阅请求结果：{}", SerializationUtils.toJsonString(msgSubscriberResult));
            }
        }
    }

    /**
     * 订阅事件需要取动态权限数据源中发布方启用数据的数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Lookups on other properties pass through with no extra filtering.
        String propertyName = evt.getProperty().getName();
        if ("msgpublisher".equals(propertyName)) {
            // 取动态权限数据源中发布方启用数据的数据
            HRBaseServiceHelper dynaDataSourceServiceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
            // Fetches only the publisher id column of enabled data source rows.
            DynamicObject[] dynaDataSourceDyns = dynaDataSourceServiceHelper.query("msgpublisher.id", new QFilter[]{HRQFilterHelper.buildEnable()});
            // The event is not cancelled here, so the lookup still opens after the tip, just
            // without the publisher filter.
            if (dynaDataSourceDyns==null||dynaDataSourceDyns.length==0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有启用状态的动态授权数据源，请联系管理员配置。",
                        HrcsFormpluginRes.DynaSceneEdit_1.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // Collapses to distinct ids; two data sources sharing publisher 100 give the set
            // {100}.
            Set<Object> dyns = Arrays.stream(dynaDataSourceDyns).map(item -> item.get("msgpublisher.id")).collect(Collectors.toSet());
            // setFilter replaces any list filter set earlier with this in-filter.
            showParameter.getListFilterParameter().setFilter(HRQFilterHelper.buildIn("id", dyns));

            // 已经存在场景的订阅事件也需要排除
            HRBaseServiceHelper dynaSceneServiceHelper = new HRBaseServiceHelper("hrcs_dynascene");
            // The filter 1=1 matches every scene, disabled ones included, so every publisher
            // already used by a scene is collected.
            DynamicObjectCollection dynaSceneDyns = dynaSceneServiceHelper.queryOriginalCollection("msgpublisher.id", new QFilter[]{QFilter.of("1=1")});
            Set<Object> dyns1 = dynaSceneDyns.stream().map(item -> item.get("msgpublisher.id"))
                    .collect(Collectors.toSet());
            // The not-in filter is added only when at least one scene exists.
            if (CollectionUtils.isNotEmpty(dyns1)) {
                // Goes into the QFilters list alongside the in-filter set above.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", dyns1));
            }
            // Opens the selection through the bos_listf7 list form.
            showParameter.setFormId("bos_listf7");
        }
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
    }


    /**
     * 标记窗口的状态变量
     */
    protected boolean closeConfirmStatus = false;
    /**
     * 关闭确认回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Other callback ids are ignored, and the closing result is not checked, so any close of
        // that message box sets the flag.
        if (HRStringUtils.equals("callBackId_changeentity", event.getCallBackId())) {

            closeConfirmStatus = true;

        }
    }
}
