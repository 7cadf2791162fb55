/*
 * Drives the role member assignment page: it lists the members of one role in the memberentry
 * grid, adds members picked from a permission file list, deletes selected members, and opens a
 * detail page to adjust one member. onGetControl swaps the stock entry grid for
 * RoleAssignMemberEntryGrid and puts it into the layout tree. Adding runs in order:
 * beforeItemClick checks role state, lock and permission; itemClick opens the picker;
 * closedCallBack splits the picks into new and already assigned; and confirmCallBack handles the
 * repeat-assign answer. The roleProperty and viewStatus custom parameters and the validity-time
 * switch decide whether members are saved directly or through a detail page, and which columns
 * show. After each change the grid state is written to the page cache under MEMBERENTRY_STATE.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleAssignMemCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * 角色成员分配
 */
public class RoleMemberAssignNewPlugin extends HRDynamicFormBasePlugin implements IRoleAssignMemCusPlugin {
    /**
     * Grid state is cached under MEMBERENTRY_STATE after a delete, a direct save and the return
     * from the detail page.
     */
    private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignNewPlugin.class);
    private static final String MEMBERENTRY = "memberentry";
    private static final String MEMBERENTRY_STATE = "memberentryState";

    @Override
    public void initialize() {
        super.initialize();
        //实体分录控件添加至自定义控件, 才会调用到组件的afterCreateNewData处理数据
        this.getView().addCustomControls(new String[]{MEMBERENTRY});
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        // Without this listener on the advcontoolbarap toolbar, beforeItemClick and itemClick
        // would not fire for its add and delete buttons.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 自定义控件加载视图, 但是新增单据时, 不会调用到组件的afterCreateNewData处理数据, 此处手动处理
     */
    public void createNewData(BizDataEventArgs args) {
        //给分录添加排序条件
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The returned control is discarded; the call is made only to request the memberentry
        // control, which passes through onGetControl, before binding.
        getView().getControl(MEMBERENTRY);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Reads the validity-time switch; together with roleProperty it sets which optional
        // columns are shown.
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        //根据查看状态控制工具栏可见性
        String viewStatus = (String) this.getView().getFormShowParameter().getCustomParam("viewStatus");
        // Only viewStatus "1" shows the toolbar; null or any other value hides it, so the page is
        // read-only.
        Boolean viewEnable = HRStringUtils.equals("1", viewStatus);
        this.getView().setVisible(viewEnable, new String[]{"advcontoolbarap"});

        this.showMember(enableTime, "1".equals(customEnable));
    }

    /**
     * 重写onGetControl事件, 使用自定义Grid控件: RoleAssignMemberEntryGrid
     * 以复写获取组件的方法, 以判断是否调用了afterCreateNewData事件
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        if (!HRStringUtils.equals(MEMBERENTRY, key)) {
            return;
        }
        // If the control is already the custom grid, a repeated request does not wrap it again.
        if (args.getControl() instanceof RoleAssignMemberEntryGrid) {
            return;
        }
        //替换成自定义Grid控件
        EntryGrid oldEntryGrid = (EntryGrid) args.getControl();

        RoleAssignMemberEntryGrid newEntryGrid = new RoleAssignMemberEntryGrid();
        //属性拷贝
        newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
        newEntryGrid.setKey(oldEntryGrid.getKey());
        newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
        newEntryGrid.setModel(oldEntryGrid.getModel());
        newEntryGrid.setView(oldEntryGrid.getView());
        //替换
        args.setControl(newEntryGrid);
        //获取分录所在的父容器
        Container entryParentAp = (Container) findControl(((Container) this.getView().getRootControl()).getItems(), "advconchildpanelap");
        if (null == entryParentAp) {
            // If the panel is missing, only this request gets the custom grid and the layout tree
            // keeps the old one.
            return;
        }
        //父容器的子组件
        List<Control> subItems = entryParentAp.getItems();
        //获取角色成员的索引
        int index = findControlIndex(subItems, MEMBERENTRY);
        if (index < 0) {
            return;
        }
        // Replacing the entry in the parent's item list keeps later lookups through the layout
        // tree on the same custom grid.
        subItems.set(index, newEntryGrid);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(MEMBERENTRY);
            EntryGrid eg = (EntryGrid) getControl(MEMBERENTRY);
            int[] selectRows = eg.getSelectRows();
            // relationAndCustom：用于保存用户角色关系ID与数据属性
            // permFileIds：待删除成员的权限档案ID
            Map<Long, String> relationAndCustom = Maps.newHashMapWithExpectedSize(selectRows.length);
            Set<Long> permFileIds = Sets.newHashSetWithExpectedSize(selectRows.length);
            //日志参数
            ArrayList<UserRoleAssignParam> permLogParams = Lists.newArrayListWithCapacity(16);
            // Relation ids are taken from every entry row, not only the selected ones, so one
            // query loads the rows needed for the log.
            List<Long> userfRelateIdList = coll.stream().map(memberDy -> memberDy.getLong("userrolerelateid")).collect(Collectors.toList());
            HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
            DynamicObject[] relateDyBeforeArr = USER_ROLE_RE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", userfRelateIdList)});
            // Relation rows are grouped by primary key so each selected member's row can be found
            // by its userrolerelateid.
            Map<Object, List<DynamicObject>> userRelateMap = Arrays.stream(relateDyBeforeArr).collect(Collectors.groupingBy(userRelate -> userRelate.getPkValue()));
            for (int index : selectRows) {
                // A selected index past the end of the entry rows cancels the operation and stops
                // collecting further rows.
                if (coll.size() <= index) {
                    args.setCancel(true);
                    break;
                }
                DynamicObject member = coll.get(index);
                permFileIds.add(member.getLong("permfileid"));
                relationAndCustom.put(member.getLong("userrolerelateid"), member.getString("dataproperty"));
                //日志逻辑
                try {
                    // If the relation row is no longer in the map, get returns null; the exception
                    // is logged and that member gets no delete log entry, but is still deleted.
                    DynamicObject relateDyBefore = userRelateMap.get(member.getLong("userrolerelateid")).get(0);
                    String customenable = relateDyBefore.getString("customenable");
                    // For customenable "1" the builder makes the before-image; otherwise it is
                    // built from the relation row's permission file, validity dates and the
                    // current user.
                    if (HRStringUtils.equals("1", customenable)) {
                        permLogParams.add(RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(this.getRoleId(), member.getLong("userrolerelateid")));
                    } else {
                        long permFileId = relateDyBefore.getLong("permfile.id");
                        Date validStart = relateDyBefore.getDate("validstart");
                        Date validEnd = relateDyBefore.getDate("validend");
                        UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, this.getRoleId(), validStart, validEnd, RequestContext.get().getCurrUserId());
                        beforeParam.setRelateId(member.getLong("userrolerelateid"));
                        permLogParams.add(beforeParam);
                    }
                } catch (Exception exception) {
                    LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
                }
            }
            // The permission file ids and the relation-id to data-property map go to the delete
            // service together; on failure nothing is logged and the operation is cancelled.
            boolean result = RoleMemberAssignSaveService.deleteRoleMember(this.getRoleId(), permFileIds, relationAndCustom);
            if (!result) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleMemberAssignNewPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            //保存删除日志
            try {
                // Each log param is marked as a delete from hrcs_rolememassign, added to one
                // collection with its index i, and the collection is saved in one batch.
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                for (int i = 0; i < permLogParams.size(); i++) {
                    UserRoleAssignParam deleteParam = permLogParams.get(i);
                    deleteParam.setObType("userRoleDelete");
                    deleteParam.setPageSource("hrcs_rolememassign");
                    RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deleteParam, null, i, dynamicObjectCollection);
                }
                PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
            } catch (Exception exception) {
                // A logging failure is only logged and does not undo the delete that already
                // succeeded.
                LOGGER.error("delete rolemember error", exception);
            }
            //记录删除后分录要所处的页, 用于删除后回显到原页
            try {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
                this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
                this.getView().updateView();
            } catch (Exception exception) {
                LOGGER.info("Got error.", exception);
            }
            //调配
        } else if ("donothing_setup".equals(operateKey)) {
            // Adjusting works on the current row of the grid, not on the selection.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERENTRY);
            DynamicObject dy = this.getModel().getEntryRowEntity(MEMBERENTRY, rowIndex);
            FormShowParameter fsp = new FormShowParameter();
            Long userRoleRelateId = dy.getLong("userrolerelateid");
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // If the relation row has been removed meanwhile, the user is told and, through the
            // relatNoExistBackId callback, the page is refreshed instead of opening the detail
            // page.
            if (!relateHelper.isExists(userRoleRelateId)) {
                this.getView().showMessage(ResManager.loadKDString("当前分配记录已取消，将刷新当前页面", "RoleMemberAssignNewPlugin_7",
                        "hrmp-hrcs-formplugin", new Object[0]), MessageTypes.Default, new ConfirmCallBackListener("relatNoExistBackId", this));
                return;
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("roleId", this.getRoleId());
            params.put("roleProperty", this.getView().getFormShowParameter().getCustomParam("roleProperty"));
            params.put("isUpdate", "1");
            params.put("relationId", userRoleRelateId);
            params.put("isforbidden", dy.get("isforbidden"));
            //判断正在调配的人员是不是自己
            Long userId = PermFilesServiceHelper.getUserIdByPermFile(dy.getLong("permfileid"));
            // setupMyself is set only when the member's permission file belongs to the logged-in
            // user.
            if (RequestContext.get().getCurrUserId() == userId) {
                params.put("setupMyself", "true");
            }

            Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
            // The page's own custom params are merged last, so any key they share with params,
            // such as roleId, replaces the value set above.
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_rolememassigndetail");
            // The page id joins role id, relation id, creation time and this page's id with "|",
            // for example "R1|55|<createtime>|P9", so each member of each role gets its own tab
            // page.
            String newPageId = this.getRoleId() + "|" + userRoleRelateId + "|" + dy.get("createtime") + "|" + this.getView().getPageId();
            fsp.setPageId(newPageId);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Closing the detail page comes back to closedCallBack under "assigndetail", which
            // refreshes the columns and caches the grid state.
            fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
            this.getView().showForm(fsp);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();
        // Sent after the adjust action finds its relation row gone; refreshing the view reloads
        // the grid.
        if (StringUtils.equals("relatNoExistBackId", callBackId)) {
            this.getView().updateView();
        } else if (StringUtils.equals("repeatAdd", callBackId) && messageboxclosedevent.getResult().equals(MessageBoxResult.Yes)) {
            //获取个性化配置开关
            String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
            //获取待重复分配的权限档案
            String repeatPermFileIdStr = this.getPageCache().get("repeatPermFileIds");
            // The cached ids are written by closedCallBack just before the repeat confirmation;
            // without them there is nothing to assign.
            if (HRStringUtils.isEmpty(repeatPermFileIdStr)) {
                return;
            }
            List<Long> repeatPermFileIds = SerializationUtils.fromJsonString(repeatPermFileIdStr, List.class);
            boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
            //自由排布或时间区间则打开成员分配页面, 否则直接保存
            if (!"1".equals(customEnable) && !enableTime) {
                this.saveRoleMem(repeatPermFileIds, "userRoleAdd");
            } else {
                this.showMemDetail(repeatPermFileIds, customEnable, enableTime);
            }
            RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin", new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
        }
    }


    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        //校验角色是否为禁用状态
        if (this.checkRoleForBidden()){
            this.getView().showTipNotification(ResManager.loadKDString("该角色为禁用状态，不允许修改角色", "RoleMemberAssignNewPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //校验当前角色是否正在修改中
        if ("add".equals(itemKey)) {
            // Runs the helper's lock handling for the role; closedCallBack calls releaseLock when
            // the picker returns.
            RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());
            boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
            // The lock check and the permission check both run; either one cancels the click, and
            // both notices can show at once.
            if (roleModifyDataLock) {
                this.getView().showTipNotification(ResManager.loadKDString("当前角色在修改中，不允许分配成员", "RoleMemberAssignNewPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            //校验当前操作角色是否具备角色管理“分配”的权限
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "hrcs", "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有角色管理“分配”操作的功能权限。", "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }else if ("delete".equals(itemKey)) {
            //校验当前操作角色是否具备角色管理“分配”的权限
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "hrcs", "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有角色管理“分配”操作的功能权限。", "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // By the time itemClick runs, beforeItemClick has passed its checks; a cancelled click
        // does not reach here.
        if ("add".equals(itemKey)) {
            this.openPermFileF7();
        }

    }

    /**
     * 添加成员
     */
    private void openPermFileF7() {
        ListShowParameter listShowParameter = new ListShowParameter();
        //根据个性化配置区分多选/单选
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        // Multi-select is on only when roleProperty is "0"; with "1" or no value the picker allows
        // a single permission file.
        listShowParameter.setMultiSelect("0".equals(customEnable));
        listShowParameter.setBillFormId("hrcs_userpermfile");
        listShowParameter.setFormId("bos_listf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(ResManager.loadKDString("权限档案", "RoleMemberAssignNewPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "permFileF7"));
        // The picker leaves out the logged-in user's own permission files and those whose user is
        // forbidden.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user", "!=", RequestContext.get().getCurrUserId()));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user.isforbidden", "=", "0"));
        listShowParameter.setCustomParam("roleId", this.getRoleId());

        // 接口加强
        HRPluginProxy<IRoleAssignMemCusPlugin> proxy = new HRPluginProxy<>(this,
                IRoleAssignMemCusPlugin.class, "kd.hr.hrcs.formplugin.web.perm.role.RoleMemberAssignNewPlugin#openPermFileF7", null);
        // Extension plugins may change the list parameters before the org filter and the call to
        // showForm.
        proxy.callAfter(plugin -> {
            plugin.customPermFileF7(listShowParameter);
            return null;
        });
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // For a minimum group level from 0 to 2 the picker opens without an org filter; for -1 or
        // any level above 2, for example 3, it is limited to the org ids returned by
        // getUserPermFile.
        if (level != -1 && level <= 2) {
            this.getView().showForm(listShowParameter);
            return;
        }
        List<Long> userOrg = HRPermServiceHelper.getUserPermFile();
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", userOrg));
        this.getView().showForm(listShowParameter);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    //ClosedCallBack：获取成员后回调刷新表格
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //读取个性化配置开关
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        //获取权限档案回调
        if ("permFileF7".equals(actionId)) {
            // The lock is released on every return from the picker, including a cancel with no
            // data.
            RoleServiceHelper.releaseLock(this.getView());
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            List<Long> permFileIds = Arrays.stream(returnData.getPrimaryKeyValues()).map(it -> (Long) it).collect(Collectors.toList());
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // Finds which of the picked permission files already have a relation to this role.
            QFilter relateFilter = new QFilter("role", "=", this.getRoleId()).and("permfile", "in", returnData.getPrimaryKeyValues());
            DynamicObjectCollection permFileColl = relateHelper.queryOriginalCollection("permfile.id,permfile.org.name,user.name", new QFilter[]{relateFilter});
            // Each existing permission file maps to a label "user name(org name)"; if a file
            // appears twice, the first label is kept.
            Map<Long, String> existPermFiles = permFileColl.stream().collect(Collectors.toMap(it -> it.getLong("permfile.id")
                    , it -> it.getString("user.name") + "(" + it.getString("permfile.org.name") + ")", (newVal, oldVal) -> newVal));
            //用于筛选存在的权限档案，防止多次获取
            List<Long> toAddPermFileIds = Lists.newArrayList(permFileIds.iterator());

            permFileIds.removeIf(existPermFiles::containsKey);
            // With no existing files, the whole selection goes straight to a save or a detail page
            // and no confirmation is asked.
            if (existPermFiles.size() <= 0) {
                //自由排布或时间区间则打开成员分配页面, 否则直接保存
                if (!"1".equals(customEnable) && !enableTime) {
                    this.saveRoleMem(permFileIds, "userRoleAdd");
                } else {
                    this.showMemDetail(permFileIds, customEnable, enableTime);
                }
                RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin", new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
                return;
            }
            if (!ObjectUtils.isEmpty(permFileIds)) {
                // In the direct-save mode the new files are saved now and only the existing ones
                // wait for the confirmation; in detail mode nothing opens yet and the confirmation
                // carries the whole selection.
                if (!"1".equals(customEnable) && !enableTime) {
                    this.saveRoleMem(permFileIds, "userRoleAdd");
                    toAddPermFileIds = Lists.newArrayList(existPermFiles.keySet().iterator());
                }
                RoleService.commonWriteLog4Success(ResManager.loadKDString("确定", "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin", new Object[0]), "hrcs_userpermfile", "15NPDX/GJFOO");
            }
            if (existPermFiles.size() > 0) {
                // Labels are joined with a localized separator, for example "A(Org1)、B(Org2)",
                // into the confirmation text.
                String userStr = existPermFiles.values().stream().collect(Collectors.joining(ResManager.loadKDString("、", "RoleMemberAssignNewPlugin_8", "hrmp-hrcs-formplugin", new Object[0])));
                this.getView().showConfirm(ResManager.loadKDString("%s已分配过当前角色，是否继续分配？", "RoleMemberAssignNewPlugin_9", "hrmp-hrcs-formplugin", new Object[]{userStr}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repeatAdd", this));
                // The ids are cached for confirmCallBack, which reads them under repeatAdd when
                // the user answers Yes.
                this.getPageCache().put("repeatPermFileIds", SerializationUtils.toJsonString(toAddPermFileIds));
            }
        } else if ("assigndetail".equals(actionId)) {
            //调配
            showMember(enableTime, "1".equals(customEnable));
            //记录调配分录后所处的页, 用于调配后回显到原页
            try {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
                this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
                this.getView().updateView();
            } catch (Exception exception) {
                LOGGER.info("Got error.", exception);
            }
        }


    }

    /**
     * 保存权限档案与选择的角色关联关系
     * @param permFileIds   选择的权限档案
     * @param operationType 操作类型, 如添加: userRoleAdd
     */
    private void saveRoleMem(List<Long> permFileIds, String operationType) {
        Date date = new Date();
        // Members saved here are valid from now for 36 months; a save at the start of a month ends
        // on the same day three years later, as computed by PermRoleUtil.
        Date endDate = PermRoleUtil.dateIncreaseByMonth(date, 36);
        RoleMemberAssignSaveService.saveRoleMember(PermRoleUtil.convertArray(Long.class, permFileIds.toArray()), this.getRoleId()
                , date, endDate, operationType
                , Long.valueOf(0), "hrcs_rolememassign");
        // This path runs only when both validity time and roleProperty "1" are off, so both
        // optional column groups are hidden.
        this.showMember(false, false);
        //记录增加分录之后的页面状态
        try {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
            this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
            this.getView().updateView();
        } catch (Exception exception) {
            LOGGER.info("Got error.", exception);
        }
    }

    /**
     * 要配置时则打开配置页面
     *
     * @param permFileIds  选择的权限档案
     * @param customEnable 角色属性, "1"表示启用自由排布
     * @param enableTimme  是否启用时间区间
     */
    @ExcludeFromJacocoGeneratedReport
    private void showMemDetail(List<Long> permFileIds, final String customEnable, final boolean enableTimme) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("roleId", this.getRoleId());
        params.put("roleProperty", customEnable);
        params.put("permFileIds", permFileIds);
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
        params.putAll(originalCustParams);
        fsp.setCustomParams(params);
        //不启用自由排布且启用时间区间
        if (!"1".equals(customEnable) && enableTimme) {
            fsp.setFormId("hrcs_batchsetvalidity");
        } else {
            fsp.setFormId("hrcs_rolememassigndetail");
        }
        // The selected ids, role id and roleProperty reach the page only through the custom
        // params; merged page params override equal keys.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * 配置角色成员分录相关列的可见性
     *
     * @param enableTime 是否启用时间区间
     * @param custom     是否启用自由排布
     */
    private void showMember(final boolean enableTime, final boolean custom) {
        String roleId = this.getRoleId();
        // An empty role id leaves the column visibility as it is.
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        if (!enableTime) {
            //隐藏生效日期失效日期列
            this.getView().setVisible(Boolean.FALSE, new String[]{"validstart", "validend"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"validstart", "validend"});
        }
        if (!custom) {
            //隐藏数据属性列
            this.getView().setVisible(Boolean.FALSE, new String[]{"dataproperty"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"dataproperty"});
        }
        LOGGER.info("End show role member.");
    }


    /**
     * 获取角色ID
     */
    private String getRoleId() {
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        // When the roleId custom parameter is missing or empty, a fixed id string is returned in
        // its place.
        return HRStringUtils.isEmpty(roleId) ? "1=UYGP=CQ7+O" : roleId;
    }

    /**
     * 检查角色为禁用状态：不能修改
     */
    private boolean checkRoleForBidden(){
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // True only when a perm_role row with this id has enable "0"; a missing role counts as not
        // disabled.
        return roleHelper.isExists(new QFilter("id","=",roleId)
                .and("enable","=","0"));
    }

    /**
     * 根据组件key查询系统组件
     */
    public static Control findControl(List<Control> controls, final String key) {
        // Depth first: a control's own key is checked before its children, and the first match in
        // list order is returned, or null if none.
        for (final Control control : controls) {
            String target = control.getKey();

            if (StringUtils.equals(target, key)) {
                return control;
            }

            if (control instanceof Container) {
                Container container = (Container) control;
                Control subResult = findControl(container.getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }

    /**
     * 根据key,查询组件对应的索引
     */
    public static int findControlIndex(List<Control> controls, final String key) {
        int index = -1;

        // Only the direct items of the given list are checked, not nested containers; the first
        // match wins and -1 means not found.
        for (int i = 0; i < controls.size(); i++) {
            Control control = controls.get(i);

            String target = control.getKey();

            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }

        }

        return index;
    }

}
