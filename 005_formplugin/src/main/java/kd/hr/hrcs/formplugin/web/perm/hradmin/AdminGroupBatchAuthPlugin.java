/*
 * Runs a batch-authorization form that copies one set of grants to several target admin groups,
 * starting from a parent group and level passed in the form's custom parameters. The user picks
 * target groups through a modal picker and fills four tabs: function permissions, apps,
 * permission-file orgs, and data ranges (org structures and BU ranges); most tree work is
 * delegated to AdminGroupService. The plugin and the service coordinate through page-cache keys:
 * added-id sets, change flags and one-time load flags. On the "save" operation, beforeDoOperation
 * validates, afterDoOperation asks for confirmation with a summary, and confirmCallBack then calls
 * save(), which writes everything in two separate transactions and closes the form.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.hradmin.AdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 管理员分组批量授权
 */
public class AdminGroupBatchAuthPlugin extends HRDataBaseEdit implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Model field keys. FIELD_TARGET_ADMIN_GROUP_IDS holds the chosen target group ids as one
     * ";"-joined string, for example "101;102", and every write path splits it back into longs.
     */
    private static final String FIELD_PARENT_GROUP_ID = "parentgroupid";
    private static final String FIELD_TARGET_ADMIN_GROUP_IDS = "targetadmingroupids";
    private static final String FIELD_ORG_RANGE = "orgrange";
    private static final String FIELD_ORG_NAME = "orgname";
    private static final String FIELD_BUCA_RANGE = "bucarange";
    private static final String FIELD_BU_TYPE = "butype";
    private static final String FIELD_BU_CLASS = "buclass";
    private static final String FIELD_ADMIN_GROUP = "admingroup";

    /**
     * Page-cache keys. propertyChanged sets ORG_CHANGE and BU_CHANGE to "true", and save() checks
     * them to decide whether org or BU ranges are written. BU_REDRAWN, PAGECACHE_ORIGIN_ORGDATA
     * and TAB_ORG_LOADED stop the data-range entries from being rebuilt again.
     */
    private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";
    private static final String BU_CHANGE = "bu_change";
    private static final String BU_REDRAWN = "bu_redrawn";
    private static final String ORG_CHANGE = "org_change";
    private static final String PAGECACHE_ORIGIN_ORGDATA = "orignAdminOrgIds";
    private static final String PAGECACHE_ORIGIN_BUDADATA = "orignBuData";
    private static final String TAB_ORG_LOADED = "tabOrgLoaded";
    private static final String KEY_BU_ENTRY = "buentry";
    private static final String KEY_ORG_ENTRY = "orgentry";
    private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);

    private static final String KEY_STRUCT = "struct";
    private static final String KEY_STRUCT_ID = "struct.id";
    private static final String KEY_ADMINORG_ID = "adminorg.id";
    private static final String KEY_ADMINORG = "adminorg";

    /**
     * Holds the tree, app and permission logic. It is created in initialize, so every handler
     * below depends on initialize having run first.
     */
    private AdminGroupService adminGroupService;

    /**
     * A fixed id of 1 used for this form's right-hand selection trees and for the
     * "_current_BizDatas" cache key. Selections made here are not stored under any real target
     * group. addOrg, removeSelOrg and the tree rebuilds after save all pass this id.
     */
    private Long virtualAdminGroupId = 1L;

    @Override
    public void initialize() {
        super.initialize();
        // The service gets this plugin, the logger and the flag true, and its own initialize must
        // run before any tree method is called on it.
        this.adminGroupService = new AdminGroupService(this, LOGGER, true);
        this.adminGroupService.initialize();
        this.addClickListeners(new String[]{"targetadmingroup"});

        // 初始化页面缓存的默认值，避免后续读取时为null
        String sysRightSourceStr = this.getPageCache().get("sysRightSource");
        // Each default is the JSON text of an empty map ("{}") or an empty list ("[]"). It is
        // written only when the key is absent or empty, so values kept from earlier requests on
        // the same page are not overwritten.
        if (HRStringUtils.isEmpty(sysRightSourceStr)) {
            this.getPageCache().put("sysRightSource", SerializationUtils.toJsonString(Maps.newHashMapWithExpectedSize(0)));
        }
        String bizRightSourceStr = this.getPageCache().get("bizRightSource");
        if (HRStringUtils.isEmpty(bizRightSourceStr)) {
            this.getPageCache().put("bizRightSource", SerializationUtils.toJsonString(Lists.newArrayListWithExpectedSize(0)));
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Both adminGroupParentId and level are read as strings. Long.parseLong throws
        // NumberFormatException if either is missing or not numeric, so the opener must always
        // pass both.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        long adminGroupId = Long.parseLong(adminGroupStr);
        long level = Long.parseLong(levelStr);
        // parentgroupid is read back later as "parentgroupid.id" and by showTargetAdminGroup.
        // level decides in setOrgRange and initDataAuthRange whether the parent's ranges restrict
        // what is offered (level > 2).
        this.getModel().setValue("parentgroupid", adminGroupId);
        this.getModel().setValue("level", level);
        // Only the function-permission tree is built when the form is created; the other tabs
        // build theirs lazily in tabSelected.
        this.adminGroupService.initSysLeftTree(adminGroupId, level, this.getView());
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The function tab needs no lazy load because afterCreateNewData already built its tree.
        if ("tabpage_sys".equals(tabKey)) {
            // 管理员功能权限
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        // The custom parameters are parsed again here because every lazily built tree is scoped by
        // the parent group and its level.
        long adminGroupId = Long.parseLong(adminGroupStr);
        long level = Long.parseLong(levelStr);

        if ("tabpage_bizunit".equals(tabKey)) {
            // 权限档案
            String treeLoaded = this.getPageCache().get("tree_bizunit_loaded");
            // "tree_bizunit_loaded" makes the permission-file tree load once per page; later
            // visits to this tab return here.
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            adminGroupService.initBizUnitMap();
            //初始化权限档案树
            adminGroupService.initUnitTree("11", adminGroupId, level, false);
            this.getPageCache().put("tree_bizunit_loaded", "true");
        } else if ("tabpage_app".equals(tabKey)) {
            // 应用授权
            String treeLoaded = getPageCache().get("tree_app_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            // The app tree depends on the chosen target groups, so without them this tab shows a
            // tip and switches back to tabpage_sys.
            if (targetAdminGroupEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择目标管理员分组",
                        "AdminGroupBatchAuthPlugin_3", "hrmp-hrcs-formplugin", new Object[0]), 2000);
                Tab tabAp = this.getView().getControl("tabap");
                tabAp.activeTab("tabpage_sys");
                return;
            }
            // 初始化应用树
            adminGroupService.rebuildAppTree();
        } else if ("tabpage_adminorg".equals(tabKey)) {
            // 数据授权范围
            String tabOrgLoaded = getPageCache().get(TAB_ORG_LOADED);
            if (StringUtils.isNotEmpty(tabOrgLoaded)) {
                return;
            }
            // Builds the org-structure and BU entries once; the TAB_ORG_LOADED flag makes later
            // visits return early.
            initDataAuthRange();
            getPageCache().put(TAB_ORG_LOADED, "true");
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        adminGroupService.treeNodeCheck(event);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String adminGroupStr = (String) this.getView().getFormShowParameter().getCustomParam("adminGroupParentId");
        Long adminGroupId = Long.parseLong(adminGroupStr);
        TreeView tv = (TreeView) evt.getSource();
        // "11" is the permission-file tree type passed to every service call in this switch. Each
        // tree keeps its own root and node-id cache keys.
        String nodeId = (String) evt.getNodeId();
        switch (tv.getKey()) {
            case "orgtree":
                String topBizTree = getPageCache().get("11_super");
                // When "11_super" is cached, group id 0L is passed; otherwise the left tree is
                // limited by the parent group's id.
                if (StringUtils.isNotEmpty(topBizTree)) {
                    // 全局直接设置为"可选权限档案组织树"可见
                    adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", 0L, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                } else {
                    adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                }
                break;
            // The right-hand tree holds this form's selections, so it is read under the virtual
            // group id rather than a real group.
            case "selectedorgtree":
                //所有权限档案组织
                adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", virtualAdminGroupId, "orgTreeRightRoot", false, "orgTreeRightNodeIds");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        adminGroupService.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void click(EventObject evt) {
        // level was stored by afterCreateNewData and is passed on so the service applies the same
        // level rules as the trees.
        long level = this.getModel().getDataEntity().getLong("level");
        Control c = (Control) evt.getSource();
        String ctrlKey = c.getKey();
        switch (ctrlKey) {
            // Adding or removing orgs changes only the virtual group's selection; nothing is
            // written until save() runs.
            case "btn_addorg":
                adminGroupService.addOrg(virtualAdminGroupId, level, "11");
                break;
            case "btn_deleteorg":
                adminGroupService.removeSelOrg(virtualAdminGroupId, level, "11");
                break;
            case "btn_addapp":
                adminGroupService.addApp();
                // After the app selection changes, initDataAuthRange runs again; its page-cache
                // guards decide whether the entries are actually redrawn.
                initDataAuthRange();
                break;
            case "btn_delapp":
                adminGroupService.removeSelApp();
                initDataAuthRange();
                break;
            case "btn_addsys":
                adminGroupService.addSys();
                break;
            case "btn_delsys":
                adminGroupService.removeSys();
                break;
            // The org F7 result returns through closedCallBack with the action id
            // "haos_customortreelistf7".
            case "orgname":
                adminGroupService.showOrgF7();
                break;
            // initialize registered this click listener; the picker's result returns under the
            // action id "targetAdminGroup".
            case "targetadmingroup":
                showTargetAdminGroup();
                break;
            default:
                break;
        }
    }

    private void showTargetAdminGroup() {
        // parentgroupid must already hold a group (set in afterCreateNewData). Its longnumber, id
        // and name are passed to the modal hrcs_targetadmingroup form.
        DynamicObject adminGroup = this.getModel().getDataEntity().getDynamicObject(FIELD_PARENT_GROUP_ID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_targetadmingroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("adminGroupLongNumber", adminGroup.getString("longnumber"));
        parameter.setCustomParam("adminGroupId", adminGroup.getString("id"));
        parameter.setCustomParam("adminGroupName", adminGroup.getString("name"));
        parameter.setCloseCallBack(new CloseCallBack(this, "targetAdminGroup"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (HRStringUtils.equals(actionId, "targetAdminGroup")) {
            // 获取目标管理员分组设置
            List<Long> targetAdminGroups = (List<Long>) evt.getReturnData();
            if (CollectionUtils.isEmpty(targetAdminGroups)) {
                return;
            }

            // 设置值
            String idStr = targetAdminGroups.stream().map(Object::toString).collect(Collectors.joining(";"));
            this.getModel().setValue("targetadmingroupids", idStr);
        } else if (HRStringUtils.equals("haos_customortreelistf7", actionId)) {
            Object returnData = evt.getReturnData();
            // The raw return data is handed to the service, which fills in the org name field.
            adminGroupService.setOrgName(returnData);
        }
    }

    private void setTargetAdminGroupName(List<Long> targetAdminGroups) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        // All names are fetched in one query with an "in" filter, joined with ";" in the order the
        // query returns them, and written to the display field.
        String adminNames = serviceHelper.queryOriginalCollection("name", new QFilter[]{new QFilter("id", "in", targetAdminGroups)})
                .stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
        this.getModel().setValue("targetadmingroup", adminNames);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Cancelling here stops the save operation, so afterDoOperation's success branch and its
        // confirmation never run when validation fails.
        if (HRStringUtils.equals(operateKey, "save") && !dataVerify()) {
            args.setCancel(true);
        }
    }

    /**
     * Passes only when target groups are chosen and at least one tab holds data. That means a
     * non-empty sys_add_ids, app_add_ids or biz_add_ids cache string, an org row with a range, or
     * a BU row with a range.
     */
    private boolean dataVerify() {
        if (targetAdminGroupEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标管理员分组",
                    "AdminGroupBatchAuthPlugin_3", "hrmp-hrcs-formplugin", new Object[0]), 2000);
            return false;
        }
        // 是否有分配数据
        IPageCache pageCache = this.getPageCache();
        String sys_add_set = pageCache.get("sys_add_ids");
        String app_add_set = pageCache.get("app_add_ids");
        String add_set = pageCache.get("biz_add_ids");
        boolean orgNotEmpty = orgNotEmpty();
        boolean buNotEmpty = buNotEmpty();
        if (HRStringUtils.isNotEmpty(sys_add_set) || HRStringUtils.isNotEmpty(app_add_set) || HRStringUtils.isNotEmpty(add_set) || orgNotEmpty || buNotEmpty) {
            return true;
        }
        // 无已分配数据，请检查
        this.getView().showTipNotification(ResManager.loadKDString("无已分配数据，请检查",
                "AdminGroupBatchAuthPlugin_7", "hrmp-hrcs-formplugin", new Object[0]), 2000);
        return false;
    }

    private boolean orgNotEmpty() {
        DynamicObjectCollection orgEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ORG_ENTRY);
        // True as soon as any org-structure row has a non-empty orgrange string.
        return orgEntry.stream().anyMatch(it -> HRStringUtils.isNotEmpty(it.getString("orgrange")));
    }

    private boolean buNotEmpty() {
        DynamicObjectCollection buEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BU_ENTRY);
        // True as soon as any BU row has at least one item in its bucarange multi-select.
        return buEntry.stream().anyMatch(it -> it.getDynamicObjectCollection("bucarange").size() > 0);
    }

    private boolean targetAdminGroupEmpty() {
        // getModelValStr comes from the base class and returns the field as a string.
        return HRStringUtils.isEmpty(getModelValStr("targetadmingroupids"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String property = args.getProperty().getName();
        if (HRStringUtils.equals(FIELD_TARGET_ADMIN_GROUP_IDS, property)) {
            // Only the first ChangeData is read, because this handler treats the field as a
            // single-row value.
            ChangeData changeData = args.getChangeSet()[0];
            String oldValue = (String) changeData.getOldValue();
            String newValue = (String) changeData.getNewValue();
            // Confirmation is asked whenever an existing selection is replaced (old value not
            // empty) or the selection is cleared (new value empty). Only a first selection, with
            // an empty old value and a non-empty new one, is applied directly. The model already
            // holds the new value, so the old one is cached under "oldTargetIds" for a No answer.
            if (!HRStringUtils.isEmpty(oldValue) || !HRStringUtils.isNotEmpty(newValue)) {
                // 更改管理员分组将清空已选的“应用范围”，是否继续。
                this.getView().showConfirm(ResManager.loadKDString("更改管理员分组将清空已选的“应用范围”，是否继续。",
                        "AdminGroupBatchAuthPlugin_6", "hrmp-hrcs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeTarget", this));
                this.getPageCache().put("oldTargetIds", oldValue);
                return;
            }

            // 设置值
            String[] oldTargetIds = newValue.split(";");
            List<Long> targetAdminGroups = Arrays.stream(oldTargetIds).map(Long::parseLong).collect(Collectors.toList());
            setTargetAdminGroupName(targetAdminGroups);
            // 重新加载应用功能树
            adminGroupService.rebuildAppTree();
        } else if (HRStringUtils.equals("targetadmingroup", property)) {
            ChangeData changeData = args.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            // Clearing the name field also clears the ids. That passes through the ids branch
            // above, with an empty new value, and so leads to the confirmation.
            if (HRStringUtils.isEmpty(newValue)) {
                this.getModel().setValue("targetadmingroupids", "");
            }
        } else if (HRStringUtils.equals(property, FIELD_ORG_RANGE)) {
            // Both range flags also set "dataChanged", which save() requires before it writes
            // anything.
            getPageCache().put(ORG_CHANGE, "true");
            getPageCache().put("dataChanged", "true");
        } else if (HRStringUtils.equals(property, FIELD_BUCA_RANGE)) {
            getPageCache().put(BU_CHANGE, "true");
            getPageCache().put("dataChanged", "true");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();

        if (HRStringUtils.equals(callBackId, "changeTarget")) {

            // oldTargetIds was cached by propertyChanged just before the confirmation was shown.
            String oldTargetIdStr = getPageCache().get("oldTargetIds");
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                // 保存现有值，重新加载树结构
                String targetIdStr = getModelValStr(FIELD_TARGET_ADMIN_GROUP_IDS);
                List<Long> ids = Lists.newArrayListWithExpectedSize(0);
                if (HRStringUtils.isNotEmpty(targetIdStr)) {
                    String[] targetIds = targetIdStr.split(";");
                    ids = Arrays.stream(targetIds).map(Long::parseLong).collect(Collectors.toList());
                }
                setTargetAdminGroupName(ids);
                // 重新加载应用功能树
                adminGroupService.rebuildAppTree();
            } else {
                // 回显旧值
                this.getModel().beginInit();
                // No restores the old ids and names between beginInit and endInit. The two fields
                // are then refreshed explicitly with updateView so the page shows the restored
                // values.
                this.getModel().setValue(FIELD_TARGET_ADMIN_GROUP_IDS, oldTargetIdStr);
                if (HRStringUtils.isNotEmpty(oldTargetIdStr)) {
                    String[] targetIds = oldTargetIdStr.split(";");
                    List<Long> ids = Arrays.stream(targetIds).map(Long::parseLong).collect(Collectors.toList());
                    setTargetAdminGroupName(ids);
                }
                this.getModel().endInit();
                this.getView().updateView("targetadmingroup");
                this.getView().updateView(FIELD_TARGET_ADMIN_GROUP_IDS);
            }
        } else if (HRStringUtils.equals(callBackId, "saveConfirm") && evt.getResult().equals(MessageBoxResult.Yes)) {
            // Only a Yes to the save summary writes data and closes the form; Cancel leaves the
            // form open and save() is not called.
            save();
            this.getView().close();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs only after a successful "save" operation. Instead of writing data, it builds a
        // summary of which tabs added something, in a fixed order: function, app, data range,
        // permission file.
        if (HRStringUtils.equals(operateKey, "save") && args.getOperationResult().isSuccess()) {
            // 是否有分配数据
            IPageCache pageCache = this.getPageCache();
            String sys_add_set = pageCache.get("sys_add_ids");
            String app_add_set = pageCache.get("app_add_ids");
            String add_set = pageCache.get("biz_add_ids");
            boolean orgNotEmpty = orgNotEmpty();
            boolean buNotEmpty = buNotEmpty();

            List<String> tabList = Lists.newArrayListWithExpectedSize(4);
            if (HRStringUtils.isNotEmpty(sys_add_set)) {
                // “管理员功能范围”的权限项
                tabList.add(ResManager.loadKDString("“管理员功能范围”的权限项",
                        "AdminGroupBatchAuthPlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
            }
            if (HRStringUtils.isNotEmpty(app_add_set)) {
                // “应用授权范围”的应用
                tabList.add(ResManager.loadKDString("“应用授权范围”的应用",
                        "AdminGroupBatchAuthPlugin_9", "hrmp-hrcs-formplugin", new Object[0]));
            }
            if (orgNotEmpty || buNotEmpty) {
                // “数据授权范围”的数据
                tabList.add(ResManager.loadKDString("“数据授权范围”的数据",
                        "AdminGroupBatchAuthPlugin_10", "hrmp-hrcs-formplugin", new Object[0]));
            }
            if (HRStringUtils.isNotEmpty(add_set)) {
                // “权限档案范围”的组织
                tabList.add(ResManager.loadKDString("“权限档案范围”的组织",
                        "AdminGroupBatchAuthPlugin_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
            // The labels are joined with "、". For example, with function and app additions, the
            // summary names those two tabs in that order.
            String join = String.join("、", tabList);
            // The target count is the number of ";" pieces, for example "101;102;103" gives 3;
            // Optional turns a null value into "".
            int groupNameLength = Optional.ofNullable((String) this.getModel().getValue("targetadmingroupids"))
                    .orElse("").split(";").length;
            // Separators become "、". Text longer than 50 characters is cut to its first 50 plus
            // "...", so a 60-character list shows as 53 characters.
            String groupNames = ((String) this.getModel().getValue("targetadmingroup")).replace(";", "、");
            if (groupNames.length() > 50) {
                groupNames = groupNames.substring(0, 50) + "...";
            }

            String tip = ResManager.loadKDString("本次添加了%1$s，将批量分配给%2$s个目标管理员分组(%3$s)，是否继续？",
                    "AdminGroupBatchAuthPlugin_12", "hrmp-hrcs-formplugin", new Object[]{join, groupNameLength, groupNames});
            // The confirmation's callback id "saveConfirm" leads to confirmCallBack, which calls
            // save() and closes the form.
            this.getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("saveConfirm", this));
        }
    }

    private void initDataAuthRange() {
        // The org-structure entries are prepared first; setOrgRange has guards of its own.
        setOrgRange();
        String str = getPageCache().get(BU_REDRAWN);
        // The BU entry is built when BU_REDRAWN is absent or "true". It is set to "false" at the
        // end, so later calls return here unless "true" is stored again.
        if (str != null && !HRStringUtils.equals("true", str)) {
            return;
        }
        long adminGroupId = getModel().getDataEntity().getLong("parentgroupid.id");
        long level = getModel().getDataEntity().getLong("level");
        Set<Long> funcs;
        // Below level 2, only the BU functions the parent group has in hrcs_admingroupfunc are
        // offered. At level 1 or 2, the set comes from HRBUExtServiceHelper.getVersionView(true).
        if (level > 2L) {
            funcs = this.adminGroupBu(adminGroupId);
        } else {
            funcs = HRBUExtServiceHelper.getVersionView(true);
        }
        List<String> allAssignedHRBuCa;
        // The cache holds a JSON list of BU id strings. When it is absent the list is empty and
        // every row gets class "0".
        if (HRStringUtils.isNotEmpty(getPageCache().get(ALL_ASSIGNED_HR_BUCA))) {
            allAssignedHRBuCa = SerializationUtils.fromJsonString(getPageCache().get(ALL_ASSIGNED_HR_BUCA), List.class);
        } else {
            allAssignedHRBuCa = Lists.newArrayListWithExpectedSize(0);
        }
        this.getModel().beginInit();
        // Old rows are deleted, then one row is made per BU id, with index as the row position.
        // For example, funcs {7, 9} and a list ["9"] give rows (7, "0") and (9, "1"), in the set's
        // iteration order.
        getModel().deleteEntryData(KEY_BU_ENTRY);
        int index = 0;
        for (Long buId : funcs) {
            getModel().createNewEntryRow(KEY_BU_ENTRY);
            getModel().setValue(FIELD_BU_TYPE, buId, index);
            getModel().setValue(FIELD_BU_CLASS, allAssignedHRBuCa.contains(buId.toString()) ? "1" : "0", index);
            index++;
        }
        // The redraw is marked as done, and setDataChanged(false) keeps the rebuilt rows from
        // counting as unsaved edits.
        getPageCache().put(BU_REDRAWN, "false");
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
        this.getView().updateView(KEY_BU_ENTRY);
    }

    private Set<Long> adminGroupBu(long adminGroupId) {
        // Reads the parent group's BU function ids; the set drops duplicates.
        HRBaseServiceHelper funcHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        QFilter filter = new QFilter(FIELD_ADMIN_GROUP + ".id", "=", adminGroupId);
        return funcHelper
                .queryOriginalCollection("bucafunc.id", new QFilter[]{filter})
                .stream()
                .map(it -> it.getLong("bucafunc.id"))
                .collect(Collectors.toSet());
    }

    private void setOrgRange() {
        String str = getPageCache().get(ORG_CHANGE);
        // Once the user has edited an org range, the entries are left as they are so those edits
        // survive.
        if (str != null && HRStringUtils.equals("true", str)) {
            return;
        }

        long adminGroupId = getModel().getDataEntity().getLong("parentgroupid.id");
        long level = getModel().getDataEntity().getLong("level");

        // "parentOrgIds" caches the parent's data range as JSON, keyed by structure id, built only
        // when the key is absent. For example, rows (s1,o1), (s1,o2), (s2,o3) give {s1:[o1,o2],
        // s2:[o3]}.
        String parentOrgIdsStr = getPageCache().get("parentOrgIds");
        Map<Long, List<Long>> parentOrgMap = Maps.newHashMapWithExpectedSize(16);
        if (null == parentOrgIdsStr) {

            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long structId = dynamicObject.getLong(KEY_STRUCT_ID);
                long adminOrgId = dynamicObject.getLong(KEY_ADMINORG_ID);
                // getOrDefault hands back a fresh list for a new structure, so the list is always
                // put back into the map after adding to it.
                List<Long> orgIdList = parentOrgMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIdList.add(adminOrgId);
                parentOrgMap.put(structId, orgIdList);
            }
            getPageCache().put("parentOrgIds", SerializationUtils.toJsonString(parentOrgMap));
        }

        String adminOrgIdsStr = getPageCache().get(PAGECACHE_ORIGIN_ORGDATA);
        // The entries are built once; the flag is stored as the text "true".
        if (!Boolean.TRUE.toString().equals(adminOrgIdsStr)) {
            List<DynamicObject> orgStructList = this.adminGroupService.getOrgStructList();
            // The parent's range is read again here and grouped by structure id, to test which
            // structures it covers.
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
            Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(dynamicObjects)
                    .collect(Collectors.groupingBy(dyn -> dyn.getLong(KEY_STRUCT_ID)));
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ORG_ENTRY);
            this.getModel().beginInit();

            for (DynamicObject dynamicObject : orgStructList) {
                long structId = dynamicObject.getLong("id");
                List<DynamicObject> orgList = orgGroup.get(structId);
                // 非顶层分组只保留上级分组已分配的组织结构
                if (kd.bos.orm.util.CollectionUtils.isEmpty(orgList)) {
                    if (level > 2L) {
                        continue;
                    }
                }

                DynamicObject row = dynamicObjectCollection.addNew();
                row.set(KEY_STRUCT, dynamicObject);
            }

            this.getModel().endInit();
            getPageCache().put(PAGECACHE_ORIGIN_ORGDATA, Boolean.TRUE.toString());
            this.getView().updateView(KEY_ORG_ENTRY);
        }
        // Runs even when nothing was rebuilt, so this call never leaves the model marked as
        // changed.
        this.getModel().setDataChanged(false);
    }

    private void save() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long level = dataEntity.getLong("level");
        List<Long> adminGroupIds = getTargetAdminGroupIds();
        IPageCache pageCache = this.getPageCache();

        // Writes nothing and shows no message unless "dataChanged" is "true".
        if (!HRStringUtils.equals(pageCache.get("dataChanged"), "true")) {
            return;
        }

        // The first transaction covers function permissions and apps. On an exception it is marked
        // for rollback and an error is shown, and the second transaction below still runs.
        try (TXHandle permTxHandle = TX.requiresNew()) {
            try {
                //sys_change  app_change  biz_change
                String sys_change = pageCache.get("sys_change");
                // A non-empty "sys_change" triggers the write; afterwards the cached right-hand
                // root of the function tree is removed.
                if (StringUtils.isNotEmpty(sys_change)) {
                    saveSysPerm(adminGroupIds);
                    pageCache.remove("sysTreeRightRoot");
                }

                String app_change = pageCache.get("app_change");
                if (StringUtils.isNotEmpty(app_change)) {
                    saveApp(adminGroupIds);
                    //重新加载已选应用
                    pageCache.remove("Current_AppData");
                    // The selected-app tree is rebuilt under the virtual group after its cached
                    // data is removed.
                    adminGroupService.buildSelectedAppTree(virtualAdminGroupId, level);
                }
            } catch (Exception saveError) {
                LOGGER.error("管理员权限配置保存失败," + saveError.getMessage(), saveError);
                permTxHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                        "AdminGroupBatchAuthPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }

        // The second, separate transaction covers org ranges, permission-file orgs and BU ranges;
        // the success message is shown when this block completes.
        try (TXHandle dataTxHandle = TX.requiresNew()) {
            try {
                String orgChange = pageCache.get(ORG_CHANGE);
                if (StringUtils.isNotEmpty(orgChange) && orgChange.equals("true")) {
                    saveOrg(adminGroupIds);
                    // Each change flag is removed once written, so a repeated save skips that
                    // part.
                    pageCache.remove(ORG_CHANGE);
                }
                String biz_change = pageCache.get("biz_change");
                if (StringUtils.isNotEmpty(biz_change)) {
                    // 保存权限档案分配
                    saveUnit(adminGroupIds);
                    // The right-hand org tree's caches are dropped and the tree is rebuilt under
                    // the virtual group.
                    pageCache.remove("orgTreeRightRoot");
                    //重新加载已选权限档案
                    pageCache.remove(this.virtualAdminGroupId + "_current_BizDatas");
                    adminGroupService.buildSelectedOrgTree(this.virtualAdminGroupId, "11", level);
                }

                String buRangeChange = pageCache.get(BU_CHANGE);
                if (StringUtils.isNotEmpty(buRangeChange) && buRangeChange.equals("true")) {
                    saveBuRange(adminGroupIds);
                    pageCache.remove(BU_CHANGE);
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "AdminGroupBatchAuthPlugin_5", "hrmp-hrcs-formplugin", new Object[0]), 2000);
            } catch (Exception saveError) {
                LOGGER.error("管理员权限配置保存失败," + saveError.getMessage(), saveError);
                dataTxHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                        "AdminGroupBatchAuthPlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
    }

    private List<Long> getTargetAdminGroupIds() {
        // An empty field gives an empty list, and then every write loop below adds nothing.
        String adminGroupIdStr = this.getModel().getDataEntity().getString(FIELD_TARGET_ADMIN_GROUP_IDS);
        if (HRStringUtils.isEmpty(adminGroupIdStr)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        String[] targetAdminGroupIdArr = adminGroupIdStr.split(";");
        return Arrays.stream(targetAdminGroupIdArr).map(Long::parseLong).collect(Collectors.toList());
    }

    private void saveBuRange(List<Long> adminGroupIds) {
        DynamicObjectCollection buEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(KEY_BU_ENTRY);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        // Loads the existing hrcs_admingroupfunc records of all target groups, including their
        // entry orgs.
        DynamicObject[] dys = serviceHelper.query("admingroup,bucafunc,entryentity.org", new QFilter[]{new QFilter(FIELD_ADMIN_GROUP, "in", adminGroupIds)});
        // Records are keyed "groupId#bucafuncId", for example "101#7". If a key occurs twice, the
        // first record is kept.
        Map<String, DynamicObject> subBuMap = Arrays.stream(dys)
                .collect(Collectors.toMap(it -> it.getString("admingroup.id") + "#" + it.getString("bucafunc.id"), it -> it,
                        (newVal, oldVal) -> newVal));
        DynamicObjectCollection updateDynCol = new DynamicObjectCollection();
        DynamicObjectCollection addDynCol = new DynamicObjectCollection();

        // 目标管理员分组：组织范围>权限档案
        for (DynamicObject row : buEntry) {
            // 权限档案
            String buType = row.getString("butype.id");
            // Rows without a BU type or with an empty range are skipped.
            if (buType == null) {
                continue;
            }
            // The multi-select items keep the org in "fbasedataid"; their ids form the range.
            List<Long> buRange = row.getDynamicObjectCollection("bucarange").stream()
                    .map(it -> it.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(buRange)) {
                continue;
            }
            for (Long adminGroupId : adminGroupIds) {
                String key = adminGroupId + "#" + buType;
                // 追加
                if (subBuMap.containsKey(key)) {
                    DynamicObject dynamicObject = subBuMap.get(key);
                    DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("entryentity");
                    List<Long> existOrgIds = coll.stream().map(it -> it.getLong("org.id"))
                            .collect(Collectors.toList());
                    for (Long orgId : buRange) {
                        if (!existOrgIds.contains(orgId)) {
                            DynamicObject newRow = coll.addNew();
                            newRow.set("org", orgId);
                        }
                    }
                    updateDynCol.add(dynamicObject);
                    continue;
                }

                // 新增
                DynamicObject funcDy = serviceHelper.generateEmptyDynamicObject();
                funcDy.set(FIELD_ADMIN_GROUP, adminGroupId);
                funcDy.set("bucafunc", Long.parseLong(buType));
                DynamicObjectCollection coll = serviceHelper.generateEmptyEntryCollection(funcDy, "entryentity");
                for (Long orgId : buRange) {
                    DynamicObject newRow = coll.addNew();
                    newRow.set("org", orgId);
                }
                funcDy.set("entryentity", coll);
                addDynCol.add(funcDy);
            }
        }
        // Updated and new records are saved as two separate batches.
        serviceHelper.save(updateDynCol.toArray(new DynamicObject[0]));
        serviceHelper.save(addDynCol.toArray(new DynamicObject[0]));
    }

    private void saveOrg(List<Long> adminGroupIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ORG_ENTRY);

        DynamicObjectCollection addDynCol = new DynamicObjectCollection();
        QFilter deleteFilter = null;
        // Each row's orgrange is a ";"-joined id string, for example "3;4". Blank rows are
        // skipped.
        for (DynamicObject dynamicObject : collection) {
            String orgRangeStr = dynamicObject.getString(FIELD_ORG_RANGE);
            if (HRStringUtils.isBlank(orgRangeStr)) {
                continue;
            }
            long structId = dynamicObject.getLong(KEY_STRUCT_ID);
            String[] orgRange = orgRangeStr.split(";");
            List<Long> orgList = Arrays.stream(orgRange).map(Long::parseLong).collect(Collectors.toList());
            // The delete filter is an OR of (structure = s AND adminorg in list) over all rows.
            QFilter curFilter = new QFilter(KEY_STRUCT, "=", structId).and(KEY_ADMINORG, "in", orgList);
            if (null == deleteFilter) {
                deleteFilter = curFilter;
            } else {
                deleteFilter = deleteFilter.or(curFilter);
            }

            // One record is made for each target group and org, so 2 groups and "3;4" give 4
            // records.
            for (Long adminGroupId : adminGroupIds) {
                for (long orgId : orgList) {
                    DynamicObject newOrg = serviceHelper.generateEmptyDynamicObject();
                    newOrg.set(FIELD_ADMIN_GROUP, adminGroupId);
                    newOrg.set(KEY_STRUCT, structId);
                    newOrg.set(KEY_ADMINORG, orgId);
                    addDynCol.add(newOrg);
                }
            }
        }

        // The old records for the same structure/org pairs, limited to the target groups, are
        // deleted first, so the inserts do not duplicate them. The delete runs only if at least
        // one row had a range.
        if (null != deleteFilter) {
            deleteFilter = deleteFilter.and(new QFilter(FIELD_ADMIN_GROUP, "in", adminGroupIds));
            serviceHelper.deleteByFilter(new QFilter[]{deleteFilter});
        }
        serviceHelper.save(addDynCol.toArray(new DynamicObject[0]));
    }

    private void saveUnit(List<Long> targetAdminGroups) {
        IPageCache pageCache = this.getPageCache();
        String add_set = pageCache.get("biz_add_ids");
        if (StringUtils.isNotEmpty(add_set)) {
            // 经过了改动
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrcs_admingroupfile");

            // biz_add_ids holds a JSON set of org id strings. They are parsed to longs for the
            // delete filter and kept as strings for the new records.
            Set<String> addOrgs = SerializationUtils.fromJsonString(add_set, Set.class);
            QFilter adminGroupQfilter = new QFilter(FIELD_ADMIN_GROUP, "in", targetAdminGroups);
            QFilter orgQfilter = new QFilter("org", "in", addOrgs.stream().map(Long::parseLong).collect(Collectors.toList()));
            // 先暴力删除一次
            DeleteServiceHelper.delete("hrcs_admingroupfile", new QFilter[]{adminGroupQfilter, orgQfilter});
            // 再保存
            List<DynamicObject> addList = new ArrayList<>(10);
            // One record is written per target group and org, so 2 groups and 3 orgs give 6.
            for (Long adminGroupId : targetAdminGroups) {
                for (String orgId : addOrgs) {
                    DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                    dynamicObject.set(FIELD_ADMIN_GROUP, adminGroupId);
                    dynamicObject.set("org", orgId);
                    addList.add(dynamicObject);
                }
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
    }

    private void saveSysPerm(List<Long> adminGroupIds) {
        IPageCache pageCache = this.getPageCache();
        String sys_add_set = pageCache.get("sys_add_ids");
        if (StringUtils.isNotEmpty(sys_add_set)) {
            // 经过了改动
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");

            // Each cached entry is "app|entitynum|permitem". The pipe is escaped because split
            // takes a regular expression.
            Set<String> addPerms = SerializationUtils.fromJsonString(sys_add_set, Set.class);
            QFilter adminGroupQfilter = new QFilter("usergroup", "in", adminGroupIds);
            // 先暴力删除一次
            QFilter multiPermItemQfilter = null;
            int count = 0;
            int allCount = 0;
            for (String addPerm : addPerms) {
                String[] info = addPerm.split("\\|");
                QFilter permItemQfilter = new QFilter("app", "=", info[0]);
                permItemQfilter.and(new QFilter("entitynum", "=", info[1]));
                permItemQfilter.and(new QFilter("permitem", "=", info[2]));
                if (multiPermItemQfilter == null) {
                    multiPermItemQfilter = permItemQfilter;
                } else {
                    multiPermItemQfilter.or(permItemQfilter);
                }
                // Deletes run once 500 items have been collected or the last item is reached. For
                // example, 1,200 items give deletes of 500, 500 and 200, each with the filter then
                // reset.
                count++;
                allCount++;
                // 每500个删除一次功能权限。
                if (count < 500 && allCount != addPerms.size()) {
                    continue;
                }
                DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{adminGroupQfilter, multiPermItemQfilter});
                multiPermItemQfilter = null;
                count = 0;
            }

            // 再保存
            List<DynamicObject> addList = new ArrayList<>(10);
            // After the deletes, each target group gets one record for every added permission
            // item.
            for (Long adminGroupId : adminGroupIds) {
                for (String delPerm : addPerms) {
                    String[] info = delPerm.split("\\|");
                    DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                    dynamicObject.set("usergroup", adminGroupId);
                    dynamicObject.set("app", info[0]);
                    dynamicObject.set("entitynum", info[1]);
                    dynamicObject.set("permitem", info[2]);
                    addList.add(dynamicObject);
                }
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
    }

    private void saveApp(List<Long> targetAdminGroups) {
        IPageCache pageCache = this.getPageCache();
        String app_add_set = pageCache.get("app_add_ids");

        if (StringUtils.isNotEmpty(app_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");

            Set<String> addApps = SerializationUtils.fromJsonString(app_add_set, Set.class);
            // The app id is the second "|" segment of each cached entry.
            List<String> appIds = addApps.stream().map(it -> it.split("\\|")[1]).collect(Collectors.toList());
            List<DynamicObject> addList = new ArrayList<>(appIds.size() * targetAdminGroups.size());
            for (Long adminGroupId : targetAdminGroups) {
                for (String app : appIds) {
                    DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                    dynamicObject.set("usergroup", adminGroupId);
                    dynamicObject.set("app", app);
                    addList.add(dynamicObject);
                }
            }
            // The delete and save run only when the list is non-empty, which needs at least one
            // target and one app. Existing rows for the same groups and apps are deleted first so
            // the saved rows do not duplicate them.
            if (addList.size() > 0) {
                DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{new QFilter("usergroup", "in", targetAdminGroups)
                        .and("app", "in", appIds)});
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
    }

}
