/*
 * Drives the edit page for one role: it loads the role from two role entities, fills the
 * function-permission trees and the cached permission data, and opens the page read-only, or
 * editable when it was opened as a copy. The "modify" item runs permission, disabled-role and
 * mutex-lock checks before switching to edit state. "btnsave" validates the number, name, role
 * type and use scope, then hands the save to SaveRoleServiceHelper and notifies users according to
 * what changed in the dimension data. Event handlers share state through the page cache: roleId,
 * copy, validateStatus, tabKey, the roleInfo snapshot, hasModifyPerm and originCreateAdminGrp.
 * Many methods copy the cached roleId into the form's custom params before they read ROLE_ID.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.DimChangeCheckService;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleDataPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 角色编辑界面
 */
@ExcludeFromJacocoGeneratedReport
public class RoleFuntionAssignEdit extends HRDynamicFormBasePlugin implements UploadListener, RowClickEventListener, TabSelectListener, BeforeF7SelectListener, ClickListener {

    // 日志
    private static final Log LOGGER = LogFactory.getLog(RoleFuntionAssignEdit.class);
    // 修改角色信息回调标识
    private static final String HRCS_MODIFYROLEINFO = "hrcs_modifyroleinfo";
    // 角色ID
    private static final String ROLE_ID = "roleId";
    // 字段权限树标识
    private static final String TREE_FIELD = "tree_fieldperm";

    /**
     * The text is loaded on every call, so it follows the current request's language;
     * getNumberCheckResult shows it when the role number is blank.
     */
    private String getRoleNumberEmptyMsg() {
        return ResManager.loadKDString("角色编码不能为空", "RoleModifyEdit_10", "hrmp-hrcs-formplugin");
    }

    /**
     * Loaded per call like the number message; getNameCheckResult shows it when the
     * current-language role name is blank.
     */
    private String getRoleNameEmptyMsg() {
        return ResManager.loadKDString("角色名称不能为空", "RoleModifyEdit_4", "hrmp-hrcs-formplugin");
    }
    // 所有功能树工具类
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    // 角色功能树工具类
    private UserFuncPermTreeUtil userFuncPermTreeUtil = null;
    // 所有功能树组件 TAG: tree_allfunctionperm
    private TreeView allFuncPermTreeView = null;
    // 角色功能权限树 TAG: tree_funcperm
    private TreeView funcPermTreeView = null;
    // 页面缓存工具类
    private PermPageCacheUtil permPageCacheUtil = null;
    // 标识实体
    private static final String ENTITY_PERM_ROLE = "perm_role";
    // 表单验证状态
    private static final String VALIDATE_STATUS = "validateStatus";

    /**
     * Page-cache key set by handlePropertyChange when a property change is cancelled, so that
     * rolePropertyChanged can recognise the write that restores the old value and skip its checks
     * for it.
     */
    private static final String REVERT = "revert";
    /**
     * Page-cache key holding the roleproperty value from before the latest change;
     * handlePropertyChange restores it and rolePropertyChanged compares against it.
     */
    private static final String ROLE_PROPERTY_OLD_VALUE = "propertyOldValue";

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        // 如果自定义参数中没有角色ID，取消打开
        Object roleIdObj = evt.getFormShowParameter().getCustomParams().get(ROLE_ID);
        // Only presence is checked here; cancelling stops the form from opening, so later handlers
        // reading the ROLE_ID custom param begin with a non-null value.
        if (Objects.isNull(roleIdObj)) {
            evt.setCancel(true);
            evt.setCancelMessage(ResManager.loadKDString("角色不存在", "RoleFuntionAssignEdit_15", "hrmp-hrcs-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // This plugin listens to the toolbar, tab switches, F7 selection on four basedata fields
        // and the checkrelate button; the tree add/delete buttons and the search box get their own
        // listeners in addListener during initialize.
        Toolbar buToolBar = this.getControl("toolbarap");
        buToolBar.addItemClickListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        // 角色分组
        BasedataEdit fieldEdit = this.getView().getControl("rolegroup");
        fieldEdit.addBeforeF7SelectListener(this);
        // 创建管理域
        BasedataEdit adminGrpEdit = this.getView().getControl("createadmingrp");
        adminGrpEdit.addBeforeF7SelectListener(this);
        // 关联检查
        Button checkRelate = this.getView().getControl("checkrelate");
        checkRelate.addClickListener(this);
        // 开放域管理组
        BasedataEdit openAdminGrp = this.getView().getControl("admingroup");
        openAdminGrp.addBeforeF7SelectListener(this);
        // 分配域管理组
        BasedataEdit assignAdminGrp = this.getView().getControl("admingroup1");
        assignAdminGrp.addBeforeF7SelectListener(this);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only the hrcs_modifyroleinfo callback is handled; the base info is reloaded with
        // reloadNumberAndName set to true, so number and name are overwritten from the database,
        // and the member count is then redrawn.
        if (HRCS_MODIFYROLEINFO.equals(actionId)) {
            String roleId = RoleServiceHelper.getRoleId(getView());
            // 更新角色基本信息
            updateRoleBaseInfo(roleId, true);
            // 展示角色成员数量
            RoleServiceHelper.showMember(getView());
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        // The controls and helper objects are set up in initialize, so every field below is
        // assigned before any other handler on this instance uses it.
        allFuncPermTreeView = this.getControl("tree_allfunctionperm");
        funcPermTreeView = this.getControl("tree_funcperm");
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, null, null);
        TreeView fieldPermTreeView = this.getControl(TREE_FIELD);
        // The user tree util takes the all-functions tree as its source and writes into both the
        // role function tree and the field permission tree, so adding or removing nodes affects
        // both views.
        userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                new TreeView[]{funcPermTreeView, fieldPermTreeView}, null, null, null, -1L);

        // Wraps this page's cache; assigned functions, dimensions and data-permission models
        // written in one request are read back from it in later ones.
        permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        // addListener uses both tree utils and the cache util, so it has to run after they are
        // built above.
        addListener();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // 获取编辑权限
        if ("modify".equals(itemKey)) {
            if (!SaveRoleServiceHelper.checkUpdatePermission(this.getView())) {
                evt.setCancel(true);
                return;
            }
            // 角色已禁用则不允许修改
            if (checkRoleForBidden()) {
                this.getView().showTipNotification(ResManager.loadKDString("该角色为禁用状态，不允许修改角色", "RoleFuntionAssignEdit_26","hrmp-hrcs-formplugin"));
                evt.setCancel(true);
                return;
            }
            //如果没有权限，则不允许编辑
            if (!checkCanModify()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您没有角色的修改权限","RoleFuntionAssignEdit_25","hrmp-hrcs-formplugin"));
                evt.setCancel(true);
                return;
            }
            // The role's name in the current language serves as the key when checking the "assign"
            // mutex on hrcs_role for a new member assignment.
            DynamicObject roleName = RoleMemberAssignServiceHelper.getRoleName(RoleServiceHelper.getRoleId(getView()));
            ILocaleString nameLocal = roleName.getLocaleString("name");
            String name = nameLocal.getLocaleValue();

            // 判断该角色是否在分配角色成员中，如果在，则不允许修改角色
            boolean roleNewAssignDataLock = RoleMemberAssignServiceHelper
                    .isMutexDataLock(name, "hrcs_role", "assign");

            // Every user-role relation of the role is checked; any single locked relation sets
            // lockFlag, and the loop keeps going after a hit without changing the result.
            boolean lockFlag = false;
            DynamicObject[] dynamicObjects = SaveRoleServiceHelper.queryUserRoleRelate(
                    RoleServiceHelper.getRoleId(getView()));
            for (DynamicObject dynamicObject : dynamicObjects) {
                boolean roleAssignDataLock = RoleMemberAssignServiceHelper
                        .isMutexDataLock(dynamicObject.get("id").toString(), "hrcs_role", "assign");
                if (roleAssignDataLock) {
                    lockFlag = true;
                }
            }
            if (roleNewAssignDataLock || lockFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("该角色正在修改中或者正在分配成员，不允许修改角色",
                        "RoleFuntionAssignEdit_18","hrmp-hrcs-formplugin"));
                evt.setCancel(true);
                return;
            }

            // The lock is requested only after every check above has passed; a false return
            // cancels the click, and the message passed in is the one handleLock uses.
            if (!RoleServiceHelper.handleLock(RoleServiceHelper.getRoleId(getView()), ENTITY_PERM_ROLE,
                    this.getView(), "modify", ResManager.loadKDString("该角色正在修改中或者正在分配成员，不允许修改角色",
                            "RoleFuntionAssignEdit_18","hrmp-hrcs-formplugin"))) {
                evt.setCancel(true);
            }
        } else  if (HRStringUtils.equals(itemKey, "btnsave")) {
            // The copy flag cached by afterCreateNewData, and reset to "0" after a successful
            // save, decides between the copy permission check and the update permission check.
            boolean isCopy = HRStringUtils.equals("1", this.getView().getPageCache().get("copy"));

            // 权限判断
            if (isCopy) {
                if (!SaveRoleServiceHelper.checkCopyPermission(this.getView())) {
                    evt.setCancel(true);
                    return;
                }
            } else {
                if (!SaveRoleServiceHelper.checkUpdatePermission(this.getView())) {
                    evt.setCancel(true);
                    return;
                }
            }
            //如果没有权限，则不允许编辑
            if (!checkCanModify()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("您没有角色的修改权限","RoleFuntionAssignEdit_25","hrmp-hrcs-formplugin"));
                evt.setCancel(true);
                return;
            }
            // 校验角色名称和编码
            boolean numberValidate = true;
            boolean nameValidate = true;
            Pair<Boolean, FieldTip> pair = this.getNumberCheckResult();
            if (!pair.getKey()) {
                numberValidate = false;
                this.getView().showFieldTip(pair.getRight());
            }

            pair = this.getNameCheckResult();
            if (!pair.getKey()) {
                nameValidate = false;
                this.getView().showFieldTip(pair.getRight());
            }

            // needValidateUseScope is written by setViewStatus; when it is "true", a true return
            // from validateCreateAdminGrp cancels the save.
            if (HRStringUtils.equals("true", this.getPageCache().get("needValidateUseScope"))
                    && NewRoleWizardHelper.validateCreateAdminGrp(this.getView())) {
                // 需要验证使用范围
                evt.setCancel(true);
            }

            // Anything other than "1", including a missing value, cancels the save, as does a
            // failed number or name check.
            String validateStatus = this.getPageCache().get(VALIDATE_STATUS);
            // 保存前没有通过校验，则取消保存
            if (!HRStringUtils.equals(validateStatus, "1") || !numberValidate || !nameValidate) {
                evt.setCancel(true);
            }

            // None of the cancel paths above return, so validateBeforeSave still runs and can show
            // its own error message even when the save is already cancelled.
            if (HRStringUtils.equals(itemKey, "btnsave")) {
                if (!validateBeforeSave()) {
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // 创建管理域不可以修改
        if (HRStringUtils.equals(this.getPageCache().get("originCreateAdminGrp"), "1")) {
            return;
        }
        // 如果管理组有数据，则不可以修改
        int openRows = (int) this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                .filter(it -> it.getDynamicObject("admingroup") != null).count();
        int assignRows = (int) this.getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream()
                .filter(it -> it.getDynamicObject("admingroup1") != null).count();
        if (HRStringUtils.equals("deleteentry", operateKey) || HRStringUtils.equals("newentry", operateKey)){
            this.getView().setEnable(openRows<=0,"createadmingrp");
        }
        if (HRStringUtils.equals("deleteassignentry", operateKey) || HRStringUtils.equals("newassignentry", operateKey)){
            this.getView().setEnable(assignRows<=0,"createadmingrp");
        }

    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam("roleId", newRoleId);
        }

        if (HRStringUtils.equals("btnsave", itemKey)) {
            // 保存
            doSaveRole();
            // Runs after doSaveRole, with reloadNumberAndName set to false, so the number and name
            // the user entered stay in the model while the other fields and the roleInfo snapshot
            // are refreshed from the database.
            String roleId = RoleServiceHelper.getRoleId(this.getView());
            // 更新角色基本信息
            updateRoleBaseInfo(roleId, false);
            // 记住之前tab选中状态
            String tabKey = permPageCacheUtil.get("tabKey");
            if (HRStringUtils.isNotEmpty(tabKey)) {
                Tab tabAp = this.getView().getControl("tabap");
                tabAp.activeTab(tabKey);
            }
        } else if (HRStringUtils.equals("modify", itemKey)) {
            // 加锁成功后进入编辑
            if (RoleServiceHelper.handleRoleModifyLock(RoleServiceHelper.getRoleId(this.getView()), ENTITY_PERM_ROLE, this.getView())) {
                // 编辑
                setViewStatus(false);
                this.getModel().setValue("viewstatus", "1");
            }
        } else if (HRStringUtils.equals("btnsave1", itemKey)) {
            // 取消
            setViewStatus(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        String operateKey = source.getKey();
        // Only the checkrelate button is routed here; the tree add and delete buttons have their
        // own listeners registered in addListener.
        if (HRStringUtils.equals(operateKey, "checkrelate")) {
            // 关联检查
            userFuncPermTreeUtil.checkRelatePerms();
        }
    }

    /**
     * 保存角色信息
     */
    @ExcludeFromJacocoGeneratedReport
    private void doSaveRole() {
        // This plugin is passed along with the view; when modifyRole returns false, nothing below
        // runs and the page stays in edit state.
        boolean success = SaveRoleServiceHelper.modifyRole(getView(), this);
        if (success) {
            // 发送通知
            notifyUser();

            // 更新权限缓存
            SaveRoleServiceHelper.updatePermCache(getView());

            // 设置控制控件是否显示
            this.getView().setVisible(Boolean.FALSE, "btnsave");
            this.getView().setVisible(Boolean.TRUE, "modify");

            // 处理数据范围-按照维度分组展现
            Map<String, RoleDataPermModel> dataPermModelMap = RoleDataPermHelper.loadDimData(this.getView(), permPageCacheUtil);
            if (CollectionUtils.isEmpty(dataPermModelMap)) {
                // 根据修改是清空了
                Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
                for (RoleDataPermModel oldModel : dataPermMap.values()) {
                    if (null != oldModel) {
                        oldModel.setDimGroupMap(new HashMap<>());
                    }
                }
                permPageCacheUtil.setDataPerm(dataPermMap);
            }

            // 回到查看状态
            setViewStatus(true);
            // Resetting copy to "0" means later saves on this page use the update permission
            // check, and the number and name checks use the real roleId instead of "0".
            this.getModel().setValue("viewstatus", "0");
            this.getPageCache().put("copy", "0");
            this.getView().setVisible(true, "tabpageap4");
            // The form title is taken from the current-language value of the role name in the
            // model, so a renamed role's title follows the saved name.
            this.getView().setFormTitle(new LocaleString(((OrmLocaleValue) this.getModel().getValue("rolename")).getLocaleValue()));
        }
    }

    /**
     * Switches the page between view state and edit state and recalculates which controls the
     * current user may use, based on the role's create admin group and the user's admin groups.
     */
    private void setViewStatus(Boolean isViewStatus) {
        // 角色信息
        this.getView().setStatus(isViewStatus ? OperationStatus.VIEW : OperationStatus.EDIT);

        this.getModel().setValue("fieldshowsetup", isViewStatus);
        this.getModel().setValue("fieldshowrelated", isViewStatus);

        this.getView().setVisible(!isViewStatus, "btnsave", "btnpanel", "fieldpermbar");
        // 判断当前操作人是否有编辑/复制某一个角色的权限
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Long, String> adminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(currUserId);
        Set<Long> groupIds = adminGroupInfos.keySet();
        Set<String> longNumbers = Sets.newHashSet(adminGroupInfos.values());
        String longNumber = getModel().getDataEntity().getString("createadmingrp.longnumber");
        boolean topAdminGroupModify = HRRolePermHelper.isTopAdminGroupModify(longNumber, longNumbers);
        DynamicObject createAdminGroup = getModel().getDataEntity().getDynamicObject("createadmingrp");
        boolean noCreateAdminGroup = null == createAdminGroup;
        // 0 stands in when there is no create admin group, so masterGroup is true in that case
        // only if the user's group IDs contain 0.
        long createAdminGroupId = noCreateAdminGroup ? 0 : createAdminGroup.getLong("id");
        boolean masterGroup = groupIds.contains(createAdminGroupId);
        //超级管理员与没有创建管理域都不需要验证
        //根据角色id判断是否系统预置角色和上级管理域
        boolean isSystem = HRStringUtils.equals(getPageCache().get("issystem"), "1");
        // Read by beforeItemClick for btnsave: when "true", a true return from
        // NewRoleWizardHelper.validateCreateAdminGrp cancels the save.
        getPageCache().put("needValidateUseScope", String.valueOf(topAdminGroupModify || noCreateAdminGroup || masterGroup));
        // The checks short-circuit, so the database lookups in checkHasModifyPerm run only when
        // the role has a create admin group that the user neither owns nor sits above through
        // masterGroup.
        boolean hasModifyPerm = noCreateAdminGroup || masterGroup ||checkHasModifyPerm(groupIds) || topAdminGroupModify;
        // Modify is shown only in view state, for roles not flagged issystem, and when the user
        // may modify; in edit state it is always hidden.
        this.getView().setVisible(isViewStatus && !isSystem && hasModifyPerm,"modify");
        this.getPageCache().put("hasModifyPerm", hasModifyPerm ? "1" : "0");
        // Returning to view state clears the edit marker that the tree buttons set, which
        // beforeClosed checks before asking whether to discard changes.
        if (isViewStatus) {
            RoleServiceHelper.removeEditStatus(this.getPageCache());
        }
        String viewStatus = isViewStatus ? "1" : "0";
        this.getPageCache().put("viewStatus", viewStatus);
        // 创建管理域
        this.getView().setEnable(!isViewStatus && noCreateAdminGroup, "createadmingrp");

        // The use scope is editable in edit state for the same three conditions that make the
        // use-scope tab visible below.
        this.getView().setEnable(!isViewStatus && (noCreateAdminGroup || masterGroup || topAdminGroupModify), "usescope");

        // 切换‘使用范围’Tab状态
        this.getView().setVisible(noCreateAdminGroup || masterGroup || topAdminGroupModify, "tabpageap5");

        // 加载维度权限部分信息
        NewRoleWizardHelper.showDimEntryCard(this.getView(), false, permPageCacheUtil);
        //加载数据权限容器
        RoleServiceHelper.reloadDataPermContainer(this.getView());
        // 字段权限
        this.getView().setEnable(!isViewStatus, "list_fieldperm");
        // 展示角色成员数量
        RoleServiceHelper.showMember(this.getView());
    }

    /**
     * Returns whether the current user may modify this role, using the same facts as
     * setViewStatus; the cheap in-memory tests come first, so checkHasModifyPerm queries run only
     * when all of them are false.
     */
    private boolean checkCanModify() {
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Long, String> adminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(currUserId);
        Set<Long> groupIds = adminGroupInfos.keySet();
        Set<String> longNumbers = Sets.newHashSet(adminGroupInfos.values());
        String longNumber = getModel().getDataEntity().getString("createadmingrp.longnumber");
        boolean topAdminGroupModify = HRRolePermHelper.isTopAdminGroupModify(longNumber, longNumbers);
        DynamicObject createAdminGroup = getModel().getDataEntity().getDynamicObject("createadmingrp");
        boolean noCreateAdminGroup = null == createAdminGroup;
        long createAdminGroupId = noCreateAdminGroup ? 0 : createAdminGroup.getLong("id");
        boolean masterGroup = groupIds.contains(createAdminGroupId);
        //如果创建管理域为空、创建管理域在当前用户管辖的域、上级管理域包含创建管理域、有可修改的分配域、超管则可以编辑角色
        return noCreateAdminGroup || masterGroup ||  topAdminGroupModify || checkHasModifyPerm(groupIds);
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkHasModifyPerm(Set<Long> groupIds) {
        // Returns true when the role has no create admin group; otherwise three lookups are tried
        // in turn and the first match returns true.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        if (null == createAdminGrp) {
            return true;
        }
        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        // The ROLE_ID custom param is cast to String, so the lookups below compare the id fields
        // with a string value.
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // First check: an open-scope row for this role whose admin group is one of the user's
        // groups.
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        boolean openExists = openServiceHelper.isExists(new QFilter[]{new QFilter("roleid.id", QCP.equals, roleId)
                .and("admingroup", QCP.in, groupIds)});
        if (openExists) {
            return true;
        }

        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hrcs_role");
        // Second check: the role itself has usescope "0" and a create admin group among the user's
        // groups.
        boolean privateExists = roleHelper.isExists(new QFilter[]{
                new QFilter("id", QCP.equals, roleId)
                        .and("usescope", QCP.equals, "0")
                        .and("createadmingrp", QCP.in, groupIds)});
        if (privateExists) {
            return true;
        }

        HRBaseServiceHelper assignHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        // Third check: an assign-scope row in one of the user's groups with ismodifiable "1"; for
        // a user in groups {10, 20} whose only matching row is group 20 with ismodifiable "0", the
        // result is false.
        boolean assignExists = assignHelper.isExists(new QFilter[]{
                new QFilter("roleid.id", QCP.equals, roleId)
                        .and("admingroup", QCP.in, groupIds)
                        .and("ismodifiable", QCP.equals, "1")});
        return assignExists;
    }

    /**
     * 推送通知
     */
    @ExcludeFromJacocoGeneratedReport
    private void notifyUser() {
        //是否复制打开
        boolean isCopy = HRStringUtils.equals("1", this.getView().getPageCache().get("copy"));
        // Saving a copy sends no notification.
        if (isCopy) {
            return;
        }
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // Dimension IDs from every BU/CA entry are flattened into one set; for example original
        // {A:{d1,d2}} and assigned {A:{d1}, B:{d3}} give {d1,d2} and {d1,d3}, whose symmetric
        // difference {d2,d3} is non-empty, so notifyAll is called.
        Set<String> originalDimIds = permPageCacheUtil.getOriginalHrBuCaDim().values()
                .stream().flatMap(it -> it.keySet().stream())
                .collect(Collectors.toSet());
        Set<String> dimIds = permPageCacheUtil.getAssignedHrBuCaDim().values()
                .stream().flatMap(it -> it.keySet().stream())
                .collect(Collectors.toSet());

        // 角色修改前后：维度范围是否有变化
        if (!Sets.symmetricDifference(originalDimIds, dimIds).isEmpty()) {
            LOGGER.info("Dim id is different.");
            PermNotifyService.notifyAll(roleId);
            return;
        }

        LOGGER.info("Dim id is same.");
        // 角色修改前后：维度范围的属性是否有变化
        Map<String, String> roleInfo = SerializationUtils.fromJsonString(this.getPageCache().get("roleInfo"), Map.class);
        String originalRoleIntersection = roleInfo.get("originalRoleIntersection");
        String roleIntersection = (String) this.getModel().getValue("rolecbisintersection");
        // originalRoleIntersection was stored through String.valueOf, so it is always a non-null
        // string and equals() can be called on it directly.
        if (!originalRoleIntersection.equals(roleIntersection)) {
            PermNotifyService.notifyByDataProperty(roleId, "1");
            return;
        }

        LOGGER.info("Dim data property is same.");
        // 角色修改前后：维度范围的数据是否有变化
        int changeResult = DimChangeCheckService.checkDimDiff(this.getView());
        LOGGER.info("Dim data originalRoleIntersection:[{}], changeResult:[{}]", originalRoleIntersection, changeResult);
        if ("1".equals(roleIntersection)) {
            if (changeResult != 0) {
                PermNotifyService.notifyAll(roleId);
            }
        } else {
            if (changeResult != 0) {
                PermNotifyService.notifyByDataProperty(roleId, "0");
            }
        }
    }

    /**
     * 添加监听器
     */
    private void addListener() {
        // Both tree utils attach their own tree listeners first; the buttons and the search box
        // are wired afterwards.
        allFuncPermTreeUtil.initListener();
        userFuncPermTreeUtil.initListener();

        Button btnAddNode = this.getControl("btn_addnode");
        // After a node is added, the steps run in a fixed order: the app and entity cache and the
        // function-permission list are refreshed from the tree before showCloudEntryCard reads the
        // cached list, then the dimension card and the data-permission container are rebuilt and
        // the page is marked as edited.
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                userFuncPermTreeUtil.addFuncPermNode(null);
                cacheAssignedData();
                updateFuncPermData();
                showCloudEntryCard();
                // 还原单一主体Tab状态
                NewRoleWizardHelper.showDimEntryCard(RoleFuntionAssignEdit.this.getView(), true, permPageCacheUtil);
                // 加载数据权限容器
                RoleServiceHelper.reloadDataPermContainer(RoleFuntionAssignEdit.this.getView());
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                // Only the checked nodes of the role function tree are removed; if none are
                // checked, the click does nothing.
                List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(ids)) {
                    return;
                }
                // The field-permission cache is cleared before the nodes are removed, because
                // clearSelectedFieldCache reads cloud children from the node map while it still
                // holds them.
                clearSelectedFieldCache(ids);
                userFuncPermTreeUtil.removeFuncPermNode(permPageCacheUtil, ids);
                cacheAssignedData();
                updateFuncPermData();
                showCloudEntryCard();
                // 还原单一主体Tab状态
                NewRoleWizardHelper.showDimEntryCard(RoleFuntionAssignEdit.this.getView(), true, permPageCacheUtil);
                // 加载数据权限容器
                RoleServiceHelper.reloadDataPermContainer(RoleFuntionAssignEdit.this.getView());
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        Search search = this.getControl("searchap");
        // 左边功能树search
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            if (HRStringUtils.isEmpty(searchText)) {
                refreshAllFuncTreeView();
                permPageCacheUtil.remove("isSearchMode");
                this.getView().updateView("tree_allfunctionperm");
                return;
            }

            permPageCacheUtil.put("isSearchMode", "true");
            List<String> cloudIds = Arrays.asList(HRCloudServiceHelper.getAllHRCloudId().toArray(new String[0]));
            allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, "", cloudIds);
        });

        // Registered last, after the button and search listeners.
        userFuncPermTreeUtil.initTreeViewCtrl(this.getView(), permPageCacheUtil, funcPermTreeView);
    }

    /**
     * Marks the cached field permissions of removed tree nodes as empty; each node id ends in
     * "#type", and the type decides whether one entity, one app, every app under a cloud, or
     * everything is cleared.
     */
    private void clearSelectedFieldCache(List<Map<String, Object>> removeIds) {
        if (CollectionUtils.isEmpty(removeIds)) {
            return;
        }
        String jsonStr = this.getPageCache().get("fieldPermCache");
        if (StringUtils.isEmpty(jsonStr)) {
            return;
        }
        Map<String, UserRoleFieldPermInfo> fieldPermInfoMap =
                FieldPermInfoJsonUtil.fromJsonStr(jsonStr);

        // 先计算，是删除一个实体还是一个应用的实体
        boolean isClearAll = false;
        Set<String> toRemoveApps = Sets.newHashSetWithExpectedSize(16);
        Set<String> toRemoveEntitys = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Object> map : removeIds) {
            String nodeId = (String)map.get("id");
            // The last '#' segment is the node type; for example, "app1#app" gives type "app" and
            // app id "app1".
            String[] nodeIdArr = nodeId.split("#");
            String nodeType = nodeIdArr[nodeIdArr.length - 1];
            // A FIRST node clears every cached field permission, so the loop stops at once.
            if (HRStringUtils.equals(nodeType, "FIRST")) {
                // 删除所有
                isClearAll = true;
                break;
            }
            if (HRStringUtils.equals(nodeType, "cloud")) {
                // For a cloud node, the node map holds its children keyed as "appId#..."; the part
                // before '#' of each key is collected as an app to clear.
                Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
                Map<String, String> subAppMap = nodeMap.get(nodeId);
                for (String appKey : subAppMap.keySet()) {
                    // 删除的是云，将其下的应用添加到删除列表
                    toRemoveApps.add(appKey.split("#")[0]);
                }
                continue;
            }
            if (HRStringUtils.equals(nodeType, "app")) {
                // APP节点，将应用添加到删除列表
                toRemoveApps.add(nodeIdArr[0]);
                continue;
            }
            if (HRStringUtils.equals(nodeType, "entity")) {
                // 实体节点，取'|'与'@'之间的实体编码添加到删除列表
                String entityNumber = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
                toRemoveEntitys.add(entityNumber);
            }
        }

        Set<String> toRemoveFieldPermKeys = Sets.newHashSetWithExpectedSize(16);
        // Field-permission keys are split on '@': segment 0 is compared with the apps and segment
        // 1 with the entities, so "app1@ent1" is cleared if either app1 or ent1 was removed.
        for (Map.Entry<String, UserRoleFieldPermInfo> entry: fieldPermInfoMap.entrySet()) {
            String fieldPermKey = entry.getKey();
            String[] fieldPermKeys = fieldPermKey.split("@");
            if (isClearAll || toRemoveApps.contains(fieldPermKeys[0]) || toRemoveEntitys.contains(fieldPermKeys[1])) {
                toRemoveFieldPermKeys.add(fieldPermKey);
            }
        }

        // The matched entries stay in the map, flagged empty with an empty field list, so the key
        // is still present when the cache is written back.
        for (String removeKey : toRemoveFieldPermKeys) {
            fieldPermInfoMap.get(removeKey).setEmptyFlag(true);
            fieldPermInfoMap.get(removeKey).setFieldPermModelList(Lists.newLinkedList());
        }

        this.getPageCache().put("fieldPermCache",
                SerializationUtils.toJsonString(fieldPermInfoMap));
    }

    /**
     * 展示云分配Tab部分
     */
    private void showCloudEntryCard() {
        // 重新计算每个BU/CA下应该显示哪个云
        Map<String, Map<String, String>> nodeMap = new HashMap<>(userFuncPermTreeUtil.getNodeMap());
        Map<String, Map<String, String>> parentMap = new HashMap<>(userFuncPermTreeUtil.getParentMap());
        NewRoleWizardHelper.addRelatedNodeMap(nodeMap, parentMap, permPageCacheUtil.getFuncPermDataList());
        Map<String, Set<String>> assignedCloudBuCaFunc = HRRoleFunctionPermHelper.reloadAssignedBuCaFunc(nodeMap, parentMap, permPageCacheUtil);
        LOGGER.info("Reload assigned with nodeMap:【{}】 and assignedCloudBuCaFunc: 【{}】.", nodeMap, assignedCloudBuCaFunc);
        RoleServiceHelper.fillCloudEntryCard(this.getView(), assignedCloudBuCaFunc, permPageCacheUtil, parentMap);
        // 更新缓存
        permPageCacheUtil.updateAssignedBuCaFunc(assignedCloudBuCaFunc);
    }

    /**
     * 填充角色、页面相关基本信息
     *
     * @param evt 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject evt) {

        //是否复制打开
        boolean isCopy = HRStringUtils.equals("1",
                (String) this.getView().getFormShowParameter().getCustomParam("copy"));
        // 缓存复制标识
        this.getPageCache().put("copy", (String) this.getView().getFormShowParameter().getCustomParam("copy"));
        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        // 获取登录人所在管理组
        Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
        // The first group returned by the set's iterator is used, or 0 when the user has none; it
        // becomes the default create admin group for a copy and decides which scope rows
        // paintUseScopeTab shows.
        long userAdminGroupId = userAdminGroups.isEmpty() ? 0L : userAdminGroups.iterator().next();
        // 设置当前表单验证状态
        this.getPageCache().put(VALIDATE_STATUS, "1");
        RoleServiceHelper.initRoleTypeMulCombo(this.getView());
        // 获取角色ID
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // 更新角色基本信息
        updateRoleBaseInfo(roleId, true);
        // 初始化树，加载所有权限信息
        refreshAllFuncTreeView();
        // 加载角色权限数据
        loadPermInfo();
        // 缓存已分配的应用与实体
        cacheAssignedData();
        // 加载业务职能
        HrbuCaControlHelper.getBusinessFunction(roleId, this.getView(), true);
        // 记录功能权限相关数据
        updateFuncPermDataForRoleInit();
        // Snapshot of the function permissions right after loading, kept in the cache alongside
        // the working list that later edits replace.
        permPageCacheUtil.setOriginalFuncPermDataList(userFuncPermTreeUtil.getRolePerms());
        // 展示云分配Tab部分
        showCloudEntryCard();
        // 加载维度和数据权限相关信息
        DimensionHelper.loadRoleDimData(this.getView(), roleId, permPageCacheUtil);
        RoleDataPermHelper.loadPermData(this.getView(), permPageCacheUtil);

        // A copy opens directly in edit state with the field tree displayed; otherwise the page
        // opens in view state.
        if (isCopy) {
            // 设置为编辑
            setViewStatus(false);
            // 字段权限显示
            userFuncPermTreeUtil.fieldTreeShowSetUp(this.getView());
        } else {
            // 设置为查看状态
            setViewStatus(true);
        }
        // 改变 使用范围 Tab 状态
        paintUseScopeTab(userAdminGroupId);
        // 判断产品 与 实体
        RoleServiceHelper.setAssignedAppEntity(getAppIds(), userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
        // 系统角色
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        // The issystem flag is read from perm_role for this role id.
        DynamicObject role = helper.queryOne("issystem", roleId);
        boolean isSystem = role.getBoolean("issystem");
        // issystem is written after setViewStatus has already run, so this load hides the buttons
        // directly, and later setViewStatus calls read the cached flag.
        if (!isCopy && isSystem) {
            //不为复制打开并且是系统预置角色,则不允许编辑
            this.getView().setVisible(Boolean.FALSE, "modify", "btnsave");
            this.getPageCache().put("issystem", "1");
        }

        // 复制打开
        if (isCopy) {
            // The localized suffix is appended to the copied role name.
            String copyNameSuffix = ResManager.loadKDString("复制", "RoleFuntionAssignEdit_28", "hrmp-hrcs-formplugin");
            this.getModel().setValue("viewstatus", "1");
            this.getView().setVisible(false, "modify");
            // 保存按钮可见
            this.getView().setVisible(true, "btnsave");
            //可以编辑管理组
            this.getView().setEnable(true, "createadmingrp");
            this.getView().setEnable(true, "rolenumber");
            //角色名称 加上复制字样
            this.getModel().setValue("rolename", this.getModel().getValue("rolename") + copyNameSuffix);
            // 使用范围
            this.getView().setEnable(true, "usescope");
            this.getView().setVisible(true, "tabpageap5");

            //角色编码自动生成与手工输入受编码规则限制
            Pair<Boolean, String> numberPair = this.generateNumber();
            if (HRStringUtils.isNotEmpty(numberPair.getValue())) {
                this.getModel().setValue("rolenumber", numberPair.getValue());
                this.getView().setEnable(numberPair.getKey(), "rolenumber");
            } else {
                // 未设置编码规则，允许填写
                this.getModel().setValue("rolenumber", "");
                this.getView().setEnable(Boolean.TRUE, "number");
            }

            // The copy's create admin group defaults to the user's first admin group; with no
            // group, 0, the field is left as loaded.
            if (0L != userAdminGroupId) {
                this.getModel().setValue("createadmingrp", userAdminGroupId);
            }
            this.getView().setVisible(false, "tabpageap4");
        }
        // Any non-empty notShowModifyButton param hides modify, whatever the view state.
        String notShowModifyButton = (String) this.getView().getFormShowParameter().getCustomParam("notShowModifyButton");
        if (HRStringUtils.isNotEmpty(notShowModifyButton)) {
            this.getView().setVisible(Boolean.FALSE, "modify");
        }
    }

    /**
     * @return 返回值中包含两个元素，分别是是否允许修改，生成的编码
     */
    @ExcludeFromJacocoGeneratedReport
    private Pair<Boolean, String> generateNumber() {
        // An empty perm_role object is passed to the code-rule lookup; a null rule makes the
        // modifiable flag false, and the number comes from CodeRuleServiceHelper.getNumber with
        // that rule.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();
        // 获取编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("perm_role", permRoleDy, null);
        return Pair.of(Optional.ofNullable(codeRule).map(CodeRuleInfo::getIsModifiable).orElse(Boolean.FALSE),
                CodeRuleServiceHelper.getNumber(codeRule, permRoleDy));
    }

    /**
     * 回显使用范围页签的tab
     *
     */
    @ExcludeFromJacocoGeneratedReport
    private void setUseScopeTab() {
        // The tab under tabKey is reactivated, except that tabpageap6 leads to tabpageap5 and
        // tabpageap5 to tabpageap6.
        String tabKey = this.getPageCache().get("tabKey");
        if (HRStringUtils.isNotEmpty(tabKey)) {
            Tab tab = this.getControl("tabap");
            if (HRStringUtils.equals("tabpageap6", tabKey)) {
                tab.activeTab("tabpageap5");
            } else if (HRStringUtils.equals("tabpageap5", tabKey)) {
                tab.activeTab("tabpageap6");
            } else {
                tab.activeTab(tabKey);
            }
        }
    }

    /**
     * 更新功能权限树数据，存入缓存
     *
     */
    private List<Map<String, String>> updateFuncPermData() {
        //所有选中节点
        Map<String, List<Map<String, String>>> allRelatedPerms =
                SerializationUtils.fromJsonString(permPageCacheUtil.get("allRelatedPerms"), Map.class);
        LOGGER.info("Prepare update func perm data. Got selected node map: {}, allRelatedPerms: {}.",
                userFuncPermTreeUtil.getNodeMap(), allRelatedPerms);
        // The tree's current data replaces the cached working list; the callers in this class
        // ignore the returned list.
        List<Map<String, String>> curPermData = userFuncPermTreeUtil.getCurPermDataAll();
        LOGGER.info("Update func perm data: {}.", curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
        return curPermData;
    }

    /**
     * 初始化角色对应权限，存入缓存
     *
     */
    private List<Map<String, String>> updateFuncPermDataForRoleInit() {
        //所有选中节点
        Map<String, List<Map<String, String>>> allRelatedPerms =
                SerializationUtils.fromJsonString(permPageCacheUtil.get("allRelatedPerms"), Map.class);
        LOGGER.info("Prepare update func perm data. Got selected node map: {}, allRelatedPerms: {}.",
                userFuncPermTreeUtil.getNodeMap(), allRelatedPerms);
        // Unlike updateFuncPermData, the working list is taken from the role's permission list in
        // the cache, not from the tree.
        List<Map<String, String>> curPermData = permPageCacheUtil.getRoleFuncPermDataList();
        LOGGER.info("Update func perm data: {}.", curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
        return curPermData;
    }

    /**
     * 查询并已加载的方式展示角色基本信息
     *
     * @param roleId             角色ID
     * @param reloadNumberAndName 是否重新加载并赋值“number”与“name”
     */
    private void updateRoleBaseInfo(String roleId, boolean reloadNumberAndName) {
        // hrcs_role supplies property, isintersection, usescope and createadmingrp; perm_role
        // supplies number, name, type, group, remark, modifier and modify time.
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);

        DynamicObject hrRoleObj = hrRoleHelper.queryOne(roleId);
        DynamicObject bosRole = bosRoleHelper.queryOne(roleId);

        // With reloadNumberAndName false, as after a save, the number and name typed by the user
        // stay in the model.
        if (reloadNumberAndName) {
            this.getModel().setValue("rolenumber", bosRole.getString("number"));
            this.getModel().setValue("rolename", bosRole.get("name"));
        }

        this.getModel().setValue("roletype", bosRole.getString("roletype"));
        DynamicObject group = bosRole.getDynamicObject("group");
        if (group != null) {
            this.getModel().setValue("rolegroup", group.get("id"));
        }
        this.getModel().setValue("roleproperty", hrRoleObj.getString("property"));
        this.getModel().setValue("rolecbisintersection", hrRoleObj.getString("isintersection"));
        this.getModel().setValue("roleremark", bosRole.get("remark"));
        this.getModel().setValue("rolemodifier", bosRole.getDynamicObject("modifier"));
        this.getModel().setValue("rolemodifytime", bosRole.getDate("modifytime"));
        this.getModel().setValue("usescope", hrRoleObj.getString("usescope"));
        // A missing create admin group reads as 0, which stores originCreateAdminGrp "0";
        // adminGroupChanged and useScopeChanged then allow createadmingrp to be edited.
        long createAdminGrpId = hrRoleObj.getLong("createadmingrp.id");
        this.getModel().setValue("createadmingrp", createAdminGrpId);
        // 判断创建管理域是否为空 是否可编辑/复制
        this.getPageCache().put("originCreateAdminGrp", createAdminGrpId > 0 ? "1" : "0");
        if (HRStringUtils.equals(hrRoleObj.getString("property"), "0")) {
            // 定制角色
            this.getView().setVisible(Boolean.FALSE, "rolecbisintersection");
        }

        // 记录角色原始信息
        Map<String, String> roleInfo = new HashMap<>(16);
        // The modifier id and modify time are recorded only when a modifier is set; the time is
        // stored in epoch milliseconds.
        Optional.ofNullable(bosRole.getDynamicObject("modifier")).ifPresent(modifyItem -> {
            roleInfo.put("originalRoleModifier", String.valueOf(modifyItem.getLong("id")));
            roleInfo.put("originalRoleModifyTime", String.valueOf(bosRole.getDate("modifytime").toInstant().toEpochMilli()));
        });
        roleInfo.put("originalRoleNumber", bosRole.getString("number"));
        roleInfo.put("originalRoleName", bosRole.getString("name"));
        roleInfo.put("createadmingrp", String.valueOf(createAdminGrpId));
        roleInfo.put("originalRoleType", bosRole.getString("roletype"));
        roleInfo.put("originalRoleProperty", hrRoleObj.getString("property"));
        roleInfo.put("originalRoleUseScope", hrRoleObj.getString("usescope"));
        roleInfo.put("originalRoleGroup", null == group ? null : group.getString("id"));
        roleInfo.put("originalRoleRemark", bosRole.getString("remark"));
        roleInfo.put("originalRoleIntersection", String.valueOf(hrRoleObj.getString("isintersection")));
        // The JSON snapshot read by notifyUser to compare the intersection flag before and after a
        // save.
        this.getPageCache().put("roleInfo", SerializationUtils.toJsonString(roleInfo));
    }

    private void cacheAssignedData() {
        // An empty app set returns early, so deleting every node leaves the previously cached apps
        // and entities in place.
        Set<String> appIds = getAppIds();
        if (CollectionUtils.isEmpty(appIds)) {
            // 避免全删除场景处理找不到产品与实体
            return;
        }

        permPageCacheUtil.setAssignedAppSet(appIds);
        RoleServiceHelper.setAssignedAppEntity(appIds, userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
    }

    /**
     * 加载一些基础的权限信息
     */
    private void loadPermInfo() {
        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        // 角色ID
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);

        // 根据角色ID加载角色权限数据
        userFuncPermTreeUtil.loadRolePermFromDB(roleId);
    }

    /**
     * 更新角色下所有功能树视图
     */
    private void refreshAllFuncTreeView() {
        // 重新刷新树
        allFuncPermTreeView.deleteAllNodes();
        allFuncPermTreeUtil.initTree(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        // Both display toggles redraw the field tree through the same call.
        switch (fieldKey) {
            // 显示系统预置应用
            case "fieldshowsetup":
                userFuncPermTreeUtil.fieldTreeShowSetUp(this.getView());
                break;
            // 显示相关实体
            case "fieldshowrelated":
                userFuncPermTreeUtil.fieldTreeShowSetUp(this.getView());
                break;
            case "roleproperty":
                // 角色属性
                rolePropertyChanged(evt);
                break;
            case "rolenumber":
                // 角色编码
                handleNumberChanged(evt);
                break;
            case "rolename":
                // 角色名称
                nameChanged(evt);
                break;
            case "usescope":
                // 使用范围属性
                useScopeChanged();
                break;
            // Both fields go to one handler, which checks the property name to tell the open-scope
            // row from the assign-scope row.
            case "admingroup":
            case "admingroup1":
                // 开放域/分配域：管理组
                adminGroupChanged(evt);
                break;
            case "createadmingrp":
                // 创建管理域
                createAdminGroupChanged(evt);
                break;
        }

    }

    private void createAdminGroupChanged(PropertyChangedArgs evt) {
        // A change of create admin group only reactivates the use-scope tab through
        // setUseScopeTab.
        setUseScopeTab();
    }

    /**
     * 处理使用范围切换Tab
     */
    private void useScopeChanged() {
        String useScope = (String) this.getModel().getValue("usescope");
        String tabKey = this.getPageCache().get("tabKey");
        // Setting use scope "0" while tabpageap5 or tabpageap6 is showing switches to tabpageap.
        if (HRStringUtils.equals("0", useScope)
                && (HRStringUtils.equals("tabpageap5", tabKey) || HRStringUtils.equals("tabpageap6", tabKey))) {
            Tab tabAp = this.getView().getControl("tabap");
            tabAp.activeTab("tabpageap");
        }
        // 使用范围-管理组
        String hasModifyPerm = this.getPageCache().get("hasModifyPerm");
        String originCreateAdminGrp = this.getPageCache().get("originCreateAdminGrp");
        // Only when the user may modify and the role was loaded without a create admin group does
        // the field's enabled state follow the filled assign-scope rows.
        if (HRStringUtils.equals(hasModifyPerm, "1") && HRStringUtils.equals(originCreateAdminGrp, "0")) {
            // 创建管理域可编辑时，根据管理组有无值判断
            if (HRStringUtils.equals(hasModifyPerm, "0")) {
                this.getView().setEnable(true, "createadmingrp");
            } else if (HRStringUtils.equals(hasModifyPerm, "1")) {
                // 分配域管理组为空时，创建管理域可编辑
                int assignRows = (int) this.getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream()
                        .filter(it -> it.getDynamicObject("admingroup1") != null).count();
                this.getView().setEnable(assignRows <= 0, "createadmingrp");
            } else {
                // 开放域管理组为空时，创建管理域可编辑
                int openRows = (int) this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                        .filter(it -> it.getDynamicObject("admingroup") != null).count();
                this.getView().setEnable(openRows <= 0, "createadmingrp");
            }
        }
    }

    private void adminGroupChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        // Only the first change in the set is handled; its row index is used for the users fields.
        ChangeData changeData = evt.getChangeSet()[0];
        DynamicObject adminGroup = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // Clearing a row's admin group blanks its user list, and for an assign row also resets
        // ismodifiable to "0".
        if (null == adminGroup) {
            if (HRStringUtils.equals(name, "admingroup")) {
                this.getModel().setValue("users", "", rowIndex);
            } else {
                this.getModel().setValue("users1", "", rowIndex);
                this.getModel().setValue("ismodifiable", "0", rowIndex);
            }
            return;
        }
        long adminGroupId = adminGroup.getLong("id");
        // 只有创建管理域是空 才能修改
        boolean noCreateAdminGrp = HRStringUtils.equals(this.getPageCache().get("originCreateAdminGrp"), "0");
        // 管理组或者分配域如果有值则不可以修改
        int openRows = (int) this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                .filter(it -> it.getDynamicObject("admingroup") != null).count();
        int assignRows = (int) this.getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream()
                .filter(it -> it.getDynamicObject("admingroup1") != null).count();
        if (HRStringUtils.equals(name, "admingroup")) {
            // 管理组
            this.getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
            // 管理组没数据 且原创建管理域为空 才可以修改创建管理域
            this.getView().setEnable(openRows <= 0 && noCreateAdminGrp, "createadmingrp");
        } else {
            // 分配域
            this.getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
            // 分配域没数据 且原创建管理域为空 才可以修改创建管理域
            this.getView().setEnable(assignRows <= 0 && noCreateAdminGrp, "createadmingrp");
        }
    }

    private Set<String> getAppIds() {
        // A set of the distinct appId values in the tree's current data; rows without an appId add
        // null to it.
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermDataAll();
        return dataLists.stream().map(data -> data.get("appId")).collect(Collectors.toSet());
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void pageRelease(EventObject evt) {
        super.pageRelease(evt);
        // Releases the mutex locks held for this view when the page is released.
        MutexHelper.release(this.getView());
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeClosed(BeforeClosedEvent evt) {
        // A non-empty editStatus makes the page ask for confirmation and cancels this close; the
        // session entry for the page id is removed either way.
        String editStatus = this.getPageCache().get("editStatus");
        if (!HRStringUtils.isEmpty(editStatus)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleFuntionAssignEdit_12",
                                    "hrmp-hrcs-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            evt.setCancel(true);
        }

        SessionManager.getCurrent().remove(getView().getPageId());
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        int result = event.getResult().getValue();
        IFormView view = this.getView();
        switch (callBackId) {
            case "continue_close":
                // Yes removes the session entry and closes the client form; No leaves the page
                // open.
                if (MessageBoxResult.Yes.getValue() == result) {
                    SessionManager.getCurrent().remove(getView().getPageId());
                    PermFormCommonUtil.closeClientForm(view);
                }
                break;

            case "doNotSave":
                // Yes clears the cached dimension groups and the data-permission map before
                // saving, then restores the tab stored under tabKey.
                if (MessageBoxResult.Yes.getValue() == result) {
                    //清空维度分组
                    permPageCacheUtil.setDoNotSaveDimGrp();
                    SaveRoleServiceHelper.clearDataPermMap(permPageCacheUtil);
                    //保存角色信息
                    doSaveRole();
                    // 还原之前选中的tab
                    String tabKey = permPageCacheUtil.get("tabKey");
                    if (HRStringUtils.isNotEmpty(tabKey)) {
                        Tab tabAp = this.getView().getControl("tabap");
                        tabAp.activeTab(tabKey);
                    }
                }
                break;
            case "callBackPropertyChange":
                // Used by the role property change confirmation; handlePropertyChange acts only on
                // Cancel.
                handlePropertyChange(result);
                break;
            default:
                break;
        }
    }

    /**
     * 保存之前，验证相关信息
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateBeforeSave() {

        Object value = this.getModel().getValue("roletype");
        // A null role type fails at once with an error notification.
        if (value == null) {
            //“角色类型”字段请至少选中一种
            this.getView().showErrorNotification(ResManager.loadKDString("“角色类型”字段请至少选中一种。",
                    "RoleFuntionAssignEdit_20","hrmp-hrcs-formplugin"));
            return false;
        }
        // The multi-select value is comma-separated and empty segments are ignored; for example
        // ",a,b,c,d,e,f," has 6 non-empty types and fails, while 5 pass.
        String[] types = value.toString().split(",");
        // 判断多选角色类型是否超过5个
        long size = Arrays.stream(types).filter(HRStringUtils::isNotEmpty).count();
        if (size > 5) {
            //“角色类型”长度过长，建议勾选不超过5项。
            this.getView().showErrorNotification(ResManager.loadKDString("“角色类型”长度过长，建议勾选不超过5项。",
                    "RoleFuntionAssignEdit_21","hrmp-hrcs-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Every tab switch stores its key; several methods read it later to restore the tab.
        this.getPageCache().put("tabKey", tabKey);

        // 选择适合 维度条件控制Tab
        if (HRStringUtils.equals("tabpageap2", tabKey)) {
            // 校验所切换Tab的内容是否发生变化
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
            Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim = permPageCacheUtil.getOriginalHrBuCaDim();
            // After the first rebuild, the stored tabHrBuCaDim snapshot replaces the original
            // dimensions as the comparison base, so a second visit without changes does not
            // rebuild again.
            String tabDimJson = this.getPageCache().get("tabHrBuCaDim");
            if (HRStringUtils.isNotEmpty(tabDimJson)) {
                originalHrBuCaDim = SerializationUtils.fromJsonString(tabDimJson, Map.class);
            }
            // The data-permission container is rebuilt only when the assigned dimensions differ
            // from the last snapshot kept for this tab, which is then moved forward.
            MapDifference<String, Map<String, Map<String, Object>>> assignDiff = Maps.difference(assignedHrBuCaDim, originalHrBuCaDim);
            if (!assignDiff.areEqual()) {
                RoleServiceHelper.reloadDataPermContainer(this.getView());
                this.getPageCache().put("tabHrBuCaDim", SerializationUtils.toJsonString(assignedHrBuCaDim));
            }
        }
    }


    /**
     * 画面双击展开使用范围&使用范围有值时回显使用范围Tab
     *
     * @param defaultCreateAdminGroupId 登录用户管理组ID
     */
    private void paintUseScopeTab(long defaultCreateAdminGroupId) {
        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        //使用范围已加载到界面上
        String useScopeLoaded = permPageCacheUtil.get("useScopeLoaded");
        // The scope rows are loaded once per page; the flag is set at the end whatever the use
        // scope is.
        if (!HRStringUtils.isEmpty(useScopeLoaded)) {
            return;
        }
        // 使用范围
        String useScope = (String) this.getModel().getValue("usescope");
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);

        // Use scope "1" reads rows from hrcs_roleassignscope and "2" from hrcs_roleopenscope; any
        // other value loads no rows.
        if (HRStringUtils.equals("1", useScope)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
            DynamicObject[] dynamicObjects = serviceHelper.query("admingroup,ismodifiable", new QFilter[]{
                    new QFilter("roleid", QCP.equals, roleId)
            });
            // Rows are filled between beginInit and endInit, and users1 and ismodifiable are set
            // here directly rather than through adminGroupChanged.
            this.getModel().beginInit();
            // rowIndex counts only the rows created, since rows can be skipped; for scope groups
            // [5, 7] and user default 5, only group 7 is shown, at row 0.
            int rowIndex = -1;
            // 仅当登录用户有管理组且与分配域管理组不同时回显
            for (int index = 0; index < dynamicObjects.length; index++) {
                long adminGroupId = dynamicObjects[index].getLong("admingroup.id");
                // When the user has no admin group (default 0), no rows are shown at all.
                if (defaultCreateAdminGroupId != 0 && defaultCreateAdminGroupId != adminGroupId) {
                    this.getModel().createNewEntryRow("assignentryentity");
                    rowIndex += 1;
                    this.getModel().setValue("admingroup1", adminGroupId, rowIndex);
                    this.getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
                    this.getModel().setValue("ismodifiable", dynamicObjects[index].getString("ismodifiable"), rowIndex);
                }
            }
            this.getView().updateView("assignentryentity");
            this.getModel().endInit();
        } else if (HRStringUtils.equals("2", useScope)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
            DynamicObject[] dynamicObjects = serviceHelper.query("admingroup", new QFilter[]{
                    new QFilter("roleid", QCP.equals, roleId)
            });
            this.getModel().beginInit();
            int rowIndex = -1;
            // 仅当登录用户有管理组且与开放域管理组不同时回显
            for (int index = 0; index < dynamicObjects.length; index++) {
                long adminGroupId = dynamicObjects[index].getLong("admingroup.id");
                if (defaultCreateAdminGroupId != 0 && defaultCreateAdminGroupId != adminGroupId) {
                    this.getModel().createNewEntryRow("entryentity");
                    rowIndex += 1;
                    this.getModel().setValue("admingroup", adminGroupId, rowIndex);
                    this.getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
                }
            }
            this.getView().updateView("entryentity");
            this.getModel().endInit();
        }
        // Set even when no rows were created, so later calls return early.
        permPageCacheUtil.put("useScopeLoaded", "1");
    }

    private void handlePropertyChange(int result) {
        HRPageCache cache =  new HRPageCache(this.getView());

        // Cancel writes the cached old property back and sets REVERT first, so the propertyChanged
        // raised by that write is recognised as the restore.
        if (result == MessageBoxResult.Cancel.getValue()) {
            // 取消时还原角色属性
            String property =  cache.get(ROLE_PROPERTY_OLD_VALUE, String.class);
            cache.put(REVERT, "true");
            this.getModel().setValue("roleproperty", property);
        }
    }


    /**
     * 角色属性切换为定制时，隐藏维度范围交集/并集；切换为其他属性时显示。
     */
    @ExcludeFromJacocoGeneratedReport
    private void rolePropertyChanged(PropertyChangedArgs e) {

        // While editFlag is set, roleproperty changes are ignored. This covers the forced reset
        // to "1" made below.
        Object editFlag = this.getView().getFormShowParameter().getCustomParam("editFlag");
        if (Objects.nonNull(editFlag)) {
            return;
        }

        ChangeData changeData = e.getChangeSet()[0];
        // Both values are turned into strings with toString before they are compared with the
        // cache.
        String oldValueTmp = changeData.getOldValue().toString();
        String newValueTmp = changeData.getNewValue().toString();

        HRPageCache cache =  new HRPageCache(this.getView());
        String oldValue =  cache.get(ROLE_PROPERTY_OLD_VALUE, String.class);
        String revert = cache.get(REVERT, String.class);

        //是否触发重置属性事件
        if (HRStringUtils.equals(newValueTmp, oldValue) && HRStringUtils.isNotEmpty(revert)) {
            cache.remove(ROLE_PROPERTY_OLD_VALUE);
            cache.remove(REVERT);
            return;
        }
        // The value before this change is cached, so a later cancel can restore it.
        cache.put(ROLE_PROPERTY_OLD_VALUE, oldValueTmp);

        // Switching to "0" outside copy mode is refused when any member has customenable "1"; the
        // property is then forced back to "1".
        if (HRStringUtils.equals(newValueTmp, "0")) {
            //是否复制打开
            boolean isCopy = HRStringUtils.equals("1", this.getView().getPageCache().get("copy"));
            if (!isCopy) {
                // 此处强制设定角色ID
                String newRoleId = this.getPageCache().get("roleId");
                if (HRStringUtils.isNotEmpty(newRoleId)) {
                    this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
                }
                // 角色ID
                String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
                // 存在自定义生效的用户时不允许修改角色属性为定制
                List<QFilter> qFilters = Lists
                        .newArrayList(new QFilter("customenable", QCP.equals, "1"));
                int customEnableCount = RoleMemberAssignServiceHelper
                        .getUserCountByRole(roleId, qFilters);
                // For example, a role with 2 such members shows the tip and reverts, while 0 lets
                // the switch go through.
                if (customEnableCount > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("角色存在自定义数据范围的成员数据，不允许修改",
                            "RoleModifyEdit_9", "hrmp-hrcs-formplugin"));
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    formShowParameter.setCustomParam("editFlag", Boolean.FALSE);
                    this.getModel().setValue("roleproperty", "1");
                    formShowParameter.getCustomParams().remove("editFlag");
                    return;
                }
            }
            // Both branches reset rolecbisintersection to "0"; only whether the field is shown
            // differs.
            this.getView().setVisible(Boolean.FALSE, "rolecbisintersection");
            this.getModel().setValue("rolecbisintersection", "0");
        } else {
            this.getView().setVisible(Boolean.TRUE, "rolecbisintersection");
            this.getModel().setValue("rolecbisintersection", "0");
        }
    }

    /**
     * 校验角色名称是否存在
     *
     * @param e 事件条件
     */
    private void nameChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // The current language's name is looked up by localeid in the old collection, and the
        // entry at the same index in the new collection is read.
        String local = RequestContext.get().getLang().name();
        LocaleDynamicObjectCollection oldValuesTmp = (LocaleDynamicObjectCollection) changeData.getOldValue();
        LocaleDynamicObjectCollection newValuesTmp = (LocaleDynamicObjectCollection) changeData.getNewValue();
        String oldValue = null;
        String newValue = null;
        for (int i = 0;i < oldValuesTmp.size();i ++) {
            DynamicObject tempOld = oldValuesTmp.get(i);
            if (HRStringUtils.equals(tempOld.getString("localeid"),local)) {
                DynamicObject tempNew = newValuesTmp.get(i);
                oldValue = tempOld.getString("rolename");
                newValue = tempNew.getString("rolename");
                break;
            }
        }
        // An unchanged current-language name, for example an edit made only in another language,
        // skips trimming and validation.
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }
        // 去除空字符
        this.getModel().setValue("rolename", this.getModel().getValue("rolename").toString().trim());
        handleNameChanged();
    }

    /**
     * 验证角色名称是否存在
     */
    private void handleNameChanged() {
        Pair<Boolean, FieldTip> pair = this.getNameCheckResult();
        // Only a passing check shows its field tip here; on failure, showValidateTip has already
        // shown the message as a notification.
        if (pair.getKey()) {
            this.getView().showFieldTip(pair.getRight());
        }
    }

    private Pair<Boolean, FieldTip> getNameCheckResult() {
        boolean result = true;

        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("rolename");
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        String msg = ResManager.loadKDString("角色名称已存在", "RoleModifyEdit_7", "hrmp-hrcs-formplugin");
        FieldTip tip;
        // A blank current-language name fails and sets VALIDATE_STATUS "0".
        if (HRStringUtils.isEmpty(name.getLocaleValue())) {
            msg = getRoleNameEmptyMsg();
            tip = this.showValidateTip(false, msg, "rolename");
            this.getPageCache().put(VALIDATE_STATUS, "0");
            result = false;
        } else {
            // 是否复制打开
            boolean isCopy = HRStringUtils.equals("1", this.getView().getPageCache().get("copy"));
            // In copy mode the lookup uses "0" instead of the source role's id; a true return from
            // checkNameExist gives the success tip and VALIDATE_STATUS "1".
            if (isCopy) {
                roleId = "0";
            }
            if (RoleServiceHelper.checkNameExist(roleId, name.getLocaleValue())) {
                tip = this.showValidateTip(true, null, "rolename");
                this.getPageCache().put(VALIDATE_STATUS, "1");
            } else {
                tip = this.showValidateTip(false, msg, "rolename");
                this.getPageCache().put(VALIDATE_STATUS, "0");
                result = false;
            }
        }

        return Pair.of(result, tip);
    }

    /**
     * 验证角色编码是否存在
     *
     * @param args 事件条件
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleNumberChanged(PropertyChangedArgs args) {
        Pair<Boolean, FieldTip> pair = this.getNumberCheckResult();
        // Like handleNameChanged, the field tip is shown only when the check passed.
        if (pair.getKey()) {
            this.getView().showFieldTip(pair.getRight());
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private Pair<Boolean, FieldTip> getNumberCheckResult() {
        boolean result = true;

        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        // 角色编码
        String number = (String) this.getModel().getValue("rolenumber");
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // 是否复制打开
        boolean isCopy = HRStringUtils.equals("1", this.getView().getPageCache().get("copy"));
        if (isCopy) {
            roleId = "0";
        }
        String msg = ResManager.loadKDString("角色编码已存在", "RoleModifyEdit_11", "hrmp-hrcs-formplugin");
        FieldTip tip;
        if (HRStringUtils.isEmpty(number)) {
            msg = getRoleNumberEmptyMsg();
            tip = this.showValidateTip(false, msg, "rolenumber");
            this.getPageCache().put(VALIDATE_STATUS, "0");
            result = false;
        } else {
            // Here a true return from checkNumberExist means failure; the tip text is the "already
            // exists" message and VALIDATE_STATUS becomes "0".
            if (RoleServiceHelper.checkNumberExist(roleId, number)) {
                tip = this.showValidateTip(false, msg, "rolenumber");
                this.getPageCache().put(VALIDATE_STATUS, "0");
                result = false;
            } else {
                tip = this.showValidateTip(true, null, "rolenumber");
                this.getPageCache().put(VALIDATE_STATUS, "1");
            }
        }

        return Pair.of(result, tip);

    }

    /**
     * isHide true builds a success tip with no text; false also sets the text and shows it as a
     * notification, so callers that show the returned tip display the message twice.
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
            this.getView().showTipNotification(msg);
        }
        return fieldTip;
    }

    private void getTip(List<FieldTip> list, String msg, String fieldName) {
        FieldTip fieldTip = showValidateTip(false, msg, fieldName);
        list.add(fieldTip);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // The role group F7 is limited to the ids of every hrcs_rolegrp row with a non-null id;
        // the filter is added to the list's existing QFilters.
        if (HRStringUtils.equals(fieldKey, "rolegroup")) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
            QFilter[] filters = new QFilter[]{QFilter.isNotNull("id")};

            DynamicObject[] roleGroups = helper.queryOriginalArray("id", filters);
            List<String> idList = Lists.newArrayListWithExpectedSize(roleGroups.length);
            for (DynamicObject roleGroup: roleGroups) {
                idList.add(roleGroup.getString("id"));
            }

            QFilter idFilter = new QFilter("id", QCP.in, idList);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
            return;
        }

        if (HRStringUtils.equals(fieldKey, "createadmingrp")) {
            // 创建管理域的值只能在本人管理组中选
            Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
            QFilter filter = new QFilter("id", QCP.in, userAdminGroups);
            showParameter.getListFilterParameter().getQFilters().add(filter);
            return;
        }
        if (HRStringUtils.equals("admingroup", fieldKey)) {
            // 开放域管理组
            QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
            // 管理组字段选择条件：选中的集合的管理组不能再选中
            // 查询管理组列表的已选项
            Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("entryentity").stream()
                    .filter(it -> it.getDynamicObject("admingroup") != null)
                    .map(it -> it.getLong("admingroup.id"))
                    .collect(Collectors.toSet());
            // 排除管理组列表中选中的项
            if (selectedIds.size() > 0) {
                filter.and("id", "not in", selectedIds);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        } else if (HRStringUtils.equals("admingroup1", fieldKey)) {
            // The same pattern as the open-scope case, applied to the assign-scope rows and their
            // admingroup1 values.
            QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
            // 管理组字段选择条件：选中的集合的管理组不能再选中
            // 查询分配域间列表的已选项
            Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("assignentryentity")
                    .stream()
                    .filter(it -> it.getDynamicObject("admingroup1") != null)
                    .map(it -> it.getLong("admingroup1.id"))
                    .collect(Collectors.toSet());
            // 排除分配域间列表中选中的项
            if (selectedIds.size() > 0) {
                filter.and("id", "not in", selectedIds);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 判断角色是否已禁用，已禁用的角色不能进入修改模式
     *
     * @return Boolean
     */
    private boolean checkRoleForBidden() {
        // 此处强制设定角色ID
        String newRoleId = this.getPageCache().get("roleId");
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        //角色已经禁用
        return roleHelper.isExists(new QFilter("id", QCP.equals, roleId).and("enable", QCP.equals, "0"));
    }
}
