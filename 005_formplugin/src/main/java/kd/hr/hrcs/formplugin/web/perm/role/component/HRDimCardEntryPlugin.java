/*
 * Drives the per-dimension card grid of a role's data-permission page for one business object,
 * given by the currentHRbuCaFunc parameter. Rows are built from realTimeBuCaFuncDim when the form
 * is created. beforeBindData then sets each row's enable flag from the parent view's page cache,
 * using the assigned dimensions and the per-dimension disabled entity sets. Toggling enable runs
 * under a distributed lock keyed by the main page and writes three cached structures back through
 * PermPageCacheUtil: assigned dimensions, dimension groups and disabled entity sets. The detail
 * link opens hrcs_entityctrlview, whose close callback stores the chosen disabled set and syncs
 * the row's enable flag without cascading, while page-cache flags keep must-input rows from being
 * switched off.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.EntityCtrlViewHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

@ExcludeFromJacocoGeneratedReport
public class HRDimCardEntryPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(HRDimCardEntryPlugin.class);
    /**
     * Entry column marking a dimension as mandatory for the business object; rows where it is true
     * have their enable cell locked and cannot be switched off.
     */
    public static final String MUST_INPUT = "mustinput";
    /**
     * Page-cache key whose value "1" makes doPropertyChanged ignore enable changes; it is set
     * together with the framework flag when a must-input row is forced back on, and is cleared by
     * beforePropertyChanged.
     */
    private static final String SELF_PROPERTY_CHANGED = "selfPropertyChanged";
    /**
     * Page-cache key whose value "1" makes the next enable change be forced back to true with a
     * tip, after which the key is removed.
     */
    private static final String FRAMEWORK_PROPERTY_CHANGED = "frameworkPropertyChanged";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the detail label gets a click handler, and click filters on the same key.
        addClickListeners("lbldetail");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if (HRStringUtils.equals("lbldetail", controlKey)) {
            // The row whose detail link was clicked is taken as the entry's current row.
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension", index);
            Long dimensionId = dimension.getLong("id");
            String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
            String hrBuCaFuncId = (String)this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
            String mainPageId = (String)this.getView().getFormShowParameter().getCustomParam("mainPageId");
            FormShowParameter fsp = new FormShowParameter();
            // Permission data is read here from the main page's cache, located by mainPageId,
            // whereas the other handlers reach it through the parent view.
            IFormView mainPageView = this.getView().getView(mainPageId);
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);
            Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
            RoleDataPermModel roleDataPermModel = dataPermMap.get(hrBuCaFuncId);
            // Without a cached model for this business object, the dimension is passed to the
            // dialog with an empty disabled set.
            Set<String> disableEntitySet = new HashSet<>(16);
            if (Objects.nonNull(roleDataPermModel)) {
                Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
                disableEntitySet = (Set)roleDimRelatMap.getOrDefault(dimensionId.toString(), new HashSet<>(16));
            }

            fsp.setFormId("hrcs_entityctrlview");
            fsp.setCaption(ResManager.loadKDString("维度关联业务对象", "HRDimCardEntryPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            fsp.setStatus(OperationStatus.EDIT);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // A fresh OpenStyle replaces the one just set to modal, fixing the dialog at 1000 by
            // 600 pixels.
            OpenStyle style = new OpenStyle();
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("1000px");
            cssValue.setHeight("600px");
            style.setInlineStyleCss(cssValue);
            style.setShowType(ShowType.Modal);
            fsp.setOpenStyle(style);
            fsp.setHasRight(true);
            fsp.setCustomParam("dimId", dimensionId);
            fsp.setCustomParam("mainPageId", mainPageId);
            fsp.setCustomParam("roleId", roleId);
            fsp.setCustomParam("currentHRbuCaFunc", hrBuCaFuncId);
            // viewstatus is stored as a boolean and passed on as "1" or "0".
            boolean viewStatus = (Boolean)this.getModel().getValue("viewstatus");
            fsp.setCustomParam("viewstatus", viewStatus ? "1" : "0");
            // The disabled entity keys are sent as JSON; the dialog returns its edited set to
            // closedCallBack together with rowIndex and enableCard.
            fsp.setCustomParam("roleDimRelat", SerializationUtils.toJsonString(disableEntitySet));
            fsp.setCustomParam("rowIndex", index);
            fsp.setCustomParam("parentCard", this.getModel().getValue("enable"));
            fsp.setParentPageId(this.getView().getPageId());
            // The action id matches the check in closedCallBack, which is how the dialog's result
            // is routed back to this form.
            fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_entityctrlview"));
            this.getView().showForm(fsp);
        }

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        IFormView parentView = this.getView().getParentView();
        // Cache reads go through the parent view, which holds the role page's permission data.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(parentView, false);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String hrBuCaFuncId = (String)formShowParameter.getCustomParam("currentHRbuCaFunc");
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = pageCacheUtil.getAssignedHrBuCaDim();
        Map<String, Map<String, Map<String, Object>>> realTimeBuCaFuncDim = pageCacheUtil.getRealTimeBuCaFuncDim();
        LOGGER.info("Got assignedHrBuCaDim: {} , realTimeBuCaFuncDim: {}, hrBuCaFuncId: {}.", assignedHrBuCaDim, realTimeBuCaFuncDim, hrBuCaFuncId);
        // computeIfAbsent ensures the business object has a map in assignedHrBuCaDim before
        // fillDimEntryCard adds must-input dimensions to it.
        Map<String, Map<String, Object>> hrBuCaFuncMap = (Map)assignedHrBuCaDim.computeIfAbsent(hrBuCaFuncId, (item) -> {
            return Maps.newHashMapWithExpectedSize(16);
        }); // 角色分配的业务对象对应的维度
        Map<String, Set<String>> roleDimData = pageCacheUtil.getRoleDimData();
        Object coll = roleDimData.get(hrBuCaFuncId);
        Set<String> dimIds = buildDimIds(hrBuCaFuncId, roleDimData, coll);
        fillDimEntryCard(hrBuCaFuncId, realTimeBuCaFuncDim, hrBuCaFuncMap, dimIds); // 填充单据体
        getModel().setValue("hrbucafunc", hrBuCaFuncId); // 业务对象
        getModel().setValue("bosbucafunc", hrBuCaFuncId); // 业务/BOS对象
    }

    /**
     * Values in roleDimData may arrive as a List despite the declared Set type, so a List is
     * copied into a HashSet; otherwise the stored value is returned as is, which is null when the
     * business object has no entry.
     */
    private Set<String> buildDimIds(String hrBuCaFuncId, Map<String, Set<String>> roleDimData, Object coll) {
        Set<String> dimIds;
        if (coll instanceof List) {
            dimIds = new HashSet((List)coll);
        } else {
            dimIds = roleDimData.get(hrBuCaFuncId);
        }
        return dimIds;
    }

    private void fillDimEntryCard(String hrBuCaFuncId, Map<String, Map<String, Map<String, Object>>> realTimeBuCaFuncDim, Map<String, Map<String, Object>> hrBuCaFuncMap, Set<String> dimIds) {
        // Rows are filled between beginInit and endInit, so the values set here do not raise
        // enable change events that would rewrite the cache.
        getModel().beginInit();
        int index = 0;
        // A business object missing from realTimeBuCaFuncDim yields an empty map and so an empty
        // grid.
        Map<String, Map<String, Object>> currentBuCaDimMap = realTimeBuCaFuncDim.getOrDefault(hrBuCaFuncId, new HashMap<>());
        for (Map.Entry<String, Map<String, Object>> dim : currentBuCaDimMap.entrySet()) {
            String dimId = dim.getKey();
            Map<String, Object> dimInfo = dim.getValue();
            String isMust = (String)dim.getValue().get("ismust");
            // An ismust of "1" gives a row that is enabled and mandatory; any other value, null
            // included, gives a disabled optional row.
            boolean ctrlEnable = HRStringUtils.equals("1", isMust);
            getModel().insertEntryRow("entryentity", index);
            getModel().setValue("dimension", dimId, index);
            getModel().setValue("enable", ctrlEnable, index);
            getModel().setValue(MUST_INPUT, ctrlEnable, index);
            // Mandatory dimensions are recorded as assigned at once, keyed by dimension id with
            // its number, the same shape updateBuCaFuncDim writes.
            if (HRStringUtils.equals("1", isMust)) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                tempMap.put("dimensionNumber", dimInfo.get("dimensionNumber"));
                tempMap.put("dimId", dimId);
                hrBuCaFuncMap.put(dimId, tempMap);
            }
            index++;
        }
        getModel().endInit();
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // This system parameter decides, together with the view status, whether the detail label
        // is renamed below.
        boolean customEntityDim = PermCheckUtil.getSysParamCustomEntityDim();
        IFormView parentView = this.getView().getParentView();
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(parentView, false);
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = pageCacheUtil.getAssignedHrBuCaDim();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String hrBuCaFuncId = (String)formShowParameter.getCustomParam("currentHRbuCaFunc");
        // The flag comes from the viewStatus parameter and is stored in viewstatus, which click
        // later forwards to the dialog.
        String viewStatus = (String)formShowParameter.getCustomParam("viewStatus");
        String roleId = (String)formShowParameter.getCustomParam("roleId");
        Boolean isEnable = HRStringUtils.equals("1", viewStatus);
        getModel().setValue("viewstatus", isEnable);
        Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
        // computeIfAbsent adds an empty model to the cached map when none exists, so the
        // disabled-set lookup below has a model to read; the map is not written back here.
        RoleDataPermModel roleDataPermModel = dataPermMap.computeIfAbsent(hrBuCaFuncId, (key) -> {
            return new RoleDataPermModel();
        });
        Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
        LOGGER.info("BeforeBindData.Got assignedHrBuCaDim: {} ,dataPermMap: {}, hrBuCaFuncId: {}.", assignedHrBuCaDim, dataPermMap, hrBuCaFuncId);
        Map<String, Map<String, Object>> dimMap = (Map)assignedHrBuCaDim.get(hrBuCaFuncId);
        // A business object with no assigned dimensions is treated as an empty map, so every row
        // below is shown disabled.
        if (CollectionUtils.isEmpty(dimMap)) {
            dimMap = Maps.newHashMapWithExpectedSize(16);
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        int rowIndex = 0;
        getModel().beginInit();

        for (DynamicObject entry : entryEntity) {
            String dimId = entry.getString("dimension.id");
            Map<String, Object> dimInfo = (Map)dimMap.get(dimId);
            Set<String> disableEntitySet = (Set)roleDimRelatMap.getOrDefault(dimId, new HashSet<>(16));
            Map<String, Map<String, String>> entityCtrlMap = Maps.newHashMapWithExpectedSize(16);
            // prepareDataForJudgement fills entityCtrlMap for this business object and dimension,
            // with keys made of two '#'-separated parts.
            EntityCtrlViewHelper.prepareDataForJudgement(hrBuCaFuncId, Long.parseLong(dimId), entityCtrlMap, pageCacheUtil, roleId);
            // Each entry becomes one key: the value's app followed by both '#' parts, joined
            // without a separator. For example, app "a" with key "x#y" gives "axy", the same
            // format updatePermDataForCardDetail stores in the disabled sets.
            Set<String> items = (Set)entityCtrlMap.entrySet().stream().map((item) -> {
                return (String)((Map)item.getValue()).get("app") + item.getKey().split("#")[0] + item.getKey().split("#")[1];
            }).collect(Collectors.toSet());
            // A row is enabled only if its dimension is assigned and at least one of its entity
            // keys is not disabled. When items is empty, containsAll is true, so such a row shows
            // disabled even if assigned.
            getModel().setValue("enable", Objects.nonNull(dimInfo) && !disableEntitySet.containsAll(items), rowIndex);
            // Mandatory rows keep their value, but the enable cell is made read-only.
            if ((Boolean)this.getModel().getValue(MUST_INPUT, rowIndex)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"enable"});
            }

            if (customEntityDim && !isEnable) {
                Label labName = (Label)this.getView().getControl("lbldetail");
                labName.setText(ResManager.loadKDString("设置维度关联业务对象", "HRDimCardEntryPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
            }

            ++rowIndex;
        }

        getModel().endInit();
        // The grid is refreshed after endInit so the enable values and cell locks set above are
        // shown.
        this.getView().updateView("entryentity");
    }

    /**
     * Clears the self-change flag on the first change whose old and new values are different
     * objects, compared with != rather than equals.
     */
    public void beforePropertyChanged(PropertyChangedArgs evt) {
        ChangeData changeData = evt.getChangeSet()[0];
        if (changeData.getOldValue() != changeData.getNewValue()) {
            if ("1".equals(getPageCache().get("selfPropertyChanged"))) {
                getPageCache().remove("selfPropertyChanged");
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String property = evt.getProperty().getName();
        // Only the enable column is handled; other property changes fall through.
        if (HRStringUtils.equals("enable", property)) {
            String mainPageId = (String)this.getView().getFormShowParameter().getCustomParam("mainPageId");
            LOGGER.info("HRDimCardEntryPlugin.PropertyChanged start. Thread id:[{}]", Thread.currentThread().getId());
            // A reentrant distributed lock keyed by the main page id serializes enable changes
            // that rewrite the same cached maps; try-with-resources releases it.
            try (DLock lock = DLock.createReentrant("changeRoleDataLockKey" + mainPageId);) {
                LOGGER.info("HRDimCardEntryPlugin.PropertyChanged try get lock. Thread id:[{}]", Thread.currentThread().getId());
                boolean hrRoleLockless = HRStringUtils.equals("1", System.getProperty("hr.role.lockless"));
                // Setting the system property hr.role.lockless to "1" skips the wait; otherwise
                // tryLock waits up to 10000 ms, and on timeout the new value stays in the grid but
                // no cache is updated.
                boolean locked = hrRoleLockless || lock.tryLock(10000L);
                if (locked) {
                    LOGGER.info("HRDimCardEntryPlugin.PropertyChanged got lock. Thread id:[{}]", Thread.currentThread().getId());
                    doPropertyChanged(evt);
                } else {
                    LOGGER.info("HRDimCardEntryPlugin.PropertyChanged can not got lock. Thread id:[{}]", Thread.currentThread().getId());
                }
            }
            LOGGER.info("HRDimCardEntryPlugin.PropertyChanged release lock. Thread id:[{}]", Thread.currentThread().getId());
        }

    }

    private void doPropertyChanged(PropertyChangedArgs evt) {
        // Only the first change in the set is handled.
        ChangeData changeData = evt.getChangeSet()[0];
        Boolean newValue = (Boolean)changeData.getNewValue();
        // While the self flag is "1", every enable change is ignored; beforePropertyChanged
        // removes it.
        if ("1".equals(getPageCache().get("selfPropertyChanged"))) {
            return;
        }

        // A pending framework flag means a must-input row was just reverted: the flag is consumed,
        // the value is forced to true again and the tip is repeated.
        if ("1".equals(getPageCache().get("frameworkPropertyChanged"))) {
            getPageCache().remove("frameworkPropertyChanged");
            changeData.getDataEntity().set("enable", true);
            getView().showTipNotification(ResManager.loadKDString("存在业务对象必须按维度控权，不允许关闭。", "HRDimCardEntryPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }

        // A mandatory row switched off is set back to true on the data entity, and both flags are
        // left in the page cache so that the follow-up change events are caught by the two
        // branches above.
        if (changeData.getDataEntity().getBoolean(MUST_INPUT)) {
            if (!newValue) {
                // 必录维度不允许关闭，重新设置为true
                getPageCache().put("selfPropertyChanged", "1");
                getPageCache().put("frameworkPropertyChanged", "1");
                changeData.getDataEntity().set("enable", true);
                getView().showTipNotification(ResManager.loadKDString("存在业务对象必须按维度控权，不允许关闭。", "HRDimCardEntryPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
        } else if (null != newValue) {
            int rowIndex = changeData.getRowIndex();
            // A null old value is taken as the opposite of the new one, so a first change counts
            // as a real toggle.
            Boolean oldValue = Optional.ofNullable((Boolean)changeData.getOldValue()).orElse(!newValue);
            // cascade is off while closedCallBack applies a dialog result, flagged by
            // fromCallback, so updatePermDataForCardDetail does not clear or overwrite the
            // disabled set the dialog chose.
            boolean cascade = HRStringUtils.isEmpty(getPageCache().get("fromCallback"));
            handleEnableChanged(rowIndex, newValue, oldValue, cascade);
        } else {
            LOGGER.info("Got null value with changeData:{}.", changeData);
        }
    }

    private void handleEnableChanged(int rowIndex, Boolean newValue, Boolean oldValue, boolean cascade) {
        Boolean mustInput = (Boolean) getModel().getValue(MUST_INPUT, rowIndex);
        DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension", rowIndex);
        String dimNumber = dimension.getString("number");
        String dimId = dimension.getString("id");
        String hrBuCaFuncId = (String)getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        String roleId = (String)getView().getFormShowParameter().getCustomParam("roleId");
        // checkMustInput reverts a mandatory row that was turned off and stops here before any
        // cache is touched.
        if (checkMustInput(rowIndex, newValue, oldValue, mustInput)) {
            return;
        }

        // The updates below each read and write back the parent view's cache; cascade decides
        // whether the per-dimension disabled set follows the toggle as well.
        IFormView parentView = getView().getParentView();
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(parentView, false);
        updateBuCaFuncDim(newValue, dimNumber, dimId, hrBuCaFuncId, pageCacheUtil);
        updatePermData(newValue, dimNumber, dimId, hrBuCaFuncId, pageCacheUtil);
        if (cascade) {
            updatePermDataForCardDetail(newValue, dimNumber, dimId, hrBuCaFuncId, pageCacheUtil, roleId);
        }
    }

    /**
     * Adds or removes the dimension in assignedHrBuCaDim under the business object, keyed by
     * dimension id. For example, enabling id "10" with number "D1" stores {"10": {dimensionNumber:
     * "D1", dimId: "10"}}, and disabling removes "10". The map is then written back so later reads
     * see it.
     */
    private void updateBuCaFuncDim(Boolean newValue, String dimNumber, String dimId, String hrBuCaFuncId, PermPageCacheUtil pageCacheUtil) {
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = pageCacheUtil.getAssignedHrBuCaDim();
        Map<String, Map<String, Object>> hrBuCaFuncMap = (Map)assignedHrBuCaDim.computeIfAbsent(hrBuCaFuncId, (item) -> {
            return Maps.newHashMapWithExpectedSize(16);
        }); // 角色分配的业务对象对应的维度
        if (newValue) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(1);
            tempMap.put("dimensionNumber", dimNumber);
            tempMap.put("dimId", dimId);
            hrBuCaFuncMap.put(dimId, tempMap);
        } else {
            hrBuCaFuncMap.remove(dimId);
        }
        pageCacheUtil.setAssignedHrBuCaDim(assignedHrBuCaDim);
    }

    /**
     * Mirrors the toggle in each dimension group of the business object's model, keyed by
     * dimension number. Nothing happens when the business object has no model. Groups that are
     * null or have an empty dimMap are skipped, so enabling never adds the dimension to an empty
     * group.
     */
    private void updatePermData(Boolean newValue, String dimNumber, String dimId, String hrBuCaFuncId, PermPageCacheUtil pageCacheUtil) {
        Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = permDataMap.get(hrBuCaFuncId);
        if (roleDataPermModel == null) {
            return;
        }
        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
        for (Map.Entry<String, DimGrpModel> dimGrpModelEntry : dimGroupMap.entrySet()) {
            DimGrpModel dimGrpModel = dimGrpModelEntry.getValue();
            if (dimGrpModel == null) {
                continue;
            }
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            if (CollectionUtils.isEmpty(dimMap)) {
                continue;
            }
            if (newValue) {
                DimModel dimModel = new DimModel();
                dimModel.setDimId(dimId);
                dimModel.setDimNumber(dimNumber);
                dimMap.put(dimNumber, dimModel);
            } else {
                dimMap.remove(dimNumber);
            }
        }
        pageCacheUtil.setDataPerm(permDataMap);
    }

    /**
     * Enabling clears the dimension's disabled entity set. Disabling fills it with every entity
     * key from prepareDataForJudgement, built the same way as in beforeBindData, which makes
     * beforeBindData show the row disabled.
     */
    private void updatePermDataForCardDetail(Boolean newValue, String dimNumber, String dimId, String hrBuCaFuncId,
                                             PermPageCacheUtil pageCacheUtil, String roleId) {
        Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
        RoleDataPermModel roleDataPermModel = permDataMap.get(hrBuCaFuncId);
        if (roleDataPermModel == null) {
            return;
        }
        Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
        Set<String> disableEntitySet = roleDimRelatDisableMap.computeIfAbsent(dimId, key -> new HashSet<>(16));
        if (newValue) {
            disableEntitySet.clear();
        } else {
            Map<String, Map<String, String>> entityCtrlMap = Maps.newHashMapWithExpectedSize(16);
            EntityCtrlViewHelper.prepareDataForJudgement(hrBuCaFuncId, Long.parseLong(dimId), entityCtrlMap, pageCacheUtil, roleId);
            Set<String> items = entityCtrlMap.entrySet().stream().map(item -> {
                return (String)((Map)item.getValue()).get("app") + item.getKey().split("#")[0] + item.getKey().split("#")[1];
            }).collect(Collectors.toSet());
            disableEntitySet.addAll(items);
            roleDataPermModel.setRoleDimRelatDisableMap(roleDimRelatDisableMap);
        }
        pageCacheUtil.setDataPerm(permDataMap);
    }

    /**
     * 自己触发改为true，不会触发propertyChange。
     */
    private boolean checkMustInput(int rowIndex, Boolean newValue, Boolean oldValue, Boolean mustInput) {
        if (Objects.nonNull(newValue) && Objects.nonNull(oldValue) && Objects.nonNull(mustInput) && !newValue && oldValue && mustInput) {
            getModel().beginInit();
            getModel().setValue("enable", "1", rowIndex);
            getModel().endInit();
            getView().updateView("entryentity");
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only results from the detail dialog opened by click are handled.
        if ("hrcs_entityctrlview".equals(actionId)) {
            Map<String, Object> resultMap = (Map)closedCallBackEvent.getReturnData();
            // A result counts only when its actionId is "1"; an empty or absent map ends here with
            // nothing changed.
            if (CollectionUtils.isEmpty(resultMap) || !HRStringUtils.equals("1", (String)resultMap.get("actionId"))) {
                return;
            }

            Set<String> roleDimEntityDisableSet = (Set)resultMap.get("resultSet");
            String dimId = (String)resultMap.get("dimId");
            IFormView parentView = this.getView().getParentView();
            PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(parentView, false);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String hrBuCaFuncId = (String)formShowParameter.getCustomParam("currentHRbuCaFunc");
            Map<String, RoleDataPermModel> dataPermMap = pageCacheUtil.getDataPermMap();
            RoleDataPermModel roleDataPermModel = dataPermMap.get(hrBuCaFuncId);
            // A model is created and put into the cached map when the business object has none, so
            // the result is still stored.
            if (Objects.isNull(roleDataPermModel)) {
                roleDataPermModel = new RoleDataPermModel();
                dataPermMap.put(hrBuCaFuncId, roleDataPermModel);
            }

            // An empty result set resets the model's disabled entity data through
            // resetRoleDimEntityDisableSet; otherwise the set replaces the dimension's entry.
            if (CollectionUtils.isEmpty(roleDimEntityDisableSet)) {
                roleDataPermModel.resetRoleDimEntityDisableSet();
            } else {
                Map<String, Set<String>> roleDimRelatMap = roleDataPermModel.getRoleDimRelatDisableMap();
                if (CollectionUtils.isEmpty(roleDimRelatMap)) {
                    roleDataPermModel.setRoleDimRelatDisableMap(roleDimRelatMap);
                }

                roleDimRelatMap.put(dimId, roleDimEntityDisableSet);
            }

            // The cache is written back before the enable flag is synced, so the change event
            // below reads the new disabled set.
            pageCacheUtil.setDataPerm(dataPermMap);
            boolean enableCard = (Boolean)resultMap.get("enableCard");
            int rowIndex = (Integer)resultMap.get("rowIndex");
            boolean originEnable = (Boolean)getModel().getValue("enable", rowIndex);
            // The enable column changes only when the dialog's enableCard differs from the row's
            // current value. fromCallback is present only for the length of this setValue, so the
            // change event it raises runs without cascade.
            if (enableCard != originEnable) {
                getPageCache().put("fromCallback", "true");
                getModel().setValue("enable", enableCard, rowIndex); // 联动修改启用
                getPageCache().remove("fromCallback");
            }
        }

    }
}
