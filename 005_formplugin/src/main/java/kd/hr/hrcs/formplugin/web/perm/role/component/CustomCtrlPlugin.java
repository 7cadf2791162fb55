/*
 * Builds and runs a dynamically generated data-scope panel for one dimension group of a role.
 * getEntityType and onGetControl create the fields and controls through DynamicControlHelper.
 * afterCreateNewData merges this panel's controlMap custom parameter into the control cache of the
 * main page named by the mainPageId custom parameter. propertyChanged forwards edits to
 * DynamicControlHelper, and click opens a value selector or a read-only tree preview built from
 * the role data model in that same cache. closedCallBack turns the selector's returned rows into
 * an HTML summary and a value map, which setDataToParent stores back in the main page through
 * DimensionHelper.cacheDim. beforeF7Select narrows dynamic base data lookups to the user's admin
 * scope and then hands the event to extension plugins for more filters.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.html.HtmlEscapers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.ControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 自定义数据范围插件
 * 业务插件扩展点：
 * {@link kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select}
 */
@ExcludeFromJacocoGeneratedReport
public class CustomCtrlPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, IRoleDimF7CustomFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(CustomCtrlPlugin.class);
    /**
     * Prefix of the page-cache flag that makes propertyChanged reset a not-limit checkbox to
     * false; beforePropertyChanged and propertyChanged build the same key from the literal
     * "revert_".
     */
    private static final String PREFIX_REVERT = "revert_";
    /**
     * Prefix of the page-cache flag that, when "0", makes propertyChanged skip one change event;
     * the handlers build the key from the literal "next_".
     */
    private static final String PREFIX_NEXT = "next_";

    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {
        // DynamicControlHelper returns an entity type extended with the dynamic properties of this
        // view, and that type is installed as the model's new entity type, so the dynamically
        // created fields have properties to bind to.
        MainEntityType newMainType = DynamicControlHelper.registerProperty(evt, getView());
        evt.setNewEntityType(newMainType);
    }

    /**
     * 动态生成控件
     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);
        String evtKey = evt.getKey();
        // Control creation is delegated for every requested key; this plugin instance is passed
        // for both plugin arguments of the helper, and it also implements BeforeF7SelectListener.
        DynamicControlHelper.dinamicSetCtrl(this.getView(), this, this, evt, evtKey);
    }

    /**
     * Merges this panel's controlMap into the control map cached on the main page and, when a
     * dimensionGroup parameter is set, appends this panel's control keys to that group's list.
     * Several panels of one main page can load at once and each does a read-merge-write on the
     * same cache, so the whole step runs under a reentrant DLock keyed by the main page id.
     * Setting the system property hr.role.lockless to "1" skips acquiring it.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        String currentHRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        LOGGER.info("AfterCreateNewData start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
        // The key joins a fixed prefix with mainPageId, so only panels of the same main page wait
        // on each other.
        DLock lock = DLock.createReentrant("loadRoleDataLockKey" + mainPageId);
        Throwable error = null;

        try {
            LOGGER.info("AfterCreateNewData try get lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
            boolean hrRoleLockless = HRStringUtils.equals("1", System.getProperty("hr.role.lockless"));
            // tryLock waits up to 100000 ms; in lockless mode the || short-circuits and tryLock is
            // never called, though the lock is still closed in the finally block.
            boolean locked = hrRoleLockless || lock.tryLock(100000L);
            if (locked) {
                LOGGER.info("AfterCreateNewData got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
                // The main page view owns the PermPageCacheUtil cache that every panel of the role
                // reads and writes.
                IFormView formView = this.getView().getView(mainPageId);
                // controlMap comes from this panel's own show parameters; if it is missing, the
                // size() and keySet() calls below throw a NullPointerException.
                Map<String, Map<String, Object>> controlMap = (Map)this.getView().getFormShowParameter().getCustomParam("controlMap");
                PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
                Map<String, Map<String, Object>> parentControlMap = pageCacheUtil.getControlMap();
                // An empty or absent cached map is replaced by a new one sized to this panel's
                // controls before merging.
                if (CollectionUtils.isEmpty(parentControlMap)) {
                    parentControlMap = Maps.newHashMapWithExpectedSize(controlMap.size());
                }

                String groupId = (String)this.getView().getFormShowParameter().getCustomParam("dimensionGroup");
                if (HRStringUtils.isNotEmpty(groupId)) {
                    Map<String, List<String>> grpControlMap = pageCacheUtil.getGrpControlMap();
                    // A group with no list yet gets a new one. Keys are appended without a
                    // duplicate check, so running this twice for the same panel lists each key
                    // twice.
                    List<String> list = (List)grpControlMap.get(groupId);
                    if (CollectionUtils.isEmpty(list)) {
                        list = new ArrayList();
                    }

                    ((List)list).addAll(new ArrayList(controlMap.keySet()));
                    grpControlMap.put(groupId, list);
                    // Writes the updated group map back into the main page cache through
                    // ControlHelper while the lock is still held.
                    ControlHelper.setSyncGrpControlMap(pageCacheUtil, grpControlMap);
                }

                ((Map)parentControlMap).putAll(controlMap);
                ControlHelper.setSyncControlMap(pageCacheUtil, (Map)parentControlMap);
            } else {
                // When the lock times out, nothing is merged and the user only sees an error
                // notification asking to close and reopen the page.
                LOGGER.info("AfterCreateNewData can not got lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
                this.getView().showErrorNotification(ResManager.loadKDString("初始化角色失败,请关闭页面重试", "HRDataPermCtrlContainerPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } catch (Throwable e) {
            // The catch and finally reproduce try-with-resources: the lock is always closed, and
            // if closing fails after an earlier error, the close failure is added to that error as
            // suppressed instead of replacing it.
            error = e;
            throw e;
        } finally {
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    lock.close();
                }
            }

        }

        // This log line comes after the finally block, so it is not written when an exception
        // propagates.
        LOGGER.info("AfterCreateNewData release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuFunc);
    }

    /**
     * 勾选不限时，若管理员层级大于2、启用了分配范围限制且维度类型受控，则撤销勾选并提示
     */
    @ExcludeFromJacocoGeneratedReport
    public void beforePropertyChanged(PropertyChangedArgs evt) {

        // The system parameter that limits assignable dimension ranges; it is one of the four
        // conditions for refusing a not-limit tick below.
        boolean adminScopeSwitch = PermCheckUtil.getSysParamLimitAssignDimRange();
        String property = evt.getProperty().getName();
        // Only properties whose names start with cbxnotlimit are checked. The dimension id is the
        // text after the last #, for example "cbxnotlimit#123" gives 123; a non-numeric tail
        // throws NumberFormatException.
        if (property.startsWith("cbx") && property.startsWith("cbxnotlimit")) {
            // 获取维度ID
            long dimId = Long.parseLong(property.substring(property.lastIndexOf("#") + 1));
            // Only the first entry of the change set is examined, and a null old or new value
            // counts as false.
            ChangeData changeData = evt.getChangeSet()[0];
            boolean oldValue = (!Objects.isNull(changeData.getOldValue()) && (Boolean) changeData.getOldValue());
            boolean newValue = !Objects.isNull(changeData.getNewValue()) && (Boolean) changeData.getNewValue();
            // The minimum level of the user's admin groups; levels above 2 are the ones restricted
            // here.
            long level = HRPermServiceHelper.getUserGroupMinLevel();
            // Refuses only a false-to-true change, with level above 2, the range switch on and
            // getDimType not "0". The value is not blocked at this point. Instead, revert_ is set
            // to "1" so propertyChanged sets the checkbox back to false, and next_ is set to "0"
            // so the change event raised by that reset is skipped instead of forwarded.
            if (!oldValue && newValue && level > 2L && adminScopeSwitch && !HRStringUtils.equals("0", this.getDimType(dimId))) {
                this.getPageCache().put("revert_" + property, "1");
                this.getPageCache().put("next_" + property, "0");
                this.getView().showTipNotification(ResManager.loadKDString("您无权选择不限", "CustomCtrlPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Processes the two page-cache flags set by beforePropertyChanged. A pending revert resets the
     * value to false, a next flag of "0" swallows one event, and any other change is forwarded to
     * DynamicControlHelper under a per-main-page lock. Missing flags default to revert "0" and
     * next "1", so ordinary edits go straight to the forwarding branch.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        String property = evt.getProperty().getName();
        boolean revert = HRStringUtils.equals("1", Optional.ofNullable(this.getPageCache().get("revert_" + property)).orElse("0"));
        if (revert) {
            // The flag is cleared before setValue, so the event that setValue raises takes the
            // next_ branch instead of reverting again.
            this.getPageCache().put("revert_" + property, "0");
            this.getModel().setValue(property, false);
        } else {
            boolean next = HRStringUtils.equals("1", Optional.ofNullable(this.getPageCache().get("next_" + property)).orElse("1"));
            if (!next) {
                // Restores the default so the user's next edit is forwarded normally.
                this.getPageCache().put("next_" + property, "1");
            } else {
                LOGGER.info("CustomCtrlPlugin.PropertyChanged start. Thread id:[{}]", Thread.currentThread().getId());
                // This lock key differs from the one used in afterCreateNewData, so loading and
                // editing do not wait on each other. Edits from panels of the same main page are
                // serialised, and tryLock waits up to 10000 ms.
                DLock lock = DLock.createReentrant("changeRoleDataLockKey" + mainPageId);
                Throwable error = null;

                try {
                    LOGGER.info("CustomCtrlPlugin.PropertyChanged try get lock. Thread id:[{}]", Thread.currentThread().getId());
                    boolean hrRoleLockless = HRStringUtils.equals("1", System.getProperty("hr.role.lockless"));
                    boolean locked = hrRoleLockless || lock.tryLock(10000L);
                    if (locked) {
                        LOGGER.info("CustomCtrlPlugin.PropertyChanged got lock. Thread id:[{}]", Thread.currentThread().getId());
                        DynamicControlHelper.handlePropertyChanged(this.getView(), evt);
                    } else {
                        // When the lock times out, the edit is only logged: it is not forwarded
                        // and no message is shown.
                        LOGGER.info("CustomCtrlPlugin.PropertyChanged can not got lock. Thread id:[{}]", Thread.currentThread().getId());
                    }
                } catch (Throwable e) {
                    // Same close-and-suppress pattern as in afterCreateNewData.
                    error = e;
                    throw e;
                } finally {
                    if (lock != null) {
                        if (error != null) {
                            try {
                                lock.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            lock.close();
                        }
                    }

                }

                LOGGER.info("CustomCtrlPlugin.PropertyChanged release lock. Thread id:[{}]", Thread.currentThread().getId());
            }
        }
    }

    /**
     * Dispatches on the key prefix of the clicked Label; other event sources are ignored. The
     * vector branches collect the ids of enabled dynamic conditions into one #-joined string, with
     * "0" when none match. customvector and customteamblock fall back to a DynamicControlHelper
     * action when there is no condition (customvector also needs dimShowType), while
     * dynabasedatavector and dynacheckboxvector always open the value selector. The four view
     * prefixes open read-only previews.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void click(EventObject evt) {
        super.click(evt);
        Object sourceObj = evt.getSource();
        if (sourceObj instanceof Label) {
            Label source = (Label) sourceObj;
            String key = source.getKey();
            // One helper on hrcs_dimension serves the dimension-name lookups of all branches.
            HRBaseServiceHelper dimensionServiceHelper = new HRBaseServiceHelper("hrcs_dimension");
            String dynamicConditionIds;
            Map controlMap;
            Map dimMap;
            String entityNumber;
            if (key.startsWith("customvector")) {
                // Takes only enabled conditions whose applyscope is "1". For example, ids 11 and
                // 12 reduce to "11#12", and an empty result gives "0".
                dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{new QFilter("applyscope", "=", "1"), new QFilter("enable", "=", "1")})).map((it) -> {
                    return it.getString("id");
                }).reduce((acc, item) -> {
                    return acc + "#" + item;
                }).orElse("0");
                controlMap = (Map) this.getView().getFormShowParameter().getCustomParam("controlMap");
                dimMap = (Map) controlMap.get(key);
                entityNumber = (String) dimMap.get("entityNumber");
                // The selector is opened only when some condition exists and the control
                // definition carries dimShowType; otherwise the helper's own action runs.
                if (!HRStringUtils.equals("0", dynamicConditionIds) && dimMap.containsKey("dimShowType")) {
                    // dimId is stored in the control definition as a String, so it is parsed
                    // before the lookup.
                    long dimId = Long.parseLong((String) dimMap.get("dimId"));
                    String dimensionName = dimensionServiceHelper.queryOne(dimId).getString("name");
                    this.showDimValueSelector(dimensionName, key, entityNumber, dynamicConditionIds);
                } else {
                    DynamicControlHelper.doCustomVectorAction(key, this.getView(), this);
                }
            } else if (key.startsWith("customteamblock")) {
                controlMap = (Map) this.getView().getFormShowParameter().getCustomParam("controlMap");
                dimMap = (Map) controlMap.get(key);
                // Part 4 of the #-split key is the structure project id; for example
                // "customteamblock#x#g#d#555" gives 555. A key with fewer than five parts throws.
                long structProject = Long.parseLong(key.split("#")[4]);
                // The project row is assumed to exist, since its classification is read without a
                // null check.
                DynamicObject otClassify = (new HRBaseServiceHelper("haos_structproject")).queryOne("otclassify", new QFilter[]{new QFilter("id", "=", structProject)});
                // Matches conditions applying to this project's classification or with applyscope
                // "1", and in both cases enabled.
                dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{(new QFilter("applyteamcls.fbasedataid", "=", otClassify.getLong("otclassify.id"))).or(new QFilter("applyscope", "=", "1")), new QFilter("enable", "=", "1")})).map((it) -> {
                    return it.getString("id");
                }).reduce((acc, item) -> {
                    return acc + "#" + item;
                }).orElse("0");
                if (!HRStringUtils.equals("0", dynamicConditionIds)) {
                    long dimId = Long.parseLong((String) dimMap.get("dimId"));
                    String dimensionName = dimensionServiceHelper.queryOne(dimId).getString("name");
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
                    DynamicObject struct = serviceHelper.queryOne("name", structProject);
                    String structName = struct.getString("name");
                    // The caption joins the dimension name and the project name with "_". No
                    // entity number is passed for team blocks.
                    this.showDimValueSelector(dimensionName + "_" + structName, key, "", dynamicConditionIds);
                } else {
                    DynamicControlHelper.doCustomTeamBlockAction(key, this.getView(), this);
                }
            } else {
                if (key.startsWith("dynabasedatavector")) {
                    controlMap = (Map) this.getView().getFormShowParameter().getCustomParam("controlMap");
                    dimMap = (Map) controlMap.get(key);
                    entityNumber = (String) dimMap.get("entityNumber");
                    // Matches conditions applying to this base data entity or with applyscope "1",
                    // and in both cases enabled.
                    dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{(new QFilter("applybdtype.fbasedataid", "=", entityNumber)).or(new QFilter("applyscope", "=", "1")), new QFilter("enable", "=", "1")})).map((it) -> {
                        return it.getString("id");
                    }).reduce((acc, item) -> {
                        return acc + "#" + item;
                    }).orElse("0");
                    // Unlike the customvector branch, the selector opens even when
                    // dynamicConditionIds is "0".
                    long dimId = Long.parseLong((String) dimMap.get("dimId"));
                    String dimensionName = dimensionServiceHelper.queryOne(dimId).getString("name");
                    this.showDimValueSelector(dimensionName, key, entityNumber, dynamicConditionIds);
                } else if (key.startsWith("dynacheckboxvector")) {
                    controlMap = (Map) this.getView().getFormShowParameter().getCustomParam("controlMap");
                    dimMap = (Map) controlMap.get(key);
                    // Checkbox dimensions only use conditions with applyscope "1".
                    dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id", new QFilter[]{new QFilter("applyscope", "=", "1"), new QFilter("enable", "=", "1")})).map((it) -> {
                        return it.getString("id");
                    }).reduce((acc, item) -> {
                        return acc + "#" + item;
                    }).orElse("0");
                    long dimId = Long.parseLong((String) dimMap.get("dimId"));
                    String dimensionName = dimensionServiceHelper.queryOne(dimId).getString("name");
                    this.showDimValueSelector(dimensionName, key, "", dynamicConditionIds);
                } else if (key.startsWith("customview")) {
                    // The preview branches need only the key: each one reads the role data model
                    // from the main page itself.
                    this.showOrgTeamPreviewForm(key);
                } else if (key.startsWith("orgcustomview")) {
                    this.showBizOrgPreviewForm(key);
                } else if (key.startsWith("funcdimcustomview")) {
                    this.showFunctionDimensionPreviewForm(key);
                } else if (key.startsWith("basedatadimcustomview")) {
                    this.showBaseDataDimensionPreviewForm(key);
                }
            }
        }

    }

    /**
     * Opens hrcs_dimvalueselector as a modal, passing this panel's custom parameters plus the
     * clicked key, entity number and condition ids. The close callback uses the action id
     * hrcs_permotlazytreef7, so the selection returns through the second branch of closedCallBack.
     */
    private void showDimValueSelector(String caption, String originalKey, String entityNumber, String dynamicConditionIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_dimvalueselector");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(caption);
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        parameter.setCustomParam("originalKey", originalKey);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("dynamicConditionIds", dynamicConditionIds);
        parameter.setCloseCallBack(new CloseCallBack(this, "hrcs_permotlazytreef7"));
        this.getView().showForm(parameter);
    }

    /**
     * Classifies a dimension into a code read by beforePropertyChanged. Data source hrbu gives
     * "1". Base data on hbss_empgroup gives "2". Base data whose inheritance chain includes
     * bos_baseorgtpl gives "3". Other function-controlled base data with a main org (or a DIM_ORG
     * data dimension field) gives "4". Everything else, including a missing dimension row, gives
     * "0".
     */
    @ExcludeFromJacocoGeneratedReport
    private String getDimType(long dimId) {
        String result = "0";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject item = serviceHelper.queryOne("datasource,entitytype", new QFilter[]{new QFilter("id", "=", dimId)});
        if (Objects.nonNull(item)) {
            String dataSource = item.getString("datasource");
            if (HRStringUtils.equals("hrbu", dataSource)) {
                result = "1";
            } else if (HRStringUtils.equals("basedata", dataSource)) {
                String entityNumber = item.getString("entitytype.number");
                if (HRStringUtils.equals(entityNumber, "hbss_empgroup")) {
                    result = "2";
                } else {
                    // The entity must be present in the metadata cache, since its inherit path is
                    // read without a null check.
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    String mainEntityInheritPath = mainEntityType.getInheritPath();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
                    // The inherit path is a comma-separated list of entity metadata ids; they are
                    // resolved to entity numbers so that ancestry can be tested by number.
                    QFilter entityQFilter = new QFilter("id", "in", Arrays.stream(mainEntityInheritPath.split(",")).collect(Collectors.toList()));
                    DynamicObject[] dys = helper.queryOriginalArray("number", new QFilter[]{entityQFilter});
                    Set<String> entityNumbers = Arrays.stream(dys).map(dy -> {
                        return dy.getString("number");
                    }).collect(Collectors.toSet());

                    String property = mainEntityType.getMainOrg();
                    LOGGER.info("Got main org:{}.", property);

                    // With no main org, a DIM_ORG data dimension field stands in for the org
                    // property.
                    if(HRStringUtils.isEmpty(property) && HRStringUtils.equals("DIM_ORG", mainEntityType.getPermissionControlType().getDimension())) {
                        property = mainEntityType.getPermissionControlType().getDataDimensionField();
                    }
                    // The template check comes first, so an entity that is both template-derived
                    // and function-controlled gets "3".
                    if(entityNumbers.contains("bos_baseorgtpl")){
                        result = "3";
                    }else if(mainEntityType.getPermissionControlType().isControlFunction() && HRStringUtils.isNotEmpty(property)) {
                        result = "4";
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shows a read-only tree of the values chosen for a base data dimension. The key's #-split
     * parts give the dimension group at index 2 and the dimension id at index 3. The role data
     * model is taken from the main page cache for the main page's current HR business function,
     * and is assumed present. Nothing is shown when the group or the dimension model is absent.
     */
    @ExcludeFromJacocoGeneratedReport
    private void showBaseDataDimensionPreviewForm(String key) {
        IFormView mainPageView = this.getView().getView((String) this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);
        RoleDataPermModel permModel = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        String dimId = key.split("#")[3];
        DynamicObject dimension = (new HRBaseServiceHelper("hrcs_dimension")).queryOne("number,name,entitytype", Long.parseLong(dimId));
        String dimensionName = dimension.getString("name");
        String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
        String caption = dimensionName + previewLabelName;
        String tips = dimensionName;
        String ot = "1010";
        String entityNumber = dimension.getString("entitytype.number");
        Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();
        String[] split = key.split("#");
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)) {
            return;
        }
        String dimNumber = dimension.getString("number");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimNumber);
        if (Objects.isNull(dimModel)) {
            return;
        }
        // Ids of the chosen values; one query on the dimension's own entity finds which of them
        // are the parent of some row, and this sets each node's hasChildren flag.
        Set<Long> nodeIds = (Set) dimModel.getDimValues().values().stream().map((it) -> {
            return Long.parseLong((String) it.get("id"));
        }).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // For example, chosen values 7 and 9, where only 7 has child rows, give hasChildren "1"
        // for 7 and "0" for 9; the match is on the id as a string.
        Set<String> hasChildrenOrg = (Set) Arrays.stream(serviceHelper.query("parent.id", new QFilter[]{new QFilter("parent", "in", nodeIds)})).map((it) -> {
            return it.getString("parent.id");
        }).collect(Collectors.toSet());
        List<Map<String, String>> list = (List) dimModel.getDimValues().values().stream().map((it) -> {
            Map<String, String> node = new HashMap();
            node.put("nodeId", (String) it.get("id"));
            node.put("nodeName", (String) it.get("name"));
            node.put("nodeType", HRCSBaseConstants.NODE_TYPE_ADMIN_ORG);
            node.put("nodeIcon", "kdfont kdfont-shitizuzhi");
            // includeSub must be stored for every value, since a missing entry fails when unboxed.
            node.put("otSub", (Boolean) it.get("includeSub") ? "1" : "0");
            node.put("crossOtSub", "0");
            node.put("hasChildren", hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
            return node;
        }).collect(Collectors.toList());
        Map<String, Object> otherParam = new HashMap();
        otherParam.put("entityNumber", entityNumber);
        otherParam.put("currentHRbuCaFunc", this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
        otherParam.put("tips", tips);
        otherParam.put("isAll", "1");
        // The fixed value 1010 is passed as both type and from, and identify is "common" for this
        // kind of preview.
        this.showPreviewForm(SerializationUtils.toJsonString(list), ot, ot, caption, "common", otherParam);
    }

    /**
     * Same steps as the base data preview, with three differences: child rows are looked up in
     * bos_org_structure, the entity is fixed to bos_org, and the dimension's own hrbu number
     * replaces the panel's currentHRbuCaFunc. identify is "funcDim".
     */
    @ExcludeFromJacocoGeneratedReport
    private void showFunctionDimensionPreviewForm(String key) {
        IFormView mainPageView = this.getView().getView((String) this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);
        RoleDataPermModel permModel = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        String dimId = key.split("#")[3];
        DynamicObject dimension = (new HRBaseServiceHelper("hrcs_dimension")).queryOne("number,name,entitytype,hrbu", Long.parseLong(dimId));
        String dimensionName = dimension.getString("name");
        String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
        String caption = dimensionName + previewLabelName;
        String tips = dimensionName;
        String ot = "1010";
        // The hrbu number of the dimension, not the panel's parameter, goes to the preview as
        // currentHRbuCaFunc.
        String formHrBuFuncParam = dimension.getString("hrbu.number");
        Map<String, DimGrpModel> dimGroupMap = permModel.getDimGroupMap();
        String[] split = key.split("#");
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)) {
            return;
        }
        String dimNumber = dimension.getString("number");
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        DimModel dimModel = dimMap.get(dimNumber);
        if (Objects.isNull(dimModel)) {
            return;
        }
        Set<Long> nodeIds = (Set) dimModel.getDimValues().values().stream().map((it) -> {
            return Long.parseLong((String) it.get("id"));
        }).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        Set<String> hasChildrenOrg = (Set) Arrays.stream(serviceHelper.query("parent.id", new QFilter[]{new QFilter("parent", "in", nodeIds)})).map((it) -> {
            return it.getString("parent.id");
        }).collect(Collectors.toSet());
        List<Map<String, String>> list = (List) dimModel.getDimValues().values().stream().map((it) -> {
            Map<String, String> node = new HashMap();
            node.put("nodeId", (String) it.get("id"));
            node.put("nodeName", (String) it.get("name"));
            node.put("nodeType", HRCSBaseConstants.NODE_TYPE_ADMIN_ORG);
            node.put("nodeIcon", "kdfont kdfont-shitizuzhi");
            node.put("otSub", (Boolean) it.get("includeSub") ? "1" : "0");
            node.put("crossOtSub", "0");
            node.put("hasChildren", hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
            return node;
        }).collect(Collectors.toList());
        Map<String, Object> otherParam = new HashMap();
        otherParam.put("entityNumber", "bos_org");
        otherParam.put("currentHRbuCaFunc", formHrBuFuncParam);
        otherParam.put("tips", tips);
        otherParam.put("isAll", "1");
        this.showPreviewForm(SerializationUtils.toJsonString(list), ot, ot, caption, "funcDim", otherParam);
    }

    /**
     * Previews the business organisations in the role data model's org map instead of a
     * dimension's values. The caption is the name of the current HR business function in the
     * assigned map, which must contain that entry. Children are found in bos_org_structure, and
     * identify is "bizOrg".
     */
    @ExcludeFromJacocoGeneratedReport
    private void showBizOrgPreviewForm(String key) {
        IFormView mainPageView = this.getView().getView((String) this.getView().getFormShowParameter().getCustomParam("mainPageId"));
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);
        RoleDataPermModel permModel = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
        String caption = (String) ((Map) assignedHrBuCaMap.get(HRbuFunc)).get("name");
        String tips = ResManager.loadKDString("业务组织", "HRDataPermCtrlContainerPlugin_3", "hrmp-hrcs-formplugin", new Object[0]);
        String ot = "1010";
        // A null includeSub in any org entry would fail when unboxed while the nodes are built
        // below.
        Set<Long> nodeIds = (Set) permModel.getOrgMap().values().stream().map((it) -> {
            return Long.parseLong((String) it.get("id"));
        }).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        Set<String> hasChildrenOrg = (Set) Arrays.stream(serviceHelper.query("parent.id", new QFilter[]{new QFilter("parent", "in", nodeIds)})).map((it) -> {
            return it.getString("parent.id");
        }).collect(Collectors.toSet());
        List<Map<String, String>> list = (List) permModel.getOrgMap().values().stream().map((it) -> {
            Map<String, String> node = new HashMap();
            node.put("nodeId", (String) it.get("id"));
            node.put("nodeName", (String) it.get("name"));
            node.put("nodeType", HRCSBaseConstants.NODE_TYPE_ADMIN_ORG);
            node.put("nodeIcon", "kdfont kdfont-shitizuzhi");
            node.put("otSub", (Boolean) it.get("includeSub") ? "1" : "0");
            node.put("crossOtSub", "0");
            node.put("hasChildren", hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
            return node;
        }).collect(Collectors.toList());
        Map<String, Object> otherParam = new HashMap();
        otherParam.put("entityNumber", "bos_org");
        otherParam.put("currentHRbuCaFunc", this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc"));
        otherParam.put("tips", tips);
        otherParam.put("isAll", "1");
        this.showPreviewForm(SerializationUtils.toJsonString(list), ot, ot, caption, "bizOrg", otherParam);
    }

    /**
     * Previews the team values of one structure project. The key's #-split parts give the group at
     * index 2, the dimension id at 3 and the project id (ot) at 4. The project id is also read as
     * the text after the last #, which is the same part when the key has exactly five parts.
     */
    @ExcludeFromJacocoGeneratedReport
    private void showOrgTeamPreviewForm(String key) {
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        String HRbuFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        IFormView formView = this.getView().getView(mainPageId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView, false);
        RoleDataPermModel model = permPageCacheUtil.getDataPermMap().get(HRbuFunc);
        Map<String, DimGrpModel> dimGroupMap = model.getDimGroupMap();
        String controlId = key;
        String[] split = controlId.split("#");
        String dimId = split[3];
        String ot = split[4];
        DimGrpModel dimGrpModel = dimGroupMap.get(split[2]);
        if (Objects.isNull(dimGrpModel)) {
            return;
        }
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        // Takes the first dimension model with this id and keeps its values only if some value key
        // ends with the project id; otherwise no preview opens. For example, key "300#555" matches
        // ot "555".
        Optional<Collection<Map<String, Object>>> optionalDimValues = dimMap.values().stream().filter((it) -> {
            return it.getDimId().equals(dimId);
        }).map((it) -> {
            return it.getDimValues();
        }).findFirst().filter((it) -> {
            return it.keySet().stream().anyMatch((itKey) -> {
                return itKey.endsWith(ot);
            });
        }).map((it) -> {
            return it.values();
        });
        LOGGER.info("Got dimMap: {}.", dimMap);
        if (optionalDimValues.isPresent()) {
            LOGGER.info("Got dimValues: {}.", optionalDimValues.get());
            Long structProjectId = Long.parseLong(key.substring(key.lastIndexOf("#") + 1));
            DynamicObject structProject = (new HRBaseServiceHelper("haos_structproject")).queryOne(structProjectId);
            String structProjectName = structProject.getString("name");
            String isCustomProjectStruct = "0";
            long teamTypeId = structProject.getLong("otclassify.teamtype.id");
            HRBaseServiceHelper teamTypeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
            DynamicObject teamType = teamTypeServiceHelper.queryOne("iscustom", new QFilter[]{new QFilter("id", "=", teamTypeId)});
            // iscustom keeps its default "0" when the team type row or its value is missing.
            if (null != teamType && HRStringUtils.isNotEmpty(teamType.getString("iscustom"))) {
                isCustomProjectStruct = teamType.getString("iscustom");
            } else {
                LOGGER.info("Can not get iscustom property with team type id: {}.", teamTypeId);
            }

            DynamicObject dimension = (new HRBaseServiceHelper("hrcs_dimension")).queryOne(dimId);
            String dimensionName = dimension.getString("name");
            String previewLabelName = ResManager.loadKDString("预览", "CustomCtrlPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
            String caption = dimensionName + "_" + structProjectName + previewLabelName;
            // Keeps only the values of this project. structProject may be a plain id string (as
            // writeHtmlControl4CloseCallback stores it) or a map with an id, and values without
            // one are dropped.
            List<Map<String, Object>> newDimValues = (List) ((Collection) optionalDimValues.get()).stream().filter((it) -> {
                Object tempStructProject = ((Map) it).get("structProject");
                if (null == tempStructProject) {
                    return false;
                } else if (tempStructProject instanceof String) {
                    return HRStringUtils.equals((String) ((Map) it).get("structProject"), ot);
                } else {
                    return HRStringUtils.equals(String.valueOf(((Map) tempStructProject).get("id")), ot);
                }
            }).collect(Collectors.toList());

            Set<Long> nodeIds = (Set) newDimValues.stream().map((it) -> {
                return Long.parseLong(String.valueOf(it.get("id")));
            }).collect(Collectors.toSet());
            // Child teams are searched in this project and, when set, in the project it relies on.
            List<Long> allStructProjectId = new ArrayList();
            allStructProjectId.add(Long.parseLong(ot));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            DynamicObject relyOnStructProject = serviceHelper.queryOne("relyonstructproject.id", Long.parseLong(ot));
            // A relied-on id of 0 means the project relies on no other project.
            if (null != relyOnStructProject && 0L != relyOnStructProject.getLong("relyonstructproject.id")) {
                allStructProjectId.add(relyOnStructProject.getLong("relyonstructproject.id"));
            }

            serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
            Set<String> hasChildrenOrg = (Set) Arrays.stream(serviceHelper.query("parentorgteam.id", new QFilter[]{new QFilter("parentorgteam", "in", nodeIds), new QFilter("structproject", "in", allStructProjectId)})).map((it) -> {
                return it.getString("parentorgteam.id");
            }).collect(Collectors.toSet());
            // Every node starts with the organisation icon. When the project row is found, nodes
            // that appear as org teams of project ot in haos_adminorgstructure switch to the team
            // icon, and the relied-on id is passed to each node.
            Map<Long, String> relyOnMap = new HashMap();
            nodeIds.forEach((nodeId) -> {
                String place = relyOnMap.put(nodeId, "kdfont kdfont-shitizuzhi");
            });
            AtomicReference<String> relyOnStructProjectId = new AtomicReference();
            if (null != relyOnStructProject) {
                relyOnStructProjectId.set(relyOnStructProject.getString("relyonstructproject.id"));
                Arrays.stream(serviceHelper.queryOriginalArray("orgteam.id", new QFilter[]{new QFilter("orgteam.id", "in", nodeIds), new QFilter("structproject", "=", Long.parseLong(ot))})).forEach((orgTeam) -> {
                    relyOnMap.put(orgTeam.getLong("orgteam.id"), "kdfont kdfont-xiangmuxingtuandui");
                });
            }


            String showCompanyName = "0";
            HRBaseServiceHelper structProjectServiceHelper = new HRBaseServiceHelper("haos_structure");
            // showCompanyName becomes "1" only if haos_structure has a row with this project id,
            // whose id is not 1010 and whose otclassify is 1010.
            DynamicObject item = structProjectServiceHelper.queryOne("id", new QFilter[]{new QFilter("id", "=", structProjectId), new QFilter("id", "!=", 1010L), new QFilter("otclassify", "=", 1010L)});
            if (null != item) {
                showCompanyName = "1";
            }

            List<Map<String, String>> list = (List) newDimValues.stream().map((it) -> {
                Object currentOtStructProject = it.get("currentstructproject");
                // nodeType comes from the value's currentstructproject, either a string or a map
                // with an id; a null entry throws here.
                String nodeType = currentOtStructProject instanceof String ? (String)currentOtStructProject : String.valueOf(((Map) it.get("currentstructproject")).get("id"));
                Map<String, String> node = new HashMap();
                node.put("nodeId", String.valueOf(it.get("id")));
                node.put("nodeName", String.valueOf(it.get("name")));
                node.put("nodeType", nodeType);
                // 图标映射以Long类型的节点ID为键
                node.put("nodeIcon", relyOnMap.get(Long.parseLong(String.valueOf(it.get("id")))));
                node.put("otSub", (Boolean)it.get("includeSub") ? "1" : "0");
                // includeSubAdminOrg must be stored, since a missing entry fails when unboxed; it
                // drives the crossOtSub flag.
                node.put("crossOtSub", (Boolean)it.get("includeSubAdminOrg") ? "1" : "0");
                node.put("hasChildren", hasChildrenOrg.contains(node.get("nodeId")) ? "1" : "0");
                node.put("currentstructproject", ot);
                node.put("currentstructprojectrelyon", relyOnStructProjectId.get());
                return node;
            }).collect(Collectors.toList());

            Map<String, Object> otherParam = new HashMap();
            otherParam.put("isAll", "1");
            otherParam.put("fromStructProject", ot);
            otherParam.put("showCompanyName", showCompanyName);
            otherParam.put("customStructProject", isCustomProjectStruct);
            // The project id serves as type and from, and identify "orgTeam" goes with the
            // project-specific parameters.
            this.showPreviewForm(SerializationUtils.toJsonString(list), ot, ot, caption, "orgTeam", otherParam);
        }
    }

    /**
     * Opens hrcs_ottreepreview as a view-only modal. nodes is the JSON node list. otherParams are
     * added after the fixed parameters, so a key there with the same name would replace nodes,
     * type, from or identify.
     */
    @ExcludeFromJacocoGeneratedReport
    private void showPreviewForm(String nodes, String nodeType, String ot, String caption, String identify, Map<String, Object> otherParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_ottreepreview");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("nodes", nodes);
        parameter.setCustomParam("type", nodeType);
        parameter.setCustomParam("from", ot);
        parameter.setCustomParam("identify", identify);
        parameter.getCustomParams().putAll(otherParams);
        parameter.setCaption(caption);
        this.getView().showForm(parameter);
    }

    /**
     * Handles the results of two selectors. For hrcs_permcommontreef7 and hrcs_permotlazytreef7,
     * the returned collection is rendered into the Html control named by htmlControlKey and the
     * value map is stored in the main page. The second action also keeps old values of other
     * structure projects for team blocks. Any other action id, or a null result, changes nothing.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        String mainPageId = (String) this.getView().getFormShowParameter().getCustomParam("mainPageId");
        IFormView formView = this.getView().getView(mainPageId);
        if (HRStringUtils.equals("hrcs_permcommontreef7", actionId) && null != evt.getReturnData()) {
            // A loading mask is shown on the main page, not on this panel, and it is hidden once
            // the values are stored.
            formView.showLoading(null, 10000);
            Map<String, Object> returnData = (Map) evt.getReturnData();
            LOGGER.info("Got returnData {}.", returnData);
            if (Objects.isNull(returnData)) {
                return;
            }

            DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
            // The returned map must carry a collection, whose size sizes the value map.
            Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(collection.size());
            String dimId = (String) returnData.get("dimId");
            String controlKey = (String) returnData.get("htmlControlKey");
            this.writeHtmlControl4CloseCallback(controlKey, collection, dataMap);
            LOGGER.info("Prepare data to parent {}.", dataMap);
            this.setDataToParent(dimId, dataMap);
            formView.hideLoading();
        } else if (HRStringUtils.equals("hrcs_permotlazytreef7", actionId)) {
            Map<String, Object> returnData = (Map) evt.getReturnData();
            LOGGER.info("Got returnData: {}.", evt.getReturnData());
            if (null != returnData) {
                DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
                Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(collection.size());
                String dimId = (String) returnData.get("dimId");
                String controlKey = (String) returnData.get("htmlControlKey");
                this.writeHtmlControl4CloseCallback(controlKey, collection, dataMap);
                // The consumer receives the existing DimModel and the new values. For team blocks
                // it removes, from the model's own map, old entries whose key ends with the
                // classification part of the control key, then copies the remaining old entries
                // into the new values. For example, old {1#555, 2#777} with control key ending
                // #555 and new {3#555} gives {3#555, 2#777}.
                this.setDataToParent(dimId, dataMap, (dimModel, dimValues) -> {
                    if (controlKey.startsWith("customhtmlteamblock")) {
                        String otClassify = controlKey.substring(controlKey.lastIndexOf("#") + 1);
                        Map<String, Map<String, Object>> oldDimValues = dimModel.getDimValues();
                        oldDimValues.entrySet().removeIf((entry) -> {
                            return entry.getKey().endsWith(otClassify);
                        });
                        dimValues.putAll(oldDimValues);
                    }

                });
            }
        }

    }



    /**
     * Converts each returned row into a value-map entry and an HTML item. Rows without valtype
     * count as fixed values of type "1". Type "2" rows use their dynacond id as the entry id and
     * show the condition name appended to the row name. Team block entries are keyed id#project,
     * and others by id alone.
     */
    @ExcludeFromJacocoGeneratedReport
    private void writeHtmlControl4CloseCallback(String htmlControlKey, DynamicObjectCollection collection, Map<String, Map<String, Object>> dataMap) {
        String includeChildrenText = ResManager.loadKDString("（包含下级）", "DimValueSelectorPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
        StringBuilder title = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"item\">");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
        // A null or empty collection leaves dataMap unchanged and renders an empty container.
        if (null != collection && !collection.isEmpty()) {
            Iterator iterator = collection.iterator();

            while(iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                String valueType = "1";
                String dynamicConditionId = "1";
                if (dynamicObject.containsProperty("valtype")) {
                    // A null valtype falls back to "1", and the check below also turns an empty
                    // one into "1".
                    valueType = (String) Optional.ofNullable(dynamicObject.get("valtype")).orElse("1");
                    dynamicConditionId = dynamicObject.getString("dynacond");
                }

                if (HRStringUtils.isEmpty(valueType)) {
                    valueType = "1";
                }

                String orgName = dynamicObject.getString("name");
                // For a dynamic condition the entry id is the condition id, so two rows with the
                // same condition collapse into one entry.
                String orgId = HRStringUtils.equals("2", valueType) ? dynamicConditionId : dynamicObject.getString("id");
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                tempMap.put("valueType", valueType);
                tempMap.put("dynamicCondition", dynamicConditionId);
                // includeSub is stored for every row, with no check that the row type has it.
                if (dynamicObject.getBoolean("includeSub")) {
                    tempMap.put("includeSub", Boolean.TRUE);
                } else {
                    tempMap.put("includeSub", Boolean.FALSE);
                }

                // includeSubAdminOrg is stored only when the row type has a property named
                // admincontainssub, matched case-insensitively.
                if (dynamicObject.getDynamicObjectType().getProperties().stream().anyMatch((property) -> {
                    return "admincontainssub".equalsIgnoreCase(property.getName());
                })) {
                    tempMap.put("includeSubAdminOrg", dynamicObject.getBoolean("admincontainssub"));
                }

                if (htmlControlKey.startsWith("customhtmlteamblock")) {
                    // Part 4 of the team block key is the project id, stored both as otClassify
                    // and structProject.
                    tempMap.put("otClassify", htmlControlKey.split("#")[4]);
                    tempMap.put("currentotclassify", String.valueOf(dynamicObject.getLong("currentotclassifyid")));
                    tempMap.put("structProject", htmlControlKey.split("#")[4]);
                    tempMap.put("currentstructproject", String.valueOf(dynamicObject.getLong("currentstructprojectid")));
                }

                tempMap.put("id", orgId);
                tempMap.put("name", orgName);
                Object struct = tempMap.get("structProject");
                if (Objects.nonNull(struct)) {
                    // For example, org 42 in a block for project 555 is keyed "42#555", which is
                    // the suffix that closedCallBack's consumer and showOrgTeamPreviewForm match
                    // on.
                    dataMap.put(orgId + "#" + struct, tempMap);
                } else {
                    dataMap.put(orgId, tempMap);
                }

                boolean isDynaCondition = false;
                // A condition name is appended only if the condition row exists, and only then is
                // the sub-level suffix suppressed for the row.
                if (HRStringUtils.equals("2", valueType) && HRStringUtils.isNotEmpty(dynamicConditionId)) {
                    DynamicObject dynamicCondition = serviceHelper.queryOne(dynamicConditionId);
                    if (null != dynamicCondition) {
                        orgName = orgName + dynamicCondition.getString("name");
                        isDynaCondition = true;
                    }
                }

                // The display suffix reads lowercase includesub and admincontainssub, each only
                // when the row has that property.
                boolean containIncludeSubKey = dynamicObject.containsProperty("includesub");
                boolean containAdminContainsSubKey = dynamicObject.containsProperty("admincontainssub");
                boolean include = containIncludeSubKey && dynamicObject.getBoolean("includesub") || containAdminContainsSubKey && dynamicObject.getBoolean("admincontainssub");
                // The name is escaped once and used both inside the item div and in the title
                // attribute, and each item is followed by a full-width semicolon.
                String escapedName = escapeHtml(orgName);
                sb.append("<div class=\"itemtext\">").append(escapedName).append(include && !isDynaCondition ? includeChildrenText : "").append("</div>").append('；');
                title.append(escapedName).append(include && !isDynaCondition ? includeChildrenText : "").append('；');
            }
        }

        sb.append("</div>");
        String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", title, sb);
        // The control under this key must be an Html control, or the cast fails.
        Html html = (Html)this.getControl(htmlControlKey);
        html.setConent(htmlContent);
    }

    /**
     * Renders a stored value map into the Html control. Entries are sorted by valueType as strings
     * in descending order, so type "2" dynamic conditions come before type "1" fixed values. The
     * vector control is visible only when enabled. The view control, if given, is hidden for a map
     * with no usable key and otherwise shown only when disabled.
     */
    protected void writeHtmlControl(String htmlControlKey, String vectorKey, String viewKey, Map<String, Map<String, Object>> dataMap, Boolean isEnable) {
        String includeChildrenText = ResManager.loadKDString("（包含下级）", "DimValueSelectorPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
        StringBuilder title = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"item\">");
        boolean nullValue = true;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
        List<Entry<String, Map<String, Object>>> items =
            dataMap.entrySet().stream().sorted((it1, it2) -> {
                    Map<String, Object> it1Map = it1.getValue();
                    Map<String, Object> it2Map = it2.getValue();
                    String value1 = (String)it1Map.getOrDefault("valueType", "1");
                    String value2 = (String)it2Map.getOrDefault("valueType", "1");
                    // Reversed comparison: "2".compareTo("1") is positive for it1 = "1", so the
                    // "2" entry sorts first.
                    return value2.compareTo(value1);
                }
            ).collect(Collectors.toList());
        Iterator iterator = items.iterator();
        while(iterator.hasNext()) {
            Entry<String, Map<String, Object>> dataEntry = (Entry)iterator.next();
            String key = dataEntry.getKey();
            // Entries with an empty key are skipped and do not count as content for the view
            // control's visibility.
            if (!HRStringUtils.isEmpty(key)) {
                nullValue = false;
                Map<String, Object> orgInfo = (Map)dataEntry.getValue();
                String orgName = (String)orgInfo.get("name");
                boolean isDynaCondition = false;
                if (HRStringUtils.equals("2", (String)((Map)dataEntry.getValue()).getOrDefault("valueType", "1"))) {
                    String dynaConditionId = (String)((Map)dataEntry.getValue()).get("dynamicCondition");
                    if (HRStringUtils.isNotEmpty(dynaConditionId)) {
                        // For a dynamic condition the condition name replaces the stored name, and
                        // "-" is shown when the condition is not found.
                        orgName = Optional.ofNullable(serviceHelper.queryOne(dynaConditionId)).map((it) -> {
                            return it.getString("name");
                        }).orElse("-");
                        isDynaCondition = true;
                    }
                }

                // Either sub-inclusion flag adds the suffix, unless the entry is a dynamic
                // condition.
                boolean include = (Boolean)orgInfo.getOrDefault("includeSub", false) || (Boolean)orgInfo.getOrDefault("includeSubAdminOrg", false);
                String escapedName = escapeHtml(orgName);
                sb.append("<div class=\"itemtext\">").append(escapedName).append(include && !isDynaCondition ? includeChildrenText : "").append("</div>");
                title.append(escapedName).append(include && !isDynaCondition ? includeChildrenText : "");
                sb.append('；');
                title.append('；');
            }
        }

        sb.append("</div>");
        // A disabled panel gets the readonly class, and isEnable is unboxed, so a null value
        // throws.
        String htmlFrame = isEnable ? "<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>" : "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>";
        this.getView().setVisible(isEnable, new String[]{vectorKey});
        if (HRStringUtils.isNotEmpty(viewKey)) {
            if (nullValue) {
                this.getView().setVisible(false, new String[]{viewKey});
            } else {
                this.getView().setVisible(!isEnable, new String[]{viewKey});
            }
        }
        String htmlContent = String.format(htmlFrame, title, sb);
        Html html = (Html)this.getControl(htmlControlKey);
        html.setConent(htmlContent);
    }

    private static String escapeHtml(String text) {
        // Null passes through; otherwise Guava escapes characters that are special in HTML text
        // and attributes, including quotes, so the result can be placed inside the title
        // attribute.
        return text == null ? null : HtmlEscapers.htmlEscaper().escape(text);
    }

    @ExcludeFromJacocoGeneratedReport
    protected void setDataToParent(String dimId, Map<String, Map<String, Object>> dimensionValue) {
        // Stores values with no merge consumer, so DimensionHelper.cacheDim applies its own
        // handling.
        this.setDataToParent(dimId, dimensionValue, null);
    }

    /**
     * Writes a dimension's values into the main page cache under this panel's HR business function
     * and dimension group through DimensionHelper.cacheDim. The optional consumer is passed
     * through so the caller can combine the existing DimModel with the new values.
     */
    @ExcludeFromJacocoGeneratedReport
    private void setDataToParent(String dimId, Map<String, Map<String, Object>> dimensionValue, BiConsumer<DimModel, Map<String, Map<String, Object>>> consumer) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dimensionGroup = (String) formShowParameter.getCustomParam("dimensionGroup");
        String currentHRbuFunc = (String) formShowParameter.getCustomParam("currentHRbuCaFunc");
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        IFormView mainPage = this.getView().getView(mainPageId);
        DimensionHelper.cacheDim(mainPage, currentHRbuFunc, dimensionGroup, dimId, dimensionValue, null, consumer);
    }

    /**
     * 为动态基础资料字段的F7选择添加管理范围过滤条件，并调用扩展插件追加过滤条件
     */
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String fieldKey = evt.getProperty().getName();
        String currentHRbuCaFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        // Handles only multi-select base data edits whose key starts with dynbasedata.
        // Usage-status filtering is turned off for the list, and the dimension id is the text
        // after the last # of the key.
        if (fieldKey.startsWith("dynbasedata") && evt.getSource() instanceof MulBasedataEdit) {
            boolean adminScopeSwitch = PermCheckUtil.getSysParamLimitAssignDimRange();
            ((ListShowParameter) evt.getFormShowParameter()).setShowUsed(false);
            String entityNumber = ((MulBasedataProp) ((MulBasedataEdit) evt.getSource()).getProperty()).getBaseEntityId();
            // For organisations, the dimension's hrbu id is passed to the list as orgFuncId; no
            // filter is added when the dimension row is missing.
            if ("bos_org".equalsIgnoreCase(entityNumber)) {
                Long dimensionId = Long.parseLong(fieldKey.substring(fieldKey.lastIndexOf("#") + 1));
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
                Optional.ofNullable(helper.queryOne("hrbu.id", dimensionId)).ifPresent((item) -> {
                    evt.getFormShowParameter().setCustomParam("orgFuncId", item.getString("hrbu.id"));
                });
            } else if ("haos_adminorghr".equals(entityNumber)) {
                // Admin orgs are always listed within the fixed project 1010, passed as a
                // one-element JSON list.
                long structProjectId = 1010L;
                List<Long> structProjects = Lists.newArrayList(new Long[]{structProjectId});
                evt.getFormShowParameter().setCustomParam("struct_project_ids", SerializationUtils.toJsonString(structProjects));
                long level = HRPermServiceHelper.getUserGroupMinLevel();
                // Users with a level below 0 or above 2 are limited to the subtrees of their admin
                // groups' org teams. Each team's structure long number becomes a prefix LIKE
                // filter, and these are OR-ed together. For example, "001.002" matches
                // "001.002.003". With no current rows, 1!=1 matches nothing.
                if (level < 0L || level > 2L) {
                    Set<Long> nodeIds = new HashSet(HRPermServiceHelper.getAdminGroupOrgTeams(structProjects));
                    HRBaseServiceHelper adminOrgStructServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
                    QFilter structLongNumberFilter = Arrays.stream(adminOrgStructServiceHelper.query("structlongnumber", new QFilter[]{new QFilter("adminorg.id", "in", nodeIds), new QFilter("structproject.id", "=", structProjectId), new QFilter("status", "=", "C"), new QFilter("datastatus", "=", "1"), new QFilter("initstatus", "=", "2"), new QFilter("iscurrentversion", "=", "1")})).map((it) -> {
                        return new QFilter("structlongnumber", "like", it.getString("structlongnumber") + "%");
                    }).reduce((acc, item) -> {
                        return acc.or(item);
                    }).orElseGet(() -> {
                        return QFilter.of("1!=1", new Object[0]);
                    });
                    // The second query expands the prefixes into every current, completed admin
                    // org id in project 1010, and the list is restricted to those ids.
                    Set<Long> newNodeIds = (Set) Arrays.stream(adminOrgStructServiceHelper.query("adminorg.id", new QFilter[]{structLongNumberFilter, new QFilter("structproject.id", "=", structProjectId), new QFilter("status", "=", "C"), new QFilter("datastatus", "=", "1"), new QFilter("initstatus", "=", "2"), new QFilter("iscurrentversion", "=", "1")})).map((it) -> {
                        return it.getLong("adminorg.id");
                    }).collect(Collectors.toSet());
                    evt.getCustomQFilters().add(new QFilter("id", "in", newNodeIds));
                    LOGGER.info("Got haos_adminorghr filter params with nodeIds:[{}], newNodeIds:[{}].", nodeIds, newNodeIds);
                }
            } else if ("hbss_empgroup".equalsIgnoreCase(entityNumber)) {
                ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                // Employee groups are filtered to the current HR business function, which must
                // parse as a Long.
                QFilter filter = new QFilter("bussinessfield.controlfuntype", "in", Long.valueOf(currentHRbuCaFunc));
                lsp.getListFilterParameter().getQFilters().add(filter);
            } else {
                long level = HRPermServiceHelper.getUserGroupMinLevel();
                // auth is true only for level -1 or a level above 2, and only then are scope
                // filters built.
                boolean auth = -1L == level || level > 2L;
                List<Long> adminGroupFunList = new ArrayList(10);
                if (auth) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    LOGGER.info("Got permission control type control function: {}, dimension: {}, data dimension: {}.", mainEntityType.getPermissionControlType().isControlFunction(),
                            mainEntityType.getPermissionControlType().getDimension(), mainEntityType.getPermissionControlType().getDataDimension());
                    String mainEntityInheritPath = mainEntityType.getInheritPath();
                    LOGGER.info("Got inherit path: {} with entity: {}.", mainEntityInheritPath, entityNumber);
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
                    // The inherit path's metadata ids are resolved to entity numbers, as in
                    // getDimType, to test whether the entity derives from bos_baseorgtpl.
                    QFilter entityQFilter = new QFilter("id", "in", Arrays.stream(mainEntityInheritPath.split(",")).collect(Collectors.toList()));
                    DynamicObject[] dys = helper.queryOriginalArray("number", new QFilter[]{entityQFilter});
                    Set<String> entityNumbers = Arrays.stream(dys).map(dy -> {
                        return dy.getString("number");
                    }).collect(Collectors.toSet());
                    LOGGER.info("Got parent entity numbers: {} with entity: {}.", entityNumbers, entityNumber);

                    if(entityNumbers.contains("bos_baseorgtpl")) {
                        LOGGER.info("Enter control base data.");
                        // With the range switch off, template-derived entities get no scope
                        // filter.
                        if (adminScopeSwitch) {
                            String property = mainEntityType.getMainOrg();
                            if(HRStringUtils.isNotEmpty(property)) {
                                // A main org without an org function gives 0, which leads to the
                                // always-false filter.
                                long buFunc = Long.parseLong(Optional.ofNullable(((OrgProp)mainEntityType.getProperty(property)).getOrgFunc()).orElse("0"));
                                if(0L != buFunc) {
                                    // 获取管理范围业务功能分类集合
                                    adminGroupFunList = HRPermServiceHelper.getAdminGroupFunc(buFunc);
                                    // 根据管理范围业务功能分类集合生成过滤条件
                                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, adminGroupFunList, true);
                                    // A null filter from BaseDataServiceHelper means no usable
                                    // scope, so 1 != 1 empties the list.
                                    if(null == qFilter){
                                        LOGGER.info("Base data filter is null.");
                                        evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                                    } else {
                                        LOGGER.info("Base data filter is not null.");
                                        evt.getCustomQFilters().add(qFilter);
                                    }

                                } else {
                                    LOGGER.info("Main org's[{}] org func is null.", property);
                                    evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                                }

                            } else {
                                LOGGER.info("Main org is null with entity:{}.", entityNumber);
                                evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                            }

                        } else {
                            LOGGER.info("Skip base data permission control with adminScopeSwitch false.");
                        }

                    } else if (mainEntityType.getPermissionControlType().isControlFunction()) {
                        if (adminScopeSwitch) {
                            String property = mainEntityType.getMainOrg();
                            LOGGER.info("Got main org:{}.", property);

                            // Same main-org fallback as in getDimType; if no property is found, no
                            // filter is added in this branch.
                            if(HRStringUtils.isEmpty(property) && HRStringUtils.equals("DIM_ORG", mainEntityType.getPermissionControlType().getDimension())) {
                                property = mainEntityType.getPermissionControlType().getDataDimensionField();
                            }
                            if(HRStringUtils.isNotEmpty(property)) {
                                long buFunc = Long.parseLong(Optional.ofNullable(((OrgProp)mainEntityType.getProperty(property)).getOrgFunc()).orElse("0"));
                                // 获取管理范围业务功能分类集合
                                adminGroupFunList = HRPermServiceHelper.getAdminGroupFunc(buFunc);
                                // 根据管理范围业务功能分类集合生成过滤条件
                                if(null != adminGroupFunList && !adminGroupFunList.isEmpty()) {
                                    evt.getCustomQFilters().add(new QFilter(property, "in", adminGroupFunList));
                                } else {
                                    LOGGER.info("Got empty adminGroupFunList.");
                                    evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                                }

                            }
                        } else {
                            LOGGER.info("Skip bu dim permission control with adminScopeSwitch false.");
                        }

                    } else {
                        LOGGER.info("{} permission control type is not control function.", entityNumber);
                    }
                }

                LOGGER.info("Got admin group fun list:{}.", adminGroupFunList);
            }

            LOGGER.info("Got custom filters:{}.", evt.getCustomQFilters());
            String dimId = fieldKey.substring(fieldKey.lastIndexOf("#") + 1);
            // Extension plugins registered under this extension point name are called through
            // HRPluginProxy.callAfter with the event, the current function and the dimension id,
            // so they can add their own filters; this class's own implementation adds none.
            HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy(this, IRoleDimF7CustomFilterPlugin.class,"kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
            proxy.callAfter(plugin -> {
                plugin.addBDDimCustomFilters(evt, currentHRbuCaFunc, dimId);
                return null;
            });
            LOGGER.info("Got last custom filters:{}.", evt.getCustomQFilters());
        }
    }

    /**
     * 扩展点：为基础资料维度的F7追加过滤条件，默认不处理
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void addBDDimCustomFilters(BeforeF7SelectEvent evt, String currentHRbuCaFunc, String dimId) {
    }

    /**
     * 扩展点：过滤枚举维度的可选值，默认返回null
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, String> addEnumDimCustomFilters(String currentHRbuFunc, String dimId, Map<String, String> enumMap) {
        // Returns null and never reads the given enumMap.
        return null;
    }

    /**
     * 扩展点：是否启用“不限”复选框，默认保持原值
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public boolean enableNotLimitCheckBox(String currentHRbuFunc, String dimId, boolean  originalValue) {
        return  originalValue;
    }

}
