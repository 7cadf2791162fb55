/*
 * Drives a dialog that shows one user's permission file and the grid of roles assigned to it, and
 * lets the operator add, remove and configure those role assignments. The file shown includes the
 * user's picture, name, number and disabled flag, plus group, HR business unit and main
 * department. beforeBindData loads the file by the permfileId custom parameter and fills the grid
 * from stored user-role relations, and refresh clears and refills the grid after a change. Adding
 * goes from the assign operation to a role selector, then closedCallBack, an optional
 * repeat-assignment confirmation and saveUserRole, which either saves directly or opens a detail
 * form. Deletion and per-row setup go through beforeDoOperation, and the page cache carries the
 * disabled flag and a pending role id between these events.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IMemAssignRoleCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * 分配角色-HR解决方案
 */

public class HRUserAssignRolePlugin extends HRDynamicFormBasePlugin implements IMemAssignRoleCusPlugin {

    /**
     * Used only by delRoleData, when building or saving deletion log entries throws.
     */
    private static final Log LOGGER = LogFactory.getLog(HRUserAssignRolePlugin.class);
    /**
     * Key of the role grid entry; the same key also names the EntryGrid control used for row
     * selection and hyperlinks.
     */
    private static final String ROLE_LIST_ENTRY = "rolelist";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The permission file id comes from the form's custom parameters, and the file record
        // supplies every header value below through its user and org paths.
        Long permFileId = getPermFileId();
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        this.getModel().setValue("picturefield", permFile.get("user.picturefield"));
        Label lblName = this.getView().getControl("lblname");
        lblName.setText(permFile.getString("user.name"));
        Label lblNumber = this.getView().getControl("lblnumber");
        lblNumber.setText(permFile.getString("user.number"));
        Label isforbidden = this.getView().getControl("isforbidden");
        boolean isForbidden = permFile.getBoolean("user.isforbidden");
        // Cached as the text "true" or "false" so that beforeDoOperation can block the assign
        // operation without reloading the file.
        this.getPageCache().put("isForbidden", String.valueOf(isForbidden));
        isforbidden.setText(
                isForbidden ? ResManager.loadKDString("是", "HRUserAssignRolePlugin_1", "hrmp-hrcs-formplugin")
                        : ResManager.loadKDString("否", "HRUserAssignRolePlugin_4", "hrmp-hrcs-formplugin"));
        // 非授权组织用户不必显示
        DynamicObject group = RoleMemberAssignServiceHelper.getGrpByPermFile(permFileId);
        // A file with no group belongs to no authorised organisation, so the group field and its
        // label are hidden rather than left blank.
        if (Objects.nonNull(group)) {
            this.getModel().setValue("permfilegrp", group.getLong("permfilegrp.id"));
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexgroup", "labelap2");
        }
        this.getModel().setValue("hrbu", permFile.get("org.id"));
        this.getModel().setValue("maindep",
                RoleMemberAssignServiceHelper.getMainDepIdByUser(permFile.getLong("user.id")));
        // Filled before the view binds, so the rows appear on first display.
        fillRoleList();

        // Called here only for its notification: a disabled user or an invalid file gets a tip on
        // opening, and the boolean result is ignored.
        checkRoleForBidden();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering on the toolbar is what routes its button clicks to beforeItemClick.
        Toolbar roletoolbar = (Toolbar) this.getView().getControl("roletoolbar");
        roletoolbar.addItemClickListener(this);
        EntryGrid roleList = (EntryGrid) this.getControl(ROLE_LIST_ENTRY);
        // Hyperlinks in the grid's roleid column open the role form through the handler built by
        // getHyperClickListener.
        roleList.addHyperClickListener(getHyperClickListener());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the add and delete buttons are gated. The disabled check runs first, so a disabled
        // user sees that tip rather than a permission error.
        if ("baradd".equals(itemKey) || "bardel".equals(itemKey)) {
            if (checkRoleForBidden()) {
                evt.setCancel(true);
                return;
            }

            // Checks the current operator, not the user shown in the form, for the assign right on
            // the permission file query form; without it the click is cancelled.
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "hrcs", "hrcs_permfilequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“用户权限档案”的“分配”权限，请联系管理员。",
                        "HRUserAssignRolePlugin_9", "hrmp-hrcs-formplugin"));
                evt.setCancel(true);
            }
        }

    }

    /**
     * 禁用校验
     *
     * @return 用户禁用或权限档案失效时为 true
     */
    private boolean checkRoleForBidden() {
        // Reloads the file on every call instead of reading the cached flag, so it also sees
        // permfileenable, where "0" marks a file that is no longer in force.
        Long permFileId = getPermFileId();
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        if (permFile.getBoolean("user.isforbidden")
                || HRStringUtils.equals(permFile.getString("permfileenable"), "0")) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户为禁用状态或权限档案为失效状态，不允许分配角色", "RoleFuntionAssignEdit_27",
                    "hrmp-hrcs-formplugin"));
            return true;
        }
        return false;
    }

    private HyperLinkClickListener getHyperClickListener() {
        return (event) -> {
            String key = event.getFieldName();
            int rowIndex = event.getRowIndex();
            DynamicObject row = this.getModel().getEntryRowEntity(ROLE_LIST_ENTRY, rowIndex);
            // Clicks on any column other than roleid are ignored.
            if (key.equals("roleid")) {
                String roleId = row.getString("bosrole.id");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_modifyrole");
                Map<String, Object> params = new HashMap<>(16);
                params.put("roleId", roleId);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
                DynamicObject role = serviceHelper.queryOne(roleId);
                // The page id joins the file id, role id and this page's id, e.g. "100|200|abc".
                // The session stores it when the tab opens, so a later click on the same role only
                // activates that tab instead of opening a second one.
                String newPageId = getPermFileId() + "|" + roleId + "|" + this.getView().getPageId();
                String pageId = SessionManager.getCurrent().get(newPageId);
                if (HRStringUtils.isNotEmpty(pageId)) { // 单据已打开，激活已有单据
                    IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
                    service.addAction("activate", newPageId);
                } else {// 单据未被打开
                    showParameter.setCaption(role.getString("name"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParams(params);
                    showParameter.setPageId(newPageId);
                    SessionManager.getCurrent().put(newPageId, newPageId);
                    this.getView().showForm(showParameter);
                }
            }
        };

    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Read from the page cache filled in beforeBindData; the setup branch also hands it on to
        // the detail form.
        String isForbidden = this.getPageCache().get("isForbidden");
        switch (operateKey) {
            //分配:选择角色F7
            case "assign":
                // Shows a tip and returns without cancelling the operation.
                if (HRStringUtils.equals(isForbidden, "true")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，不允许分配角色",
                            "HRUserAssignRolePlugin_8", "hrmp-hrcs-formplugin"));
                    return;
                }
                // Neither permfileId nor roleId is put into params, so showAssignForm finds an
                // empty role id, skips its existence check and opens the role selector directly.
                Map<String, Object> params = new HashMap<>(16);
                params.put("option", "newrole");
                showAssignForm(params);
                break;
            //删除
            case "deleteentry":
                // With no row checked, ifNoOneSelected shows a tip and the deletion is cancelled.
                if (ifNoOneSelected()) {
                    args.setCancel(true);
                    return;
                }
                boolean result = delRoleData();
                // A false result from the delete service cancels the operation and shows a failure
                // notice.
                if (!result) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("删除失败！", "HRUserAssignRolePlugin_0", "hrmp-hrcs-formplugin"));
                }
                break;
            //设置
            case "donothing_setup":
                // Acts on the grid's current row, not on the checked rows.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ROLE_LIST_ENTRY);
                DynamicObject row = this.getModel().getEntryRowEntity(ROLE_LIST_ENTRY, rowIndex);
                String roleId = row.getString("bosrole.id");

                // The relation id stored in the row is checked against the database, because the
                // assignment may have been cancelled elsewhere. If it is gone, the message's
                // callback reloads the whole view in confirmCallBack.
                Long userRoleRelateId = Long.valueOf(row.getString("userrolerelateid"));
                HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                if (!relateHelper.isExists(userRoleRelateId)) {
                    this.getView().showMessage(ResManager.loadKDString("当前分配记录已取消，将刷新当前页面",
                            "RoleMemberAssignNewPlugin_7", "hrmp-hrcs-formplugin"), MessageTypes.Default,
                            new ConfirmCallBackListener("relatNoExistBackId", this));
                    return;
                }
                //是否启用失效日期
                boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
                // The property of the HR role decides how the detail form treats the assignment.
                String property = row.getString("hrrole.property");

                // Starts from this form's own custom parameters, so permfileId and anything else
                // passed in reach the detail form, then adds the row's values; isUpdate "1" marks
                // the editing of an existing assignment.
                Map<String, Object> paramMap = new HashMap<>(16);
                Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
                paramMap.putAll(originalCustParams);
                paramMap.put("permfileId", getPermFileId());
                paramMap.put("property", property);
                paramMap.put("isUpdate", "1");
                paramMap.put("enableTime", enableTime);
                paramMap.put("roleId", roleId);
                paramMap.put("isforbidden", isForbidden);
                paramMap.put("userRoleRelateId", userRoleRelateId);

                FormShowParameter fsp = new FormShowParameter();
                // Adding createtime to the page id gives separate tabs to two assignments of the
                // same role created at different times.
                String newPageId = getPermFileId() + "|" + roleId + "|" + row.get("createtime") + "|"
                        + this.getView().getPageId();
                fsp.setPageId(newPageId);
                // Closing the detail form reaches closedCallBack, which refreshes the grid.
                fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_userassignroledetail"));
                fsp.setCustomParams(paramMap);
                fsp.setFormId("hrcs_userassignroledetail");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }

    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // Two callbacks arrive here: relatNoExistBackId from the setup check, which reloads the
        // view, and repeatAdd from closedCallBack, which goes on only when the answer is Yes.
        String callBackId = messageboxclosedevent.getCallBackId();
        if (StringUtils.equals("relatNoExistBackId", callBackId)) {
            this.getView().updateView();
        } else if (StringUtils.equals("repeatAdd", callBackId)
                && messageboxclosedevent.getResult().equals(MessageBoxResult.Yes)) {
            // The role id was cached when the repeat confirmation was shown; an empty value means
            // no role is pending, so nothing is saved or logged.
            String roleId = this.getPageCache().get("repeatRoleId");
            if (HRStringUtils.isEmpty(roleId)) {
                return;
            }

            saveUserRole(roleId);

            // Writes the same success operation log that the non-repeat path writes in
            // closedCallBack.
            RoleService.commonWriteLog4Success(
                    ResManager.loadKDString("确定", "HRUserAssignRolePlugin_10", "hrmp-hrcs-formplugin"),
                    "hrcs_rolelist", "15NPDX/GJFOO");
        }

    }

    /**
     * 删除选中的角色分配
     *
     * @return 是否删除成功
     */
    private boolean delRoleData() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ROLE_LIST_ENTRY);
        EntryGrid eg = (EntryGrid) this.getControl(ROLE_LIST_ENTRY);
        int[] selectedRowsIndex = eg.getSelectRows();
        // roleSet drops repeated role ids, while the map keeps one entry per relation id, with the
        // customenable value taken from the grid row.
        Set<String> roleSet = Sets.newHashSetWithExpectedSize(selectedRowsIndex.length);
        Map<Long, String> userRoleRelateIdCustMap = Maps.newHashMapWithExpectedSize(selectedRowsIndex.length);
        ArrayList<UserRoleAssignParam> permLogParams = Lists.newArrayListWithCapacity(16);

        // Relation records for every grid row, not only the checked ones, are loaded in one query
        // and grouped by primary key, so each checked row can look up its state before deletion
        // without a query of its own.
        List<Long> userfRelateIdList = coll.stream()
                .map(memberDy -> memberDy.getLong("userrolerelateid"))
                .collect(Collectors.toList());
        HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] relateDyBeforeArr = USER_ROLE_RE_HELPER
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", userfRelateIdList)});
        Map<Object, List<DynamicObject>> userRelateMap = Arrays.stream(relateDyBeforeArr)
                .collect(Collectors.groupingBy(userRelate -> userRelate.getPkValue()));

        for (int index : selectedRowsIndex) {
            DynamicObject member = coll.get(index);
            roleSet.add(member.getString("bosrole.id"));
            userRoleRelateIdCustMap.put(member.getLong("userrolerelateid"),
                    member.getString("customenable"));

            // If no relation record matches the row, get returns null and get(0) throws. The catch
            // only logs it, so that row gets no log entry, but its role still goes to the delete
            // below.
            try {
                // 删除的角色分配单日志组装
                DynamicObject relateDyBefore = userRelateMap
                        .get(member.getLong("userrolerelateid")).get(0);
                String customenable = relateDyBefore.getString("customenable");
                // customenable "1" builds the log entry through the builder from role and relation
                // id. Any other value builds it from the stored file id and validity window,
                // marked as not custom, with the current operator.
                if (HRStringUtils.equals("1", customenable)) {
                    permLogParams.add(RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(
                            member.getString("bosrole.id"),
                            member.getLong("userrolerelateid")));
                } else {
                    long permFileId = relateDyBefore.getLong("permfile.id");
                    Date validStart = relateDyBefore.getDate("validstart");
                    Date validEnd = relateDyBefore.getDate("validend");

                    UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId,
                            member.getString("bosrole.id"), validStart, validEnd,
                            RequestContext.get().getCurrUserId());
                    beforeParam.setCustomData(false);
                    permLogParams.add(beforeParam);
                }
            } catch (Exception exception) {
                LOGGER.error("kd.hr.hrcs.formplugin.web.perm.permfile.HRUserAssignRolePlugin.delRoleData error",
                        exception);
            }

        }

        // The delete runs before the log is built, so a logging failure cannot block or undo it;
        // only the service result decides the return value.
        boolean result = RoleMemberAssignSaveService.deleteMemberRole(roleSet.toArray(new String[0]), getPermFileId(),
                userRoleRelateIdCustMap);

        //先在插件里组装日志参数，再将日志参数转为动态对象，再保存
        try {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            // Each entry is tagged as a user-role delete from this page and added to one
            // collection under its index, which is then saved in a single call.
            for (int i = 0; i < permLogParams.size(); i++) {
                UserRoleAssignParam deleteParam = permLogParams.get(i);
                deleteParam.setObType("userRoleDelete");
                deleteParam.setPageSource("hrcs_userassignrole");
                RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete",
                        deleteParam, null, i, dynamicObjectCollection);
            }
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        } catch (Exception exception) {
            LOGGER.error("delRoleData error", exception);
        }

        return result;
    }

    private void doSaveRoleOrSkip(String roleId, String property) {
        // A null role id does nothing.
        if (Objects.isNull(roleId)) {
            return;
        }
        // 个性化二开
        if ("1".equals(property)) {
            // Property "1" opens the edit form in a new tab, and its close refreshes the grid; any
            // other value saves at once with the default window.
            showDynamicForm("hrcs_userassignrole4edit", null,
                    new CloseCallBack(this, "hrcs_userassignrole4edit"), ShowType.MainNewTabPage);
        } else {
            // 标准逻辑
            Date validStart = new Date();
            // The window starts now and runs 36 months, so an assignment made today ends three
            // years later.
            Date validEnd = PermRoleUtil.dateIncreaseByMonth(validStart, 36);
            RoleMemberAssignSaveService.saveUserRole(new String[]{roleId}, getPermFileId(), validStart, validEnd,
                    "userRoleAdd", 0L, "hrcs_userassignrole");
        }

    }

    private void refresh() {
        // Rows are cleared first because fillRoleList leaves the grid untouched when no relations
        // remain, so the last deleted role would otherwise stay visible.
        this.getModel().deleteEntryData(ROLE_LIST_ENTRY);
        fillRoleList();
    }

    private void showAssignForm(Map<String, Object> params) {
        Long permfileId = (Long) params.get("permfileId");
        Object roleIdInParam = params.get("roleId");
        String roleId = Objects.nonNull(roleIdInParam) ? roleIdInParam.toString() : "";
        // With a role id given, a role no longer assigned to the file shows a data-deleted error,
        // refreshes the grid and stops. With none, the selector opens at once.
        if (HRStringUtils.isNotEmpty(roleId) && !RoleServiceHelper.checkRoleMemberExist(permfileId, roleId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("数据已被删除！", "HRUserAssignRolePlugin_2", "hrmp-hrcs-formplugin"));
            refresh();
            return;
        }
        showRoleF7();
    }

    private void showRoleF7() {
        String entityName = "hrcs_rolelist";
        // Opens a modal single-select list of roles, limited to enabled roles that the current
        // operator may view, and passes the file id along.
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(false);

        Set<String> roleIds = HRRolePermHelper.queryViewableRoles(RequestContext.get().getCurrUserId());
        fsp.getListFilterParameter().setFilter(
                new QFilter("perm_role.enable", "=", "1").and(new QFilter("id", "in", roleIds)));
        fsp.setCustomParam("permfileId", getPermFileId());

        // Extension plugins get the parameter through customRoleF7. The form id, title, right and
        // caption are set after this call, so they override any change the extensions make to
        // those properties.
        HRPluginProxy<IMemAssignRoleCusPlugin> proxy = new HRPluginProxy<>(this, IMemAssignRoleCusPlugin.class,
                "kd.hr.hrcs.formplugin.web.perm.permfile.HRUserAssignRolePlugin#showRoleF7", null);
        proxy.callAfter(plugin -> {
            plugin.customRoleF7(fsp);
            return null;
        });
        fsp.setFormId("hrcs_roletreelistf7");
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCaption(ResManager.loadKDString("请选择角色", "HRUserAssignRolePlugin_7", "hrmp-hrcs-formplugin"));
        // The selector's close arrives in closedCallBack under the action id showRoleF7.
        fsp.setCloseCallBack(new CloseCallBack(this, "showRoleF7"));
        this.getView().showForm(fsp);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // After the branches the role lock is released for this view, unless a branch returned
        // early.
        String actionId = evt.getActionId();
        RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (HRStringUtils.equals(actionId, "showRoleF7")) {
            // Closing without a choice returns empty data. That skips saving but still writes the
            // success log below.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (!ObjectUtils.isEmpty(returnData)) {
                // The selector is single-select, so only the first row is read.
                String roleId = returnData.get(0).getPrimaryKeyValue().toString();

                // handleLock takes the modify lock on the role. If another session holds it, the
                // message is shown and processing stops before the lock release at the end.
                if (!RoleServiceHelper.handleLock(roleId, "perm_role", this.getView(),
                        "modify", ResManager.loadKDString("当前角色在修改中，不允许分配成员",
                                "HRUserAssignRolePlugin_6", "hrmp-hrcs-formplugin"))) {
                    return;
                }

                // 已分配过的角色提示是否继续分配
                HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                // An existing relation between this role and this file leads to a confirmation.
                // The role id is cached for confirmCallBack, and returning here skips the success
                // log, which confirmCallBack writes after a Yes.
                QFilter relateFilter = new QFilter("role", "=", roleId).and("permfile", "=", getPermFileId());
                DynamicObject existRelateDy = relateHelper.queryOriginalOne("permfile.id,role.name", relateFilter);
                if (null != existRelateDy) {
                    this.getView().showConfirm(ResManager.loadKDString("当前用户已分配过【%s】，是否继续分配？",
                            "HRUserAssignRolePlugin_12", "hrmp-hrcs-formplugin",
                            new Object[]{existRelateDy.getString("role.name")}),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repeatAdd", this));
                    this.getPageCache().put("repeatRoleId", roleId);
                    return;
                }

                saveUserRole(roleId);
            }

            RoleService.commonWriteLog4Success(
                    ResManager.loadKDString("确定", "HRUserAssignRolePlugin_10", "hrmp-hrcs-formplugin"),
                    "hrcs_rolelist", "15NPDX/GJFOO");

        } else if (HRStringUtils.equals(actionId, "hrcs_userassignrole4edit")) {
            // Both the edit form and the detail form refresh the grid when they close.
            refresh();
        } else if (HRStringUtils.equals(actionId, "hrcs_userassignroledetail")) {
            refresh();
        }

        // 释放锁
        RoleServiceHelper.releaseLock(this.getView());
    }

    @ExcludeFromJacocoGeneratedReport
    private void saveUserRole(String roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        // Reads the HR role's property; that value and the validity-time switch together choose
        // the path below.
        DynamicObject hrcsRole = serviceHelper.queryOne("id,property", new QFilter("id", "=", roleId));
        String property = hrcsRole.getString("property");

        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // Only property "0" with validity times switched off saves directly and refreshes.
        // Otherwise the detail form collects the data, e.g. property "1" or the switch turned on,
        // and the form's close refreshes the grid.
        if (!enableTime && HRStringUtils.equals(property, "0")) {
            doSaveRoleOrSkip(roleId, property);
            refresh();
        } else {
            Map<String, Object> params = new HashMap<>(16);
            params.put("permfileId", getPermFileId());
            params.put("property", property);
            params.put("roleId", roleId);
            params.put("enableTime", enableTime);

            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParams(params);
            fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_userassignroledetail"));
            fsp.setFormId("hrcs_userassignroledetail");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(fsp);
        }
    }

    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        // Passes a fresh parameter object, which RoleServiceHelper.showForm fills and opens on
        // this view.
        RoleServiceHelper.showForm(formId, params, closeCallBack, showType, fsp, this.getView());
    }

    /***
     * 判断是否有选中数据
     * @return 有无选中
     */
    private boolean ifNoOneSelected() {
        EntryGrid roleList = (EntryGrid) this.getControl(ROLE_LIST_ENTRY);
        int[] rows = roleList.getSelectRows();
        boolean result = false;
        // Returns true and shows a tip only when no row is checked.
        if (rows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据", "HRUserAssignRolePlugin_3", "hrmp-hrcs-formplugin"));
            result = true;
        }
        return result;
    }

    /**
     * 从数据库加载成员权限角色关系
     */
    private void fillRoleList() {
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // The validity columns are shown only when the validity-time switch is on, and their
        // values are written only then.
        if (!enableTime) {
            this.getView().setVisible(Boolean.FALSE, "validstart", "validend");
        } else {
            this.getView().setVisible(Boolean.TRUE, "validstart", "validend");
        }
        List<Map<String, Object>> relations = RoleMemberAssignServiceHelper.getRelationGroupByPermFile(getPermFileId());

        // With no relations it returns before clearing, so any existing rows stay; refresh clears
        // the grid first for this reason.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        this.getModel().deleteEntryData(ROLE_LIST_ENTRY);
        // Rows are created in one batch and then filled by index, in the order of the relations.
        this.getModel().batchCreateNewEntryRow(ROLE_LIST_ENTRY, relations.size());
        for (int index = 0; index < relations.size(); index++) {
            Map<String, Object> userRole = relations.get(index);
            // BOS角色ID
            String roleId = userRole.get("role").toString();
            // One role id goes into three fields, each referring to a different role entity that
            // shares that id; other methods read bosrole.id and hrrole.property from them.
            this.getModel().setValue("bosrole", roleId, index);
            // HR角色ID
            this.getModel().setValue("hrrole", roleId, index);
            // BOS权限角色ID
            this.getModel().setValue("permrole", roleId, index);
            this.getModel().setValue("customenable",
                    userRole.get("customenable"), index);
            this.getModel().setValue("userrolerelateid",
                    userRole.get("userrolerelateid"), index);
            this.getModel().setValue("scheme", userRole.get("scheme"), index);
            if (enableTime) {
                this.getModel().setValue("validstart", userRole.get("validstart"), index);
                this.getModel().setValue("validend", userRole.get("validend"), index);
            }
            // The stored Date is converted with date2LocalTime for display, and the setup branch
            // later puts this value into its page id.
            this.getModel().setValue("createtime",
                    PermRoleUtil.date2LocalTime((Date) userRole.get("createtime")), index);
            this.getModel().setValue("creator", userRole.get("creator"), index);
        }

    }

    private Long getPermFileId() {
        // The opener must put a Long under permfileId; any other type fails the cast, and a
        // missing entry returns null.
        return (Long) getView().getFormShowParameter().getCustomParams().get("permfileId");
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        // Releases mutex locks held by this view when the page closes, which also covers paths in
        // closedCallBack that returned before their own lock release.
        MutexHelper.release(getView());
    }
}
