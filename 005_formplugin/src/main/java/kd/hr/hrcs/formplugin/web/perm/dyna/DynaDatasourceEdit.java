package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRDynaPermConst;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据源动态授权表单插件
 */
@ExcludeFromJacocoGeneratedReport
public class DynaDatasourceEdit extends HRDataBaseEdit
    implements CellClickListener, RowClickEventListener, HRDynaPermConst, BeforeF7SelectListener {

    /**
     * Logger for formula save outcomes and for exceptions caught while building the
     * business-entity sub-entry.
     */
    private final static Log LOGGER = LogFactory.getLog(DynaDatasourceEdit.class);

    /**
     * Header field read by hidePersonEntry; its id decides whether the person panels are shown.
     */
    private static final String F_ENTITYTYPE = "entitytype";
    /**
     * personentry is the authorized-person grid; paramentry holds one fetch-configuration row per
     * rule parameter, kept in the same row order as the entryentity cards.
     */
    private static final String FENTRY_PERSONENTRY = "personentry";
    private static final String FENTRY_PARAMENTRY = "paramentry";
    /**
     * The personclass values compared in this plugin are "1" and "2"; class "2" rows have their
     * entity type, attribute and display cells locked, and at most one such row may be saved
     * (judgePersonSubEntry).
     */
    private static final String FENTRY_PERSON_CLASS = "personclass";
    private static final String FENTRY_PERSON_PROPKEY = "person_propkey";
    private static final String FENTRY_PERSON_PROPENTITYTYPE = "person_propentitytype";
    private static final String FENTRY_PERSON_TYPE = "persontype";
    private static final String FENTRY_PERSON_PROPNAME = "person_propname";
    /**
     * These header fields mirror only the currently selected rule parameter's fetch configuration,
     * which is copied to and from the matching paramentry row.
     */
    private static final String QUERY_TYPE = "querytype";
    private static final String DATA_SOURCE = "datasource";
    private static final String QUERY_SOURCE = "querysource";
    private static final String SOURCE_FIELD = "sourcefield";
    private static final String FIELD_NUMBER = "fieldnumber";
    /**
     * Entity type ids for which hidePersonEntry returns true, so the person panels are hidden and
     * the bar_save person checks are skipped.
     */
    private static final Set<String> HIDEPERSONENTRY_ENTITYS = ImmutableSet.<String> builder() //
        .add("hrcs_dynadsinittag")//
        .build();

    /**
     * Binds every control event this plugin handles: field clicks go to click, toolbar item clicks
     * to beforeItemClick, rule-parameter card row clicks to entryRowClick, person grid cell clicks
     * to cellClick, and F7 opens on entity type, person item and query source to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("person_propkey", "addruleparampanelap", "fielddisplay", "sourcefield", "entityfield");
        Toolbar personToolBarAp = this.getControl("persontoolbar");
        personToolBarAp.addItemClickListener(this);
        Toolbar relConToolBarAp = this.getControl("reltoolbar");
        relConToolBarAp.addItemClickListener(this);
        EntryGrid entryGrid = this.getView().getControl("personentry");
        entryGrid.addCellClickListener(this);
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);
        BasedataEdit entityType = this.getView().getControl("person_entitytype");// 对象类型
        entityType.addBeforeF7SelectListener(this);
        BasedataEdit personNameItem = this.getView().getControl("personnameitem");
        personNameItem.addBeforeF7SelectListener(this);
        BasedataEdit querySource = this.getView().getControl(QUERY_SOURCE);// 取数来源
        querySource.addBeforeF7SelectListener(this);
        // personnameitem is looked up again to attach a before-quick-add listener, separate from
        // the F7 listener added above.
        BasedataEdit personnameitem = getControl("personnameitem");
        personnameitem.addBeforeQuickAddNewListener(new PersonItemBeforeQuickAddListener());

    }

    /**
     * Runs before the form shows data. For a saved record (non-null, non-zero id) or a copy, it
     * rebuilds the visible entryentity cards from paramentry and sets which person-row cells are
     * editable. For a new record it only hides the formula area, since no rule parameter is
     * selected yet.
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        // The test below groups as (pkValue != null && pkValue != 0) || iscopy, because && binds
        // tighter, so a copy with id 0 still takes the saved-record path.
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        boolean iscopy = isCopy();
        // 新增的时候不显示排除规则项，所以不赋值
        if (pkValue != null && pkValue != 0 || iscopy) {
            // 赋值排除规则
            DynamicObjectCollection paramEntry = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
            if (!CollectionUtils.isEmpty(paramEntry)) {
                // One card row is created per paramentry row, in the same order, and ints[i] is
                // the new card index for paramentry row i; card k and paramentry row k therefore
                // describe the same rule parameter, the alignment that entryRowClick and
                // deleteentry rely on.
                int[] ints = this.getModel().batchCreateNewEntryRow("entryentity", paramEntry.size());
                for (int i = 0; i < paramEntry.size(); i++) {
                    DynamicObject dynamicObject = paramEntry.get(i);
                    this.getModel().setValue("ruleparamshow", dynamicObject.getDynamicObject("ruleparam"), ints[i]);
                }
            }
            // 清除父页面缓存的newCancel标记
            this.getView().getParentView().getPageCache().remove("newCancel");
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            // In cancel mode the person-row enablement below is skipped and the rows stay as
            // bound.
            boolean newCancelFlag = getNewCancelFlag();
            if (newCancelFlag) {
                return;
            }
            ArrayList<Object> busEntityByPublishEvent =
                DynaDataSourceServiceHelper.getBusEntityByPublishEvent((Long)pubmsglisher.getPkValue());
            DynamicObjectCollection personEntry = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
            // Without business entities, class "1" rows keep personclass editable but lock entity
            // type and display, and other rows also lock personclass. With business entities,
            // class "1" rows unlock all three cells and other rows lock entity type and display.
            if (CollectionUtils.isEmpty(busEntityByPublishEvent)) {
                if (!CollectionUtils.isEmpty(personEntry)) {
                    for (int i = 0; i < personEntry.size(); i++) {
                        DynamicObject dynamicObject = personEntry.get(i);
                        String personClass = dynamicObject.getString(FENTRY_PERSON_CLASS);
                        if (HRStringUtils.equals("1", personClass)) {
                            this.getView().setEnable(false, i, new String[] {"person_entitytype", "fielddisplay"});
                            // 设置默认显示值
                            String localeValue = dynamicObject.getLocaleString(FENTRY_PERSON_PROPNAME) == null ? ""
                                : dynamicObject.getLocaleString(FENTRY_PERSON_PROPNAME).toString();
                            // fielddisplay is a display copy of person_propname, filled with ""
                            // when the locale string is absent.
                            dynamicObject.set("fielddisplay", localeValue);
                        } else {
                            this.getView().setEnable(false, i, new String[] {"personclass", "person_entitytype", "fielddisplay"});
                        }
                    }
                }
            } else {
                for (int i = 0; i < personEntry.size(); i++) {
                    DynamicObject dynamicObject = personEntry.get(i);
                    String personClass = dynamicObject.getString(FENTRY_PERSON_CLASS);
                    if (HRStringUtils.equals("1", personClass)) {
                        this.getView().setEnable(true, i, new String[] {"personclass", "person_entitytype", "fielddisplay"});
                        // 设置默认显示值
                        String localeValue = dynamicObject.getLocaleString(FENTRY_PERSON_PROPNAME) == null ? ""
                            : dynamicObject.getLocaleString(FENTRY_PERSON_PROPNAME).toString();
                        dynamicObject.set("fielddisplay", localeValue);
                    } else {
                        this.getView().setEnable(false, i, new String[] {"person_entitytype", "fielddisplay"});
                    }
                }
            }
        } else {
            // 新增时隐藏公式
            this.getView().setVisible(Boolean.FALSE, "formulaflex");
        }

    }

    /**
     * Reads the iscopy custom show parameter; a form opened without it counts as not a copy.
     */
    private boolean isCopy() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("iscopy")) {
            return (boolean)customParams.get("iscopy");
        }
        return false;
    }

    /**
     * Runs after binding: shows or hides the person panels, locks system-preset records into view
     * status, rebuilds each rule parameter's business-entity sub-entry for saved or copied
     * records, and finally applies the cancel-mode layout.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 判断是否需要隐藏授权人员信息
        if (hidePersonEntry()) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap", "flexpanelap2");
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap", "flexpanelap2");
        }
        // A system-preset record is shown read-only: the bill status becomes VIEW and the person
        // toolbar, relation toolbar, card controls and delete button are hidden or disabled.
        boolean issyspreset = this.getModel().getDataEntity().getBoolean("issyspreset");
        if (issyspreset) {
            BillView billView = (BillView)getView();
            // 系统预置数据只允许查看
            billView.setBillStatus(BillOperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "persontoolbar", "reltoolbar", "cardentryfixrowap", "cardentryflexpanelap1",
                "deleteruleparam");
            this.getView().setEnable(false, "advconap", "advconap1", "deleteruleparam");
        }
        // 新增的时候不显示排除规则项，所以不赋值
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && pkValue != 0 || isCopy()) {
            // Every paramentry row's paramentitysubentry is emptied first, because
            // generateBusinessEntityEntryByUpdata returns at once when the current sub-entry has
            // rows. Emptying forces a rebuild from the publish event's current data sources, with
            // stored attribute choices matched back in by findEntityPropName.
            DynamicObjectCollection paramEntryEdit = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
            // 将原有规则项的人员清理完，在重新赋值
            for (int i = 0; i < paramEntryEdit.size(); i++) {
                DynamicObject dynamicObject = paramEntryEdit.get(i);
                dynamicObject.set("paramentitysubentry", new DynamicObjectCollection());
            }
            generateBusinessEntityEntryByUpdata();
            EntryGrid entryGrid = this.getControl("entryentity");
            // Selects the first rule-parameter card; setNewCancelVisable then runs last, so that
            // in cancel mode its forced datasource "2" and iscancelds "1" are the values that
            // remain.
            entryGrid.selectRows(0);
        }
        // 控制取消事件
        setNewCancelVisable();

    }

    /**
     * 根据发布事件是否存在业务实体控制业务实体的显示
     */
    private void hidenBusinessEntity() {
        // Shows busentity only when the publish event has business entities. In cancel mode, or
        // when no publish event is chosen, it does nothing and the current visibility stays.
        boolean newCancelFlag = getNewCancelFlag();
        if (!newCancelFlag) {
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            if (null == pubmsglisher) {
                return;
            }
            ArrayList<Object> busEntityByPublishEvent =
                DynaDataSourceServiceHelper.getBusEntityByPublishEvent((Long)pubmsglisher.getPkValue());
            if (CollectionUtils.isEmpty(busEntityByPublishEvent)) {
                getView().setVisible(false, new String[] {"busentity"});
            } else {
                getView().setVisible(true, new String[] {"busentity"});
            }
        }
    }

    /**
     * 控制取消事件相关字段的显示
     */
    private void setNewCancelVisable() {
        // In cancel mode, hides the publish-event fields, shows iscancelds and forces datasource
        // to "2" and iscancelds to "1"; otherwise it only hides iscancelds. The layout helpers
        // call it last so cancel mode overrides what they just showed.
        boolean newCancel = getNewCancelFlag();
        if (newCancel) {
            // 隐藏掉取消事件中不需要的字段
            this.getView().setVisible(false, "msgpublisher", "submessage", "busentity", "labelap5", "labelap6", "advconap");
            // 显示取消数据源标识
            this.getView().setVisible(true, "iscancelds");
            // 取数来源为订阅消息
            this.getModel().setValue(DATA_SOURCE, "2");
            // 标记为取消数据源
            this.getModel().setValue("iscancelds", "1");
        } else {
            this.getView().setVisible(false, "iscancelds");
        }
    }

    /**
     * Cancel mode holds when the parent page cache has newCancel equal to "1" or the model's
     * iscancelds is true; either source alone is enough.
     */
    private boolean getNewCancelFlag() {
        boolean iscancelds = (boolean)this.getModel().getValue("iscancelds");
        String newCancel = this.getView().getParentView().getPageCache().get("newCancel");
        return HRStringUtils.equals("1", newCancel) || iscancelds;
    }

    /**
     * Handles three outcomes: a new person row gets its class and editable cells set, a successful
     * save adjusts the enable state of related data sources, and deleting the last rule parameter
     * resets the fetch configuration.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean newCancelFlag = getNewCancelFlag();
        if (HRStringUtils.equals(operateKey, "newentry") && !newCancelFlag) {
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            ArrayList<Object> busEntityByPublishEvent =
                DynaDataSourceServiceHelper.getBusEntityByPublishEvent((Long)pubmsglisher.getPkValue());
            // The newly added person row is the current row of personentry, so its index is taken
            // from there.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("personentry");
            // 发布事件不存在业务实体时，新增人员的分类置为“2”且不可编辑
            if (CollectionUtils.isEmpty(busEntityByPublishEvent)) {
                // With no business entities on the publish event, the new row is forced to class
                // "2" and its class, entity type and display cells are locked. The step after this
                // block then locks entity type and display for every new row, whatever happened
                // here.
                this.getModel().setValue("personclass", "2", entryCurrentRowIndex);
                this.getView().setEnable(false, entryCurrentRowIndex, new String[] {"personclass", "person_entitytype", "fielddisplay"});

            }
            this.getView().setEnable(false, entryCurrentRowIndex, new String[] {"person_entitytype", "fielddisplay"});
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful save is followed up, using the first saved id; the stored record, not
        // the form, decides whether it is a cancel data source.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess() && "save".equalsIgnoreCase(operateKey)) {
            // 非取消数据源时，将同一发布事件下其他启用的数据源置为禁用
            DynamicObject dynamicObject = DynaDataSourceServiceHelper.queryDataSourceById(operationResult.getSuccessPkIds().get(0));
            boolean iscancelds = dynamicObject.getBoolean("iscancelds");
            if (iscancelds) {
                // Cancel data sources have their status adjustment delegated to
                // changeCancelSourceStatus with the saved id.
                DynaDataSourceServiceHelper.changeCancelSourceStatus(operationResult.getSuccessPkIds().get(0));
            } else {
                Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
                if (pkValue != null && !newCancelFlag) {
                    DynamicObject entitytypeDyn = (DynamicObject)this.getModel().getValue("msgpublisher");
                    HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynadatasource");
                    // Loads every data source of the same publish event whose id differs from this
                    // one and whose enable is "1", sets enable to "0" on each and updates them
                    // together. Example: publish event P has enabled data sources A and B; saving
                    // B leaves B enabled and sets A to "0".
                    QFilter[] qFilters = {new QFilter("msgpublisher", "=", entitytypeDyn.get("id")),
                        new QFilter("id", "not in", pkValue), new QFilter("enable", "=", "1")};
                    DynamicObject[] dyns = service.loadDynamicObjectArray(qFilters);
                    if (ArrayUtils.isNotEmpty(dyns)) {
                        for (DynamicObject dyn : dyns) {
                            // 置为禁用
                            dyn.set("enable", "0");
                        }
                        service.update(dyns);
                    }
                }
            }

        }
        // 参数配置更新之后，判断是否需要清空取数配置
        if ("deleteentry".equalsIgnoreCase(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // When the deletion removed the last rule-parameter card, the header fetch
            // configuration returns to defaults and the formula area is hidden, since nothing is
            // left selected to configure.
            if (CollectionUtils.isEmpty(entryEntity)) {
                removeSourceTypeData();
                getView().setVisible(false, new String[] {"formulaflex"});
            }
        }
    }

    /**
     * Validates the person entry when bar_save is clicked, before the save operation runs.
     * Messages are gathered in errMsgs and the first failing row and field are remembered so the
     * grid can focus that cell; any message cancels the click.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey(); // 触发控件标识
        switch (key) {
            case "bar_save":
                // 对人员信息进行校验
                List<String> errMsgs = new ArrayList<>(2);
                int firstErrRow = -1;
                String firstErrKey = "";
                // When the person panels are hidden for this entity type, the person entry is not
                // checked at all.
                if (!hidePersonEntry()) {
                    DynamicObjectCollection personEntrys = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
                    boolean newCancelFlag = getNewCancelFlag();
                    // An empty person entry is an error except in cancel mode; in cancel mode an
                    // empty entry falls into the per-row loop, which then has nothing to check.
                    if (CollectionUtils.isEmpty(personEntrys) && !newCancelFlag) {
                        String message = ResManager.loadKDString("人员信息不能为空",
                            HrcsFormpluginRes.DynaDatasourceEdit_1.resId(), "hrmp-hrcs-formplugin", new Object[0]);
                        errMsgs.add(message);
                    } else {
                        int personEntrySize = personEntrys.size();
                        // 重复人员显示名称
                        Set<String> repeatNames = new HashSet<>(personEntrySize);
                        // 字段为空项
                        Set<String> nullValErrProp = new HashSet<>(personEntrySize);

                        // Each row is checked for an empty personclass and an empty
                        // person_propkey, and nullValErrProp records which fields were empty on
                        // any row. Only the first empty cell found, scanning row by row and class
                        // before attribute, becomes the focus target. Example: row 1 lacks the
                        // attribute and row 2 the class, so the focus goes to row 1,
                        // person_propkey.
                        for (int entryRow = 0; entryRow < personEntrySize; entryRow++) {
                            DynamicObject entryEntity = ((BillModel)getModel()).getEntryEntity(FENTRY_PERSONENTRY, entryRow);
                            // 分类
                            if (ObjectUtils.isEmpty(entryEntity.getString(FENTRY_PERSON_CLASS))) {
                                nullValErrProp.add(FENTRY_PERSON_CLASS);
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_CLASS;
                                }
                            }

                            // 取数属性
                            if (ObjectUtils.isEmpty(entryEntity.getString(FENTRY_PERSON_PROPKEY))) {
                                nullValErrProp.add(FENTRY_PERSON_PROPKEY);
                                if (firstErrRow < 0) {
                                    firstErrRow = entryRow;
                                    firstErrKey = FENTRY_PERSON_PROPKEY;
                                }
                            }
                        }
                        // 保存人员信息为空项的聚合提示
                        List<String> nullValErrPropMsg = new ArrayList<>(4);
                        // A missing personclass on any row adds its quoted label, which is then
                        // joined with "、" into the fill-in message.
                        if (CollectionUtils.isNotEmpty(nullValErrProp) && nullValErrProp.contains(FENTRY_PERSON_CLASS)) {
                            nullValErrPropMsg.add(ResManager.loadKDString("“分类”",
                                HrcsFormpluginRes.DynaDatasourceEdit_8.resId(), "hrmp-hrcs-formplugin", new Object[0]));
                        }

                        // 若人员信息为空的字段数据不为空，则抛出错误提示
                        if (CollectionUtils.isNotEmpty(nullValErrPropMsg)) {
                            errMsgs.add(String.format(ResManager.loadKDString("请按要求填写%s",
                                HrcsFormpluginRes.DynaDatasourceEdit_12.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                String.join("、", nullValErrPropMsg)));
                        }

                        // 若存在相同的显示名称，则抛出错误提示
                        if (CollectionUtils.isNotEmpty(repeatNames)) {
                            errMsgs.add(String.format(ResManager.loadKDString("以下人员信息存在相同的显示名称：%s",
                                HrcsFormpluginRes.DynaDatasourceEdit_13.resId(), "hrmp-hrcs-formplugin", new Object[0]),
                                String.join("、", repeatNames)));
                        }
                    }
                }

                // 抛出聚合后的错误提示
                if ((errMsgs.size() > 0)) {
                    // Focus moves to the first empty cell only when a row-level check failed; the
                    // empty-entry message alone leaves firstErrRow at -1.
                    if (firstErrRow > -1) {
                        AbstractGrid grid = getView().getControl(FENTRY_PERSONENTRY);
                        grid.focusCell(firstErrRow, firstErrKey);
                    }
                    // Messages are joined with "；" and placed in the "%s。" template, so messages A
                    // and B show as "A；B。"; cancelling the click stops the save from starting.
                    this.getView()
                        .showTipNotification(String.format(Locale.ROOT,
                            ResManager.loadKDString("%s。", HrcsFormpluginRes.DynaDatasourceEdit_14.resId(),
                                "hrmp-hrcs-formplugin", new Object[0]),
                            String.join("；", errMsgs)));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "personruledelete":
                break;
            default:
                break;
        }
    }

    /**
     * Save checks run in this order, each showing a tip and cancelling on failure. A publish event
     * must be chosen unless in cancel mode, there may be at most one class "2" person row, the
     * selected rule parameter's configuration must be written back (which can fail on the formula
     * save), and checkRuleParamData must report no rule parameter without a data source. newentry
     * needs a publish event outside cancel mode, and deleteentry guards and tidies rule-parameter
     * deletion.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)) {
            DynamicObject entitytypeDyn = (DynamicObject)this.getModel().getValue("msgpublisher");
            boolean newCancelFlag = getNewCancelFlag();
            // 在保存之前对是否选择发布事件进行判断
            if (ObjectUtils.isEmpty(entitytypeDyn) && !newCancelFlag) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发布事件", "DynaDatasourceEdit_20", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 分类为“2”的授权人员最多只允许一条
            boolean judgePersonSubEntry = judgePersonSubEntry();
            if (!judgePersonSubEntry) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不允许有多条订阅消息取数来源的授权人员", "DynaDatasourceEdit_27", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 保存数据的时候，将参数配置的数据也进行保存
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The header fields hold the selected rule parameter's edits, which otherwise reach
            // paramentry only on a card switch, so they are flushed here; without this step the
            // last edits would not be saved. A false result means the formula page failed to save
            // and its message is already shown.
            boolean result = switchRuleSetParamEntry(entryCurrentRowIndex);
            if (!result) {
                args.setCancel(true);
                return;
            }

            // 校验取数配置是否完整
            ArrayList<String> ruleParamCheckResult = DynaDataSourceServiceHelper.checkRuleParamData(getView());
            if (CollectionUtils.isNotEmpty(ruleParamCheckResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("以下规则参数项的数据来源未设置，请完善%s", "DynaDatasourceEdit_28", "hrmp-hrcs-formplugin",
                    new Object[] {String.join("、", ruleParamCheckResult)}));
                args.setCancel(true);
            }

        } else if (HRStringUtils.equals(operateKey, "newentry")) {
            // A person row can only be added once a publish event is chosen, unless in cancel
            // mode.
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            boolean newCancel = getNewCancelFlag();
            if (!newCancel && pubmsglisher == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发布事件", "DynaDatasourceEdit_20", "hrmp-hrcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

        } else if (HRStringUtils.equals(operateKey, "deleteentry")) {
            // 当规则参数项被引用的时候，不能进行删除
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // For a saved record, the service is asked whether the selected rule parameter may be
            // deleted, using the cancel variant in cancel mode; false means a scheme references it
            // and the deletion is cancelled. The paramentry row at the same index as the selected
            // card is then removed, which relies on the two entries sharing row order.
            DynamicObject ruleParam = (DynamicObject)this.getModel().getValue("ruleparamshow", entryCurrentRowIndex);
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
            if (pkValue != null && pkValue != 0) {
                boolean ruleParamReference;
                boolean newCancelFlag = getNewCancelFlag();
                if (newCancelFlag) {
                    ruleParamReference = DynaDataSourceServiceHelper.getCancelRuleParamReference(pkValue, ruleParam.getPkValue());
                } else {
                    ruleParamReference = DynaDataSourceServiceHelper.getRuleParamReference(pkValue, ruleParam.getPkValue(), pubmsglisher.getPkValue());
                }
                if (!ruleParamReference) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("规则参数项已被方案引用，不允许删除", "DynaDatasourceEdit_24", "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // 将规则参数项与人员界面取数来源关系删除掉
            getModel().deleteEntryRow(FENTRY_PARAMENTRY, entryCurrentRowIndex);
            // 将之前选中的行号减1
            String beforeIndex = this.getPageCache().get("beforeIndex");
            // The remembered selection index moves down by one to follow the removed row, so "3"
            // becomes "2". deleteFlag then tells the next entryRowClick not to write the header
            // configuration into a row that no longer matches.
            this.getPageCache().put("beforeIndex", String.valueOf(Integer.parseInt(beforeIndex) - 1));
            // 标记删除操作
            this.getPageCache().put("deleteFlag", "1");
            // Stale formula state is dropped: a pending save-error flag, and the cached formula id
            // that decides between change and save in invokeDynaFormulaSave.
            this.getPageCache().remove("invokeFormulaSaveError");
            // 清除公式缓存
            this.getPageCache().remove("dynaformulaid");
        }

    }

    /**
     * 判断订阅消息取数来源的授权人员是否只有一条
     */
    private boolean judgePersonSubEntry() {
        // Counts person rows whose personclass is "2" and returns false when there are two or
        // more. Example: classes [1, 2, 2] give a count of 2 and fail, while an empty entry
        // passes.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(FENTRY_PERSONENTRY);
        List<DynamicObject> collect = entryEntity.stream()
            .filter(entry -> HRStringUtils.equals("2", entry.getString(DynaDatasourceEdit.FENTRY_PERSON_CLASS))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collect) && collect.size() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches field clicks by control key: adding rule parameters, or opening the field chooser
     * for a person row's display, the subscription source's attribute, or a business-entity
     * sub-row's attribute.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey(); // 触发控件标识
        if (HRStringUtils.equals(key, "addruleparampanelap")) {
            // 获取当前选中的参数配置行
            int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex(FENTRY_PARAMENTRY);
            String queryType = (String)this.getModel().getValue(QUERY_TYPE); // 取数类型
            // With the formula fetch type, the open formula page is saved before new rule
            // parameters are picked, and the index passed is the current paramentry row. If the
            // save set invokeFormulaSaveError, the flag is cleared and the chooser is not opened.
            if ("2".equals(queryType)) {
                // 如果是公式，则需要将公式进行保存
                boolean newCancelFlag = getNewCancelFlag();
                String formulaPageId = getFormulaPageId(newCancelFlag);
                invokeDynaFormulaSave(entryCurrentRowIndex, formulaPageId);
                String invokeFormulaSaveError = this.getPageCache().get("invokeFormulaSaveError");
                if (HRStringUtils.isNotEmpty(invokeFormulaSaveError)) {
                    this.getPageCache().remove("invokeFormulaSaveError");
                    return;
                }
            }
            Object msgPublish = getModelVal("msgpublisher");// 发布事件
            boolean newCancel = getNewCancelFlag();
            if (!newCancel && msgPublish == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发布事件", "DynaDatasourceEdit_20", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }

            // 规则参数项中已存在的数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Collects the rule-parameter ids already on cards so the chooser can exclude them.
            List<Object> collect =
                entryEntity.stream().map(entryEntityDy -> entryEntityDy.getDynamicObject("ruleparamshow").getPkValue()).collect(Collectors.toList());
            // Opens a modal hrcs_dynaruleparam list filtered to ids not yet used, enable "1" and
            // isrelatparam "0"; its close callback carries the action id addruleparampanelap,
            // which closedCallBack handles.
            ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_dynaruleparam", false, 0, true);
            fsp.setCloseCallBack(new CloseCallBack(this, "addruleparampanelap"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            QFilter idFilter = new QFilter("id", "not in", collect);
            fsp.getListFilterParameter().getQFilters().add(idFilter);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            fsp.getListFilterParameter().getQFilters().add(enableFilter);
            QFilter isrelatparamFilter = new QFilter("isrelatparam", "=", "0");
            fsp.getListFilterParameter().getQFilters().add(isrelatparamFilter);
            fsp.setHasRight(true);
            this.getView().showForm(fsp);
        } else if (HRStringUtils.equals("fielddisplay", key)) {
            // 获取当前所选取行数
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
            // The attribute chooser for a person row needs the row's entity type, whose number
            // gives the selectable fields.
            DynamicObject entityType = (DynamicObject)this.getModel().getValue("person_entitytype", entryCurrentRowIndex);
            if (entityType == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象", "DynaDatasourceEdit_21", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            String number = entityType.getString("number");
            ArrayList<Map<String, Object>> param = getEntityFieldMap(number);
            showFieldForm(param, new CloseCallBack(this, "fielddisplay"));
        } else if (HRStringUtils.equals(SOURCE_FIELD, key)) {
            DynamicObject modelVal = (DynamicObject)this.getModelVal(QUERY_SOURCE);
            if (modelVal == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择取数来源", "DynaDatasourceEdit_22", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            // Fields for the subscription source come from the output fields of its apisource.
            Object apiSourceId = modelVal.get("apisource.id");
            ArrayList<Map<String, Object>> apiOutFieldParam = DynaDataSourceServiceHelper.getApiOutFieldParam(apiSourceId);
            showFieldForm(apiOutFieldParam, new CloseCallBack(this, SOURCE_FIELD));
        } else if (HRStringUtils.equals("entityfield", key)) {
            // 获取当前所选取行数
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("paramentitysubentry");
            // For a business-entity sub-row, the fields come from the entity type of its
            // paramentity_publisherds data source.
            DynamicObject publisher = (DynamicObject)this.getModel().getValue("paramentity_publisherds", entryCurrentRowIndex);
            if (publisher == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择数据来源", "DynaDatasourceEdit_23", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            String number = publisher.getString("entitytype.number");
            ArrayList<Map<String, Object>> param = getEntityFieldMap(number);
            showFieldForm(param, new CloseCallBack(this, "entityfield"));
        }

    }

    /**
     * Description: 获取实体字段
     * 
     * @param number 实体编号
     * @return java.util.ArrayList<java.util.Map < java.lang.String, java.lang.Object>>
     */
    @NotNull
    private ArrayList<Map<String, Object>> getEntityFieldMap(String number) {
        // Turns the key-to-name map from the service into the list of fieldKey/fieldName maps that
        // showFieldForm serializes. Example: the entry "number" → "Number" becomes
        // {fieldKey=number, fieldName=Number}. Order follows the service's map, and an empty map
        // yields an empty list.
        ArrayList<Map<String, Object>> param = Lists.newArrayListWithCapacity(16);
        Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(number);
        for (Map.Entry<String, String> entityField : entityFieldMap.entrySet()) {
            HashMap<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
            String fieldKey = entityField.getKey();
            String fieldName = entityField.getValue();
            fieldMap.put("fieldKey", fieldKey);
            fieldMap.put("fieldName", fieldName);
            param.add(fieldMap);
        }
        return param;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Handles only clicks on the rule-parameter cards. The previous card's header
        // configuration is written back, then the clicked card's paramentry row is found and
        // shown, or a paramentry row is created for a card that has none. The clicked index is
        // stored as beforeIndex at the end.
        String key = ((EntryGrid)evt.getSource()).getEntryKey(); // 触发控件标识
        int currentIndex = evt.getRow();// 选中的行下标
        if ("entryentity".equalsIgnoreCase(key)) {
            String beforeIndexCach = this.getPageCache().get("beforeIndex");// 获取点击前的下标
            int beforeIndex;
            // With no beforeIndex yet, as on the first click after load or after a publish event
            // switch, the previous index is taken to be the clicked one.
            if (HRStringUtils.isEmpty(beforeIndexCach)) {
                beforeIndex = currentIndex;
            } else {
                beforeIndex = Integer.parseInt(beforeIndexCach);
            }
            Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
            String deleteFlag = this.getPageCache().get("deleteFlag");// 获取是否是删除的标记
            // 选中行下标相等的时候，不进行更新
            if (beforeIndex == currentIndex && !HRStringUtils.isEmpty(beforeIndexCach) && HRStringUtils.isEmpty(deleteFlag)) {
                // Clicking the already selected card does nothing, unless a deletion has just
                // happened, in which case the display must be rebuilt.
                return;
            }
            // 切换行时保存上一行的取数配置
            if ((pkValue == null || pkValue == 0 || !HRStringUtils.isEmpty(beforeIndexCach)) && !HRStringUtils.isEmpty(beforeIndexCach)
                && HRStringUtils.isEmpty(deleteFlag)) {
                // The full condition reduces to: beforeIndex is cached and no deletion is pending,
                // since a non-empty cache already makes the bracketed part true. A cached -1 is
                // flushed into row 0.
                switchRuleSetParamEntry(beforeIndex == -1 ? 0 : beforeIndex);
            }

            // 如果配置取数公式保存异常，则定位到之前的行
            String invokeFormulaSaveError = this.getPageCache().get("invokeFormulaSaveError");
            // If writing back the formula failed, the previous card is reselected and beforeIndex
            // is left unchanged, so the user stays on the row whose formula needs fixing.
            if (HRStringUtils.isNotEmpty(invokeFormulaSaveError)) {
                this.getPageCache().remove("invokeFormulaSaveError");
                EntryGrid entryGrid = this.getControl("entryentity");
                entryGrid.selectRows(beforeIndex);
                return;
            }
            // 清理删除标记
            this.getPageCache().remove("deleteFlag");

            DynamicObject ruleParam = (DynamicObject)this.getModel().getValue("ruleparamshow", currentIndex);
            // A card without a rule parameter has nothing to configure, so the formula area is
            // hidden.
            if (ruleParam == null) {
                this.getView().setVisible(Boolean.FALSE, "formulaflex");
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
            boolean flag = false;
            // The paramentry row is matched by rule-parameter id, not by index, but the paramentry
            // grid is then selected at the clicked card's index.
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject ruleParamDy = dynamicObject.getDynamicObject("ruleparam");
                // 将规则参数项与人员界面取数方式进行联动
                if (ruleParam.getPkValue().equals(ruleParamDy.getPkValue())) {
                    flag = true;
                    // 选中该行
                    EntryGrid entryGrid = this.getControl(FENTRY_PARAMENTRY);
                    entryGrid.selectRows(currentIndex);
                    // 取出该实体的数据并将数据展示出来
                    String fetchMode = dynamicObject.getString("fetchmode");
                    String fetchSource = dynamicObject.getString("fetchsource");
                    DynamicObject dynaFormula = dynamicObject.getDynamicObject("dynaformula");
                    // 根据取数方式和取数来源展示对应的取数配置
                    if (HRStringUtils.equals("1", fetchMode) && HRStringUtils.equals("2", fetchSource)) {
                        // fetchmode "1" with fetchsource "2" shows the subscription layout, and
                        // "1" with "1" shows the business-entity layout. Anything else shows the
                        // formula layout, which also opens the stored formula when one is linked.
                        pubSubMessageVisable();
                        fillSourceTypeData(dynamicObject, "2");
                    } else if (HRStringUtils.equals("1", fetchMode) && HRStringUtils.equals("1", fetchSource)) {
                        pubEntityVisable();
                        fillSourceTypeData(dynamicObject, "1");
                    } else {
                        customDataVisable();
                        fillSourceTypeData(dynamicObject, "3");
                        if (dynaFormula != null) {
                            openDynaFormulaPage(dynaFormula.getPkValue(), (Long)ruleParam.getPkValue());
                        }
                    }
                }
            }

            // With no paramentry row yet, one is appended for this rule parameter, and the
            // paramentry grid selects the clicked index on the assumption that the appended row
            // has it. The header then returns to defaults, and outside cancel mode the
            // business-entity sub-rows are built.
            if (!flag) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap10", "flexpanelap7");
                this.getView().setVisible(Boolean.TRUE, "flexpanelap8", "flexpanelap9", "formulaflex");
                setPersonEntry(ruleParam.getPkValue());
                EntryGrid entryGrid = this.getControl(FENTRY_PARAMENTRY);
                entryGrid.selectRows(currentIndex);
                removeSourceTypeData();
                this.getView().updateView("formulaflex");
                boolean newCancelFlag = getNewCancelFlag();
                // 若是取消数据则不需要再获取
                if (!newCancelFlag) {
                    generateBusinessEntityEntryByUpdata();
                }
                // 控制业务实体的显示
                hidenBusinessEntity();
            }

            // 设置当前点击的下标
            this.getPageCache().put("beforeIndex", String.valueOf(currentIndex));
        }
    }

    /**
     * Returns the formula linked to the selected card's paramentry row when its fetchmode is "2",
     * and 0L otherwise. openDynaFormulaPage treats 0 as a blank formula, opening it without a pk
     * and caching no formula id.
     */
    private Long getFormulaId() {
        // 获取当前选中的规则参数项
        int selectRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject ruleParam = (DynamicObject)this.getModel().getValue("ruleparamshow", selectRowIndex);
        // 将规则参数项与人员界面取数方式进行联动
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject ruleParamDy = dynamicObject.getDynamicObject("ruleparam");
            if (ruleParam.getPkValue().equals(ruleParamDy.getPkValue())) {
                String fetchMode = dynamicObject.getString("fetchmode");
                DynamicObject dynaFormula = dynamicObject.getDynamicObject("dynaformula");
                if (HRStringUtils.equals("2", fetchMode) && dynaFormula != null) {
                    return (Long)dynaFormula.getPkValue();
                }
            }
        }
        return 0L;
    }

    /**
     * 自定义数据显示项
     */
    private void customDataVisable() {
        // Formula layout: shows querytype, flexpanelap7 (the container the formula page opens
        // into) and formulaflex, hides the source panels and publish-event fields, then re-applies
        // cancel mode.
        this.getView().setVisible(Boolean.TRUE, "querytype", "flexpanelap7", "formulaflex");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap9", "flexpanelap10", "labelap5", "labelap6", "submessage", "busentity");
        setNewCancelVisable();
    }

    /**
     * 公开事件源显示项
     */
    private void pubEntityVisable() {
        // Business-entity layout: shows flexpanelap10 with the publish-event fields, leaves
        // busentity to hidenBusinessEntity, and re-applies cancel mode last.
        this.getView().setVisible(Boolean.TRUE, "flexpanelap8", "flexpanelap10", "formulaflex", "submessage", "busentity");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap9", "flexpanelap7");
        hidenBusinessEntity();
        setNewCancelVisable();

    }

    /**
     * 订阅消息显示项
     */
    private void pubSubMessageVisable() {
        // Subscription layout: shows flexpanelap9 and the publish-event fields, hides the
        // business-entity and formula panels, and re-applies cancel mode last.
        this.getView().setVisible(Boolean.TRUE, "flexpanelap8", "flexpanelap9", "formulaflex", "submessage", "busentity");
        hidenBusinessEntity();
        this.getView().setVisible(Boolean.FALSE, "flexpanelap10", "flexpanelap7");
        setNewCancelVisable();
    }

    /**
     * 事件源明细实体和取数项之间的切换和赋值
     */
    private boolean switchRuleSetParamEntry(int currentIndex) {
        // Writes the header fetch configuration into the paramentry row whose rule parameter
        // matches the card at currentIndex. It returns false only when saving the formula page
        // fails; a card with no rule parameter, or a formula page that is not open, counts as
        // success.
        boolean flag = false;
        DynamicObject ruleParam = (DynamicObject)this.getModel().getValue("ruleparamshow", currentIndex);
        if (ruleParam == null) {
            return true;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
        // 保存上一步配置的数据
        String queryType = (String)this.getModel().getValue(QUERY_TYPE);// 取数类型
        // The header values are read once, before the loop, since a matching row receives them as
        // they stand now.
        String dataSource = (String)this.getModel().getValue(DATA_SOURCE);// 取数来源
        DynamicObject querySource = (DynamicObject)this.getModel().getValue(QUERY_SOURCE);// 取数来源-订阅消息
        String sourceField = (String)this.getModel().getValue(SOURCE_FIELD);// 取数来源-取数属性
        String sourceFieldNumber = (String)this.getModel().getValue(FIELD_NUMBER);// 取数来源-取数属性编码
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject ruleParamDy = dynamicObject.getDynamicObject("ruleparam");
            // 编辑界面的序号从1开始，但是人员信息界面的序号是从0开始的
            int seq = dynamicObject.getInt("seq");
            // seq starts at 1 while setValue row indexes start at 0, so seq 3 addresses row 2.
            seq = seq - 1;
            if (ruleParam.getPkValue().equals(ruleParamDy.getPkValue())) {
                flag = true;
                // 将规则参数项与人员界面取数配置进行联动
                // 取数来源为订阅消息时，保存订阅消息及取数属性
                if (HRStringUtils.equals("1", queryType) && HRStringUtils.equals("2", dataSource)) {
                    // For a subscription source, all five values are stored: fetch mode, source,
                    // the query source object, and the attribute key and name.
                    this.getModel().setValue("fetchmode", queryType, seq);// 取数方式
                    this.getModel().setValue("fetchsource", dataSource, seq);// 取数来源
                    this.getModel().setValue("publisherds", querySource, seq);// 取数来源-订阅消息
                    this.getModel().setValue("param_propkey", sourceFieldNumber, seq);// 取数来源-取数属性-code
                    this.getModel().setValue("param_propname", sourceField, seq);// 取数来源-取数属性-名称
                } else if (HRStringUtils.equals("1", queryType) && HRStringUtils.equals("1", dataSource)) {
                    // A business-entity source keeps its attribute choices in paramentitysubentry
                    // rows, so only mode and source are stored here.
                    this.getModel().setValue("fetchmode", queryType, seq);
                    this.getModel().setValue("fetchsource", dataSource, seq);
                } else {
                    this.getModel().setValue("fetchmode", queryType, seq);
                    // 当切换到取数方式为公式的时候，需要将公式表的数据保存
                    boolean newCancelFlag = getNewCancelFlag();
                    // Any other type is the formula. The open formula page is found through the
                    // cache key for the current mode, and nothing more is done when no page id is
                    // cached.
                    String formulaPageId = getFormulaPageId(newCancelFlag);
                    // 公式页面未打开时不处理
                    if (HRStringUtils.isEmpty(formulaPageId)) {
                        return true;
                    }
                    DynamicObject dynaFormula = dynamicObject.getDynamicObject("dynaformula");
                    Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
                    // For a saved data source, a row without a formula gets the page saved, and a
                    // row with a formula is saved only if queryDataSourceDynaFormula lists that
                    // formula for this data source; formulas of other data sources are left
                    // untouched. For an unsaved data source, only a row without a formula is
                    // saved.
                    if (pkValue != null && pkValue != 0) {
                        // 当取数类型为自定义的时候，需要判断公式是否为当前方案的公式；当不是时，需要将当前公式进行保存数据库
                        if (null == dynaFormula) {
                            // invokeDynaFormulaSave returns true on failure, which becomes false
                            // here.
                            if (invokeDynaFormulaSave(seq, formulaPageId)) {
                                return false;
                            }
                        } else {
                            ArrayList<Object> objects = DynaDataSourceServiceHelper.queryDataSourceDynaFormula(pkValue);
                            if (objects.contains(dynaFormula.getPkValue())) {
                                // 若页面上的公式是当前数据源的公式，则将其保存
                                if (invokeDynaFormulaSave(seq, formulaPageId)) {
                                    return false;
                                }
                            }
                        }
                    } else {
                        // 数据未保存的时候，将取数方式为公式的公式进行保存
                        if (null == dynaFormula) {
                            if (invokeDynaFormulaSave(seq, formulaPageId)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;

    }

    /**
     * Cancel mode keeps its formula page id under a separate cache key, formulaPageId_cancel.
     */
    private String getFormulaPageId(boolean newCancelFlag) {
        String formulaPageId;
        if (newCancelFlag) {
            formulaPageId = this.getView().getPageCache().get("formulaPageId_cancel");
        } else {
            formulaPageId = this.getView().getPageCache().get("formulaPageId");
        }
        return formulaPageId;
    }

    /**
     * Saves the embedded formula page and returns true on failure, false on success. A cached
     * dynaformulaid means the page opened an existing formula, so it runs confirmchangenoaudit;
     * otherwise it runs save and links the new formula to paramentry row seq. On failure
     * invokeFormulaSaveError is set to "1", which click and entryRowClick check.
     */
    private boolean invokeDynaFormulaSave(int seq, String formulaPageId) {
        IFormView formulaView = this.getView().getView(formulaPageId);
        String dynaformulaid = this.getPageCache().get("dynaformulaid");
        // 公式已存在时执行变更操作，否则执行保存操作
        if (HRStringUtils.isNotEmpty(dynaformulaid)) {
            OperationResult operationResult = formulaView.invokeOperation("confirmchangenoaudit");
            if (operationResult == null || !operationResult.isSuccess()) {
                LOGGER.error("invokeDynaFormulaSave edit fail message={}", operationResult);
                this.getPageCache().put("invokeFormulaSaveError", "1");
                showFormulaSaveErrorMsg(operationResult);
                return true;
            }
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            LOGGER.info("invokeDynaFormulaSave success id={}", successPkIds.get(0));
        } else {
            OperationResult operationResult = formulaView.invokeOperation("save");
            if (operationResult == null || !operationResult.isSuccess()) {
                LOGGER.error("invokeDynaFormulaSave fail message={}", operationResult);
                this.getPageCache().put("invokeFormulaSaveError", "1");
                showFormulaSaveErrorMsg(operationResult);
                return true;
            }
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
            // The saved formula is re-read to get its boid, which is the value the paramentry row
            // stores in dynaformula.
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
            if (dynamicObject != null) {
                // 保存完成后，将公式的boid关联到参数配置行
                this.getModel().setValue("dynaformula", Long.valueOf(dynamicObject.getLong("boid")), seq);
            }
            // 清除缓存中的公式信息
            this.getPageCache().remove("dynaformulaid");
        }
        return false;
    }

    /**
     * Description: 展示错误提示
     * 
     * @param operationResult 操作结果
     */
    private void showFormulaSaveErrorMsg(OperationResult operationResult) {
        // 获取自定义的提示信息
        String formulaErrorMsg = this.getPageCache().get("formulaErrorMsg");
        // 当没有自定义的提示信息的时候，展示保存时抛出的错误
        if (HRStringUtils.isEmpty(formulaErrorMsg) && operationResult != null && HRStringUtils.isNotEmpty(operationResult.getMessage())) {
            // A message stored in the page cache under formulaErrorMsg wins; otherwise the
            // operation's own message is shown, and failing both a generic one. The cached message
            // is then cleared so it is shown only once.
            this.getView().showTipNotification(operationResult.getMessage());
        } else if (HRStringUtils.isNotEmpty(formulaErrorMsg)) {
            this.getView().showTipNotification(formulaErrorMsg);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("公式配置错误", "DynaDatasourceEdit_31", "hrmp-hrcs-formplugin", new Object[0]));
        }
        // 将错误信息清除掉
        this.getPageCache().remove("formulaErrorMsg");
    }

    /**
     * 将规则参数项对应的取数类型数据赋值给人员信息中的取数配置
     */
    private void fillSourceTypeData(DynamicObject entryDy, String fillType) {
        // 取数配置项赋值
        String fetchMode = entryDy.getString("fetchmode");// 取数方式
        // Loads a paramentry row into the header fields. fillType "2" copies all subscription
        // values, and "1" copies mode and source, clears the subscription fields and builds the
        // business-entity sub-rows. Any other value sets only querytype, since the formula page
        // shows the rest.
        String fetchSource = entryDy.getString("fetchsource");// 取数来源
        DynamicObject dynamicObject = entryDy.getDynamicObject("publisherds");// 取数来源-订阅消息
        String paramProkey = entryDy.getString("param_propkey");// 取数属性编码
        String propName = entryDy.getLocaleString("param_propname").getLocaleValue();// 取数属性名称
        DynamicObject dynaFormula = entryDy.getDynamicObject("dynaformula"); // 动态公式
        if (HRStringUtils.equals("2", fillType)) {
            this.getModel().setValue(QUERY_TYPE, fetchMode);
            this.getModel().setValue(DATA_SOURCE, fetchSource);
            this.getModel().setValue(QUERY_SOURCE, dynamicObject);
            this.getModel().setValue(SOURCE_FIELD, propName);
            this.getModel().setValue(FIELD_NUMBER, paramProkey);
        } else if (HRStringUtils.equals("1", fillType)) {
            // 取数方式为公开事件源时，将实体的数据进行展示
            this.getModel().setValue(QUERY_TYPE, fetchMode);
            this.getModel().setValue(DATA_SOURCE, fetchSource);
            this.getModel().setValue(QUERY_SOURCE, null);
            this.getModel().setValue(SOURCE_FIELD, null);
            this.getModel().setValue(FIELD_NUMBER, null);
            generateBusinessEntityEntryByUpdata();
        } else {
            // 取数方式为公式时
            this.getModel().setValue(QUERY_TYPE, fetchMode);
        }
    }

    /**
     * 将取数来源的数据恢复为默认值
     */
    private void removeSourceTypeData() {
        // 取数配置项赋值
        this.getModel().setValue(QUERY_TYPE, "1");// 取数方式
        // Default configuration used when no rule parameter is configured: fetch mode "1", source
        // "2", and no query source or attribute.
        this.getModel().setValue(DATA_SOURCE, "2");// 取数来源
        this.getModel().setValue(QUERY_SOURCE, null);
        this.getModel().setValue(SOURCE_FIELD, null);
        this.getModel().setValue(FIELD_NUMBER, null);
    }

    /**
     * 将动态公式页面置入到容器中
     * 
     * @param pkValue 公式id
     */
    private void openDynaFormulaPage(Object pkValue, Long ruleParamId) {
        // Embeds hrcs_dynaformula into flexpanelap7; the second setShowType replaces the first, so
        // the page opens in the container, not as a modal.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hrcs_dynaformula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap7");
        // 公式已保存时展示该公式，并缓存公式id
        if (pkValue != null && ((Long)pkValue).longValue() != 0) {
            this.getPageCache().put("dynaformulaid", pkValue.toString());
            showParameter.setPkId(pkValue);
        }
        DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
        if (pubmsglisher != null) {
            // The formula page receives the publish event id, a newCancel "1" marker in cancel
            // mode, and the rule-parameter id as custom parameters.
            showParameter.setCustomParam("msgpublisher", pubmsglisher.getPkValue());
        }
        boolean newCancelFlag = getNewCancelFlag();
        if (newCancelFlag) {
            showParameter.setCustomParam("newCancel", "1");
        }
        showParameter.setCustomParam("ruleParamId", ruleParamId);
        this.getView().showForm(showParameter);
    }

    /**
     * Applies the choices returned by the choosers this plugin opened, told apart by action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("addruleparampanelap".equals(actionId)) {
            ListSelectedRowCollection listSelectedRows = getListSelectedRows(closedCallBackEvent);
            if (listSelectedRows == null || listSelectedRows.size() == 0) {
                return;
            }
            // 规则参数项当前已存在的数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Selected keys that match the pk of an existing card row are dropped. The rest become
            // new cards, created between beginInit and endInit, after which the grid is refreshed
            // and the last new card is selected.
            List<Object> ruleParamIds =
                entryEntity.stream().map(paramEntry -> paramEntry.getPkValue()).collect(Collectors.toList());
            // 从选中的规则参数项中去掉已存在的规则参数项
            List<ListSelectedRow> selectedRows = listSelectedRows.stream().filter(row -> !ruleParamIds.contains(row.getPrimaryKeyValue()))
                .collect(Collectors.toList());
            // 将规则参数项的数据组装好后进行返回
            this.getModel().beginInit();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", selectedRows.size());
                for (int index = 0; index < selectedRows.size(); index++) {
                    ListSelectedRow listSelectedRow = selectedRows.get(index);
                    this.getModel().setValue("ruleparamshow", listSelectedRow.getPrimaryKeyValue(), rowIndex[index]);
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                EntryGrid entryGrid = this.getControl("entryentity");
                // Selecting the last created card makes it the current rule parameter.
                entryGrid.selectRows(rowIndex[rowIndex.length - 1]);
            }
        } else if ("fielddisplay".equalsIgnoreCase(actionId)) {
            // 选择的是人员信息中的取数属性
            Object returnData = closedCallBackEvent.getReturnData();
            // Each returned key has the form "key|name" and is split on "|": "number|Number"
            // stores "number" in person_propkey and "Number" in person_propname and fielddisplay
            // on the current person row. When several rows come back, the last one wins.
            ListSelectedRowCollection res = (ListSelectedRowCollection)returnData;
            if (res == null || res.size() <= 0) {
                return;
            }
            Iterator<ListSelectedRow> iterator = res.iterator();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
            while (iterator.hasNext()) {
                ListSelectedRow next = iterator.next();
                String id2Name = next.getPrimaryKeyValue().toString();
                String[] infos = id2Name.split("\\|");
                // 取数属性标识存储的是编码名称 取数属性显示存储的是名称
                this.getModel().setValue("person_propkey", infos[0], rowIndex);
                this.getModel().setValue(FENTRY_PERSON_PROPNAME, new LocaleString(infos[1]), rowIndex);
                this.getModel().setValue("fielddisplay", new LocaleString(infos[1]), rowIndex);
            }
        } else if (SOURCE_FIELD.equalsIgnoreCase(actionId)) {
            // 选择的是参数配置中的取数属性
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection)returnData;
            if (res.size() <= 0) {
                return;
            }
            // Only the first returned row is used; its name goes to sourcefield and its key to
            // fieldnumber.
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
            String[] infos = id2Name.split("\\|");
            // 取数属性标识存储的是编码名称 取数属性显示存储的是名称
            this.getModel().setValue(SOURCE_FIELD, infos[1]);
            this.getModel().setValue(FIELD_NUMBER, infos[0]);
        } else if ("entityfield".equalsIgnoreCase(actionId)) {
            // 选择的是业务实体的取数属性
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection)returnData;
            if (res.size() <= 0) {
                return;
            }
            // The choice lands on the current paramentitysubentry row, with the name in
            // entityfield and paramentity_propname and the key in paramentity_propkey.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("paramentitysubentry");
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
            String[] infos = id2Name.split("\\|");
            // 取数属性标识存储的是编码名称 取数属性显示存储的是名称
            this.getModel().setValue("entityfield", infos[1], rowIndex);
            this.getModel().setValue("paramentity_propkey", infos[0], rowIndex);
            this.getModel().setValue("paramentity_propname", infos[1], rowIndex);
        }
    }

    /**
     * 将人员信息的规则参数项与参数配置的规则参数项进行联动
     */
    private void setPersonEntry(Object ruleParamId) {
        // Appends one paramentry row bound to the rule-parameter id; entryRowClick calls it for a
        // card that has no configuration row yet.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow(FENTRY_PARAMENTRY, 1);
        this.getModel().setValue("ruleparam", ruleParamId, rowIndex[0]);
    }

    /**
     * 获取选择的数据
     * 
     * @param closedCallBackEvent 关闭回调事件
     * @return 选择的数据
     */
    private ListSelectedRowCollection getListSelectedRows(ClosedCallBackEvent closedCallBackEvent) {
        // Returns null for a missing or empty return, which the caller treats as nothing chosen.
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            return null;
        }
        return listSelectedRows;
    }

    /**
     * Reacts to field edits: switching the publish event asks for confirmation, and changing a
     * person row's class resets that row. Changing the fetch type, source or query source updates
     * the layout or dependent values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        ChangeData[] changeSet = args.getChangeSet(); // 数据更改集合
        String propertyName = args.getProperty().getName(); // 触发控件标识
        switch (propertyName) {
            case "msgpublisher":
                // 设置人员信息
                if (hidePersonEntry()) {
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap", "flexpanelap2");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap", "flexpanelap2");
                }
                // The first choice of a publish event has no old value and needs no confirmation.
                // Otherwise the old id is passed as the confirm's custom value, so confirmCallBack
                // can restore it on cancel.
                DynamicObject oldValueDyn = (DynamicObject)changeSet[0].getOldValue();// 旧值
                if (ObjectUtils.isEmpty(oldValueDyn)) {
                    return;
                }
                Long oldValue = (Long)oldValueDyn.get("id");
                // 弹出提示框
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBackId_changeentity", this);
                this.getView().showConfirm(ResManager.loadKDString("切换发布事件将清空数据，是否继续？", "DynaDatasourceEdit_25", "hrmp-hrcs-formplugin", new Object[0]),
                    null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, oldValue.toString());
                break;
            case FENTRY_PERSON_CLASS:
                int rowIndex = this.getModel().getEntryCurrentRowIndex("personentry");
                // A class change empties the row's attribute key, name, entity type and display;
                // class "2" then locks those cells, and any other class unlocks them.
                this.getModel().setValue(FENTRY_PERSON_PROPKEY, null, rowIndex);
                this.getModel().setValue(FENTRY_PERSON_PROPNAME, null, rowIndex);
                this.getModel().setValue("person_entitytype", null, rowIndex);
                this.getModel().setValue("fielddisplay", null, rowIndex);
                String newValue = (String)changeSet[0].getNewValue();// 新值
                if ("2".equals(newValue)) {
                    this.getView().setEnable(false, rowIndex, new String[] {"person_entitytype", FENTRY_PERSON_PROPKEY, "fielddisplay"});
                } else {
                    this.getView().setEnable(true, rowIndex, new String[] {"person_entitytype", FENTRY_PERSON_PROPKEY, "fielddisplay"});
                }
                break;
            case QUERY_TYPE:
                // 根据现在取数方式进行界面的显示
                String queryType = (String)this.getModel().getValue(QUERY_TYPE);
                String dataSource = (String)this.getModel().getValue(DATA_SOURCE);
                // 获取当前选中的规则参数项
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject ruleParam = (DynamicObject)this.getModel().getValue("ruleparamshow", entryCurrentRowIndex);
                // querytype "2" selects the formula layout and opens the selected card's stored
                // formula, or a blank one when getFormulaId returns 0. Other values choose the
                // layout by datasource: "1" for business entities, anything else for subscription.
                if ("2".equals(queryType)) {// 如果是公式，则需要将公式id获取出来，放到公式页面上展示

                    customDataVisable();
                    // 当取数方式为自定义的时候，需显示出公式
                    Long formulaId = getFormulaId();
                    openDynaFormulaPage(formulaId, (Long)ruleParam.getPkValue());
                } else {
                    if ("1".equals(dataSource)) {
                        pubEntityVisable();
                    } else {
                        pubSubMessageVisable();
                    }
                }
                break;
            case DATA_SOURCE:
                // 根据现在取数来源进行界面的显示
                String dataSource2 = (String)this.getModel().getValue(DATA_SOURCE);
                // datasource "2" shows the subscription layout; any other value shows the
                // business-entity layout and, outside cancel mode, builds the sub-rows.
                if ("2".equals(dataSource2)) {
                    pubSubMessageVisable();
                } else {
                    pubEntityVisable();
                    boolean newCancelFlag = getNewCancelFlag();
                    if (!newCancelFlag) {
                        generateBusinessEntityEntryByUpdata();
                    }
                }
                break;
            case QUERY_SOURCE:
                // 改变订阅消息后清空取数属性
                this.getModel().setValue(SOURCE_FIELD, null);
                // The previously chosen attribute name belongs to the old query source, so
                // sourcefield is cleared.
                break;
            default:
                break;
        }
    }

    /**
     * 自动将所选的规则参数项的业务实体赋值给参数项的人员信息选择
     */
    private void generateBusinessEntityEntry() {
        // Fills an empty paramentitysubentry with one row per data source the service returns for
        // the publish event and type "1", setting only the data source on each; existing rows are
        // kept. Exceptions are logged, not rethrown.
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("paramentitysubentry");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            int parentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // 每次进规则参数项的时候都实时更新该数据,方便动态更改业务对象
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            ArrayList<DynamicObject> publishEventDataSource =
                DynaDataSourceServiceHelper.getPublishEventDataSource((Long)pubmsglisher.getPkValue(), "1");
            if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                this.getModel().batchCreateNewEntryRow("paramentitysubentry", publishEventDataSource.size());
                for (int i = 0; i < publishEventDataSource.size(); i++) {
                    DynamicObject dynamicObject = publishEventDataSource.get(i);
                    this.getModel().getEntryRowEntity("paramentitysubentry", i, parentIndex).set("paramentity_publisherds",
                        dynamicObject);
                }
                this.getView().updateView("paramentitysubentry");
            }
        } catch (Exception exception) {
            LOGGER.error("generateBusinessEntityEntry error", exception);
        }

    }

    /**
     * 自动将所选的规则参数项的业务实体赋值给参数项的人员信息选择
     */
    private void generateBusinessEntityEntryByUpdata() {
        // Like the method above, but also carries over attribute choices: for a saved or copied
        // record, the stored data source is loaded by number, and findEntityPropName supplies each
        // new row's previously chosen key and name. Exceptions are logged, and the sub-entry is
        // left as it stands.
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("paramentitysubentry");
            // 当前业务实体字段不为空的时候，不再进行赋值
            if (!CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // 获取动态数据源的配置，如果能匹配到之前的配置，则将其配置也带入进去
            Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
            DynamicObject dataSourceDy = null;
            if (pkValue != null && pkValue != 0 || isCopy()) {
                dataSourceDy = DynaDataSourceServiceHelper.queryDataSourceByNumber(getModelValStr("number"));
            }
            // 获取选中的规则参数项
            int parentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // 每次进规则参数项的时候都实时更新该数据,方便动态更改业务对象
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            ArrayList<DynamicObject> publishEventDataSource =
                DynaDataSourceServiceHelper.getPublishEventDataSource((Long)pubmsglisher.getPkValue(), "1");
            if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                // Because the sub-entry was empty, the batch-created rows under parent card
                // parentIndex are indexes 0 to n-1, matching the positions in
                // publishEventDataSource.
                this.getModel().batchCreateNewEntryRow("paramentitysubentry", publishEventDataSource.size());
                for (int i = 0; i < publishEventDataSource.size(); i++) {
                    DynamicObject dynamicObject = publishEventDataSource.get(i);
                    // 当前公开数据源匹配到的数据信息
                    HashMap<String, String> entityPropName = findEntityPropName(parentIndex, dynamicObject, dataSourceDy);
                    // When no earlier choice matches, the map is empty, so entityfield,
                    // paramentity_propkey and paramentity_propname receive null.
                    this.getModel().getEntryRowEntity("paramentitysubentry", i, parentIndex).set("paramentity_publisherds", dynamicObject);
                    this.getModel().getEntryRowEntity("paramentitysubentry", i, parentIndex).set("entityfield",
                        entityPropName.get("propName"));
                    this.getModel().getEntryRowEntity("paramentitysubentry", i, parentIndex).set("paramentity_propkey",
                        entityPropName.get("propKey"));
                    this.getModel().getEntryRowEntity("paramentitysubentry", i, parentIndex).set("paramentity_propname",
                        entityPropName.get("propName"));
                }
                this.getView().updateView("paramentitysubentry");
            }
        } catch (Exception exception) {
            LOGGER.error("generateBusinessEntityEntry error", exception);
        }
    }

    /**
     * Description: 查找动态数据源中公开数据源所选的属性
     * 
     * @param parentIndex 参数项行下标
     * @param publishEventSource 选中的数据源
     * @param dataSourceDy 动态数据源配置
     * @return 属性编码与名称
     */
    private HashMap<String, String> findEntityPropName(int parentIndex, DynamicObject publishEventSource, DynamicObject dataSourceDy) {
        // Searches the stored data source's paramentry for the row whose rule parameter matches
        // the form's paramentry row at parentIndex, then searches its sub-rows for one with the
        // same data source id. It returns that sub-row's propName ("" when there is no locale
        // string) and propKey, or an empty map when there is no stored record or no match.
        HashMap<String, String> propMap = Maps.newHashMapWithExpectedSize(16);
        // 动态数据源配置不为空的时候，通过规则参数项和公开数据源筛选出曾经配置的数据
        if (null != dataSourceDy) {
            DynamicObject ruleParam = (DynamicObject)this.getModel().getValue("ruleparam", parentIndex);
            DynamicObjectCollection dynamicObjectCollection = dataSourceDy.getDynamicObjectCollection(FENTRY_PARAMENTRY);
            for (DynamicObject object : dynamicObjectCollection) {
                DynamicObject dynamicObject = object.getDynamicObject("ruleparam");
                if (ruleParam.getPkValue().equals(dynamicObject.getPkValue())) {
                    DynamicObjectCollection subEntry = object.getDynamicObjectCollection("paramentitysubentry");
                    for (DynamicObject subDy : subEntry) {
                        DynamicObject publishDy = subDy.getDynamicObject("paramentity_publisherds");
                        if (publishEventSource.getPkValue().equals(publishDy.getPkValue())) {
                            String propName = subDy.getLocaleString("paramentity_propname") == null ? ""
                                : subDy.getLocaleString("paramentity_propname").toString();
                            String propKey = subDy.getString("paramentity_propkey");
                            propMap.put("propName", propName);
                            propMap.put("propKey", propKey);
                            return propMap;
                        }
                    }
                }
            }
        }
        return propMap;
    }

    /**
     * Set to true whenever the publish-event confirm is answered, either way.
     */
    protected boolean closeConfirmStatus = false;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Yes clears the person rows, paramentry rows and cards, resets the fetch configuration,
        // forgets beforeIndex so the next card click starts fresh, and hides the formula area. Any
        // other answer puts back the old publish event id from the custom value, inside
        // beginInit/endInit, and refreshes the field.
        if (HRStringUtils.equals("callBackId_changeentity", event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) { // 是
                closeConfirmStatus = true;
                deletePersonEntry();
                deleteParamPersonRelEntry();
                deleteEntryEntity();
                // 清空取数配置
                removeSourceTypeData();
                // 把之前选择的行下标去除掉
                getPageCache().remove("beforeIndex");
                // 公式页面隐藏
                getView().setVisible(false, new String[] {"formulaflex"});
            } else {
                closeConfirmStatus = true;
                // 恢复切换前的发布事件
                String customValue = event.getCustomVaule();
                getModel().beginInit();
                setModelVal("msgpublisher", Long.valueOf(customValue));
                getModel().endInit();
                this.getView().updateView("msgpublisher");
            }
        }
    }

    /**
     * 将规则参数项进行清空
     */
    private void deleteEntryEntity() {
        // Deletes every card by passing the indexes 0 to size-1, such as [0, 1, 2] for three
        // cards, then resets the fetch configuration. deletePersonEntry and
        // deleteParamPersonRelEntry empty their entries the same way.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        int size = entry.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows("entryentity", delRows);
        }
        // 将原先的取数来源的数据清理干净
        removeSourceTypeData();
    }

    /**
     * 将人员信息进行清空
     */
    private void deletePersonEntry() {
        DynamicObjectCollection personEntry = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
        int size = personEntry.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows(FENTRY_PERSONENTRY, delRows);
        }
    }

    /**
     * 将排除项进行清空
     */
    private void deleteParamPersonRelEntry() {
        DynamicObjectCollection paramEntry = this.getModel().getEntryEntity(FENTRY_PARAMENTRY);
        int size = paramEntry.size();
        if (size > 0) {
            int[] delRows = new int[size];
            for (int index = 0; index < delRows.length; index++) {
                delRows[index] = index;
            }
            this.getModel().deleteEntryRows(FENTRY_PARAMENTRY, delRows);
        }
    }

    /**
     * 判断是否需要隐藏人员信息
     */
    private boolean hidePersonEntry() {
        // An empty entity type, as when the record is still being initialized, keeps the person
        // panels; otherwise they are hidden only when the type's id is in HIDEPERSONENTRY_ENTITYS.
        DynamicObject entityType = this.getModel().getDataEntity().getDynamicObject(F_ENTITYTYPE);
        // 初始化场景
        if (ObjectUtils.isEmpty(entityType)) {
            return false;
        }
        return HIDEPERSONENTRY_ENTITYS.contains(entityType.getString("id"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey(); // 触发控件标识
    }

    @Override
    public void cellClick(CellClickEvent evt) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Narrows the F7 lists: entity types to the publish event's business entities, query
        // sources to the data sources allowed in this mode, and person items to those not used by
        // rows of the other class.
        String propertyName = evt.getProperty().getName();
        if ("person_entitytype".equals(propertyName)) {
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            ArrayList<Object> busEntityByPublishEvent =
                DynaDataSourceServiceHelper.getBusEntityByPublishEvent((Long)pubmsglisher.getPkValue());
            setBeforeF7SelectFilter(busEntityByPublishEvent, (ListShowParameter)evt.getFormShowParameter());
        } else if ("querysource".equals(propertyName)) {
            boolean newCancelFlag = getNewCancelFlag();
            ArrayList<DynamicObject> publishEventDataSourceList = getDataSourcePublishEventSource(newCancelFlag);
            List<Object> collect = publishEventDataSourceList.stream()
                .map(publishEventDataSource -> publishEventDataSource.getPkValue()).collect(Collectors.toList());
            setBeforeF7SelectFilter(collect, (ListShowParameter)evt.getFormShowParameter());
        } else if ("personnameitem".equals(propertyName)) {
            List<Object> filterIds = judegPersonType();
            List<QFilter> listFilter = new ArrayList<>(1);
            listFilter.add(new QFilter("id", "not in", filterIds));
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(listFilter);
        }
    }

    /**
     * In cancel mode, every subscription-message data source is offered; otherwise only the
     * publish event's data sources of type "2".
     */
    @NotNull
    private ArrayList<DynamicObject> getDataSourcePublishEventSource(boolean newCancelFlag) {
        ArrayList<DynamicObject> publishEventDataSourceList = Lists.newArrayListWithCapacity(16);
        if (newCancelFlag) {
            publishEventDataSourceList = DynaDataSourceServiceHelper.getAllSubMsgPublishEventDataSource();
        } else {
            DynamicObject pubmsglisher = (DynamicObject)getModelVal("msgpublisher");// 发布事件
            publishEventDataSourceList = DynaDataSourceServiceHelper.getPublishEventDataSource((Long)pubmsglisher.getPkValue(), "2");
        }
        return publishEventDataSourceList;
    }

    /**
     * 获取另一分类下已选的人员项，用于过滤
     */
    private List<Object> judegPersonType() {
        // Collects the person items used by rows of the opposite class, treating any class other
        // than "2" as class "1". Example: with rows {class 1, item A} and {class 2, item B} and
        // the current row in class 2, the result is [A], so A is filtered out. Rows without an
        // item are skipped.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
        String personclass = (String)this.getModel().getValue(FENTRY_PERSON_CLASS, rowIndex);// 分类
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FENTRY_PERSONENTRY);
        ArrayList<Object> result = Lists.newArrayListWithCapacity(16);
        if (HRStringUtils.equals("2", personclass)) {
            for (DynamicObject dynamicObject : entryEntity) {
                String personType = dynamicObject.getString(FENTRY_PERSON_CLASS);
                if (HRStringUtils.equals("1", personType)) {
                    DynamicObject personName = dynamicObject.getDynamicObject("personnameitem");
                    if (null != personName) {
                        result.add(personName.getPkValue());
                    }
                }
            }
        } else {
            for (DynamicObject dynamicObject : entryEntity) {
                String personType = dynamicObject.getString(FENTRY_PERSON_CLASS);
                if (HRStringUtils.equals("2", personType)) {
                    DynamicObject personName = dynamicObject.getDynamicObject("personnameitem");
                    if (null != personName) {
                        result.add(personName.getPkValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Restricts the list to the given ids by adding an "in" filter to the existing filters.
     */
    private void setBeforeF7SelectFilter(List<Object> ids, ListShowParameter listShowParameter) {
        List<QFilter> listFilter = new ArrayList<>(1);
        listFilter.add(new QFilter("id", "in", ids));
        listShowParameter.getListFilterParameter().getQFilters().addAll(listFilter);
    }

    /**
     * 显示字段选择页面
     */
    private void showFieldForm(ArrayList<Map<String, Object>> param, CloseCallBack closeCallBack) {
        // 人员字段集合
        Set<String> idSet = new HashSet<>();
        // The already-selected value passed to the chooser is built as "propKey|propName" from the
        // current person row, whichever chooser is opening, and only when that key is non-empty.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(FENTRY_PERSONENTRY);
        String propKey = (String)this.getModel().getValue(FENTRY_PERSON_PROPKEY, rowIndex);
        OrmLocaleValue propName = (OrmLocaleValue)this.getModel().getValue(FENTRY_PERSON_PROPNAME, rowIndex);
        if (StringUtils.isNotEmpty(propKey)) {
            idSet.add(propKey + "|" + propName);
        }

        // Opens hrcs_chooseapifield modally with the fields serialized to JSON as fieldParam; the
        // given callback decides which closedCallBack branch receives the choice.
        ListShowParameter fsp = ShowFormHelper.createShowListForm("hrcs_chooseapifield", false, 0, true);
        fsp.setCloseCallBack(closeCallBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
        fsp.setCustomParam("fieldParam", SerializationUtils.toJsonString(param));
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

}
