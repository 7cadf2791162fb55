/*
 * Form logic that shows a role's assignment details inside a dynamic authorization scheme, driven
 * by a JSON bean passed as the dynaSchemeBean custom parameter. After data binding, and whenever
 * dataproperty changes, it shows or hides the dimension tab, panels and card entry buttons from
 * the bean's role property and the form's dataproperty. When both are 1 it loads the role's
 * functions, data permissions and field permissions into the page cache through PermPageCacheUtil,
 * then reloads the data permission container. In view status it records a viewStatus flag and
 * hides the copy button.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.formplugin.web.perm.role.HRDataPermPlugin;

/**
 * 动态授权方案角色分配明细插件
 */
@ExcludeFromJacocoGeneratedReport
public class DynamicSchemeRoleAssignDetailPlugin extends HRDataPermPlugin {

    /**
     * Logs the raw bean string received from the caller.
     */
    private final Log LOGGER = LogFactory.getLog(DynamicSchemeRoleAssignDetailPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        //只查看
        if (OperationStatus.VIEW.getValue() == getView().getFormShowParameter().getStatusValue()) {
            // Stored during initialize, so the flag is in the page cache before data binding;
            // nothing in this class clears it.
            getView().getPageCache().put("viewStatus", "1");
        }
    }

    /**
     * Description: 绑定数据后设置数据pageCache
     *
     * @param e the e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters: showAssignDetail may reset dataproperty to 0 before showAllFlexPanel
        // reads it. hideCopyButton runs last, so view status hides copy even when showDimGroup
        // made it visible.
        showAssignDetail();
        showAllFlexPanel();
        hideCopyButton();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Only dataproperty changes redraw the layout; other fields are ignored.
        String name = evt.getProperty().getName();
        if (name.equals("dataproperty")) {
            // 显示明细
            showAssignDetail();
            // 全量控制newpanel控制
            showAllFlexPanel();
        }
    }

    private void hideCopyButton() {
        //只查看
        if (OperationStatus.VIEW.getValue() == getView().getFormShowParameter().getStatusValue()) {
            // 列表复制按钮隐藏
            CardEntry control = this.getView().getControl("entryentity");
            // Index 0 targets the first card entry row only.
            control.setChildVisible(Boolean.FALSE, 0, "copy");
        }
    }

    /**
     * Description:全量控权限控制newpanel
     */
    private void showAllFlexPanel() {
        String dataProperty = (String) this.getModel().getValue("dataproperty");
        // flexpanelap1 is visible only when dataproperty is 1; 0 or an empty value hides it.
        if (HRStringUtils.equals("1", dataProperty)) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        }
    }

    /**
     * Description:显示角色分配明细
     */
    private void showAssignDetail() {
        String dynaSchemeBeanStr = (String) getView().getFormShowParameter().getCustomParam("dynaSchemeBean");
        LOGGER.info("Got dyna scheme bean str: {}.", dynaSchemeBeanStr);
        // Without a bean string the layout is left as bound.
        if (HRStringUtils.isNotEmpty(dynaSchemeBeanStr)) {
            DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean = SerializationUtils.fromJsonString(dynaSchemeBeanStr, DynaSchemeRoleAssignDetailBean.class);
            String roleProperty = dynaSchemeRoleAssignDetailBean.getRoleProperty();
            String dataProperty = (String) this.getModel().getValue("dataproperty");
            CardEntry control = this.getView().getControl("entryentity");
            // Role property 1 with dataproperty 1 shows dimensions; role 1 with dataproperty 0
            // hides them and copy; any other role value hides them, also hides the dataproperty
            // child, and forces dataproperty to 0 on row 0.
            if ("1".equals(roleProperty) && "1".equals(dataProperty)) {//存在地点\组织数据范围
                showDimGroup(dynaSchemeRoleAssignDetailBean);
            } else if ("1".equals(roleProperty) && "0".equals(dataProperty)) {
                //角色纬度存在维度范围，角色维度默认值为全部数据默认值隐藏地点/组织数据范围
                control.setChildVisible(false, 0, "copy");
                getView().setVisible(Boolean.FALSE, "dimgrptab", "flexpanelap6");
            } else {//不存在地点\组织数据范围
                getView().setVisible(false, "dimgrptab", "flexpanelap6");
                control.setChildVisible(false, 0, "copy", "datapropertycardentry");
                //数据属性设置为无
                this.getModel().setValue("dataproperty", "0", 0);
            }
        }
    }

    /**
     * Description:显示地点/组织数据范围
     */
    private void showDimGroup(DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean) {
        //界面显示地点/数据范围
        getView().setVisible(Boolean.TRUE, "dimgrptab", "flexpanelap6");
        String roleId = dynaSchemeRoleAssignDetailBean.getRoleId();
        //查询角色组织维度的函数
        Set<String> funcIds = RoleMemberAssignServiceHelper.getStrBuCaFuncByRoleId(roleId);
        CardEntry control = this.getView().getControl("entryentity");
        //判断当前角色是否存在数据权限
        boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
        // Copy is shown only when the role has a data range; otherwise it is hidden.
        if (!existRange) {
            //隐藏复制按钮
            control.setChildVisible(false, 0, "copy");
        } else {
            control.setChildVisible(true, 0, "copy");
        }
        control.setChildVisible(true, 0, "dataproperty");
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getView().getPageCache());
        permPageCacheUtil.setAssignedHrBuCaSet(funcIds);
        // 设置数据dataperm
        if (null != dynaSchemeRoleAssignDetailBean.getDataMap() && !dynaSchemeRoleAssignDetailBean.getDataMap().isEmpty()) {
            Map<String, RoleDataPermModel> dataPerm = permPageCacheUtil.getDataPermMap();
            dataPerm.putAll(dynaSchemeRoleAssignDetailBean.getDataMap());
            permPageCacheUtil.setDataPerm(dataPerm);
        }
        if (null != dynaSchemeRoleAssignDetailBean.getFieldDataMap() && !dynaSchemeRoleAssignDetailBean.getFieldDataMap().isEmpty()) {
            Map<String, UserRoleFieldPermInfo> fieldDataPerm = permPageCacheUtil.getFieldPermData();
            fieldDataPerm.putAll(dynaSchemeRoleAssignDetailBean.getFieldDataMap());
            // The merged field permissions are written back as JSON under fieldPermCache.
            permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldDataPerm));
        }
        // The role id is placed in the custom parameters before the container reload is called
        // with this view.
        this.getView().getFormShowParameter().setCustomParam("roleId", roleId);
        RoleServiceHelper.reloadDataPermContainer(this.getView());
    }
}
