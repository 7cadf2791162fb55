/*
 * Backs a page that edits an existing role. When the page opens, it loads the role's fields from
 * the perm_role and hrcs_role records into the form. It checks the name each time it changes, asks
 * for confirmation when the role property changes, and on OK writes the edited fields back to both
 * records. The role id always comes from the "roleId" custom parameter. The page cache carries
 * three values: the name check result ("1" valid, "0" invalid), which beforeClick reads to block
 * OK; the property value before the latest change; and a revert flag that stops the property
 * handler from prompting again when a cancelled change is undone. A custom "editFlag" parameter
 * makes the property handler ignore a value the code writes itself.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;

public class RoleModifyEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(RoleFuntionAssignEdit.class);
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_OK = "btnok";
    // 角色ID
    private static final String ROLE_ID = "roleId";
    /**
     * Cache key set to "true" only by handlePropertyChange, just before it restores the old
     * property value.
     */
    private static final String REVERT = "revert";
    /**
     * Cache key holding the property value, as a string, from before the most recent user change,
     * so a cancelled confirmation can restore it.
     */
    private static final String PROPERTY_OLD_VALUE = "propertyOldValue";
    private static final String PROPERTY = "property";
    /**
     * Cache key for the name check result: "1" lets OK proceed, and any other value makes
     * beforeClick cancel it.
     */
    private static final String VALIDATE_STATUS = "validateStatus";
    /**
     * Field on the hrcs_role record, stored as the string "1" or "0".
     */
    private static final String ISINTERSECTION = "isintersection";
    /**
     * Form checkbox whose boolean value is saved into the hrcs_role field as "1" or "0".
     */
    private static final String CBISINTERSECTION = "cbisintersection";

    /**
     * Shared by the live name check, the OK pre-check and the save step so the empty-name message
     * is the same in all three.
     */
    private String getRolenameEmptyMsg() {
        return ResManager.loadKDString("角色名称不能为空", "RoleModifyEdit_4",
            "hrmp-hrcs-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        // Fills the role type multi-select combo before any data is written into the model.
        RoleServiceHelper.initRoleTypeMulCombo(getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        showRoleInfo();
        // Runs after showRoleInfo, so the loaded name starts as valid and OK is allowed until an
        // edit runs the name check again.
        getPageCache().put(VALIDATE_STATUS, "1");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Only the role property and the name have handlers; changes to other fields pass through
        // to the base class alone.
        switch (fieldKey) {
            case PROPERTY:
                rolePropertyChanged(args);
                break;
            case "name":
                nameChanged(args);
                break;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void rolePropertyChanged(PropertyChangedArgs args) {
        // 解决propertyChange死循环的问题
        Object editFlag = getView().getFormShowParameter().getCustomParam("editFlag");
        // The flag is present only while the code itself writes the property back to "1" below, so
        // returning here stops that write from re-entering this handler.
        if (Objects.nonNull(editFlag)) {
            return;
        }

        // The display text of the newly selected combo value, used in the confirmation message.
        String propertyName = RoleServiceHelper.getComboValue(PROPERTY, getView());

        ChangeData changeData = args.getChangeSet()[0];
        String oldValueTmp = changeData.getOldValue().toString();
        String newValueTmp = changeData.getNewValue().toString();

        HRPageCache cache = new HRPageCache(getView());
        String oldValue = cache.get(PROPERTY_OLD_VALUE, String.class);
        String revert = cache.get(REVERT, String.class);
        // This is the change caused by a cancelled confirmation. For example, a user switches "0"
        // to "1", so "0" is cached; after Cancel, "0" is written back with REVERT set, the new
        // value "0" matches the cached "0", and both keys are cleared without asking again.
        if (HRStringUtils.equals(newValueTmp, oldValue) && HRStringUtils.isNotEmpty(revert)) {
            cache.remove(PROPERTY_OLD_VALUE);
            cache.remove(REVERT);
            return;
        }
        // 暂存角色类型的初始值
        cache.put(PROPERTY_OLD_VALUE, oldValueTmp);

        StringBuilder msg = new StringBuilder();
        // Switching to "0" shows no dialog: it is either refused, if members with custom data
        // ranges exist, or applied directly with the intersection checkbox hidden.
        if (HRStringUtils.equals(newValueTmp, "0")) {
            // 判断当前角色下是否有自定义启用的角色成员数据
            // 获取角色id
            String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
            List<QFilter> qFilters = Lists.newArrayList(new QFilter("customenable", "=", "1"));
            // Counts the role's members whose customenable is "1"; any count above zero blocks the
            // switch.
            int customEnableCount = RoleMemberAssignServiceHelper.getUserCountByRole(roleId, qFilters);
            if (customEnableCount > 0) {
                // 不允许调整
                getView().showTipNotification(ResManager.loadKDString("角色存在自定义数据范围的成员数据，不允许修改",
                    "RoleModifyEdit_9", "hrmp-hrcs-formplugin", new Object[0]));
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                // This flag is set before the property is written back to "1", so the
                // propertyChanged call caused by that write returns at once. The flag is removed
                // afterwards, so later property changes on this page are handled again.
                formShowParameter.setCustomParam("editFlag", Boolean.FALSE);
                this.getModel().setValue(PROPERTY, "1");
                formShowParameter.getCustomParams().remove("editFlag");
                return;
            }

            msg.append(ResManager.loadKDString("确认变更为：", "RoleModifyEdit_1",
                "hrmp-hrcs-formplugin", new Object[0]))
                .append(propertyName).append('？');
            // Hidden and reset whenever the property becomes "0", matching showRoleInfo, which
            // hides the checkbox for a role loaded with property "0".
            getView().setVisible(Boolean.FALSE, CBISINTERSECTION);
            this.getModel().setValue(CBISINTERSECTION, "0");
        } else {
            msg.append(ResManager.loadKDString("确认变更为：", "RoleModifyEdit_1",
                "hrmp-hrcs-formplugin", new Object[0]))
                .append(propertyName).append('？');
            // For any other value the checkbox is shown but reset to "0", and the user must
            // confirm; the answer comes back through confirmCallBack under
            // "callBackPropertyChange".
            getView().setVisible(Boolean.TRUE, CBISINTERSECTION);
            this.getModel().setValue(CBISINTERSECTION, "0");
            ConfirmCallBackListener confirmListener =
                new ConfirmCallBackListener("callBackPropertyChange", this);
            getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel, confirmListener);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void handleNameChanged() {
        // Checks the name text for the current locale in three cases. If it is empty, an error tip
        // is shown and the status is "0". If checkNameExist returns true, a success tip is shown
        // and the status is "1". If it returns false, the "name already exists" tip is shown and
        // the status is "0".
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        String msg = ResManager.loadKDString("角色名称已存在", "RoleModifyEdit_7",
            "hrmp-hrcs-formplugin", new Object[0]);
        FieldTip tip;
        if (HRStringUtils.isEmpty(name.getLocaleValue())) {
            msg = getRolenameEmptyMsg();
            tip = showValidatTip(false, msg, "name");
            getPageCache().put(VALIDATE_STATUS, "0");
        } else if (RoleServiceHelper.checkNameExist(roleId, name.getLocaleValue())) {
            tip = showValidatTip(true, null, "name");
            getPageCache().put(VALIDATE_STATUS, "1");
        } else {
            tip = showValidatTip(false, msg, "name");
            getPageCache().put(VALIDATE_STATUS, "0");
        }
        getView().showFieldTip(tip);

    }

    /**
     *
     * @param isHide
     *            是否隐藏（true：隐藏；false：显示）
     * @param msg
     *            提示信息
     * @param field
     *            控件
     */
    private FieldTip showValidatTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
            getView().showTipNotification(msg);
        }
        return fieldTip;
    }

    private void nameChanged(PropertyChangedArgs args) {
        ChangeData changeData = args.getChangeSet()[0];
        // The language code of the current request, compared case-insensitively with each entry's
        // localeid to pick the name for that language.
        String local = RequestContext.get().getLang().name();
        LocaleDynamicObjectCollection oldValuesTmp =
            (LocaleDynamicObjectCollection) changeData.getOldValue();
        LocaleDynamicObjectCollection newValuesTmp =
            (LocaleDynamicObjectCollection) changeData.getNewValue();

        String oldValue = null;
        String newValue = null;
        // Walks the old collection by index and reads the new collection at the same index, so it
        // relies on both holding their languages in the same order.
        for (int i = 0; i < oldValuesTmp.size(); i++) {
            DynamicObject tempOld = oldValuesTmp.get(i);
            if (HRStringUtils.equalsIgnoreCase(tempOld.getString("localeid"), local)) {
                DynamicObject tempNew = newValuesTmp.get(i);
                oldValue = tempOld.getString("name");
                newValue = tempNew.getString("name");
                break;
            }
        }

        // Also true when both are null, which happens when neither entry has the request language,
        // so edits seen only in other languages skip the check.
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }

        String name = this.getModel().getValue("name").toString();
        // The trimmed value is written back before the check so that surrounding spaces do not
        // count toward emptiness or duplication.
        this.getModel().setValue("name", name.trim());

        handleNameChanged();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBack = event.getCallBackId();
        int result = event.getResult().getValue();
        // Sends each dialog answer to its handler by the callback id given when the dialog was
        // opened; other ids are ignored.
        switch (callBack) {
            case "callBackPropertyChange":
                handlePropertyChange(result);
                break;
            case "callBackLeaving":
                handleLeaving(result);
                break;
        }
    }

    private void handleLeaving(int result) {
        // Only Yes closes the page; No leaves it open with the unsaved edits.
        if (result == MessageBoxResult.Yes.getValue()) {
            this.getView().close();
        }

    }

    private void handlePropertyChange(int result) {
        HRPageCache cache = new HRPageCache(getView());
        // 判断cancel时，恢复角色类型原始值
        if (result == MessageBoxResult.Cancel.getValue()) {
            String property = cache.get(PROPERTY_OLD_VALUE, String.class);
            // REVERT must be set before the setValue below, because that write fires
            // propertyChanged at once and the flag is what makes it return early. On OK nothing
            // happens here, and the new value stays.
            cache.put(REVERT, "true");
            getModel().setValue(PROPERTY, property);
        }
    }

    private String getRoleId() {
        return (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
    }

    private void showRoleInfo() {
        String roleId = getRoleId();
        String viewStatus = (String) getView().getFormShowParameter().getCustomParam("viewStatus");
        // The viewstatus field becomes true only when the "viewStatus" parameter equals "1"; a
        // missing parameter gives false.
        this.getModel().setValue("viewstatus", HRStringUtils.equals("1", viewStatus));
        HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObject roleObj = bosRoleHelp.queryOne(roleId);
        // The hrcs_role record is read with the same id as the perm_role record, because the two
        // share a primary key here and in saveHrBaseRoleInfo.
        DynamicObject hrRoleObj = hrRoleHelper.queryOne(roleId);
        String roleProperty = hrRoleObj.getString(PROPERTY);
        if (HRStringUtils.equals(roleProperty, "0")) {
            getView().setVisible(Boolean.FALSE, CBISINTERSECTION);
        }

        this.getModel().setValue("number", roleObj.get("number"));
        this.getModel().setValue("name", roleObj.get("name"));
        this.getModel().setValue("roletype", roleObj.get("roletype"));
        this.getModel().setValue("group", roleObj.get("group"));
        this.getModel().setValue("remark", roleObj.get("remark"));
        this.getModel().setValue(PROPERTY, roleProperty);
        this.getModel().setValue("cbisintersection", hrRoleObj.get(ISINTERSECTION));

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The group F7 gets the list filter from beforeF7Select, and both buttons route to
        // beforeClick and click.
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("group");
        fieldEdit.addBeforeF7SelectListener(this);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    private void getTip(List<FieldTip> list, String msg, String fieldName) {
        FieldTip fieldTip;
        // Passing false makes showValidatTip also raise a notification, so every tip collected
        // here is shown twice.
        fieldTip = showValidatTip(false, msg, fieldName);
        list.add(fieldTip);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (HRStringUtils.equals(key, BTN_OK)) {
            boolean flag = true;
            boolean nameValidate = true;
            List<FieldTip> list = Lists.newArrayListWithExpectedSize(3);
            String msg;
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // An empty name for the current locale blocks OK on its own, even if the cached status
            // says "1".
            if (HRStringUtils.isEmpty(name.getLocaleValue())) {
                flag = false;
                msg = getRolenameEmptyMsg();
                getTip(list, msg, "name");
                nameValidate = false;
                getView().showFieldTips(list);
            }
            String validateStatus = getPageCache().get(VALIDATE_STATUS);
            // The cached result can block OK even when the name is filled in, for example after
            // checkNameExist returned false and set the status to "0".
            if (!HRStringUtils.equals(validateStatus, "1") || !nameValidate) {
                flag = false;
            }
            if (!flag) {
                // Cancelling here stops click, so saveBaseInfo never runs for an invalid name.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // Reached only when beforeClick did not cancel the event.
        switch (key) {
            case BTN_OK:
                saveBaseInfo();
                break;
            case BTN_CANCEL:
                checkDataChanged();
                break;
        }
    }

    private void checkDataChanged() {
        // 判断界面数据是否改变
        if (getModel().getDataChanged()) {
            ConfirmCallBackListener confirmListener =
                new ConfirmCallBackListener("callBackLeaving", this);
            getView().showConfirm(
                ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleModifyEdit_2", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmListener);
        } else {
            getView().invokeOperation("close");
        }
    }

    protected void saveBaseInfo() {
        String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");
        // The perm_role record is read again at save time, so the fields not copied below keep
        // their stored values.
        DynamicObject dObj = bosRoleHelp.queryOne(roleId);
        if (Objects.isNull(dObj)) {
            getView().showErrorNotification(ResManager.loadKDString("角色不存在", "RoleModifyEdit_3",
                "hrmp-hrcs-formplugin", new Object[0]));
            return;
        } else {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // Only a null locale value is rejected here; an empty one has already been stopped in
            // beforeClick.
            if (Objects.isNull(name.getLocaleValue())) {
                getView().showErrorNotification(getRolenameEmptyMsg());
                return;
            }
        }

        dObj.set("modifier", RequestContext.get().getCurrUserId());
        dObj.set("modifytime", TimeServiceHelper.now());
        dObj.set("number", this.getModel().getValue("number"));
        dObj.set("name", this.getModel().getValue("name"));
        dObj.set("roletype", this.getModel().getValue("roletype"));
        dObj.set("group", this.getModel().getValue("group"));
        dObj.set("remark", this.getModel().getValue("remark"));

        // 开启新事务保存角色信息
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                bosRoleHelp.saveOne(dObj);
            } catch (Exception exception) {
                showError(txHandle, exception);
                // On failure, the hrcs_role record is left untouched and the page stays open.
                return;
            }
        }
        saveHrBaseRoleInfo(dObj);

        getView().showSuccessNotification(
            ResManager.loadKDString("保存成功", "RoleModifyEdit_6", "hrmp-hrcs-formplugin", new Object[0]),
            3000);
        this.getView().close();

    }

    private void showError(TXHandle txHandle, Exception exception) {
        LOGGER.error(exception);
        // Marking the transaction for rollback makes closing the handle undo the perm_role save.
        txHandle.markRollback();
        getView().showErrorNotification(ResManager.loadKDString("保存失败", "RoleModifyEdit_8",
            "hrmp-hrcs-formplugin", new Object[0]));
    }

    private void saveHrBaseRoleInfo(DynamicObject dObj) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObject permRoleDy = serviceHelper.queryOne(dObj.get("id"));
        String property = (String) getModel().getValue("property");
        // The stored value is read before it is overwritten below, so only a stored "1" changed to
        // "0" in the form triggers the member update and the clearing of the whole permission
        // cache.
        String propertyInDy = permRoleDy.getString(PROPERTY);
        // 角色属性由"1"改为"0"时，处理角色成员数据并清空权限缓存
        if (HRStringUtils.equals(propertyInDy, "1") && HRStringUtils.equals(property, "0")) {
            SaveRoleServiceHelper.setRoleMemberDataProp(dObj.getString("id"), getView());
            HRPermCacheMgr.clearAllCache();
        }

        permRoleDy.set("id", dObj.getPkValue());
        permRoleDy.set(PROPERTY, this.getModel().getValue(PROPERTY));
        // 角色组oBj 转换为引用
        permRoleDy.set("rolegrp", dObj.get("group"));
        permRoleDy.set(ISINTERSECTION,
            (Boolean) this.getModel().getValue(CBISINTERSECTION) ? "1" : "0");
        serviceHelper.saveOne(permRoleDy);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "group")) {
            // Limits the group F7 list to ids read from hrcs_rolegrp. If that table has no rows,
            // the "in" filter gets an empty list.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
            QFilter[] filters = {QFilter.isNotNull("id")};
            DynamicObject[] roleGrps = helper.queryOriginalArray("id", filters);
            List<String> idList = Lists.newArrayListWithExpectedSize(roleGrps.length);
            for (DynamicObject roleGrp : roleGrps) {
                idList.add(roleGrp.getString("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter idFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }

}
