/*
 * Edits one role's entry in a dynamic scheme, working from a JSON-serialized
 * DynaSchemeRoleAssignDetailBean passed in the "dynaSchemeBean" custom parameter. beforeBindData
 * reads that bean, fills the role fields and remark, and loads the role's data permissions,
 * assigned dimensions and a per-entity function map into the page cache through PermPageCacheUtil.
 * The "copy" button reloads data and field permissions for the role into the same cache. On save,
 * the cached data is read back and checked, then packed with the remark into a new bean that is
 * returned as JSON to the parent view before the view closes. Every PermPageCacheUtil here wraps
 * the same page cache, so save sees whatever beforeBindData or copy stored last.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.formplugin.web.perm.role.MemberRoleAssignEditPlugin;

import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class DynamicSchemeRoleAssignEditPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(MemberRoleAssignEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "copy" is what routes that button to click(); without it the copy branch
        // never runs.
        super.addClickListeners(new String[] {"copy"});
        hyperLinkListener();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("copy".equals(key)) {
            // bosuser holds the role id written by setByNew, so copy reloads permissions for the
            // role this page was opened with.
            DynamicObject bosuser = (DynamicObject)this.getModel().getValue("bosuser");
            String roleId = bosuser.getString("id");
            loadDimGrp(roleId);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void hyperLinkListener(){
        EntryGrid entryGrid = this.getControl("entryentity");
        // Only the "bosuser2" label reacts. The bean is deserialized again here because the plugin
        // keeps no fields, and nothing opens when the parameter is empty.
        entryGrid.addHyperClickListener(event -> {
            String key = event.getFieldName();
            if ("bosuser2".equals(key)) {
                String dynaSchemeBeanStr = (String)this.getView().getFormShowParameter().getCustomParam("dynaSchemeBean");
                if (HRStringUtils.isNotEmpty(dynaSchemeBeanStr)) {
                    DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean =
                        SerializationUtils.fromJsonString(dynaSchemeBeanStr,DynaSchemeRoleAssignDetailBean.class);
                    String roleId = dynaSchemeRoleAssignDetailBean.getRoleId();
                    DynamicObject role = new HRBaseServiceHelper("perm_role").queryOne(roleId);
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("hrcs_modifyrole");
                    Map<String, Object> params = new HashMap(16);
                    params.put("roleId",roleId);
                    showParameter.setCaption(role.getString("name"));
                    // Opens hrcs_modifyrole in a new main tab, captioned with the role name and
                    // given roleId as its only custom parameter.
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParams(params);
                    this.getView().showForm(showParameter);
                }
            }
        });
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String dynaSchemeBeanStr = (String)this.getView().getFormShowParameter().getCustomParam("dynaSchemeBean");
        // With no bean parameter nothing is filled or cached, and save then returns nothing to the
        // parent.
        if (HRStringUtils.isNotEmpty(dynaSchemeBeanStr)) {
            DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean =
                SerializationUtils.fromJsonString(dynaSchemeBeanStr,DynaSchemeRoleAssignDetailBean.class);
            String roleId = dynaSchemeRoleAssignDetailBean.getRoleId();
            dynaSchemeRoleAssignDetailBean.getDynaSchemeId();
            String roleProperty = dynaSchemeRoleAssignDetailBean.getRoleProperty();
            String dataProperty = dynaSchemeRoleAssignDetailBean.getDataProperty();
            this.getModel().setValue("remark",dynaSchemeRoleAssignDetailBean.getRemark());
            // Whether the role already has a data range decides in setDataProperty if dataproperty
            // is forced to "1" and locked.
            boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
            this.setByNew(roleId,roleProperty,dataProperty,existRange);
            Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService
                    .assembleRoleDataPermModelList(roleId, Boolean.TRUE);
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            // This cached map is what beforeDoOperation later reads through getDataPermMap and
            // returns to the parent.
            permPageCacheUtil.setDataPerm(roleDataPermModels);
            HRRoleFunctionPermHelper.setAssignedAppEntity(this.getView(), roleId);
            permPageCacheUtil.setAssignedDimIntoCache(roleId);
            DimensionHelper.loadRoleDimData(this.getView(), roleId, permPageCacheUtil);
            // Computed last, from the cache filled by the role, app-entity and dimension loads
            // above.
            Map<String, Map<String, String>> entityBuCaFuncMap = getEntityBuCaFuncMap(permPageCacheUtil);
            permPageCacheUtil.setEntityBuCaFuncMap(entityBuCaFuncMap);
        }
    }

    /**
     * Gathers (appId, entityNumber) pairs from the cached function permission list and from the
     * related permissions NewRoleWizardHelper returns, with duplicates dropped by the set. Each
     * pair is then resolved by getBuCaFunc. The result maps entityNumber to a one-entry map of
     * appKey to function id.
     */
    public Map<String, Map<String, String>> getEntityBuCaFuncMap(PermPageCacheUtil permPageCacheUtil) {
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        LOGGER.info("addCloudNode-----dataPermMap----"+dataPermMap);
        Map<String, Map<String, String>> allAppHrBuCaMap = permPageCacheUtil.getAllAppHrBuCaMap();
        Map<String, Map<String, String>> entityBuCaFuncMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        // Pairs keep the same entity under two apps as two separate entries.
        final Set<Pair<String,String>> entitySet = new HashSet(); //key: appId value:entityNum
        //功能权限获取涉及实体，故appKey对应entityNumber
        permPageCacheUtil.getFuncPermDataList().forEach(dataItem -> {
            entitySet.add(Pair.of(dataItem.get("appId"), dataItem.get("entityNumber")));
        });
        NewRoleWizardHelper.getAllRelatedPerms(permPageCacheUtil.getFuncPermDataList()).stream().forEach(item -> {
            entitySet.add(Pair.of(item.getString("app.id"), item.getString("entitytypeid.id")));
        });
        //获取每个前台实体对应组织类型ID和CA（自定义功能点）
        entitySet.forEach(item -> getBuCaFunc(item.getKey(), item.getValue(), allAppHrBuCaMap, entityBuCaFuncMap, entitySpecFuncMap));
        return entityBuCaFuncMap;
    }

    /**
     * Precedence is the entity's own entry in entitySpecFuncMap, then the app's "buCaFuncId", then
     * "11". For example, entity "X" with no spec entry under app "a" mapped to
     * {"buCaFuncId":"123"} yields {"X":{"a":"123"}}.
     */
    private void getBuCaFunc(String appKey, String entityNumber, Map<String, Map<String, String>> allAppHrBuCaMap,
                             Map<String, Map<String, String>> entityBuCaFuncMap, Map<String, Long> entitySpecFuncMap) {
        String finalBuCaFuncId = "";
        Long specFuncId = entitySpecFuncMap.get(entityNumber);
        if (Objects.nonNull(specFuncId)) {
            finalBuCaFuncId = specFuncId.toString();
        }
        //如果自定义功能点为空，则从本次同应用的hr实体配置上获取
        if (HRStringUtils.isEmpty(finalBuCaFuncId)) {
            finalBuCaFuncId = getHrBuCaFuncIdByApp(allAppHrBuCaMap, appKey, finalBuCaFuncId);
        }
        Map<String, String> appBucaMap = Maps.newHashMapWithExpectedSize(16);
        appBucaMap.put(appKey, finalBuCaFuncId);
        entityBuCaFuncMap.put(entityNumber, appBucaMap);
    }

    /**
     * The incoming finalBuCaFuncId is always overwritten, so the result is never empty: it is
     * either the app's non-empty "buCaFuncId" or the fallback.
     */
    private String getHrBuCaFuncIdByApp(Map<String, Map<String, String>> allAppHrBuCaMap, String appKey, String finalBuCaFuncId) {
        Map<String, String> buCaFuncMap = allAppHrBuCaMap.get(appKey);
        boolean find = false;
        if (!CollectionUtils.isEmpty(buCaFuncMap)) {
            String hrBuCaId = buCaFuncMap.get("buCaFuncId");
            if(HRStringUtils.isNotEmpty(hrBuCaId)){
                finalBuCaFuncId = hrBuCaId;
                find = true;
            }
        }
        // The fallback covers an app missing from allAppHrBuCaMap, an empty map, and an empty
        // "buCaFuncId".
        if(!find){
            finalBuCaFuncId = "11";
        }
        return finalBuCaFuncId;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only save is intercepted. The view closes even without a bean parameter, and stays open
        // only when the check below cancels.
        if("save".equals(formOperate.getOperateKey())){
            String dynaSchemeBeanStr = (String)this.getView().getFormShowParameter().getCustomParam("dynaSchemeBean");
            if (HRStringUtils.isNotEmpty(dynaSchemeBeanStr)) {
                DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean =
                    SerializationUtils.fromJsonString(dynaSchemeBeanStr,DynaSchemeRoleAssignDetailBean.class);
                long entryId = dynaSchemeRoleAssignDetailBean.getEntryId();
                String roleId = dynaSchemeRoleAssignDetailBean.getRoleId();
                String roleProperty = dynaSchemeRoleAssignDetailBean.getRoleProperty();
                // roleProperty comes from the original bean, but dataProperty is the user's
                // current choice in the model.
                String dataProperty = (String)getModel().getValue("dataproperty");
                PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
                List<RoleDataPermModel> permDataList = new ArrayList(permPageCacheUtil.getDataPermMap().values());
                // newDataProperty becomes "1" only for a member-assigned role whose chosen data
                // property is "1" and whose data passes the check. For example, roleProperty "0"
                // always returns "0".
                String newDataProperty = "0";//默认为不分配
                if("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)){//成员职责分配且选择数据权限分配
                    StringBuilder processInfo = new StringBuilder();
                    // A true result from checkSaveRoleMember cancels the save. A message is shown
                    // only if the check wrote one into processInfo.
                    if(RoleMemberAssignSaveService.checkSaveRoleMember(this.getView(), processInfo, permDataList)){
                        if(HRStringUtils.isNotEmpty(processInfo.toString())){
                            this.getView().showErrorNotification(processInfo.toString());
                        }
                        args.setCancel(true);
                        return ;
                    }
                    newDataProperty = "1";
                }
                // Copies each remark locale into a plain map so LocaleString.fromMap can build it.
                // A null remark gives an empty LocaleString.
                Map<String,String> languageMap = new HashMap<>();
                OrmLocaleValue remark = (OrmLocaleValue) this.getModel().getValue("remark");
                if(null != remark){
                    remark.entrySet().forEach(item -> {
                        languageMap.put(item.getKey(),item.getValue());
                    });
                }
                DynaSchemeRoleAssignDetailBean bean = new DynaSchemeRoleAssignDetailBean();
                bean.setEntryId(entryId);
                bean.setRoleId(roleId);
                bean.setRoleProperty(roleProperty);
                bean.setDataProperty(newDataProperty);
                bean.setRemark(LocaleString.fromMap(languageMap));
                // Both maps are read from the page cache, so they carry any changes made to the
                // permission containers or by copy.
                bean.setDataMap(permPageCacheUtil.getDataPermMap());
                bean.setFieldDataMap(permPageCacheUtil.getFieldPermData());
                // The parent receives the bean as a JSON string.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(bean));
            }
            this.getView().close();
        }
    }

    private void setByNew(String roleId, String roleProperty, String dataProperty, boolean existRange) {
        // The role id goes into both bosuser and hrrole. click() later reads it back from bosuser.
        this.getModel().setValue("bosuser", roleId);
        this.getModel().setValue("hrrole", roleId);
        CardEntry control = this.getView().getControl("entryentity");
        setBouser2(roleId, control);
        this.setDataProperty(roleProperty, dataProperty, existRange);
    }

    private void setBouser2(String roleId, CardEntry control) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject role = serviceHelper.queryOne(roleId);
        // The label is number and name joined by an underscore, e.g. "R01" and "Admin" give
        // "R01_Admin". The raw bosuser field in card row 0 is then hidden.
        this.getModel().setValue("bosuser2", role.getString("number") + "_" + role.getString("name"));
        control.setChildVisible(false, 0, new String[]{"bosuser"});
    }

    @ExcludeFromJacocoGeneratedReport
    private void setDataProperty(String roleProperty, String dataProperty, boolean existRange) {
        // For roleProperty "0", the dataproperty and copy controls of row 0 are hidden and
        // dataproperty is left unset.
        if ("0".equals(roleProperty)) {
            CardEntry control = this.getView().getControl("entryentity");
            control.setChildVisible(false, 0, new String[]{"dataproperty"});
            control.setChildVisible(false, 0, new String[]{"copy"});
        } else {
            // An empty dataProperty defaults to "0". If the role has no data range, it is then
            // overwritten with "1" and disabled, so the user cannot choose "0".
            this.getModel().setValue("dataproperty", HRStringUtils.isEmpty(dataProperty) ? "0":dataProperty);
            if (!existRange) {
                this.getModel().setValue("dataproperty", "1");
                this.getView().setEnable(Boolean.FALSE, 0, new String[]{"dataproperty"});
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void loadDimGrp(String roleId) {
        Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService
                .assembleRoleDataPermModelList(roleId, Boolean.FALSE);
        Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase =
            HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        permPageCacheUtil.setAssignedDimIntoCache(roleId);
        permPageCacheUtil.setDataPerm(roleDataPermModels);
        permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(roleFieldPermInfoFromDatabase));
        RoleServiceHelper.reloadDataPermContainer(this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // After a successful save the view switches to read-only.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
