/*
 * Edits how one rule parameter gets its values: per dynamic-authorization scene (rows of the
 * assign entry) and through an optional cancel data source. beforeBindData loads the stored data
 * sources and fills the scene rows. It keeps each scene's settings as JSON in the page cache, in a
 * map keyed by scene id. Switching rows, adding a scene or saving reads the editor back into that
 * map through getCurConfigInfo. On save, beforeDoOperation captures the current row and cancel
 * settings and validates them, then afterDoOperation writes both into hrcs_dynadatasource records
 * in one transaction. Custom-query mode works through an embedded formula page whose page id is
 * read from the page cache.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.dyna.RuleParamApplyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamDataSource;

import org.apache.commons.collections.MapUtils;

/**
 * Form plugin that owns every cache key below. The editor panel (query type, data source type,
 * query source, field key and name, publisher entry) shows one scene at a time. The row index and
 * scene id cached as CACHE_ENTRY_ROW_INDEX and CACHE_SCENE_ROW_CURRENT record which scene that is.
 * They must be kept in step with the selected grid row for the save-on-switch logic to write to
 * the right scene.
 */
@ExcludeFromJacocoGeneratedReport
public class RuleParamApplyDetailPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RuleParamApplyDetailPlugin.class);

    /**
     * 取数方式实体标识
     */
    private static final String FIELD_QUERY_TYPE = "querytype";
    /**
     * 数据来源类型实体标识
     */
    private static final String FIELD_DATASOURCE_TYPE = "datasourcetype";
    /**
     * 取数来源实体标识
     */
    private static final String FIELD_QUERY_SOURCE = "querysource";
    /**
     * 源字段名称
     */
    private static final String FIELD_SOURCE_FIELD_NAME = "sourcefieldname";
    /**
     * 源字段标识
     */
    private static final String FIELD_SOURCE_FIELD_KEY = "sourcefieldkey";
    /**
     * 取数方式为自定义查询控件标识
     */
    public static final String FORMULA_FLEX = "formulaflex";
    /**
     * 取数方式实体标识
     */
    private static final String FIELD_QUERY_TYPE_CANCEL = "querytype_cancel";
    /**
     * 取数来源实体标识
     */
    private static final String FIELD_QUERY_SOURCE_CANCEL = "querysource_cancel";
    /**
     * 源字段名称
     */
    private static final String FIELD_SOURCE_FIELD_NAME_CANCEL = "sourcefieldname_cancel";
    /**
     * 源字段标识
     */
    private static final String FIELD_SOURCE_FIELD_KEY_CANCEL = "sourcefieldkey_cancel";
    /**
     * 取数方式为自定义查询控件标识
     */
    public static final String FORMULA_FLEX_CANCEL = "formulaflex_cancel";
    /**
     * 取数方式为从取数来源中取数控件标识
     */
    public static final String CONFIG_FLEX_CANCEL = "configflex_cancel";
    /**
     * 取消数据来源配置缓存key
     */
    private static final String CACHE_ASSIGN_INFO_CANCEL = "assignDsInfocancel";


    /**
     * 场景字段标识
     */
    private static final String FIELD_SCENE = "scene";

    /**
     * 参数实体-数据源实体
     */
    private static final String FIELD_PARAM_ENTITY_PUBLISHERDS = "paramentity_publisherds";

    /**
     * 参数实体-实体字段名称
     */
    private static final String FIELD_ENTITY_FIELD_NAME = "entityfieldname";
    /**
     * 参数实体-实体字段名称标识
     */
    private static final String FIELD_ENTITY_FIELD_KEY = "entityfieldkey";
    /**
     * 动态授权场景分录标识
     */
    private static final String KEY_ASSIGN_ENTRY = "assignentryentity";
    /**
     * 参数实体-数据源实体分录
     */
    private static final String KEY_PUBLISHER_ENTRY = "publisherentry";
    /**
     * 预置信息缓存key
     */
    private static final String CACHE_ASSIGN_INFO = "assignDsInfo";
    /**
     * 缓存当前页面分录切换的行
     */
    private static final String CACHE_ENTRY_ROW_INDEX = "preEntryRowIndex";
    /**
     * 缓存待删除场景
     */
    public static final String KEY_DELETE_SCENE = "toDeleteScene";
    /**
     * 参数实体：是否用于动态授权
     */
    private static final String FIELD_USE_ASSIGN = "useforassign";
    /**
     * 参数实体：是否用于数据取消
     */
    private static final String FIELD_USE_CANCEL = "useforcancel";
    /**
     * 取数来源分录 标识
     */
    public static final String QUERY_SOURCE_ENTRY = "querysourceentry";
    /**
     * 取数来源详情页面 标识
     */
    public static final String QUERY_SOURCE_FLEX = "querysourceflex";
    /**
     * 规则参数对象 标识
     */
    public static final String RULE_PARAM = "ruleparam";
    /**
     * 配置控件标识
     */
    public static final String CONFIG_FLEX = "configflex";
    /**
     * 取消数据来源
     */
    public static final String CANCEL_FLEX = "cancelfelx";
    /**
     * 动态授权
     */
    public static final String ASSIGN_FLEX = "assignflex";
    /**
     * 缓存值
     */
    public static final String KEY_NEW_VALUE = "key_new_value";
    /**
     * 取数方式
     */
    public static final String FETCH_MODE = "fetchmode";
    /**
     * 删除场景
     */
    public static final String DELETE_ASSIGN_ENTRY = "deleteassignentry";

    /**
     * Key of the entry on an hrcs_dynadatasource record that holds one row per rule parameter:
     * fetch mode, fetch source, publisher data source, property key and name, or formula.
     */
    public static final String PARAM_ENTRY = "paramentry";
    /**
     * Separator between field key and field name when an entity row is packed into one string, for
     * example "number#Name". Both getCurConfigInfo and validate rely on it.
     */
    public static final String REGEX = "#";

    /**
     * 确认框回调：切换取消数据来源的取数方式
     */
    public static final String CHANGE_QUERY_TYPE_CANCEL = "changequerytypecancel";

    /**
     * 确认框回调：切换取数来源分录的数据来源类型
     */
    public static final String CHANGE_DATA_SOURCE_TYPE = "changedatasourcetype";
    /**
     * 确认框回调：切换取数方式
     */
    public static final String CHANGE_QUERY_TYPE = "changequerytype";
    /**
     * 缓存当前选中行的场景ID
     */
    private static final String CACHE_SCENE_ROW_CURRENT = "entryCurrentRowIndex";
    /**
     * 页面加载的时候，跳过查询其他场景的数据
     */
    public static final String FIRST_INIT = "firstInit";
    /**
     * 构造当前场景失败缓存
     */
    public static final String SAVE_RULE_PARAM_DATA_SOURCE_FAIL = "saveruleParamDataSourceFail";
    /**
     * 添加场景控件
     */
    public static final String CARD_ENTRY_FIX_ROW_PANEL_AP = "cardentryfixrowpanelap";

    /**
     * Wires the scene grid's row clicks, the three field-name text boxes that open field pickers,
     * the add-scene panel, and the two query-source F7 filters. All of them route back into this
     * plugin's handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid assignSceneEntry = this.getView().getControl(KEY_ASSIGN_ENTRY);
        assignSceneEntry.addRowClickListener(this);
        addClickListeners("sourcefieldname", "sourcefieldname_cancel", "entityfieldname");
        Container control = this.getView().getControl(CARD_ENTRY_FIX_ROW_PANEL_AP);
        control.addClickListener(this);
        BasedataEdit querySource = this.getView().getControl("querysource");
        querySource.addBeforeF7SelectListener(this);
        BasedataEdit querySourceCancel = this.getView().getControl("querysource_cancel");
        querySourceCancel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener must pass ruleParamId as a custom parameter; casting a missing value to the
        // primitive long throws.
        long ruleParamId = (long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
        // Storing the id in the model is what getRuleParamId reads later, so every other method
        // depends on this step running first.
        this.getModel().setValue(RULE_PARAM, ruleParamId);

        // 获取取消数据来源配置
        DynamicObject cancelDy = RuleParamApplyServiceHelper.queryCancelSource();
        if (cancelDy == null) {
            this.getView().setVisible(Boolean.FALSE, CANCEL_FLEX, FIELD_USE_CANCEL);
        }
        // Only the first matching cancel data source is used. An empty result unticks the cancel
        // checkbox, so validate and save treat cancel as off.
        DynamicObject[] cancelDyns = RuleParamApplyServiceHelper.queryCancelDataSourceByRuleParam(ruleParamId);
        if (cancelDyns.length > 0) {
            DynamicObject dataSource = cancelDyns[0];
            this.setCancelFlex(ruleParamId, dataSource);
        } else {
            this.getView().getModel().setValue(FIELD_USE_CANCEL, false);
            this.getView().setVisible(Boolean.FALSE, CANCEL_FLEX);
        }

        // The scene map decides the assign checkbox: no scene means assign is off and its panel
        // hidden, any scene ticks it.
        Map<Long, DynamicObject> sceneDsMap = RuleParamApplyServiceHelper.querySceneByRuleParam(ruleParamId);
        if (MapUtils.isEmpty(sceneDsMap)) {
            this.getView().getModel().setValue(FIELD_USE_ASSIGN, false);
            this.getView().setVisible(Boolean.FALSE, ASSIGN_FLEX);
        } else {
            this.getView().getModel().setValue(FIELD_USE_ASSIGN, true);
        }

        // 场景与数据来源的映射
        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(sceneDsMap.size());
        String firstEntryRowConfigStr;
        if (MapUtils.isNotEmpty(sceneDsMap)) {
            // convertToFill turns each scene's stored data source into a JSON RuleParamDataSource
            // string keyed by scene id. This is the map every later step reads and rewrites.
            assignDsInfo = RuleParamApplyServiceHelper.convertToFill(ruleParamId, sceneDsMap);
            firstEntryRowConfigStr = null;
            for (Map.Entry<Long, String> assignDsEntry : assignDsInfo.entrySet()) {
                Long sceneId = assignDsEntry.getKey();
                // Only the first non-empty config is kept for display. Rows are created in the
                // map's iteration order, so when the first value is non-empty it belongs to the
                // scene placed in row 0, which is why index 0 is cached below.
                if (HRStringUtils.isEmpty(firstEntryRowConfigStr)) {
                    // 设置为第一行的场景配置
                    firstEntryRowConfigStr = assignDsEntry.getValue();
                }
                int rowIndex = this.getModel().createNewEntryRow(KEY_ASSIGN_ENTRY);
                this.getModel().setValue(FIELD_SCENE, sceneId, rowIndex);
            }
            // 首次选中行时跳过上一行配置的保存
            this.getPageCache().put(FIRST_INIT, "true");
            if (HRStringUtils.isNotEmpty(firstEntryRowConfigStr)) {
                RuleParamDataSource ruleParamDataSource = JSONArray.parseObject(firstEntryRowConfigStr, RuleParamDataSource.class);
                this.fillDSInfo(ruleParamDataSource);
                // Marks row 0 as the row currently shown in the editor, so the next row click
                // knows which scene to save before switching.
                this.getPageCache().put(CACHE_ENTRY_ROW_INDEX, String.valueOf(0));
            }
        }
        this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));

        // The query type is read after fillDSInfo may have set it. With no scenes it keeps the
        // form default, which still decides the initial panel visibility.
        String queryType = (String) this.getModel().getValue(FIELD_QUERY_TYPE);
        boolean isCustomQuery = this.isCustomQuery(queryType);
        this.getView().setVisible(!isCustomQuery, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_FLEX, QUERY_SOURCE_ENTRY);
        this.getView().setVisible(isCustomQuery, FORMULA_FLEX);

        String dataSourceType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        // Only in "from source" mode does the data source type choose between the event panel and
        // the entity entry. In custom mode the formula panel replaces both.
        if (!isCustomQuery) {
            this.dataSourceTypeChanged(dataSourceType);
        }
        // Done last because the earlier steps toggle parts of the config panel. Hiding the whole
        // panel when there is no scene row must win over them.
        this.setConfigFlexVisible();
        this.setVisibleButton(cancelDy, cancelDyns, assignDsInfo);
    }

    /**
     * The first scene whose reference result is false decides whether the assign checkbox is enabled. It is
     * disabled only when that result is false and a cancel data source exists for this rule
     * parameter.
     */
    private void setVisibleButton(DynamicObject dynamicObject, DynamicObject[] dynamicObjects, Map<Long, String> assignDsInfo) {
        // Starts false, so when there is no scene the loop does not run and the assign checkbox is
        // disabled as soon as any cancel data source exists for this rule parameter. A false
        // reference result is what the scene delete check in beforeDoOperation treats as
        // "referenced by an authorization scheme".
        boolean assignRuleParamReference = false;
        for (Long id : assignDsInfo.keySet()) {
            assignRuleParamReference = RuleParamApplyServiceHelper.getAssignRuleParamReference(getRuleParamId(), id);
            if (!assignRuleParamReference) {
                break;
            }
        }
        if (!assignRuleParamReference && dynamicObjects.length > 0) {
            this.getView().setEnable(Boolean.FALSE, FIELD_USE_ASSIGN);
        } else {
            this.getView().setEnable(Boolean.TRUE, FIELD_USE_ASSIGN);
        }
        // The cancel checkbox follows the same rule, but against the global cancel source. It is
        // locked when the reference check returns false and that source exists.
        boolean cancelRuleParamReference = RuleParamApplyServiceHelper.getCancelRuleParamReference(getRuleParamId());
        if (!cancelRuleParamReference && dynamicObject != null) {
            this.getView().setEnable(Boolean.FALSE, FIELD_USE_CANCEL);
        } else {
            this.getView().setEnable(Boolean.TRUE, FIELD_USE_CANCEL);
        }
    }

    /**
     * Copies the cancel row for this rule parameter into the cancel fields and caches it as JSON
     * under CACHE_ASSIGN_INFO_CANCEL. If the data source has no row for the rule parameter,
     * nothing is set or cached, and getCancelDsInfo stays null.
     */
    private void setCancelFlex(long ruleParamId, DynamicObject dataSource) {
        long msgPublisherId = dataSource.getLong("msgpublisher.id");
        DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
        // At most one row per rule parameter is expected. findFirst takes the first if there are
        // several.
        DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId).findFirst().orElse(null);
        if (entryRow != null) {
            String fetchMode = entryRow.getString(FETCH_MODE);
            this.getModel().setValue(FIELD_QUERY_TYPE_CANCEL, fetchMode);

            boolean isCustomQuery = this.isCustomQuery(fetchMode);
            this.getView().setVisible(!isCustomQuery, CONFIG_FLEX_CANCEL);
            this.getView().setVisible(isCustomQuery, FORMULA_FLEX_CANCEL);

            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(fetchMode);
            ruleParamDataSource.setPublisherId(msgPublisherId);
            // Fetch mode "1" means reading a field from a data source. Any other value is handled
            // as a custom formula, in line with isCustomQuery.
            if (HRStringUtils.equals("1", fetchMode)) {
                long publisherSourceId = entryRow.getLong("publisherds.id");
                String propKey = entryRow.getString("param_propkey");
                String propName = entryRow.getString("param_propname");
                ruleParamDataSource.setQuerySource(publisherSourceId);
                ruleParamDataSource.setSourceFieldKey(propKey);
                ruleParamDataSource.setSourceFieldName(propName);
                this.getModel().setValue(FIELD_QUERY_SOURCE_CANCEL, publisherSourceId);
                this.getModel().setValue(FIELD_SOURCE_FIELD_KEY_CANCEL, propKey);
                this.getModel().setValue(FIELD_SOURCE_FIELD_NAME_CANCEL, propName);

            } else {
                long formulaId = entryRow.getLong("dynaformula.id");
                ruleParamDataSource.setDynaFormulaId(formulaId);
                // 展示取消数据来源动态公式
                this.getView().setVisible(Boolean.TRUE, FORMULA_FLEX_CANCEL);
                // Loads the stored formula into the embedded cancel formula panel.
                // savePreCancelConfig later saves that page by the id it keeps in the page cache.
                RuleParamApplyServiceHelper.openCancelDynaFormulaPage(formulaId, ruleParamId, FORMULA_FLEX_CANCEL, this.getView());
            }
            // This cached JSON is the baseline that savePreCancelConfig and queryCancelTypeChanged
            // read to tell whether a formula already exists, through a non-zero formula id.
            this.getPageCache().put(CACHE_ASSIGN_INFO_CANCEL, JSONArray.toJSONString(ruleParamDataSource));
        }
    }

    /**
     * Runs after beforeBindData has filled the rows and caches.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selecting row 0 leads to the row click that consumes FIRST_INIT. With no scenes nothing
        // is selected, and FIRST_INIT is not set either.
        if (this.getAssignDsInfo().size() > 0) {
            ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY)).selectRows(0);
        }
    }

    /**
     * Save first folds the on-screen editor into the cached maps, then validates the maps. Any
     * step that fails cancels the operation, so afterDoOperation never writes half-captured
     * settings. Delete records which scene to drop once the row is actually removed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            // Save is refused unless the current user holds the given permission item on
            // hrcs_dynaruleparam in the hrcs app.
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hrcs", "hrcs_dynaruleparam", "4492/M29N1V/");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有规则参数项“设置适用场景”操作的功能权限。",
                        "RuleParamApplyDetailPlugin_5", "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
            // The editor shows only the selected scene, so that scene's state exists only on
            // screen. It must be put into CACHE_ASSIGN_INFO before validate and saveConfig read
            // the map.
            DynamicObjectCollection coll = this.getModel().getEntryEntity(KEY_ASSIGN_ENTRY);
            if (null != coll && coll.size() > 0) {
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
                DynamicObject scene = coll.get(index).getDynamicObject(FIELD_SCENE);
                long sceneId = scene.getLong("id");
                long msgPublisherId = scene.getLong("msgpublisher.id");
                try {
                    // In custom mode this also saves the embedded formula page. A failed formula
                    // save throws KDBizException, and here that cancels the whole save.
                    RuleParamDataSource ruleParamDataSource = this.getCurConfigInfo(msgPublisherId, sceneId);
                    Map<Long, String> assignDsInfo = this.getAssignDsInfo();
                    assignDsInfo.put(sceneId, JSONArray.toJSONString(ruleParamDataSource));
                    this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
                } catch (KDBizException kdBizException) {
                    args.setCancel(true);
                    return;
                }
            }
            // 是否取消
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            boolean useCancel = dataEntity.getBoolean(FIELD_USE_CANCEL);
            if (useCancel) {
                try {
                    this.savePreCancelConfig();
                } catch (KDBizException kdBizException) {
                    args.setCancel(true);
                    return;
                }
            }
            // Runs only after both captures, so it checks the values that afterDoOperation is
            // about to persist.
            if (!this.validate()) {
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(DELETE_ASSIGN_ENTRY, operateKey)) {
            // 删除场景
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            // Uses the grid's current row, so the row being deleted is the selected one.
            long sceneId = this.getModel().getEntryEntity(KEY_ASSIGN_ENTRY).get(index).getLong("scene.id");
            boolean assignRuleParamReference = RuleParamApplyServiceHelper.getAssignRuleParamReference(getRuleParamId(), sceneId);
            if (!assignRuleParamReference) {
                this.getView().showMessage(ResManager.loadKDString("当前场景已被动态授权方案引用，不允许删除", "RuleParamApplyDetailPlugin_2",
                        "hrmp-hrcs-formplugin"));
                args.setCancel(true);
            } else {
                // The id is only recorded here. resolveDeleteScene drops it from the cache after
                // the delete operation, which keeps the cache and the grid unchanged when the
                // check above cancels.
                this.getPageCache().put(KEY_DELETE_SCENE, String.valueOf(sceneId));
            }
        }
    }

    /**
     * Checks every cached scene config and then the cancel config. It stops at the first
     * incomplete one, shows a message naming which section to complete and returns false.
     */
    private boolean validate() {
        // 动态授权
        String assignDsInfoStr = this.getPageCache().get(CACHE_ASSIGN_INFO);
        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(assignDsInfoStr)) {
            // An empty or missing cache gives an empty map, so with no scenes only the cancel part
            // is checked.
            assignDsInfo = JSONArray.parseObject(assignDsInfoStr, Map.class);
        }
        for (String value : assignDsInfo.values()) {
            RuleParamDataSource curRuleDs = JSONArray.parseObject(value, RuleParamDataSource.class);
            String dataSourceType = curRuleDs.getDataSourceType();
            Long dynaFormulaId = curRuleDs.getDynaFormulaId();
            String queryType = curRuleDs.getQueryType();
            String sourceFieldKey = curRuleDs.getSourceFieldKey();
            String sourceFieldName = curRuleDs.getSourceFieldName();
            Long querySource = curRuleDs.getQuerySource();
            Map<Long, String> entityDsInfos = curRuleDs.getEntityDsInfos();
            // Custom query needs a saved formula, meaning a non-null, non-zero formula id.
            if (this.isCustomQuery(queryType)) {
                if (dynaFormulaId == null || dynaFormulaId == 0) {
                    this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善【分配数据来源】。",
                            "RuleParamApplyDetailPlugin_0", "hrmp-hrcs-formplugin"));
                    return false;
                }
            } else if (this.isSubEvent(dataSourceType)) {
                if (querySource == null || querySource == 0 || HRStringUtils.isEmpty(sourceFieldKey) || HRStringUtils.isEmpty(sourceFieldName)) {
                    this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善【分配数据来源】。",
                            "RuleParamApplyDetailPlugin_0", "hrmp-hrcs-formplugin"));
                    return false;
                }
            } else {
                // Entity source: an entry value of exactly "#" means both key and name were empty
                // when getCurConfigInfo packed the row. "number#Name" or "number#" passes, and an
                // empty entity map passes too.
                if (entityDsInfos.size() > 0) {
                    if (entityDsInfos.containsValue(REGEX)) {
                        this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善【分配数据来源】。",
                                "RuleParamApplyDetailPlugin_0", "hrmp-hrcs-formplugin"));
                        return false;
                    }
                }
            }
        }
        // 数据取消
        String cancelDsInfo = this.getCancelDsInfo();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean useCancel = dataEntity.getBoolean(FIELD_USE_CANCEL);
        // With cancel unticked the cancel section is not required, whatever is cached.
        if (!useCancel) {
            return true;
        } else {
            // Ticked but nothing cached means savePreCancelConfig had no cancel source to build
            // from, which is reported as incomplete.
            if (HRStringUtils.isNotEmpty(cancelDsInfo)) {
                RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
                Long dynaFormulaId = curRuleDs.getDynaFormulaId();
                String queryType = curRuleDs.getQueryType();
                String sourceFieldKey = curRuleDs.getSourceFieldKey();
                String sourceFieldName = curRuleDs.getSourceFieldName();
                Long querySource = curRuleDs.getQuerySource();
                // The same two rules as for scenes apply here: a non-zero formula id in custom
                // mode, or a source plus key and name otherwise. The cancel section has no entity
                // variant.
                if (this.isCustomQuery(queryType)) {
                    if (dynaFormulaId == null || dynaFormulaId == 0) {
                        this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善【取消数据来源】。",
                                "RuleParamApplyDetailPlugin_1", "hrmp-hrcs-formplugin"));
                    }
                    return dynaFormulaId != null && dynaFormulaId != 0;
                } else {
                    if (querySource == null || querySource == 0 || HRStringUtils.isEmpty(sourceFieldKey) || HRStringUtils.isEmpty(sourceFieldName)) {
                        this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善【取消数据来源】。",
                                "RuleParamApplyDetailPlugin_1", "hrmp-hrcs-formplugin"));
                    }
                    return querySource != null && querySource != 0 && !HRStringUtils.isEmpty(sourceFieldKey) && !HRStringUtils.isEmpty(sourceFieldName);
                }
            } else {
                this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善【取消数据来源】。",
                        "RuleParamApplyDetailPlugin_1", "hrmp-hrcs-formplugin"));
                return false;
            }
        }
    }

    /**
     * Delete and save are finished here. Delete updates the grid, and a successful save writes the
     * cached configs to the data source records.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if (DELETE_ASSIGN_ENTRY.equals(operateKey)) {
            // The index is read before the row is removed, since deleting changes which row is
            // current.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            resolveDeleteScene();
            this.getModel().deleteEntryRow(KEY_ASSIGN_ENTRY, entryCurrentRowIndex);
            ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY)).selectRows(0);
            this.setConfigFlexVisible();
        } else if ("save".equals(operateKey) && operationResult.isSuccess()){
            // Both config writes share one transaction. A failure marks it for rollback, is
            // logged and is reported to the user.
            try (TXHandle h = TX.required()){
                try {
                    this.saveConfig();
                    this.saveCancelConfig();
                } catch (Exception ex) {
                    h.markRollback();
                    LOGGER.error("kd.hr.hrcs.formplugin.web.perm.dyna.RuleParamApplyDetailPlugin.saveConfig fail", ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    /**
     * Builds the cancel RuleParamDataSource from the cancel fields and caches it under
     * CACHE_ASSIGN_INFO_CANCEL. It does this only when the global cancel source exists. In custom
     * mode it first saves the embedded cancel formula page and throws KDBizException if that save
     * fails or returns no id.
     */
    private void savePreCancelConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dataSource = RuleParamApplyServiceHelper.queryCancelSource();
        String queryTypeCancel = dataEntity.getString(FIELD_QUERY_TYPE_CANCEL);
        Long querySourceCancel = dataEntity.getLong("querysource_cancel.id");
        String queryNameCancel = dataEntity.getString("sourcefieldname_cancel");
        String queryKeyCancel = dataEntity.getString("sourcefieldkey_cancel");
        if (dataSource != null) {
            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(queryTypeCancel);
            ruleParamDataSource.setPublisherId(querySourceCancel);
            if (this.isCustomQuery(queryTypeCancel)) {
                OperationResult operationResult;
                // The embedded page's id is kept in the form view's page cache under
                // "formulaPageId_cancel". The panel opened by openCancelDynaFormulaPage is
                // expected to have put it there.
                String formulaPageIdCancel = this.getView().getPageCache().get("formulaPageId_cancel");
                String cancelDsInfo = this.getCancelDsInfo();
                if (HRStringUtils.isNotEmpty(cancelDsInfo)) {
                    RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
                    // A formula without an id is new and is saved. An existing one goes through
                    // "confirmchangenoaudit" instead, so the same formula record is changed.
                    if (curRuleDs.getDynaFormulaId() == null || curRuleDs.getDynaFormulaId() == 0) {
                        operationResult = this.getView().getView(formulaPageIdCancel).invokeOperation("save");
                    } else {
                        operationResult = this.getView().getView(formulaPageIdCancel).invokeOperation("confirmchangenoaudit");
                    }
                } else {
                    operationResult = this.getView().getView(formulaPageIdCancel).invokeOperation("save");
                }
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // Both a failed result and a success without any primary key abort. The message
                // from the formula page becomes the exception text.
                if (!operationResult.isSuccess() || !CollectionUtils.isNotEmpty(successPkIds)) {
                    throw new KDBizException(operationResult.getMessage());
                }
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
                // The saved formula record is read back by its primary key, and its boid field is
                // stored as the formula id. If the record cannot be found, the id stays unset and
                // validate reports the section as incomplete.
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
                if (dynamicObject != null) {
                    ruleParamDataSource.setDynaFormulaId(dynamicObject.getLong("boid"));
                }
            } else {
                ruleParamDataSource.setQuerySource(querySourceCancel);
                ruleParamDataSource.setSourceFieldKey(queryKeyCancel);
                ruleParamDataSource.setSourceFieldName(queryNameCancel);
            }
            this.getPageCache().put(CACHE_ASSIGN_INFO_CANCEL, JSONArray.toJSONString(ruleParamDataSource));
        }
    }

    /**
     * Writes the cached cancel config into the global cancel data source record. It does nothing
     * when that record is missing or nothing is cached.
     */
    private void saveCancelConfig() {
        long ruleParamId = this.getRuleParamId();
        DynamicObject dataSource = RuleParamApplyServiceHelper.queryCancelSource();
        String cancelDsInfo = this.getCancelDsInfo();
        if (dataSource != null && HRStringUtils.isNotEmpty(cancelDsInfo)) {
            HRBaseServiceHelper dsHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
            DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
            // Shows whether this rule parameter already has a row in the cancel source, which
            // decides between editing or removing that row and appending a new one.
            List<Long> ruleParamIds = paramEntry.stream().map(dyn -> dyn.getLong("ruleparam.id")).collect(Collectors.toList());
            RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
            if (ruleParamIds.contains(ruleParamId)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                boolean useCancel = dataEntity.getBoolean(FIELD_USE_CANCEL);
                // An existing row is rewritten when cancel is ticked and removed when it is
                // unticked, so turning cancel off clears it from the source.
                if (useCancel) {
                    for (DynamicObject entryRowCancel : paramEntry) {
                        if (entryRowCancel.getLong("ruleparam.id") == ruleParamId) {
                            // Editing an existing row rewrites the source fields and the
                            // dynaformula reference.
                            entryRowCancel.set(FETCH_MODE, curRuleDs.getQueryType());
                            // The source fields and the formula are both written here, so
                            // switching modes leaves the unused ones as null from the cached
                            // config rather than stale values.
                            entryRowCancel.set("fetchsource", "2");
                            entryRowCancel.set("publisherds", curRuleDs.getQuerySource());
                            entryRowCancel.set("param_propkey", curRuleDs.getSourceFieldKey());
                            entryRowCancel.set("param_propname", curRuleDs.getSourceFieldName());
                            entryRowCancel.set("dynaformula", curRuleDs.getDynaFormulaId());
                            break;
                        }
                    }
                } else {
                    paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                }
            } else {
                // A new row needs an id from the paramentry sequence before it is added to the
                // collection. Only the fields for the chosen mode are filled.
                long entryId = ORM.create().genLongId("hrcs_dynadatasource.paramentry");
                DynamicObject entryRowCancel = paramEntry.addNew();
                entryRowCancel.set("id", entryId);
                entryRowCancel.set("ruleparam", ruleParamId);
                entryRowCancel.set(FETCH_MODE, curRuleDs.getQueryType());
                if (!this.isCustomQuery(curRuleDs.getQueryType())) {
                    entryRowCancel.set("fetchsource", "2");
                    entryRowCancel.set("publisherds", curRuleDs.getQuerySource());
                    entryRowCancel.set("param_propkey", curRuleDs.getSourceFieldKey());
                    entryRowCancel.set("param_propname", curRuleDs.getSourceFieldName());
                } else {
                    entryRowCancel.set("dynaformula", curRuleDs.getDynaFormulaId());
                }
            }
            // The whole data source record, with its changed entry, is written back in one update
            // inside afterDoOperation's transaction.
            dsHelper.updateOne(dataSource);
        }
    }

    /**
     * Only the first change in the set is looked at. Switches that would throw away entered data
     * first ask for confirmation, and the pending value is parked in KEY_NEW_VALUE for
     * confirmCallBack. Switches that lose nothing are applied at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String property = evt.getProperty().getName();
        ChangeData changeData = evt.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (HRStringUtils.equals(FIELD_QUERY_TYPE, property)) {
            // Moving to custom query asks only if a query source or field name is set. Moving back
            // to "from source" is applied directly.
            if (this.isCustomQuery((String) newValue)) {
                Object dataSourceType = this.getModel().getValue(FIELD_QUERY_SOURCE);
                String sourceFieldName = (String) this.getModel().getValue(FIELD_SOURCE_FIELD_NAME);
                if (dataSourceType != null || HRStringUtils.isNotEmpty(sourceFieldName)) {
                    this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                    String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                            "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CHANGE_QUERY_TYPE, this));
                } else {
                    this.queryTypeChanged((String) newValue);
                }
            } else {
                this.queryTypeChanged((String) newValue);
            }
        } else if (HRStringUtils.equals(FIELD_DATASOURCE_TYPE, property)) {
            // Moving to entity (any value but "2") asks only when event fields are filled. Moving
            // to event always asks, because the entity entry is cleared in that case.
            if (!this.isSubEvent((String) newValue)) {
                Object dataSourceType = this.getModel().getValue(FIELD_QUERY_SOURCE);
                String sourceFieldName = (String) this.getModel().getValue(FIELD_SOURCE_FIELD_NAME);
                if (dataSourceType != null || HRStringUtils.isNotEmpty(sourceFieldName)) {
                    this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                    String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                            "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CHANGE_DATA_SOURCE_TYPE, this));
                } else {
                    this.resetQuerySource((String) newValue);
                }
            } else {
                this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                        "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                this.getView().showConfirm(tip, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CHANGE_DATA_SOURCE_TYPE, this));
            }

        } else if (HRStringUtils.equals(FIELD_QUERY_TYPE_CANCEL, property)) {
            // Cancel query type: moving to custom asks only if cancel source fields are filled,
            // while moving to "from source" always asks.
            if (this.isCustomQuery((String) newValue)) {
                Object dataSourceType = this.getModel().getValue(FIELD_QUERY_SOURCE_CANCEL);
                String sourceFieldName = (String) this.getModel().getValue(FIELD_SOURCE_FIELD_NAME_CANCEL);
                if (dataSourceType != null || HRStringUtils.isNotEmpty(sourceFieldName)) {
                    this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                    String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                            "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CHANGE_QUERY_TYPE_CANCEL, this));
                } else {
                    this.resetCancelQueryType((String) newValue);
                }
            } else {
                this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                        "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                this.getView().showConfirm(tip, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CHANGE_QUERY_TYPE_CANCEL, this));
            }
        } else if (HRStringUtils.equals(FIELD_USE_ASSIGN, property)) {
            // The two checkboxes only show or hide their panels. Their values take effect in
            // validate and at save time.
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, ASSIGN_FLEX);
            } else {
                this.getView().setVisible(Boolean.FALSE, ASSIGN_FLEX);
            }
        } else if (HRStringUtils.equals(FIELD_USE_CANCEL, property)) {
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, CANCEL_FLEX);
            } else {
                this.getView().setVisible(Boolean.FALSE, CANCEL_FLEX);
            }
        }
    }

    /**
     * The callback id tells which switch is pending, and KEY_NEW_VALUE holds the value the user
     * picked. Yes applies it and No restores the other of the two values.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String value = this.getPageCache().get(KEY_NEW_VALUE);
        if (event.getCallBackId().equals(CHANGE_QUERY_TYPE)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // Confirming custom query clears the event source fields, so no leftover source
                // reaches getCurConfigInfo.
                if (this.isCustomQuery(value)) {
                    this.getModel().setValue(FIELD_QUERY_SOURCE, null);
                    this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, "");
                    this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, "");
                }
                this.queryTypeChanged(value);
            } else {
                // The restore is wrapped in beginInit/endInit so that setting the old value does
                // not start propertyChanged and another confirmation. Example: the user picked
                // "2", answers No, and "1" is written back.
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_QUERY_TYPE, this.isCustomQuery(value) ? "1" : "2");
                this.getView().updateView(FIELD_QUERY_TYPE);
                this.getModel().endInit();
            }
        } else if (event.getCallBackId().equals(CHANGE_DATA_SOURCE_TYPE)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                this.resetQuerySource(value);
            } else {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_DATASOURCE_TYPE, this.isSubEvent(value) ? "1" : "2");
                this.getView().updateView(FIELD_DATASOURCE_TYPE);
                this.getModel().endInit();
            }
        } else if (event.getCallBackId().equals(CHANGE_QUERY_TYPE_CANCEL)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                this.resetCancelQueryType(value);
            } else {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_QUERY_TYPE_CANCEL, this.isCustomQuery(value) ? "1" : "2");
                this.getView().updateView(FIELD_QUERY_TYPE_CANCEL);
                this.getModel().endInit();
            }
        }
    }

    /**
     * Leaving "from source" for custom clears the cancel source fields. Either way
     * queryCancelTypeChanged then updates the panels and, for custom, opens the formula page.
     */
    private void resetCancelQueryType(String value) {
        if (this.isCustomQuery(value)) {
            this.getModel().setValue(FIELD_QUERY_SOURCE_CANCEL, null);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY_CANCEL, "");
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME_CANCEL, "");
        }
        this.queryCancelTypeChanged(value);
    }

    /**
     * Switches panels first. Event type clears the single source fields, and entity type rebuilds
     * the publisher entry from scratch.
     */
    private void resetQuerySource(String value) {
        this.dataSourceTypeChanged(value);
        if (this.isSubEvent(value)) {
            this.getModel().setValue(FIELD_QUERY_SOURCE, null);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, "");
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, "");
        } else {
            this.resetEntry();
        }
    }

    /**
     * Fills the entity entry for the scene cached as current. Each row is one entity data source
     * (kind "1") of that scene's publisher.
     */
    private void resetEntry() {
        this.getModel().deleteEntryData(KEY_PUBLISHER_ENTRY);
        String scene = this.getPageCache().get(CACHE_SCENE_ROW_CURRENT);
        Map<Long, String> assignDsInfo = this.getAssignDsInfo();
        String assignDsStr;
        RuleParamDataSource curRuleDs;
        // Needs both cached scenes and a current scene id. Otherwise the entry is only emptied.
        if (assignDsInfo.size() > 0 && HRStringUtils.isNotEmpty(scene)) {
            assignDsStr = assignDsInfo.get(Long.parseLong(scene));
            curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
            long publisherId;
            // The publisher id comes from the cached config. If that is missing, for example in a
            // config created by closedCallBack for a new scene, it is read from the hrcs_dynascene
            // record.
            if (curRuleDs.getPublisherId() == null) {
                HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
                DynamicObject sceneDyn = sceneHelper.queryOne("id,name,msgpublisher", Long.parseLong(scene));
                publisherId = sceneDyn.getLong("msgpublisher.id");
            } else {
                publisherId = curRuleDs.getPublisherId();
            }
            ArrayList<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper.getPublishEventDataSource(publisherId, "1");
            if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                this.getModel().batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY, publishEventDataSource.size());
                for (int i = 0; i < publishEventDataSource.size(); i++) {
                    DynamicObject dynamicObject = publishEventDataSource.get(i);
                    this.getModel().setValue(FIELD_PARAM_ENTITY_PUBLISHERDS, dynamicObject, i);
                }
                this.getView().updateView(KEY_PUBLISHER_ENTRY);
            } else {
                // A publisher with no entity data sources hides the data source type and the
                // entity entry, leaving nothing to configure.
                this.getView().setVisible(Boolean.FALSE, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_ENTRY);
            }
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_PUBLISHER_ENTRY);
        // With rows present, the field key and name are blanked on the current entry row.
        if (CollectionUtils.isNotEmpty(coll)) {
            this.getModel().setValue(FIELD_ENTITY_FIELD_NAME, "");
            this.getModel().setValue(FIELD_ENTITY_FIELD_KEY, "");
        }
    }

    /**
     * Moves the editor from one scene row to another. It first stores the editor's content into
     * the previous scene's cache entry, then clears the editor and refills it from the clicked
     * scene's cache. Example: rows A (0) and B (1), editor on A, click B. A's settings are stored
     * under A's id, index 1 and B's id are cached, and B's settings are shown.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int row = evt.getRow();
        if (HRStringUtils.equals(KEY_ASSIGN_ENTRY, entryKey)) {
            // 保存上一次的数据
            if (this.getPageCache().get(SAVE_RULE_PARAM_DATA_SOURCE_FAIL) != null) {
                this.getPageCache().remove(SAVE_RULE_PARAM_DATA_SOURCE_FAIL);
                return;
            }
            Map<Long, String> assignDsInfo = this.getAssignDsInfo();
            if (assignDsInfo.size() == 0) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String preEntryRowIndexStr = pageCache.get(CACHE_ENTRY_ROW_INDEX);

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection assignEntry = dataEntity.getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            long preSceneId = 0L;
            if (HRStringUtils.isNotEmpty(preEntryRowIndexStr)) {
                int preIndex = Integer.parseInt(preEntryRowIndexStr);
                // A cached index beyond the current row count, possible after rows were removed,
                // leaves preSceneId at 0.
                if (preIndex < assignEntry.size()) {
                    preSceneId = assignEntry.get(preIndex).getLong("scene.id");
                }
            }
            // The caches are moved to the new row before saving. The failure branch below puts
            // them back.
            pageCache.put(CACHE_ENTRY_ROW_INDEX, String.valueOf(row));

            DynamicObject scene = assignEntry.get(row).getDynamicObject(FIELD_SCENE);
            long curSceneId = scene.getLong("id");
            this.getPageCache().put(CACHE_SCENE_ROW_CURRENT, String.valueOf(curSceneId));
            // With no usable previous row, the save below targets the clicked scene itself.
            if (preSceneId == 0) {
                preSceneId = curSceneId;
            }

            // First click after load: the editor already shows row 0 from beforeBindData, so
            // neither saving nor refilling is needed.
            if (this.getPageCache().get(FIRST_INIT) != null) {
                this.getPageCache().remove(FIRST_INIT);
                return;
            }

            // Saving needs the previous scene's publisher, which is read from the original
            // hrcs_dynascene record.
            if (HRStringUtils.isNotEmpty(preEntryRowIndexStr)) {
                HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
                DynamicObject sceneDyn = sceneHelper.queryOriginalOne("id,name,msgpublisher", new QFilter[]{new QFilter("id", "=", preSceneId)});
                try {
                    RuleParamDataSource ruleParamDataSource = this.getCurConfigInfo(sceneDyn.getLong("msgpublisher"), preSceneId);
                    assignDsInfo.put(preSceneId, JSONArray.toJSONString(ruleParamDataSource));
                    pageCache.put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
                } catch (KDBizException kdBizException) {
                    LOGGER.error("saveruleParamDataSource", kdBizException);
                    pageCache.put(CACHE_ENTRY_ROW_INDEX, preEntryRowIndexStr);
                    pageCache.put(CACHE_SCENE_ROW_CURRENT, String.valueOf(preSceneId));
                    ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY))
                            .selectRows(Integer.parseInt(preEntryRowIndexStr));
                    this.getPageCache().put(SAVE_RULE_PARAM_DATA_SOURCE_FAIL, "true");
                    return;
                }
            }
            // Resets the editor to defaults and then overlays the clicked scene's cached config. A
            // scene without an entry is left at the defaults.
            this.resetConfigFlex();
            if (assignDsInfo.containsKey(curSceneId)) {
                String assignDsStr = assignDsInfo.get(curSceneId);
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                this.fillDSInfo(curRuleDs);
            }
        }
    }

    /**
     * Reads the editor into a RuleParamDataSource for the given scene and publisher. In "from
     * source" mode it copies the event source fields or packs each entity row. In custom mode it
     * saves the embedded formula page and keeps the saved formula's boid, throwing KDBizException
     * when that save fails.
     */
    private RuleParamDataSource getCurConfigInfo(long msgPublisherId, long sceneId) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String queryType = dataEntity.getString(FIELD_QUERY_TYPE);
        RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(queryType);
        ruleParamDataSource.setPublisherId(msgPublisherId);
        if (!this.isCustomQuery(queryType)) {
            String dsType = dataEntity.getString(FIELD_DATASOURCE_TYPE);
            // 1表示实体，2 表示事件
            ruleParamDataSource.setDataSourceType(dsType);
            if (HRStringUtils.equals("2", dsType)) {
                Long querySource = dataEntity.getLong("querysource.id");
                String sourceFieldName = dataEntity.getString(FIELD_SOURCE_FIELD_NAME);
                String sourceFieldKey = dataEntity.getString(FIELD_SOURCE_FIELD_KEY);
                ruleParamDataSource.setQuerySource(querySource);
                ruleParamDataSource.setSourceFieldKey(sourceFieldKey);
                ruleParamDataSource.setSourceFieldName(sourceFieldName);
            } else {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_PUBLISHER_ENTRY);
                // Keyed by the entity data source id, so two rows for the same data source would
                // keep only the last one.
                Map<Long, String> entityDsInfos = Maps.newHashMapWithExpectedSize(coll.size());
                for (DynamicObject entryRow : coll) {
                    long publisherId = entryRow.getLong("paramentity_publisherds.id");
                    // Entity rows are stored as "key#name", for example "number#Name". Missing
                    // values become empty text, and validate treats a bare "#" as
                    // an unfilled row.
                    String fieldKey = Objects.toString(entryRow.getString(FIELD_ENTITY_FIELD_KEY), "") + REGEX
                            + Objects.toString(entryRow.getString("entityfieldname"), "");
                    entityDsInfos.put(publisherId, fieldKey);
                }
                ruleParamDataSource.setEntityDsInfos(entityDsInfos);
            }
        } else {
            OperationResult operationResult;
            // The scene's cached config decides between a first "save" and a
            // "confirmchangenoaudit" on the embedded formula page. A scene without a cache entry
            // is treated as new.
            Map<Long, String> assignDsInfo = this.getAssignDsInfo();
            String assignDsStr = assignDsInfo.get(sceneId);
            String formulaPageId = this.getView().getPageCache().get("formulaPageId");
            if (HRStringUtils.isNotEmpty(assignDsStr)) {
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                if (curRuleDs.getDynaFormulaId() == null || curRuleDs.getDynaFormulaId() == 0) {
                    operationResult = this.getView().getView(formulaPageId).invokeOperation("save");
                } else {
                    operationResult = this.getView().getView(formulaPageId).invokeOperation("confirmchangenoaudit");
                }
            } else {
                operationResult = this.getView().getView(formulaPageId).invokeOperation("save");
            }
            LOGGER.info("saveformulaPageId：{}", operationResult.toString());
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!operationResult.isSuccess() || !CollectionUtils.isNotEmpty(successPkIds)) {
                throw new KDBizException(operationResult.getMessage());
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
            if (dynamicObject != null) {
                ruleParamDataSource.setDynaFormulaId(dynamicObject.getLong("boid"));
            }
        }
        return ruleParamDataSource;
    }

    /**
     * Handles the add-scene panel and the three field-name boxes. Each field box first requires
     * its source to be chosen, then opens a field picker whose close callback id is the field key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Container) {
            Container container = (Container) evt.getSource();
            if (HRStringUtils.equals(CARD_ENTRY_FIX_ROW_PANEL_AP, container.getKey())) {
                // 如果是自定义查询，先保存当前公式，再选择场景
                DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
                // No rows yet means no editor state to keep, so the scene picker opens at once.
                if (coll.size() == 0) {
                    this.showSceneF7();
                    return;
                }
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
                DynamicObject entryRow = coll.get(index);
                if (null == entryRow) {
                    this.showSceneF7();
                    return;
                }
                DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
                long sceneId = scene.getLong("id");
                String queryType = (String) this.getModel().getValue(FIELD_QUERY_TYPE);
                // In custom mode the current scene's formula is saved first and its id cached.
                // Otherwise it would be lost when the new scene's row is selected. If the save
                // fails, the picker is not opened.
                if (this.isCustomQuery(queryType)) {
                    Map<Long, String> assignDsInfo = this.getAssignDsInfo();
                    String assignDsStr = assignDsInfo.get(sceneId);
                    // Assumes the current scene has a cache entry. Rows filled from the cache or
                    // by closedCallBack always get one.
                    RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                    OperationResult operationResult;
                    String formulaPageId = this.getView().getPageCache().get("formulaPageId");
                    if (curRuleDs.getDynaFormulaId() == null || curRuleDs.getDynaFormulaId() == 0) {
                        operationResult = this.getView().getView(formulaPageId).invokeOperation("save");
                    } else {
                        operationResult = this.getView().getView(formulaPageId).invokeOperation("confirmchangenoaudit");
                    }
                    LOGGER.info("saveformulaPageId：{}", operationResult.toString());
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (!operationResult.isSuccess() || !CollectionUtils.isNotEmpty(successPkIds)) {
                        return;
                    }
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
                    DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
                    if (dynamicObject != null) {
                        curRuleDs.setDynaFormulaId(dynamicObject.getLong("boid"));
                    }
                    assignDsInfo.put(sceneId, JSONArray.toJSONString(curRuleDs));
                    this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
                }
                this.showSceneF7();
            }
        } else if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME, fieldKey)) {
                DynamicObject modelVal = dataEntity.getDynamicObject(FIELD_QUERY_SOURCE);
                if (modelVal == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源",
                            "RuleParamApplyDetailPlugin_4", "hrmp-hrcs-formplugin"));
                } else {
                    // The field picker lists the output fields of the query source's API source.
                    Object apiSourceId = modelVal.get("apisource.id");
                    ArrayList<Map<String, Object>> apiOutFieldParam = DynaDataSourceServiceHelper.getApiOutFieldParam(apiSourceId);
                    RuleParamApplyServiceHelper.showFieldForm(apiOutFieldParam, new CloseCallBack(this, FIELD_SOURCE_FIELD_NAME), this.getView());
                }
            } else if (HRStringUtils.equals(FIELD_ENTITY_FIELD_NAME, fieldKey)) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_PUBLISHER_ENTRY);
                DynamicObject publisher = (DynamicObject) this.getModel().getValue(FIELD_PARAM_ENTITY_PUBLISHERDS, entryCurrentRowIndex);
                if (publisher == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源",
                            "RuleParamApplyDetailPlugin_4", "hrmp-hrcs-formplugin"));
                } else {
                    // Entity fields are listed by the entity type number of the publisher data
                    // source on the current entry row.
                    String number = publisher.getString("entitytype.number");
                    ArrayList<Map<String, Object>> param = RuleParamApplyServiceHelper.getEntityFieldMap(number);
                    RuleParamApplyServiceHelper.showFieldForm(param, new CloseCallBack(this, FIELD_ENTITY_FIELD_NAME), this.getView());
                }
            } else if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME_CANCEL, fieldKey)) {
                DynamicObject modelVal = dataEntity.getDynamicObject(FIELD_QUERY_SOURCE_CANCEL);
                if (modelVal == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源",
                            "RuleParamApplyDetailPlugin_4", "hrmp-hrcs-formplugin"));
                } else {
                    Object apiSourceId = modelVal.get("apisource.id");
                    ArrayList<Map<String, Object>> apiOutFieldParam = DynaDataSourceServiceHelper.getApiOutFieldParam(apiSourceId);
                    RuleParamApplyServiceHelper.showFieldForm(apiOutFieldParam, new CloseCallBack(this, FIELD_SOURCE_FIELD_NAME_CANCEL), this.getView());
                }
            }
        }
    }

    /**
     * Picker results come back here, told apart by action id. Field pickers return a primary key
     * formatted "key|name", for example "number|Name", which is split on "|" into the key and name
     * fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (HRStringUtils.equals("addScene", actionId)) {
            if (null == returnData) {
                return;
            }
            ListSelectedRowCollection sceneColl = (ListSelectedRowCollection) returnData;
            // Only the first selected scene is added, even if several were picked.
            Object sceneId = sceneColl.getPrimaryKeyValues()[0];
            int index = this.getModel().createNewEntryRow(KEY_ASSIGN_ENTRY);
            this.getModel().setValue(FIELD_SCENE, sceneId, index);
            Map<Long, String> assignDsInfo = this.getAssignDsInfo();
            // A new scene starts with the editor defaults, query type "1" and data source type
            // "2", the same values resetConfigFlex sets. It has no publisher id, so resetEntry
            // looks that up from the scene.
            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource("1");
            ruleParamDataSource.setDataSourceType("2");
            assignDsInfo.put((Long) sceneId, JSONArray.toJSONString(ruleParamDataSource));
            this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
            ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY)).selectRows(this.getModel().getEntryRowCount(KEY_ASSIGN_ENTRY) - 1);
            this.setConfigFlexVisible();
        } else if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME, actionId)) {
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if (res.size() <= 0) {
                return;
            }
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
            String[] infos = id2Name.split("\\|");
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, infos[1]);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, infos[0]);
        } else if (HRStringUtils.equals(FIELD_ENTITY_FIELD_NAME, actionId)) {
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if (res.size() <= 0) {
                return;
            }
            // The picked field is written to the current publisher entry row, the same row the
            // click came from.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_PUBLISHER_ENTRY);
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
            String[] infos = id2Name.split("\\|");
            this.getModel().setValue(FIELD_ENTITY_FIELD_NAME, infos[1], rowIndex);
            this.getModel().setValue(FIELD_ENTITY_FIELD_KEY, infos[0], rowIndex);
        } else if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME_CANCEL, actionId)) {
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if (res.size() <= 0) {
                return;
            }
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
            String[] infos = id2Name.split("\\|");
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME_CANCEL, infos[1]);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY_CANCEL, infos[0]);
        }
    }

    /**
     * Rewrites this rule parameter's rows in every hrcs_dynadatasource record. It first strips the
     * existing rows from each record that references the parameter. If assign is ticked, it then
     * adds one fresh row to the data source of each publisher found in the cached scene configs,
     * and collects all touched records for one batch update.
     */
    private void saveConfig() {
        // 如果不用于动态授权，所有数据来源中本规则参数的配置都要清空；如果用于动态授权，则获取动态授权的信息
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean useAssign = dataEntity.getBoolean(FIELD_USE_ASSIGN);
        Map<Long, String> assignDsInfo = this.getAssignDsInfo();
        List<DynamicObject> dataSourceList = Lists.newArrayListWithExpectedSize(assignDsInfo.size());
        Long ruleParamId = this.getRuleParamId();
        HRBaseServiceHelper dsHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // Assign unticked: every data source that references the rule parameter loses its rows for
        // it.
        if (!useAssign) {
            DynamicObject[] dataSources = RuleParamApplyServiceHelper.queryDataSourceByRuleParamId(ruleParamId);
            for (DynamicObject dataSource : dataSources) {
                DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                dataSourceList.add(dataSource);
            }
        } else {
            Map<Long, RuleParamDataSource> configInfo = Maps.newHashMapWithExpectedSize(assignDsInfo.size());
            DynamicObject[] dataSources = RuleParamApplyServiceHelper.queryDataSourceByRuleParamId(this.getRuleParamId());
            // configInfo is still empty here, so each data source returned has its rows for this
            // rule parameter removed before the new rows are built.
            for (DynamicObject dataSource : dataSources) {
                long id = dataSource.getLong("msgpublisher.id");
                if (!configInfo.containsKey(id)) {
                    DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                    paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                    dataSourceList.add(dataSource);
                }
            }
            if (!MapUtils.isEmpty(assignDsInfo)) {
                for (Map.Entry<Long, String> entry : assignDsInfo.entrySet()) {
                    RuleParamDataSource ruleParamDataSource = JSONArray.parseObject(entry.getValue(), RuleParamDataSource.class);
                    Long publisherId = ruleParamDataSource.getPublisherId();
                    // Keyed by publisher, so when two scenes share a publisher the config iterated
                    // later replaces the earlier one, and that publisher's data source gets a
                    // single row.
                    configInfo.put(publisherId, ruleParamDataSource);
                }
                // 获取配置过的消息发布者对应的数据源对象
                Map<Long, DynamicObject> publisherDsMap = RuleParamApplyServiceHelper.queryDsByPublisher(configInfo.keySet());

                // One id is reserved per publisher data source. index advances only when a row is
                // added, so it never passes the reserved count.
                long[] entryIds = ORM.create().genLongIds("hrcs_dynadatasource.paramentry", publisherDsMap.size());
                int index = 0;
                for (Map.Entry<Long, DynamicObject> pdEntry : publisherDsMap.entrySet()) {
                    Long publisherId = pdEntry.getKey();
                    DynamicObject dataSource = pdEntry.getValue();
                    // Publishers without a data source record are skipped and get no row.
                    if (null == dataSource) {
                        continue;
                    }
                    RuleParamDataSource ruleParamDataSource = configInfo.get(publisherId);
                    DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                    if (ruleParamDataSource == null) {
                        paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                        dataSourceList.add(dataSource);
                        continue;
                    }
                    // Removing before adding keeps exactly one row per rule parameter in each data
                    // source.
                    paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                    DynamicObject entryRow = paramEntry.addNew();

                    String queryType = ruleParamDataSource.getQueryType();

                    entryRow.set("id", entryIds[index++]);
                    entryRow.set("ruleparam", ruleParamId);
                    entryRow.set(FETCH_MODE, queryType);
                    if (!this.isCustomQuery(queryType)) {
                        String dataSourceType = ruleParamDataSource.getDataSourceType();
                        entryRow.set("fetchsource", dataSourceType);
                        if (HRStringUtils.equals("2", dataSourceType)) {
                            entryRow.set("publisherds", ruleParamDataSource.getQuerySource());
                            entryRow.set("param_propkey", ruleParamDataSource.getSourceFieldKey());
                            entryRow.set("param_propname", ruleParamDataSource.getSourceFieldName());
                        } else {
                            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("paramentitysubentry");
                            // 构建 entity 下的信息
                            Map<Long, String> entityDsInfos = ruleParamDataSource.getEntityDsInfos();
                            if (MapUtils.isNotEmpty(entityDsInfos)) {
                                for (Map.Entry<Long, String> entry : entityDsInfos.entrySet()) {
                                    DynamicObject subEntryRow = subEntry.addNew();
                                    Long entryPublisherId = entry.getKey();
                                    String fieldKey = entry.getValue();
                                    String[] entityInfo = {"", ""};
                                    // Only values that split into exactly two parts are used.
                                    // "number#Name" gives key "number" and name "Name", while "#"
                                    // or "number#" split into fewer parts and write both columns
                                    // empty.
                                    if (!HRStringUtils.isEmpty(fieldKey) && fieldKey.split(REGEX).length == 2) {
                                        entityInfo = fieldKey.split(REGEX);
                                    }
                                    subEntryRow.set("paramentity_publisherds", entryPublisherId);
                                    subEntryRow.set("paramentity_propkey", entityInfo[0]);
                                    subEntryRow.set("paramentity_propname", entityInfo[1]);
                                }
                            }
                        }
                    } else {
                        Long formulaId = ruleParamDataSource.getDynaFormulaId();
                        entryRow.set("dynaformula", formulaId);
                    }
                    dataSourceList.add(dataSource);
                }
            }
        }
        // Records already put in the list by the strip loop can be added again by the publisher
        // loop as separately loaded objects. All of them go to one update call.
        if (dataSourceList.size() > 0) {
            dsHelper.update(dataSourceList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Applies a query type to the panels. Custom mode opens the embedded formula page for the
     * current scene, with formula id 0 when the scene has none cached. "From source" mode shows
     * the data source type panel and rebuilds the entity entry from the current scene's publisher.
     */
    private void queryTypeChanged(String queryType) {
        boolean isCustomQuery = this.isCustomQuery(queryType);
        this.getView().setVisible(!isCustomQuery, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_FLEX, QUERY_SOURCE_ENTRY);
        this.getView().setVisible(isCustomQuery, FORMULA_FLEX);
        if (isCustomQuery) {
            DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            DynamicObject entryRow = coll.get(index);
            if (null == entryRow) {
                return;
            }
            DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
            long ruleParamId = this.getRuleParamId();
            long sceneId = scene.getLong("id");
            long publisherId = scene.getLong("msgpublisher.id");
            Long formulaId = 0L;
            Map<Long, String> assignDsInfo = this.getAssignDsInfo();
            if (assignDsInfo.containsKey(sceneId)) {
                String assignDsStr = assignDsInfo.get(sceneId);
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                formulaId = curRuleDs.getDynaFormulaId();
            }
            RuleParamApplyServiceHelper.openDynaFormulaPage(formulaId, ruleParamId, publisherId, FORMULA_FLEX, this.getView());
        } else {
            String dataSourceType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
            this.dataSourceTypeChanged(dataSourceType);

            DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            DynamicObject entryRow = coll.get(index);
            if (null == entryRow) {
                return;
            }
            DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
            long publisherId = scene.getLong("msgpublisher.id");
            ArrayList<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper.getPublishEventDataSource(publisherId, "1");
            if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                // Existing entity rows are deleted by index before the rows for the publisher's
                // entity data sources are recreated.
                int rowCount = this.getModel().getEntryRowCount(KEY_PUBLISHER_ENTRY);
                if (rowCount > 0) {
                    this.getModel().deleteEntryRows(KEY_PUBLISHER_ENTRY, getIntArray(rowCount));
                }
                this.getModel().batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY, publishEventDataSource.size());
                for (int i = 0; i < publishEventDataSource.size(); i++) {
                    DynamicObject dynamicObject = publishEventDataSource.get(i);
                    this.getModel().setValue(FIELD_PARAM_ENTITY_PUBLISHERDS, dynamicObject, i);
                }
                this.getView().updateView(KEY_PUBLISHER_ENTRY);
            } else {
                this.getView().setVisible(Boolean.FALSE, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_ENTRY);
            }
        }
    }

    /**
     * Returns the row indexes 0 to rowCount-1, for example 3 gives {0, 1, 2}, so that
     * deleteEntryRows removes every row.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * Cancel counterpart of queryTypeChanged. In custom mode it opens the cancel formula page with
     * the cached formula id, or 0 when nothing is cached.
     */
    private void queryCancelTypeChanged(String queryType) {
        boolean isCustomQuery = this.isCustomQuery(queryType);
        this.getView().setVisible(!isCustomQuery, CONFIG_FLEX_CANCEL);
        this.getView().setVisible(isCustomQuery, FORMULA_FLEX_CANCEL);
        if (isCustomQuery) {
            long ruleParamId = this.getRuleParamId();
            Long formulaId = 0L;
            String cancelDsInfo = this.getCancelDsInfo();
            if (HRStringUtils.isNotEmpty(cancelDsInfo)) {
                RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
                formulaId = curRuleDs.getDynaFormulaId();
            }
            RuleParamApplyServiceHelper.openCancelDynaFormulaPage(formulaId, ruleParamId, FORMULA_FLEX_CANCEL, this.getView());
        }
    }

    /**
     * Type "2" shows the single event source panel. Any other value, null included, shows the
     * entity entry.
     */
    private void dataSourceTypeChanged(String dataSourceType) {
        boolean subMessage = HRStringUtils.equals("2", dataSourceType);
        this.getView().setVisible(subMessage, QUERY_SOURCE_FLEX);
        this.getView().setVisible(!subMessage, QUERY_SOURCE_ENTRY);
    }

    /**
     * Shows a cached RuleParamDataSource in the editor. The values are set between beginInit and
     * endInit, so propertyChanged, with its confirmation dialogs, is not started by them.
     */
    private void fillDSInfo(RuleParamDataSource curRuleDs) {
        this.getModel().beginInit();
        String queryType = curRuleDs.getQueryType();
        this.getModel().setValue(FIELD_QUERY_TYPE, queryType);
        boolean customQuery = this.isCustomQuery(queryType);
        if (!customQuery) {
            String dataSourceType = curRuleDs.getDataSourceType();
            this.getModel().setValue(FIELD_DATASOURCE_TYPE, dataSourceType);
            this.getView().setVisible(Boolean.FALSE, FORMULA_FLEX);
            if (HRStringUtils.equals("2", dataSourceType)) {
                this.getModel().setValue(FIELD_QUERY_SOURCE, curRuleDs.getQuerySource());
                this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, curRuleDs.getSourceFieldKey());
                this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, curRuleDs.getSourceFieldName());
                this.getView().setVisible(Boolean.FALSE, QUERY_SOURCE_ENTRY);
                this.getView().setVisible(Boolean.TRUE, QUERY_SOURCE_FLEX);
            } else {
                this.getView().setVisible(Boolean.TRUE, QUERY_SOURCE_ENTRY);
                this.getView().setVisible(Boolean.FALSE, QUERY_SOURCE_FLEX);
            }
            Map<Long, String> entityDsInfos = curRuleDs.getEntityDsInfos();
            // Stored entity rows are recreated in one batch with their saved key and name. Packed
            // values that do not split into two parts come back blank.
            if (MapUtils.isNotEmpty(entityDsInfos)) {
                TableValueSetter setter = new TableValueSetter(FIELD_PARAM_ENTITY_PUBLISHERDS,
                        FIELD_ENTITY_FIELD_KEY, FIELD_ENTITY_FIELD_NAME);
                for (Map.Entry<Long, String> entry : entityDsInfos.entrySet()) {
                    Long publisherId = entry.getKey();
                    String fieldKey = entry.getValue();
                    String[] entityInfo = {"", ""};
                    if (!HRStringUtils.isEmpty(fieldKey) && fieldKey.split(REGEX).length == 2) {
                        entityInfo = fieldKey.split(REGEX);
                    }
                    setter.addRow(new Object[]{publisherId, entityInfo[0], entityInfo[1]});
                }
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY, setter);
            } else {
                //查询出当前场景的事件实体类型,并系统自动获取
                DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
                DynamicObject entryRow = coll.get(index);
                if (null == entryRow) {
                    return;
                }
                DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
                long publisherId = scene.getLong("msgpublisher.id");
                ArrayList<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper.getPublishEventDataSource(publisherId, "1");
                if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                    this.getModel().batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY, publishEventDataSource.size());
                    for (int i = 0; i < publishEventDataSource.size(); i++) {
                        DynamicObject dynamicObject = publishEventDataSource.get(i);
                        this.getModel().setValue(FIELD_PARAM_ENTITY_PUBLISHERDS, dynamicObject, i);
                    }
                    this.getView().updateView(KEY_PUBLISHER_ENTRY);
                } else {
                    this.getView().setVisible(Boolean.FALSE, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_ENTRY);
                }
            }
        } else {
            // Custom mode opens the formula page with the cached formula id and publisher, and
            // hides the data source type and event panels.
            this.getView().setVisible(Boolean.TRUE, FORMULA_FLEX);
            Long formulaId = curRuleDs.getDynaFormulaId();
            long ruleParamId = this.getRuleParamId();
            Long publisherId = curRuleDs.getPublisherId();
            RuleParamApplyServiceHelper.openDynaFormulaPage(formulaId, ruleParamId, publisherId, FORMULA_FLEX,
                    this.getView());
            this.getView().setVisible(false, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_FLEX);
        }
        this.getModel().endInit();
        this.getView().updateView(CONFIG_FLEX);
    }

    /**
     * Returns the editor to the defaults used for a new scene: "from source", event type, no
     * source and no fields, with an empty entity entry. The values are set in init mode so no
     * confirmation is started.
     */
    private void resetConfigFlex() {
        this.getView().setVisible(Boolean.TRUE, FIELD_DATASOURCE_TYPE);
        this.getView().setVisible(Boolean.TRUE, QUERY_SOURCE_FLEX);
        this.getView().setVisible(Boolean.FALSE, QUERY_SOURCE_ENTRY);
        this.getModel().beginInit();
        this.getModel().setValue(FIELD_QUERY_TYPE, "1");
        this.getModel().setValue(FIELD_DATASOURCE_TYPE, "2");
        this.getModel().setValue(FIELD_QUERY_SOURCE, null);
        this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, "");
        this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, "");
        this.getModel().deleteEntryData(KEY_PUBLISHER_ENTRY);
        this.getModel().endInit();
        this.getView().updateView(CONFIG_FLEX);
        this.setConfigFlexVisible();
    }

    /**
     * 根据动态授权分录数量决定配置控件是否显示
     */
    private void setConfigFlexVisible(){
        // The config panel only makes sense when a scene row exists to edit.
        int entryRowCount = this.getModel().getEntryRowCount(KEY_ASSIGN_ENTRY);
        this.getView().setVisible(entryRowCount > 0, CONFIG_FLEX);
    }

    /**
     * Runs after the delete operation has succeeded. KEY_DELETE_SCENE must have been set by
     * beforeDoOperation, because parsing a missing value throws.
     */
    private void resolveDeleteScene() {
        Long sceneId = Long.parseLong(this.getPageCache().get(KEY_DELETE_SCENE));
        // 调整预置信息
        Map<Long, String> assignDsInfo = this.getAssignDsInfo();
        assignDsInfo.remove(sceneId);
        this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
        // Clearing the row index stops the next row click from saving the editor into the deleted
        // scene's old position.
        this.getPageCache().remove(CACHE_ENTRY_ROW_INDEX);
    }

    /**
     * Opens a modal scene list. It offers enabled scenes whose publisher has an enabled data
     * source, whose authaction contains "1" and which are not already rows. The result returns
     * through closedCallBack as "addScene".
     */
    private void showSceneF7() {
        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dataSourceArr = dataSourceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1")});
        List<Long> msgPublisherIds = Arrays.stream(dataSourceArr).map(dyn -> dyn.getLong("msgpublisher.id")).collect(Collectors.toList());

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ASSIGN_ENTRY);
        List<Long> usedSceneIds = entryEntity.stream().map(it -> it.getLong("scene.id")).collect(Collectors.toList());

        QFilter msgFilter = new QFilter("msgpublisher", "in", msgPublisherIds);
        // With no rows, usedSceneIds is empty and the list is built with an empty "not in" filter.
        QFilter idFilter = new QFilter("id", "not in", usedSceneIds);

        ListShowParameter parameter = ShowFormHelper.createShowListForm("hrcs_dynascene", false, 0, true);
        parameter.setHasRight(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_listf7");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("authaction", "like", "%1%"));
        parameter.getListFilterParameter().getQFilters().add(msgFilter);
        parameter.getListFilterParameter().getQFilters().add(idFilter);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        parameter.setCloseCallBack(new CloseCallBack(this, "addScene"));
        this.getView().showForm(parameter);
    }

    /**
     * Only "2" counts as custom query, so null or any other value is handled as fetching from a
     * source.
     */
    private boolean isCustomQuery(String queryType) {
        // 1表示从取数来源中获取，2表示自定义查询
        return HRStringUtils.equals("2", queryType);
    }

    /**
     * Only "2" counts as an event source. Null and other values take the entity path.
     */
    private boolean isSubEvent(String dataSourceType) {
        // 1表示实体，2 表示事件
        return HRStringUtils.equals("2", dataSourceType);
    }

    /**
     * Parses a fresh map from the page cache on each call. Changes to the returned map are kept
     * only when the caller writes it back under CACHE_ASSIGN_INFO, as every caller in this form
     * does.
     */
    private Map<Long, String> getAssignDsInfo() {
        String assignDsInfoStr = this.getPageCache().get(CACHE_ASSIGN_INFO);
        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(assignDsInfoStr)) {
            assignDsInfo = JSONArray.parseObject(assignDsInfoStr, Map.class);
        }
        return assignDsInfo;
    }

    /**
     * Null until setCancelFlex or savePreCancelConfig caches a cancel config.
     */
    private String getCancelDsInfo() {
        return this.getPageCache().get(CACHE_ASSIGN_INFO_CANCEL);
    }

    /**
     * Reads the value beforeBindData put into the model from the ruleParamId show parameter.
     */
    private Long getRuleParamId() {
        return this.getModel().getDataEntity().getLong("ruleparam.id");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (FIELD_QUERY_SOURCE.equals(propertyName)) {
            // Uses the cached editor row to find the scene. It needs CACHE_ENTRY_ROW_INDEX to be
            // set, because parsing a missing value throws.
            String preEntryRowIndexStr = this.getPageCache().get(CACHE_ENTRY_ROW_INDEX);
            int preIndex = Integer.parseInt(preEntryRowIndexStr);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection assignEntry = dataEntity.getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            DynamicObject scene = assignEntry.get(preIndex).getDynamicObject(FIELD_SCENE);
            long msgPublisherId = scene.getLong("msgpublisher.id");
            // Only the publisher's event data sources (kind "2") may be picked as the scene's
            // query source.
            List<DynamicObject> publishEventDataSourceList = DynaDataSourceServiceHelper.getPublishEventDataSource(msgPublisherId, "2");
            List<Object> ids = publishEventDataSourceList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        } else if (FIELD_QUERY_SOURCE_CANCEL.equals(propertyName)) {
            // The cancel query source is limited to data sources whose sourceclassify is "2".
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("sourceclassify", "=", "2"));
        }
    }
}
