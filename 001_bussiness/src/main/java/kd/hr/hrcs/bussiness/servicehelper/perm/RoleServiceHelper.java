package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Helpers of the role screens: the role being edited, its edit locks, the completeness check of
 * its data permission, and the permission caches.
 */
public class RoleServiceHelper {

    /** Callback id of the confirmation shown when a role's data permission is incomplete. */
    public static final String CALLBACK_PERM_DATA_INCOMPLETE = "permdataincomplete";

    private static final int NAME_LABEL_WORDS = 20;

    private RoleServiceHelper() {
    }

    /** The id of the role a screen works on, passed to it as the "roleId" parameter. */
    public static String getRoleId(IFormView view) {
        return (String) view.getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * Takes the edit lock of the object for the operation. When another user holds it, the tip
     * is shown and false is returned.
     */
    public static boolean handleLock(String objectId, String entityKey, IFormView view, String operationKey, String tip) {
        StringBuilder errorInfo = new StringBuilder();
        boolean required = MutexHelper.require(view, entityKey, objectId, operationKey, true, errorInfo);
        if (!required) {
            view.showTipNotification(tip);
        }
        return required;
    }

    /**
     * Redraws the screen so that its data-permission container reads the permissions now kept in
     * the page cache.
     */
    public static void reloadDataPermContainer(IFormView view) {
        view.updateView();
    }

    /** Gives back every lock the screen took. */
    public static void releaseLock(IFormView view) {
        MutexHelper.release(view);
    }

    /** Drops the cached user-role permissions so that changed assignments take effect. */
    public static void clearUserRolePermCache() {
        CacheMrg.clearAllCache();
    }

    /** Field key -> field name of a business object. */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        return RolePermLogServiceHelper.getEntityFieldMap(entityNum);
    }

    /** A name cut to the words a label shows, with "..." when cut. */
    public static String getFixNumberWords(String name) {
        if (name == null || name.length() <= NAME_LABEL_WORDS) {
            return name;
        }
        return name.substring(0, NAME_LABEL_WORDS) + "...";
    }

    /**
     * Checks that a role whose members use the role's own data range ("0") has that range
     * complete on the screen (see RoleMemberAssignSaveService.checkSaveRoleMember). When it is
     * not, the message is in processInfo and, if asked, shown for confirmation to the plug-in;
     * true is returned.
     */
    public static boolean checkPermDataComplete(IFormView formView, String roleProperty, boolean showTips,
                                                StringBuilder processInfo, IFormPlugin confirmCallBackPlugin) {
        if (!"0".equals(roleProperty)) {
            return false;
        }
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        boolean incomplete = RoleMemberAssignSaveService.checkSaveRoleMember(formView, processInfo,
                new ArrayList<>(pageCacheUtil.getDataPermMap().values()));
        if (incomplete && showTips && processInfo.length() > 0) {
            formView.showConfirm(processInfo.toString(), MessageBoxOptions.OK,
                    new ConfirmCallBackListener(CALLBACK_PERM_DATA_INCOMPLETE, confirmCallBackPlugin));
        }
        return incomplete;
    }

    /** The caption of the combo field's current value on the screen. */
    public static String getComboValue(String field, IFormView view) {
        Object value = view.getModel().getValue(field);
        kd.bos.dataentity.metadata.IDataEntityProperty prop = view.getModel().getProperty(field);
        if (value == null || !(prop instanceof kd.bos.entity.property.ComboProp)) {
            return value == null ? "" : String.valueOf(value);
        }
        return ((kd.bos.entity.property.ComboProp) prop).getItemByName(String.valueOf(value));
    }

    /**
     * Sets the tree boxes "only what is already set" and "only related" of a role sub-page: ticked
     * when the page is opened for viewing ("viewStatus" "1"), else clear.
     */
    public static void setInitCheckBoxView(IFormView view) {
        boolean viewing = "1".equals(view.getFormShowParameter().getCustomParam("viewStatus"));
        view.getModel().setValue("alerdysetcheckbox", viewing);
        view.getModel().setValue("showrelate", viewing);
    }

    /** Whether the permission file is still assigned the role (a hrcs_userrolerelat row). */
    public static boolean checkRoleMemberExist(Long permFileId, String roleId) {
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrcs_userrolerelat").isExists(
                new kd.bos.orm.query.QFilter("permfile", "=", permFileId).and(new kd.bos.orm.query.QFilter("role", "=", roleId)));
    }

    /** Opens the form with the parameters, the callback and the way of showing on the view. */
    public static void showForm(String formId, Map<String, Object> params, kd.bos.form.CloseCallBack closeCallBack,
                                kd.bos.form.ShowType showType, kd.bos.form.FormShowParameter showParameter, IFormView view) {
        showParameter.setFormId(formId);
        if (params != null) {
            showParameter.setCustomParams(params);
        }
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(showType);
        view.showForm(showParameter);
    }

    /** The app (bos_devportal_bizapp) with its name, or null when it is unknown. */
    public static kd.bos.dataentity.entity.DynamicObject getAppName(String appId) {
        return new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("bos_devportal_bizapp").queryOne("id,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", appId)});
    }
}
