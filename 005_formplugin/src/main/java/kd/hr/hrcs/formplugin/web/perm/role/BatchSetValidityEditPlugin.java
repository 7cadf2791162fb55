/*
 * Lets a user set a validity range for a batch of permission files on one role and save them as
 * members of that role. When the form binds, it reads roleId, isforbidden and permFileIds from the
 * custom params. It then fills the header labels, caches the role's data-permission models in the
 * page cache, and creates one entry row per permission file with a default range. A toolbar button
 * opens a modal dialog, and the start and end it returns overwrite every row. The save operation
 * turns the rows into one role member model for the save service.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

public class BatchSetValidityEditPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(BatchSetValidityEditPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers lblnumber so a click on the role number reaches click, and registers the
        // toolbar so item clicks reach beforeItemClick.
        super.addClickListeners("lblnumber");
        Toolbar buToolBar = (Toolbar) this.getControl("advcontoolbarap");
        buToolBar.addItemClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The form opens in edit status so the entry grid can be edited; beforeBindData may still
        // switch the view to VIEW for a forbidden user.
        e.getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("lblnumber".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_modifyrole");
            final Map<String, Object> params = new HashMap<>(16);
            params.put("roleId", getRoleId());
            // Both this lookup and getRoleId read the same roleId custom param; this one is used
            // to query perm_role for the tab caption.
            final String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
            final DynamicObject role = serviceHelper.queryOne(roleId);
            showParameter.setCaption(role.getString("name"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String isForbidden = (String) customParams.get("isforbidden");
        // Only the exact string "true" switches to view mode; a missing key or any other value
        // keeps edit mode.
        if (HRStringUtils.equals("true", isForbidden)) {
            getView().setStatus(OperationStatus.VIEW);
            // Stores the chosen mode in the page cache as "1" for view and "0" for edit.
            getPageCache().put("viewStatus", "1");
            getView().showTipNotification(
                ResManager.loadKDString("当前用户为禁用状态，以查看状态打开", "RoleMemberAssignEditPlugin_3", "hrmp-hrcs-formplugin"));
        } else {
            getPageCache().put("viewStatus", "0");
        }
        String roleId = (String) customParams.get("roleId");
        getModel().setValue("role", roleId);
        setLabel(roleId);

        RoleMemberAssignServiceHelper.roleAssignMembHandleLock(getView());

        // Builds the role's data-permission models keyed by string, and PermPageCacheUtil stores
        // them in this page's cache.
        Map<String, RoleDataPermModel> roleDataPermModels =
            RoleMemberAssignSaveService.assembleRoleDataPermModelList(getRoleId(), true);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        permPageCacheUtil.setDataPerm(roleDataPermModels);

        List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
        // With null or empty permFileIds the grid stays empty, although the header labels, the
        // lock call and the cached data permissions have already been set.
        if (CollectionUtils.isEmpty(permFileIds)) {
            LOG.error("beforeBindData() permFileIds is empty");
            return;
        }
        setByNew(permFileIds);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the batchsetvalid item is handled; its callback id must match the one checked in
        // closedCallBack.
        if (HRStringUtils.equals(itemKey, "batchsetvalid")) {
            final FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("hrcs_validdialog");
            final OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            fsp.setOpenStyle(style);
            fsp.setCloseCallBack(new CloseCallBack(this, "choosed_valid_range"));
            getView().showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
            final DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
            // An empty grid, or any row missing its start or end date, returns before the save
            // service is called; the operation is not cancelled here.
            if (collection.size() <= 0) {
                return;
            }
            final boolean noValid = collection.stream()
                    .anyMatch(it -> (null == it.getDate("validstart") || null == it.getDate("validend")));
            if (noValid) {
                return;
            }
            final RoleMemberModel model = new RoleMemberModel();
            model.setRoleId(roleId);
            List<RoleMemberDetailModel> details = Lists.newArrayListWithExpectedSize(collection.size());
            for (DynamicObject row : collection) {
                long permFileId = row.getLong("permfileid");
                // Each row becomes one detail with its permission file id and dates, plus the
                // fixed values "0" and 0L.
                details.add(new RoleMemberDetailModel(permFileId, row.getDate("validstart"), row.getDate("validend"),
                        "0", 0L));
            }
            model.setDetails(details);
            // All rows go to the save service as a single model for this role, with operation key
            // userRoleAdd and entity hrcs_rolememassign.
            RoleMemberAssignSaveService.saveRoleMember(Collections.singletonList(model), "userRoleAdd", 0L,
                    "hrcs_rolememassign");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        if (HRStringUtils.equals("choosed_valid_range", actionId)) {
            final Map<String, String> map = (Map<String, String>) evt.getReturnData();
            // Null return data means the dialog closed without a chosen range, so the rows are
            // left unchanged.
            if (null == map) {
                return;
            }
            // The dialog returns both dates as JSON strings, which are turned back into Date
            // objects here.
            final Date start = SerializationUtils.fromJsonString(map.get("validstart"), Date.class);
            final Date end = SerializationUtils.fromJsonString(map.get("validend"), Date.class);
            final int entryRowCount = getModel().getEntryRowCount("entryentity");
            // Every row gets the same start and end, set between beginInit and endInit; updateView
            // then refreshes the grid once.
            getModel().beginInit();
            for (int index = 0; index < entryRowCount; index++) {
                getModel().setValue("validstart", start, index);
                getModel().setValue("validend", end, index);
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }

    }

    private void setByNew(List<Long> permFileIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Loads the user name, user number and organization name for each requested permission
        // file id.
        DynamicObject[] permFiles = serviceHelper.queryOriginalArray("id,user.name,user.number,org.name",
            new QFilter[] {new QFilter("id", "in", permFileIds)});
        getModel().beginInit();
        // Creates permFileIds.size() rows first, and the loop fills row i from the i-th returned
        // record.
        getModel().batchCreateNewEntryRow("entryentity", permFileIds.size());
        Date startDate = new Date();
        // startDate is taken once, so every row shares the same range. For example, five ids give
        // five rows, each starting now and ending at the date PermRoleUtil.dateIncreaseByMonth
        // derives from it with 36.
        Date endDate = PermRoleUtil.dateIncreaseByMonth(startDate, 36);
        for (int index = 0; index < permFileIds.size(); index++) {
            DynamicObject permFile = permFiles[index];
            getModel().setValue("usernumber", permFile.get("user.number"), index);
            getModel().setValue("username", permFile.get("user.name"), index);
            getModel().setValue("hrbu", permFile.get("org.name"), index);
            // Each row keeps its permission file id in permfileid, which beforeDoOperation reads
            // back when it builds the save details.
            getModel().setValue("permfileid", permFile.getLong("id"), index);
            getModel().setValue("validstart", startDate, index);
            getModel().setValue("validend", endDate, index);
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }

    private void setLabel(String roleId) {
        // The name and number labels come from the permission role record. The property and group
        // come from the HR role record and are set only when that record exists.
        final DynamicObject permRole = RoleMemberAssignServiceHelper.getPermRoleById(roleId);
        final Label labName = (Label)getView().getControl("lblname");
        labName.setText(permRole.getString("name"));
        final Label lblNumber = (Label)getView().getControl("lblnumber");
        lblNumber.setText(permRole.getString("number"));
        final DynamicObject hrRole = RoleMemberAssignServiceHelper.getHRRoleById(roleId);
        if (Objects.nonNull(hrRole)) {
            getModel().setValue("property", hrRole.getString("property"));
            final Label lblGroup = (Label)getView().getControl("lblgroup");
            // The group name is shown only when rolegrp is non-null and its string form is
            // non-empty; otherwise the label shows "-".
            if (Objects.nonNull(hrRole.get("rolegrp"))&& HRStringUtils.isNotEmpty(hrRole.getString("rolegrp"))) {
                lblGroup.setText(hrRole.getString("rolegrp.name"));
            }else{
                lblGroup.setText("-");
            }
        }
        final Label lblProperty = (Label)getView().getControl("lblproperty");
        // The property label shows the display text of the property combo set above; if there is
        // no HR role, this method leaves that field as it was.
        lblProperty.setText(RoleServiceHelper.getComboValue("property", getView()));
    }

    /**
     * Reads the roleId custom param on each call; click and beforeBindData both use it.
     */
    public String getRoleId() {
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get("roleId");
    }

}
