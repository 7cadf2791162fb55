package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogService;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

/**
 * 角色保存相关Helper
 */
@ExcludeFromJacocoGeneratedReport
public class SaveRoleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SaveRoleServiceHelper.class);

    private static final String HRBUCA = "hrbuca";
    private static final String HRBUCAFUNC = "hrbucafunc";
    private static final String ENTITYTYPE = "entitytype";
    private static final String FIELDPERMENTRY = "fieldpermentry";

    /**
     * One header row per role, app and entity, holding data rule entries and base-data rule
     * entries; saveRoleDataRule deletes the role's rows and rewrites them.
     */
    private static final HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    /**
     * Platform user-role grants, one row per user, role and org; commonSaveRole deletes and
     * rebuilds these rows, and rollBack4Modify restores them.
     */
    private static final HRBaseServiceHelper PERM_USERROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
    /**
     * HR user-role rows; each row points to its platform grant through the userrolepf field and to
     * its member relation through userrolerealt.
     */
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    /**
     * Per-member data rules, linked to a member relation through the userrolerelate field;
     * handleMemberDataRule and handleHrData delete them.
     */
    private static final HRBaseServiceHelper HR_USER_DATARRLE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    private static final HRBaseServiceHelper ROLE_DIM_HELPER = new HRBaseServiceHelper("hrcs_roledimension");

    /**
     * Member relations between users and roles; the customenable flag decides whether a member's
     * grants are rebuilt from the role or kept as the member's own.
     */
    private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    /**
     * Per-member dimension groups, keyed by relation and business-unit/function;
     * handleMemberDimGrp keeps them in line with the role's dimensions.
     */
    private static final HRBaseServiceHelper USER_ROLE_DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");

    /**
     * Field name used both on hrcs_rolebu rows and on dimension group entries, so data written by
     * saveHrBu can be read back by setRoleMemberDataProp.
     */
    static final String KEY_CONTAINS_SUB = "containssub";

    static final String ENTITY_HBSS_USERROLE = "hrcs_userrole";

    private static final String ENTITY_HRCS_USERROLE_RELAT = "hrcs_userrolerelat";

    static final String FIELD_PERM_FILE = "permfile";

    /**
     * Relations with "0" get their platform and HR grants regenerated from the role's org map in
     * buildBosRoleMemberData; relations with "1" keep their own rows and only lose those tied to
     * removed business-unit/functions.
     */
    static final String FIELD_CUSTOM_ENABLE = "customenable";

    static final String PERM_USERROLE = "perm_userrole";

    /**
     * Field on hrcs_userrole holding the id of the matching perm_userrole row; it is how the code
     * finds which platform rows to delete.
     */
    private static final String USERROLEPF = "userrolepf";
    private static final String USERROLEREALT = "userrolerealt";
    static final String USERROLEID = "userroleid";
    static final String VALIDSTART = "validstart";
    static final String VALIDEND = "validend";

    /**
     * 根据页面信息创建角色
     *
     * @param formView 当前页面
     */
    public static void newRole(IFormView formView, IFormPlugin confirmCallBackPlugin) {

        // Steps run in a fixed order: operation right, functional permission list, data permission
        // completeness, base role creation, then the HR save. Each check shows its own message and
        // returns, so nothing is written before all checks pass.
        IDataModel model = formView.getModel();
        // 新增角色权限验证
        if (!checkSavePermission(formView)) {
            // doCheckPermission has already shown the error, so the method only stops here.
            return;
        }

        // 校验功能权限是否完整
        if (checkFuncPermComplete(formView, true)) {
            // checkFuncPermComplete returns true when the functional permission list is empty; the
            // tip has already been shown by then.
            return;
        }

        // 校验数据范围授权是否完整
        String roleProperty = (String) formView.getModel().getValue("property");

        // The same buffer is passed to the data permission check, to the platform role creation
        // and to the rollback, and its text is what the tip below displays.
        StringBuilder processInfo = new StringBuilder();
        // A true result stops the save before any role is created; the callback plugin is handed
        // to that check with the form.
        if (RoleServiceHelper.checkPermDataComplete(formView, roleProperty, true, processInfo,
                confirmCallBackPlugin)) {
            return;
        }

        // 角色
        RoleInfo roleInfo = new RoleInfo();
        // New roles start enabled; rollbackBosData4New later flips this flag before deleting the
        // role.
        roleInfo.setEnable(Boolean.TRUE);
        // 角色分组
        DynamicObject roleGrp = (DynamicObject) model.getValue("group");
        // The role group is optional; without it no group id is set on the base role.
        if (Objects.nonNull(roleGrp)) {
            String groupId = roleGrp.getString("id");
            roleInfo.setGroupId(groupId);
        }
        // 角色信息
        roleInfo.setNum((String) model.getValue("number"));
        // The remark and name are OrmLocaleValue objects, so every language entered on the form is
        // carried to the platform role.
        roleInfo.setRemarkLocale((OrmLocaleValue) model.getValue("remark"));
        roleInfo.setLocaleName((OrmLocaleValue) model.getValue("name"));
        String roleType = (String) model.getValue("roletype");
        // The type is only set when the form has one, leaving RoleInfo's own default otherwise.
        if (HRStringUtils.isNotEmpty(roleType)) {
            roleInfo.setType(roleType);
        }
        // The platform role always gets use scope "0"; the HR-side visible and operable scope is
        // saved separately by saveRoleUseScope from the form's usescope field.
        roleInfo.setUseScope("0");
        // The creating admin group is optional and stored by id.
        DynamicObject createAdminGrp = (DynamicObject) model.getValue("createadmingrp");
        if (null != createAdminGrp) {
            roleInfo.setCreateAdminGrp(createAdminGrp.getString("id"));
        }
        // 新增基础角色
        if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
            // Creation failed, so the platform's message is shown and nothing on the HR side has
            // been written yet.
            formView.showTipNotification(processInfo.toString());
            return;
        }

        // The id is filled into roleInfo by the newRole call above, so it must be read only after
        // that call succeeds.
        String roleId = roleInfo.getId();
        // isNew is true, so commonSaveRole never touches the rollback buffers, which is why null
        // is passed for both.
        boolean fail = commonSaveRole(formView, roleId, true, null, null);
        if (fail) {
            // Without this the platform role would remain, enabled, while the HR tables hold
            // nothing for it.
            rollbackBosData4New(roleInfo, processInfo);
            return;
        }

        // 基础角色成功保存后再打开修改界面
        FormShowParameter showParameter = new FormShowParameter();
        // The modify form reads the "roleId" custom parameter set below; the current creation form
        // is closed once it opens.
        showParameter.setFormId("hrcs_modifyrole");

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The caption is the name in the current locale.
        showParameter.setCaption(roleInfo.getLocaleName().getLocaleValue());
        showParameter.setCustomParam("roleId", roleId);
        formView.showForm(showParameter);
        formView.close();
    }

    /**
     * 修改角色信息
     *
     * @param formView 当前页面
     * @return true 成功 false 失败
     */
    public static boolean modifyRole(IFormView formView, IFormPlugin confirmCallBackPlugin) {

        // 校验功能权限是否完整
        if (checkFuncPermComplete(formView, true)) {
            return false;
        }

        // 校验数据范围授权是否完整
        String roleProperty = (String) formView.getModel().getValue("roleproperty");

        StringBuilder processInfo = new StringBuilder();
        if (RoleServiceHelper.checkPermDataComplete(formView, roleProperty, true, processInfo,
                confirmCallBackPlugin)) {
            return false;
        }

        // The copy flag lives in the page cache as "1"; in copy mode a new role is created from
        // the form's role-prefixed fields and the edited data is saved to it.
        boolean isCopy = HRStringUtils.equals("1", formView.getPageCache().get("copy"));
        if (isCopy) {
            // 若为复制角色，则新增一个角色
            String roleId = newRole(formView);
            // null means the base role could not be created; the private newRole has already shown
            // the platform's message.
            if (roleId == null) {
                return false;
            }
            DynamicObjectCollection bosUserRole = new DynamicObjectCollection();
            // commonSaveRole fills the disable map with keys such as "bosOriginalData",
            // "bosCurrentData" and "bosDelFilters"; the enable map is passed to the rollback as it
            // is.
            Map<String, Object> bosPrePareData4CustomDisable = new HashMap<>(16);
            Map<String, Object> bosPrePareData4CustomEnable = new HashMap<>(16);
            // Copying passes isNew as true, so functional permissions are assigned in full and the
            // member rebuild that only runs for existing roles is skipped.
            boolean fail = commonSaveRole(formView, roleId, true, bosUserRole, bosPrePareData4CustomDisable);
            if (fail) {
                // First the functional permission diff and captured platform rows are reversed,
                // then the freshly created copy is disabled and deleted.
                rollBack4Modify(roleId, formView, processInfo, bosPrePareData4CustomDisable,
                        bosPrePareData4CustomEnable);
                RoleInfo copyRoleInfo = new RoleInfo();
                copyRoleInfo.setId(roleId);
                rollbackBosData4New(copyRoleInfo, processInfo);
                return false;
            }

            // The non-copy branch reads roleId from this custom parameter, so later saves on this
            // page go to the new copy.
            formView.getFormShowParameter().setCustomParam("roleId", roleId);
            formView.getPageCache().put("roleId", roleId);

        } else {
            // Set by the creation flow when it opened hrcs_modifyrole.
            String roleId = (String) formView.getFormShowParameter().getCustomParam("roleId");
            DynamicObjectCollection bosUserRole = new DynamicObjectCollection();
            Map<String, Object> bosPrePareData4CustomDisable = new HashMap<>(16);
            Map<String, Object> bosPrePareData4CustomEnable = new HashMap<>(16);
            // isNew is false, so functional permissions are saved as a diff against the original
            // list and member grants are rebuilt.
            boolean fail = commonSaveRole(formView, roleId, false, bosUserRole, bosPrePareData4CustomDisable);
            // The rollback uses the rows captured in the two maps during the failed save to put
            // perm_userrole back.
            if (fail) {
                rollBack4Modify(roleId, formView, processInfo, bosPrePareData4CustomDisable,
                        bosPrePareData4CustomEnable);
                return false;
            }
        }

        // 执行完操作进行提示
        formView.showSuccessNotification(ResManager.loadKDString("保存成功", "SaveRoleServiceHelper_1",
                "hrmp-hrcs-business",
                new Object[0]));
        // The lock is released only on this success path.
        RoleServiceHelper.releaseLock(formView);
        return true;
    }

    /**
     * Builds the base role from the modify form's role-prefixed fields (rolegroup, rolenumber,
     * rolename, roleremark), whereas the public newRole reads group, number and name. It returns
     * the new id, or null after showing the platform's message; its message buffer is local, so
     * the caller's buffer never sees that text.
     */
    private static String newRole(IFormView formView) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setEnable(Boolean.TRUE);
        // 角色分组
        DynamicObject roleGrp = (DynamicObject) formView.getModel().getValue("rolegroup");
        if (Objects.nonNull(roleGrp)) {
            String groupId = roleGrp.getString("id");
            roleInfo.setGroupId(groupId);
        }
        // 角色信息
        roleInfo.setNum((String) formView.getModel().getValue("rolenumber"));
        roleInfo.setRemarkLocale((OrmLocaleValue) formView.getModel().getValue("roleremark"));
        roleInfo.setLocaleName((OrmLocaleValue) formView.getModel().getValue("rolename"));
        String roleType = (String) formView.getModel().getValue("roletype");
        if (HRStringUtils.isNotEmpty(roleType)) {
            roleInfo.setType(roleType);
        }
        roleInfo.setUseScope("0");
        DynamicObject createAdminGrp = (DynamicObject) formView.getModel().getValue("createadmingrp");
        if (null != createAdminGrp) {
            roleInfo.setCreateAdminGrp(createAdminGrp.getString("id"));
        }
        // 新增基础角色
        StringBuilder processInfo = new StringBuilder();
        if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
            formView.showTipNotification(processInfo.toString());
            return null;
        }
        return roleInfo.getId();
    }

    /**
     * Copies the current functional permission list and data permission map into the "original"
     * slots. This makes the saved state the baseline that doSaveFuncPerm4Modify,
     * compareDelAppEntity and rollBack4Modify compare against next time.
     */
    public static void updatePermCache(IFormView formView) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        permPageCacheUtil.setOriginalFuncPermDataList(permPageCacheUtil.getFuncPermDataList());
        permPageCacheUtil.setOriginalDataPerm(permPageCacheUtil.getDataPermMap());
    }

    /**
     * Returns true on failure. Functional permissions are written first; a later data-rule check
     * failure still returns true, so callers must roll functional permissions back. For an
     * existing role, platform member rows are rebuilt in a requiresNew transaction and the removed
     * rows are captured in the two buffers. All HR tables are then written in one transaction, and
     * a change log is recorded only when nothing failed.
     */
    private static boolean commonSaveRole(IFormView formView, String roleId, boolean isNew,
            DynamicObjectCollection bosUserRole4rollBack, Map<String, Object> bosPrePareData4CustomDisable) {
        // 功能权限保存
        if (!saveFuncPerm(roleId, formView, isNew)) {
            // saveFuncPerm has already shown the platform's error text; this adds a general
            // failure tip.
            formView.showTipNotification(
                    ResManager.loadKDString("功能权限保存失败", "SaveRoleServiceHelper_2",
                            "hrmp-hrcs-business", new Object[0]));
            return true;
        }

        // 数据规则校验
        if (checkDataRule(formView)) {
            // checkDataRule shows its own tips; returning here leaves the functional permissions
            // already written for the caller's rollback to reverse.
            return true;
        }

        // 保存是否失败
        boolean fail = false;

        // Same entity as USER_ROLE_HELPER; this local instance deletes HR rows of customised
        // members in the HR transaction below.
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        // buildBosRoleMemberData fills this with "hrDelFilters" and "hrCurrentData" for members
        // who follow the role.
        Map<String, Object> hrPrePareData4CustomDis = new HashMap<>(16);
        // An empty array means no HR rows of customised members need deleting; the HR transaction
        // checks its length.
        QFilter[] delMemberHrBuFilters = new QFilter[] {};
        // Holds the result of saving rebuilt platform rows; HR rows of non-custom members are
        // replaced only when this is non-empty.
        Object[] bosUserRoleArr = new Object[] {};

        Set<Long> delBuCaFuncSet = new HashSet<>(16);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        // 先记录规则更改前的操作信息
        RoleInfoLogModel beforeRoleInfoLogModel = new RoleInfoLogModel();
        // The before-snapshot is only taken for existing roles and uses the original functional
        // permission list; for new roles it stays empty.
        if (!isNew) {
            RolePermLogServiceHelper.setPermLogDataByRoleId(beforeRoleInfoLogModel,
                    pageCacheUtil.getOriginalFuncPermDataList(), roleId);
        }
        // Keys are business-unit/function ids as strings; their values carry org maps, dimension
        // groups and data rules.
        Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
        if (!isNew) {
            // Keys are parsed as Long here, so every key in the map must be numeric.
            Set<Long> hrBuCaFuncSet = permDataMap.keySet().stream().map(Long::valueOf).collect(Collectors.toSet());
            HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper(
                    "hrcs_userrolerelat");
            HRBaseServiceHelper rolebucafuncHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
            // These stored links are the state before this save; saveHrBuFunc overwrites them
            // later in the HR transaction.
            DynamicObject[] rolebucafuncArr = rolebucafuncHelper.query(HRBUCAFUNC, new QFilter[] {
                    new QFilter("role", QCP.equals, roleId)
            });
            // 原数据对应的buCaFuncSet
            Set<Long> orginalHrBuCaFuncSet = Arrays.stream(rolebucafuncArr).map(item -> item.getLong(HRBUCAFUNC))
                    .collect(Collectors.toSet());
            // 求出被删除的buCaFunc
            Sets.SetView<Long> delHrBuCaFuncView = Sets.difference(orginalHrBuCaFuncSet, hrBuCaFuncSet);
            // copyInto materialises the live difference view before the stored links change.
            delHrBuCaFuncView.copyInto(delBuCaFuncSet);
            // Stays empty unless customised members lose business-unit/functions, in which case it
            // holds the perm_userrole ids deleted again in the requiresNew block.
            Set<String> userRolePfidSet = new HashSet<>(16);
            // bos成员 自定义启用
            if (!CollectionUtils.isEmpty(delBuCaFuncSet)) {
                // Only customised members are searched here; members following the role are
                // handled wholesale by buildBosRoleMemberData.
                DynamicObject[] userRoleRelat = userRoleRelatHelper
                        .query(new QFilter[] { new QFilter("role", QCP.equals, roleId), new QFilter(
                                FIELD_CUSTOM_ENABLE, QCP.equals, "1") });
                if (userRoleRelat != null && userRoleRelat.length > 0) {
                    Set<Long> userRoleRelatIdSet = Arrays.stream(userRoleRelat).map(item -> item.getLong("id"))
                            .collect(Collectors.toSet());
                    // 进行数据删除
                    DynamicObject[] hrUserRole = userRoleHelper.query(USERROLEPF,
                            new QFilter[] {
                                    new QFilter("userrolerealt", "in", userRoleRelatIdSet),
                                    new QFilter("bucafunc", "in",
                                            delBuCaFuncSet)
                            });
                    // Collects the platform grant ids of customised members on the removed
                    // business-unit/functions, through the userrolepf link of their HR rows.
                    userRolePfidSet = Arrays.stream(hrUserRole).map(item -> item.getString(USERROLEPF + ".id"))
                            .collect(Collectors.toSet());
                    HRBaseServiceHelper userRolePfHelper = new HRBaseServiceHelper(PERM_USERROLE);
                    // The full field list is read so that these rows can be saved back as they
                    // were if the save fails.
                    DynamicObject[] bosUserRole = userRolePfHelper.query(
                            "user,org,role,includesuborg,source,bizroleid,dimtype,starttime,endtime",
                            new QFilter[] { new QFilter("id", "in", userRolePfidSet) });
                    if (Objects.nonNull(bosUserRole) && bosUserRole.length > 0) {
                        // The caller's collection and the "bosOriginalData" entry both keep the
                        // rows, and rollBack4Modify reads the map entry.
                        bosUserRole4rollBack
                                .addAll(Arrays.stream(bosUserRole).collect(Collectors.toList()));
                        // buildBosRoleMemberData later merges its own originals into this array,
                        // so a rollback restores both sets.
                        bosPrePareData4CustomDisable.put("bosOriginalData", bosUserRole);
                        // hr 的过滤删除
                        delMemberHrBuFilters = new QFilter[] { new QFilter("bucafunc", "in", delBuCaFuncSet),
                                new QFilter("userrolerealt", "in", userRoleRelatIdSet) };
                        // required joins a surrounding transaction if there is one; a failure
                        // marks it for rollback and ends the save before anything else is written.
                        try (TXHandle txSysHandle = TX.required()) {
                            try {
                                userRolePfHelper.deleteByFilter(
                                        new QFilter[] { new QFilter(
                                                "id", "in", userRolePfidSet) });
                            } catch (Exception ex) {
                                txSysHandle.markRollback();
                                LOGGER.info("delete perm_userrole fail : {}", ex.getMessage());
                                fail = true;
                            }
                        }
                        // At this point only functional permissions have changed, which the
                        // caller's rollback reverses.
                        if (fail) {
                            return true;
                        }
                    }
                }
            }

            // 组织新的数据
            buildBosRoleMemberData(roleId, permDataMap, hrPrePareData4CustomDis, bosPrePareData4CustomDisable);
            // These entries stay absent when the role has no members following it; userRoleRelat
            // then defaults to an empty array and the delete below is skipped.
            QFilter[] bosDelFilters = (QFilter[]) bosPrePareData4CustomDisable.get("bosDelFilters");
            DynamicObjectCollection bosCurrentData = (DynamicObjectCollection) bosPrePareData4CustomDisable
                    .getOrDefault("bosCurrentData", new DynamicObjectCollection());
            DynamicObject[] userRoleRelat = (DynamicObject[]) bosPrePareData4CustomDisable.getOrDefault(
                    "userRoleRelat", new DynamicObject[] {});
            // requiresNew runs the platform changes in their own transaction, which commits when
            // this block ends, separately from the HR transaction below. A later HR failure
            // therefore depends on rollBack4Modify restoring perm_userrole from the captured rows.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 维护角色基础信息及授权人员
                    saveRoleBaseInfo(roleId, formView, false);

                    // Removes the platform grants of customised members on removed
                    // business-unit/functions.
                    if (!CollectionUtils.isEmpty(userRolePfidSet)) {
                        PERM_USERROLE_HELPER
                                .deleteByFilter(new QFilter[] { new QFilter("id", "in", userRolePfidSet) });
                    }

                    // Existing grants of members following the role are deleted only when there
                    // are such members, since bosDelFilters is only built then.
                    if (!ObjectUtils.isEmpty(userRoleRelat)) {
                        PERM_USERROLE_HELPER.deleteByFilter(bosDelFilters);
                    }
                    // Inserts one rebuilt grant per member, business-unit/function and org; the
                    // ids were already set in assemblePermUserRole.
                    if (!CollectionUtils.isEmpty(bosCurrentData)) {
                        bosUserRoleArr = PERM_USERROLE_HELPER.save(bosCurrentData);
                    }

                    // 如果属性发生了变化，重新设置人员属性
                    if (!isNew) {
                        // hrcs_role is read before saveHrBaseRoleInfo writes the new property, so
                        // it still holds the stored value.
                        HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("hrcs_role");
                        DynamicObject roleDynamicObject = roleServiceHelper.queryOne(roleId);
                        String property = (String)formView.getModel().getValue("roleproperty");
                        String propertyInDy = roleDynamicObject.getString("property");
                        // Only a change from stored "1" to form value "0" resets every member's
                        // grants and clears the permission caches.
                        if (HRStringUtils.equals(propertyInDy, "1") && HRStringUtils.equals(property, "0")) {
                            setRoleMemberDataProp(roleId,formView);
                            CacheMrg.clearAllCache();
                        }
                    }
                } catch (Exception ex) {
                    // The exception is logged, the platform transaction rolled back and the
                    // failure returned to the caller.
                    LOGGER.error("save userRole or relation fail.{}", ex.getMessage());
                    tx.markRollback();
                    fail = true;
                }
            }
            if (fail) {
                return true;
            }
        }

        // 权限数据保存
        try (TXHandle txHandle = TX.required()) {
            // All HR writes share one transaction; any exception rolls them all back, shows a tip
            // and reports failure.
            try {
                if (!isNew) {
                    // Deletes HR rows of customised members on removed business-unit/functions,
                    // matching the platform rows removed earlier.
                    if (delMemberHrBuFilters.length > 0) {
                        userRoleHelper.deleteByFilter(delMemberHrBuFilters);
                    }

                    // May be null when the role has no members following it; it is used only
                    // inside the guarded block below.
                    QFilter[] hrDelFilters = (QFilter[]) hrPrePareData4CustomDis.get("hrDelFilters");
                    DynamicObjectCollection userRoles = (DynamicObjectCollection) hrPrePareData4CustomDis
                            .get("hrCurrentData");
                    // HR rows of members following the role are replaced only when rebuilt
                    // platform rows were saved, since each new HR row points at one of them.
                    if (!ObjectUtils.isEmpty(bosUserRoleArr) && !CollectionUtils.isEmpty(userRoles)) {
                        USER_ROLE_HELPER.deleteByFilter(hrDelFilters);
                        USER_ROLE_HELPER.save(userRoles);
                    }
                }
                // Writes the role row, use scope, business units, function links, dimensions, data
                // rules and field permissions.
                saveHrRoleData(roleId, formView, isNew);
            } catch (Exception ex) {
                // This rolls back only the HR transaction; the platform changes committed earlier
                // stay in place until the caller's rollback.
                txHandle.markRollback();
                formView.showTipNotification(
                        ResManager.loadKDString("数据保存失败", "SaveRoleServiceHelper_3",
                                "hrmp-hrcs-business", new Object[0]));
                LOGGER.info("save hrdata of permrole fail : {}", ex.getMessage());
                LOGGER.error(ex);
                fail = true;
            }
        }

        // The after-snapshot uses the current functional permission list, and the log is written
        // only when every step succeeded.
        if (!fail) {
            // 规则更改成功才记录日志,记录规则更改后的操作信息
            RoleInfoLogModel afterRoleInfoLogModel = new RoleInfoLogModel();
            RolePermLogServiceHelper.setPermLogDataByRoleId(afterRoleInfoLogModel, pageCacheUtil.getFuncPermDataList(),
                    roleId);
            // The copy flag wins over isNew; for example the copy path passes isNew true, so
            // opType becomes "add" and is then replaced by "copy".
            boolean isCopy = HRStringUtils.equals("1", formView.getPageCache().get("copy"));
            String opType = "modify";
            if (isNew) {
                opType = "add";
            }
            if (isCopy) {
                opType = "copy";
            }
            PermLogService.initPermLog(opType, beforeRoleInfoLogModel, afterRoleInfoLogModel, roleId);
        }
        // true means failure, which callers answer with a rollback.
        return fail;
    }

    /**
     * Groups values under a key; the linked set keeps first-seen order and drops a repeated entity
     * name under the same business-unit/function.
     */
    private static void putToSetOfMap(Map<String, Set<String>> map, String mapKey, String listValue) {
        Set<String> list = map.get(mapKey);
        if (list == null) {
            list = Sets.newLinkedHashSetWithExpectedSize(16);
            map.put(mapKey, list);
        }
        list.add(listValue);
    }

    /**
     * Returns true and shows tips when the role is incomplete. Data rules and base-data rules are
     * checked first, with one tip per business-unit/function listing its incomplete entities.
     * Field permissions are checked only when those pass, and only the first incomplete field
     * produces a tip.
     */
    public static boolean checkDataRule(IFormView formView) {
        // A linked map keeps the tips in the order their business-unit/functions were met.
        Map<String, Set<String>> tipMap = Maps.newLinkedHashMapWithExpectedSize(16);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        // 校验数据规则是否完整
        Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();

        // Maps each business-unit/function id to its info, whose "name" entry labels the tip.
        Map<String, Map<String, Object>> allHrBuCaMap = pageCacheUtil.getAllHrBuCaMap();
        /*
         * key -> 业务组织与功能的一对一唯一编号
         * roleDataPermModel -> 角色成员授权数据授权模型
         */
        permDataMap.forEach((buCaFun, roleDataPermModel) -> {
            // key -> 应用id#实体编号
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
            appEntity2DataRules.forEach((entity, roleDataRuleMainModel) -> {
                Map<String, RoleDataRuleEntryModel> dataRuleMap = roleDataRuleMainModel.getDataRuleMap();
                Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = roleDataRuleMainModel.getBdDataRuleMap();
                dataRuleMap.forEach((key, roleDataRuleEntryModel) -> {
                    // Entries under the key emptyFlag are not checked; saveRoleDataRule skips the
                    // same key.
                    if ("emptyFlag".equals(key)) {
                        return;
                    }
                    List<String> permItem = roleDataRuleEntryModel.getPermItem();
                    String dataRuleId = roleDataRuleEntryModel.getDataRuleId();
                    // A data rule is incomplete when it has no permission items or no rule id.
                    if (CollectionUtils.isEmpty(permItem) || HRStringUtils.isEmpty(dataRuleId)) {
                        String bucaFuncName = (String)allHrBuCaMap.get(buCaFun).get("name");
                        String entityName = EntityMetadataCache.getDataEntityType(roleDataRuleEntryModel.getBusinessObject())
                                .getDisplayName().getLocaleValue();
                        // The entity name is wrapped in the localised quote pattern before being
                        // grouped under its business-unit/function name.
                        String listValue =
                                ResManager.loadKDString("“%s”", "RoleServiceHelper_15",
                                        "hrmp-hrcs-business", new Object[] {entityName});
                        putToSetOfMap(tipMap, bucaFuncName, listValue);
                    }
                });
                // Base-data rules have no permission items, so only the rule id is checked.
                bdDataRuleMap.forEach((key, roleBdDataRuleEntryModel) -> {
                    if ("emptyFlag".equals(key)) {
                        return;
                    }

                    String dataRuleId = roleBdDataRuleEntryModel.getDataRuleId();
                    if (HRStringUtils.isEmpty(dataRuleId)) {
                        String bucaFuncName = (String)allHrBuCaMap.get(buCaFun).get("name");
                        String entityName = EntityMetadataCache
                                .getDataEntityType(roleBdDataRuleEntryModel.getBusinessObject()).getDisplayName()
                                .getLocaleValue();
                        String listValue =
                                ResManager.loadKDString("“%s”", "RoleServiceHelper_15",
                                        "hrmp-hrcs-business", new Object[] {entityName});
                        putToSetOfMap(tipMap, bucaFuncName, listValue);
                    }
                });
            });
        });

        // For example, two incomplete entities under one business unit give a single tip naming
        // both, joined by the localised separator.
        if (!CollectionUtils.isEmpty(tipMap)) {
            String entityNameSplitter = ResManager.loadKDString("、", "RoleServiceHelper_14",
                    "hrmp-hrcs-business", new Object[] {});
            for (Map.Entry<String, Set<String>> entry : tipMap.entrySet()) {
                String entityNames = Joiner.on(entityNameSplitter).skipNulls().join(entry.getValue());
                // Locale.ROOT keeps the positional arguments %1$s and %2$s from being formatted by
                // the default locale.
                String message = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s下%2$s的数据规则或基础资料范围未完整配置，请检查",
                                "RoleServiceHelper_13",
                                "hrmp-hrcs-business", new Object[] {}),
                        entry.getKey(), entityNames);
                formView.showTipNotification(message);
            }
            return true;
        }
        // 校验角色字段权限是否完整
        Map<String, UserRoleFieldPermInfo> fieldPermData = pageCacheUtil.getFieldPermData();
        for (Map.Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermData.entrySet()) {
            UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
            List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
            for (FieldPermModel field : fieldList) {
                // A field with both values is complete; the first field missing either one shows
                // one tip and returns true.
                if (!HRStringUtils.isEmpty(field.getIsBanRead()) && !HRStringUtils.isEmpty(field.getIsBanWrite())) {
                    continue;
                }
                formView.showTipNotification(
                        ResManager.loadKDString("角色字段权限未完整配置，请检查",
                                "RoleServiceHelper_16",
                                "hrmp-hrcs-business",
                                new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * The platform role is first saved as disabled through the save operation and then deleted,
     * using processInfo for the platform's messages.
     */
    private static void rollbackBosData4New(RoleInfo roleInfo, StringBuilder processInfo) {
        // 新增角色功能权限失败将之前保存的角色信息进行删除
        roleInfo.setEnable(false);
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
        // The role is read back by id, so it must already exist in perm_role.
        DynamicObject bosRole = bosRoleHelper.queryOne(roleInfo.getId());
        bosRole.set("enable", "0");
        // Going through the "save" operation rather than a direct helper save makes the disable
        // pass the platform's operation handling.
        OperationServiceHelper.executeOperate("save",
                "perm_role", new DynamicObject[] {bosRole}, OperateOption.create());
        PermissionServiceHelper.deleteRole(roleInfo, processInfo);
    }

    /**
     * Writes perm_role's base fields either from the form (revert false) or, for a rollback, from
     * the "roleInfo" JSON snapshot in the page cache. Number, name, type, group, remark, modifier
     * and modify time all switch between the two sources.
     */
    private static void saveRoleBaseInfo(String roleId, IFormView formView, boolean revert) {
        // The snapshot is a JSON string in the page cache; in revert mode every original value
        // comes from it.
        Map<String, String> roleInfo =
                (Map<String, String>) SerializationUtils.fromJsonString(formView.getPageCache().get("roleInfo"),
                        Map.class);
        Object roleModifier;
        Date roleModifyDate;
        Object createAdminGrp;
        Object roleNumber;
        Object roleName;
        Object roleType;
        Object roleGroup;
        Object roleRemark;
        if (revert) {
            roleModifier = roleInfo.get("originalRoleModifier");
            // The original modify time is stored as epoch milliseconds in a string and turned back
            // into a Date.
            roleModifyDate = Date.from(Instant.ofEpochMilli(Long.parseLong(roleInfo.get("originalRoleModifyTime"))));
            // createadmingrp is read from the key createadmingrp, with no original prefix, unlike
            // the other fields.
            createAdminGrp = roleInfo.get("createadmingrp");
            roleNumber = roleInfo.get("originalRoleNumber");
            roleName = roleInfo.get("originalRoleName");
            roleType = roleInfo.get("originalRoleType");
            roleGroup = roleInfo.get("originalRoleGroup");
            roleRemark = roleInfo.get("originalRoleRemark");
        } else {
            // A normal save stamps the current user and server time as modifier and modify time.
            roleModifier = RequestContext.get().getCurrUserId();
            roleModifyDate = TimeServiceHelper.now();
            roleNumber = formView.getModel().getValue("rolenumber");
            roleName = formView.getModel().getValue("rolename");
            roleType = formView.getModel().getValue("roletype");
            roleGroup = formView.getModel().getValue("rolegroup");
            roleRemark = formView.getModel().getValue("roleremark");
            createAdminGrp = formView.getModel().getValue("createadmingrp");
        }

        HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");
        DynamicObject dObj = bosRoleHelp.queryOne(roleId);
        dObj.set("modifier", roleModifier);
        dObj.set("modifytime", roleModifyDate);
        dObj.set("number", roleNumber);
        dObj.set("name", roleName);
        dObj.set("roletype", roleType);
        dObj.set("group", roleGroup);
        dObj.set("remark", roleRemark);
        // Use scope is kept at "0" on the platform role in both modes.
        dObj.set("usescope", "0");
        dObj.set("createadmingrp", createAdminGrp);
        bosRoleHelp.saveOne(dObj);
    }

    /**
     * Writes every HR-side table of the role in the caller's transaction, in this order: role row,
     * use scope, business units, function links, dimensions, data rules and field permissions.
     * saveDimData can add empty entries to permDataMap, and saveRoleDataRule reads the same map
     * after it.
     */
    private static void saveHrRoleData(String roleId, IFormView formView, boolean isNew) {
        // 角色信息
        saveHrBaseRoleInfo(roleId, formView, isNew);

        // 角色可见可操作范围
        String needValidateUseScope = formView.getPageCache().get("needValidateUseScope");
        // The use scope is rewritten for new roles, or when the page cache flag
        // "needValidateUseScope" is "true".
        if (isNew || HRStringUtils.equals("true", needValidateUseScope)) {
            saveRoleUseScope(roleId, formView, isNew);
        }

        // The data permission map is read once and shared by the business-unit, dimension and data
        // rule steps.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        Map<String, RoleDataPermModel> permDataMap = pageCacheUtil.getDataPermMap();
        // 授权业务组织
        saveHrBu(roleId, permDataMap);
        // 功能与业务组织关系
        saveHrBuFunc(roleId, pageCacheUtil);
        // 维度
        saveDimData(roleId, permDataMap, pageCacheUtil, isNew);
        // 数据规则
        saveRoleDataRule(roleId, permDataMap);
        // 字段权限
        Map<String, UserRoleFieldPermInfo> fieldPermData = pageCacheUtil.getFieldPermData();
        saveRoleFieldPerm(roleId, fieldPermData);

    }

    /**
     * 保存角色可见可操作范围
     */
    private static void saveRoleUseScope(String roleId, IFormView formView, boolean isNew) {
        // usescope "0" saves no rows, "2" saves open-scope rows from entryentity, and any other
        // value saves assign-scope rows from assignentryentity.
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        String useScope = dataEntity.getString("usescope");
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        // Old rows are cleared before the scope check, so switching an existing role to "0"
        // removes all of its scope rows.
        if (!isNew) {
            openServiceHelper.deleteByFilter(new QFilter[] {new QFilter("roleid", QCP.equals, roleId)});
            // The assign table is filtered on roleid.id while the open table uses roleid.
            assignServiceHelper.deleteByFilter(new QFilter[] {new QFilter("roleid.id", QCP.equals,
                    roleId)});
        }

        if (HRStringUtils.equals("0", useScope)) {
            return;
        } else if (HRStringUtils.equals("2", useScope)) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
            // Rows without an admin group are skipped, so the array size below matches the rows
            // actually saved.
            List<DynamicObject> rows = collection.stream()
                    .filter(it -> it.getDynamicObject("admingroup") != null)
                    .collect(Collectors.toList());
            DynamicObject[] toSaveRows = new DynamicObject[rows.size()];
            for (int index = 0; index < rows.size(); index++) {
                DynamicObject dy = rows.get(index);
                DynamicObject temp = openServiceHelper.generateEmptyDynamicObject();
                temp.set("roleid", roleId);
                temp.set("admingroup", dy.getLong("admingroup.id"));
                toSaveRows[index] = temp;
            }

            openServiceHelper.save(toSaveRows);
        } else {
            // The assign rows also carry each row's ismodifiable value.
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("assignentryentity");
            List<DynamicObject> rows = collection.stream()
                    .filter(it -> it.getDynamicObject("admingroup1") != null)
                    .collect(Collectors.toList());
            DynamicObject[] toSaveRows = new DynamicObject[rows.size()];
            for (int index = 0; index < rows.size(); index++) {
                DynamicObject dy = rows.get(index);
                DynamicObject temp = assignServiceHelper.generateEmptyDynamicObject();
                temp.set("roleid", roleId);
                temp.set("admingroup", dy.getLong("admingroup1.id"));
                temp.set("ismodifiable", dy.getString("ismodifiable"));
                toSaveRows[index] = temp;
            }
            assignServiceHelper.save(toSaveRows);
        }

    }

    /**
     * For customised members, deletes their own data rules on app/entity pairs that the role's
     * functional permissions no longer cover. Keys join app and entity with no separator, the same
     * way compareDelAppEntity builds them.
     */
    private static void handleMemberDataRule(PermPageCacheUtil permPageCacheUtil,
            DynamicObjectCollection hrCustomEnableUserRoleRelats) {
        // For example, if entity entB lost all its permission items in app app1, this set holds
        // "app1entB".
        Set<String> appEntitySet = compareDelAppEntity(permPageCacheUtil);
        Set<Long> userRoleRelatIds = hrCustomEnableUserRoleRelats.stream().map(item -> item.getLong("id"))
                .collect(Collectors.toSet());
        // 查询原始规则
        DynamicObject[] userDataRules = HR_USER_DATARRLE_HELPER.queryOriginalArray("id,app,entitytype",
                new QFilter[] {new QFilter("userrolerelate", QCP.in, userRoleRelatIds)});
        // Only rules whose app+entity key is in the removed set are collected; the rest are kept.
        List<Long> userDataRuleIds = new ArrayList<>(16);
        for (DynamicObject userDataRule : userDataRules) {
            String key = userDataRule.getString("app") + userDataRule.getString("entitytype");
            if (appEntitySet.contains(key)) {
                userDataRuleIds.add(userDataRule.getLong("id"));
            }
        }
        // Deleting by id is skipped when nothing matched.
        if (!CollectionUtils.isEmpty(userDataRuleIds)) {
            HR_USER_DATARRLE_HELPER.delete(userDataRuleIds.toArray(new Long[0]));
        }
    }

    /**
     * 比较角色配置删除的Entity数据规则
     */
    private static Set<String> compareDelAppEntity(PermPageCacheUtil permPageCacheUtil) {
        // Returns the app+entity keys present in the original functional permission list but
        // absent from the current one. For example original {(app1,entA),(app1,entB)} and current
        // {(app1,entA)} give {"app1entB"}; an entity that keeps even one permission item is not
        // returned.
        Set<Map<String, String>> originalFuncPermDataSet =
                new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());
        Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(permPageCacheUtil.getFuncPermDataList());
        // 计算应用实体，应用实体权限点关系,求出差集
        Set<String> originalAppEntity = originalFuncPermDataSet.stream()
                .map(it -> it.get("appId") + it.get("entityNumber"))
                .collect(Collectors.toSet());
        Set<String> curAppEntity = curFuncPermDataSet.stream()
                .map(it -> it.get("appId") + it.get("entityNumber"))
                .collect(Collectors.toSet());
        // removeAll works on originalAppEntity, a new set built from the stream, so the page cache
        // lists stay as they are.
        originalAppEntity.removeAll(curAppEntity);
        // 返回被删除的应用实体
        return originalAppEntity;
    }

    /**
     * 增加角色功能权限和业务组织对应关系
     */
    private static void saveHrBuFunc(String roleId, PermPageCacheUtil pageCacheUtil) {
        // Replaces the role's business-unit/function links with the assigned set from the page
        // cache: existing rows are deleted, then one row per id is saved.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        Set<String> assignedHrBuCaSet = pageCacheUtil.getAssignedHrBuCaSet();
        DynamicObjectCollection coll = new DynamicObjectCollection();
        assignedHrBuCaSet.forEach(hrBuCaFuncId -> {
            DynamicObject buCaFuncObj = helper.generateEmptyDynamicObject();
            buCaFuncObj.set("role", roleId);
            buCaFuncObj.set(HRBUCAFUNC, hrBuCaFuncId);
            coll.add(buCaFuncObj);
        });

        // Deletion comes after the rows are built and runs even when the set is empty, leaving the
        // role with no links.
        helper.deleteByFilter(new QFilter[] {new QFilter("role", QCP.equals, roleId)});
        if (!CollectionUtils.isEmpty(coll)) {
            helper.save(coll);
        }
    }

    /**
     * 增加角色维度和业务组织一对一关系
     */
    private static void saveDimData(String roleId, Map<String, RoleDataPermModel> permDataMap,
            PermPageCacheUtil pageCacheUtil, boolean isNew) {
        // Rewrites the role's dimension groups (hrcs_roledimgrp), then its dimension rows
        // (hrcs_roledimension) built from entity control settings. For an existing role it then
        // updates customised members' dimension groups and data rules. Original dimension rows are
        // read before they are deleted, so the member diff sees the old state.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimgrp");
        QFilter[] delFilters = {new QFilter("role", "=", roleId)};
        DynamicObjectCollection dimGrpCollection = new DynamicObjectCollection();
        // When the page asks not to save groups, the collection stays empty but the delete below
        // still runs, so the role's existing groups are removed.
        if (!pageCacheUtil.getDoNotSaveDimGrp()) {
            buildDimGrpData(roleId, permDataMap, helper, dimGrpCollection);
        }
        helper.deleteByFilter(delFilters);
        if (!CollectionUtils.isEmpty(dimGrpCollection)) {
            helper.save(dimGrpCollection);
        }

        // 保存角色维度
        List<Map<String, String>> funcPermDataList = pageCacheUtil.getFuncPermDataList();
        // With no functional permissions the method returns here, so hrcs_roledimension rows and
        // member dimension data are left unchanged.
        if (CollectionUtils.isEmpty(funcPermDataList)) {
            return;
        }
        List<String> entityList = funcPermDataList.stream()
                .map(item -> item.get("entityNumber"))
                .collect(Collectors.toList());
        QFilter[] filters = {new QFilter("entitytype", "in", entityList)};
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Each entity control row lists per-property dimensions for one entity; only these
        // entities' controls are read.
        DynamicObject[] dims = entityCtrlHelper.query(
                "entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust,bizapp", filters);
        // Key "dimId#buCaFuncId" mapped to a set of "appId#entityType#propKey".
        Map<String, Set<String>> entityCtrlMap = Maps.newHashMapWithExpectedSize(16);
        // Assigned dimensions keyed "dimId#buCaFuncId"; each value map holds the buCaFuncId it was
        // assigned to.
        Map<String, Map<String, String>> assignedDim = pageCacheUtil.getAssignedDim();
        // Entity type mapped to app id and business-unit/function id, for entities granted to the
        // role.
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = pageCacheUtil.getAssignedEntityBuCaFuncMap();

        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject dimObj : dims) {
            String entityType = dimObj.getString("entitytype.id");
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                // 首先校验维度是否有效
                if (checkDimDisable(dimensionItem)) {
                    return;
                }
                DynamicObject dimension = dimensionItem.getDynamicObject("dimension");
                String propKey = dimensionItem.getString("propkey");
                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);
                // Entities not granted to the role, and controls without a property key, give no
                // dimension row.
                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }
                appBuMap.forEach((appId, buCaFuncId) -> {
                    // For example dimension D1 on business unit B1 for app A, entity E and
                    // property org gives key "D1#B1" with value "A#E#org".
                    String dimBuCaKey = dimension.getString("id") + "#" + buCaFuncId;
                    String appEntityProp = appId + "#" + entityType + "#" + propKey;

                    Set<String> appEntityPropSet = entityCtrlMap.get(dimBuCaKey);
                    // A missing key gives null, so a new set is created and put back under the
                    // key.
                    if (CollectionUtils.isEmpty(appEntityPropSet)) {
                        appEntityPropSet = Sets.newHashSetWithExpectedSize(16);
                    }
                    appEntityPropSet.add(appEntityProp);
                    entityCtrlMap.put(dimBuCaKey, appEntityPropSet);
                });
            });
        }

        Set<String> currentRoleDimSet = new HashSet<>(16);
        // Each key becomes one hrcs_roledimension row with one entry per app/entity/property.
        entityCtrlMap.forEach((key, valueSet) -> {
            String[] keyArray = key.split("#");
            String dimId = keyArray[0];
            String buCaFuncId = keyArray[1];
            // Dimensions the role has not assigned on that business-unit/function produce no row.
            if (assignedDim.get(dimId + "#" + buCaFuncId) == null) {
                return;
            }
            // The assigned entry must also name the same business-unit/function id.
            if (!buCaFuncId.equals(assignedDim.get(dimId + "#" + buCaFuncId).get("buCaFuncId"))) {
                return;
            }
            String hrBuCaId = keyArray[1];
            DynamicObject dynamicObject = ROLE_DIM_HELPER.generateEmptyDynamicObject();
            dynamicObject.set("role", roleId);
            dynamicObject.set("dimension", dimId);
            dynamicObject.set("bucafunc", hrBuCaId);

            currentRoleDimSet.add(dimId + "#" + hrBuCaId);

            // A missing business-unit/function gets an empty model added to permDataMap, and
            // saveRoleDataRule later sees that entry.
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(hrBuCaId, key2 -> {
                return new RoleDataPermModel();
            });
            // Per dimension, the disabled app+entity+property keys are stored joined with no
            // separator.
            Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
            DynamicObjectCollection entryCollection = ROLE_DIM_HELPER.generateEmptyEntryCollection(dynamicObject,
                    "entry");
            valueSet.forEach(appEntityProp -> {
                DynamicObject entry = ROLE_DIM_HELPER.generateEmptyEntryDynamicObject("entry");
                String[] array = appEntityProp.split("#");
                entry.set("app", array[0]);
                entry.set("entitytype", array[1]);
                entry.set("propkey", array[2]);
                // A dimension with no disabled set gets a fresh empty set, so its entries come out
                // enabled.
                Set<String> disableEntitySet = roleDimRelatDisableMap.getOrDefault(dimId,
                        new HashSet<>(16));
                // For example, if "AEorg" is in D1's disabled set, the entry for app A, entity E,
                // property org is saved with enable "0".
                entry.set("enable", (disableEntitySet.contains(array[0] + array[1] + array[2]) ? "0" : "1"));
                entryCollection.add(entry);
            });
            collection.add(dynamicObject);
        });

        // New roles have no members, so the member updates only run for existing roles.
        if (!isNew) {
            // Read before the delete below, so handleMemberDimGrp compares against the stored
            // dimensions.
            DynamicObjectCollection originalRoleDimColl = ROLE_DIM_HELPER.queryOriginalCollection("dimension,bucafunc",
                    new QFilter[] {new QFilter("role", QCP.equals, roleId)});
            // 查询自定义启用的人员与角色关系
            DynamicObjectCollection hrCustomEnableUserRoleRelats = RELATION_HELPER.queryOriginalCollection("id",
                    new QFilter[] {
                            new QFilter("role", QCP.equals, roleId),
                            new QFilter(FIELD_CUSTOM_ENABLE, QCP.equals, "1")});
            // Only customised members need their own dimension and data rule rows patched; members
            // following the role are rebuilt elsewhere.
            if (!CollectionUtils.isEmpty(hrCustomEnableUserRoleRelats)) {
                handleMemberDimGrp(pageCacheUtil, currentRoleDimSet, originalRoleDimColl,
                        hrCustomEnableUserRoleRelats);
                handleMemberDataRule(pageCacheUtil, hrCustomEnableUserRoleRelats);
            }
        }

        // Deletion uses the same role filter as the dimension groups, followed by saving the
        // freshly built rows.
        ROLE_DIM_HELPER.deleteByFilter(delFilters);
        if (!CollectionUtils.isEmpty(collection)) {
            ROLE_DIM_HELPER.save(collection);
        }
    }

    /**
     * Updates customised members' dimension groups after the role's dimensions change. Dimensions
     * removed from a business-unit/function are stripped from each member group, and groups left
     * empty are deleted. Each business-unit/function that is new in the assigned dimension map
     * gets a new group for every customised relation, one entry per dimension.
     */
    private static void handleMemberDimGrp(PermPageCacheUtil permPageCacheUtil, Set<String> currentRoleDimSet,
            DynamicObjectCollection originalRoleDimColl, DynamicObjectCollection hrCustomEnableUserRoleRelats) {
        // 维护人员维度信息
        Set<String> originalRoleDimSet = originalRoleDimColl
                .stream()
                .map(item -> item.getString("dimension") + "#" + item.getString("bucafunc"))
                .collect(Collectors.toSet());

        // Keys are "dimId#buCaFuncId"; the left difference gives removed pairs and the right
        // difference gives added ones.
        Sets.SetView<String> delDimView = Sets.difference(originalRoleDimSet, currentRoleDimSet);
        Sets.SetView<String> addDimView = Sets.difference(currentRoleDimSet, originalRoleDimSet);

        Set<String> delUserRoleDimSet = new HashSet<>(16);
        Set<String> addUserRoleDimSet = new HashSet<>(16);
        // 维度对象
        delDimView.copyInto(delUserRoleDimSet);
        addDimView.copyInto(addUserRoleDimSet);

        Map<String, Set<String>> delUserRoleDimMap = new HashMap<>(16);
        Map<String, Set<String>> addUserRoleDimMap = new HashMap<>(16);

        // For example "D1#B1" and "D2#B1" become B1 mapped to {D1, D2}.
        getDimSet(delUserRoleDimSet, delUserRoleDimMap);
        getDimSet(addUserRoleDimSet, addUserRoleDimMap);

        Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim =
                permPageCacheUtil.getOriginalHrBuCaDim();
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim =
                permPageCacheUtil.getAssignedHrBuCaDim();
        // Compares original and assigned dimension maps keyed by business-unit/function id.
        MapDifference<String, Map<String, Map<String, Object>>> buCaFuncDimdiff = Maps.difference(originalHrBuCaDim,
                assignedHrBuCaDim);
        // Business-unit/functions present only in the original map, that is, removed from the
        // role.
        Map<String, Map<String, Map<String, Object>>> delBuCaFuncDim = buCaFuncDimdiff.entriesOnlyOnLeft();
        Set<String> delBuCaFuncSet = delBuCaFuncDim.keySet();

        Set<Long> userRoleRelatIds = hrCustomEnableUserRoleRelats.stream().map(item -> item.getLong("id"))
                .collect(Collectors.toSet());
        // All dimension groups of the customised relations are loaded, with their entries.
        DynamicObject[] userRoleDims = USER_ROLE_DIM_GRP_HELPER.query(
                "userrolerelat,bucafunc,entry,entry.dimension,entry.isall,entry.containssub",
                new QFilter[] {new QFilter("userrolerelat", QCP.in,
                        userRoleRelatIds)});
        DynamicObjectCollection modifyUserRoleDimColl = new DynamicObjectCollection();
        if (!CollectionUtils.isEmpty(delUserRoleDimMap) || !CollectionUtils.isEmpty(delBuCaFuncSet)
                || !CollectionUtils.isEmpty(addUserRoleDimMap)) {

            for (DynamicObject userRoleDim : userRoleDims) {
                // 删除配置的维度
                String buCaFuncId = userRoleDim.getString("bucafunc.id");
                // The dimensions removed from this group's business-unit/function.
                Set<String> dimSet = delUserRoleDimMap.get(buCaFuncId);
                if (!CollectionUtils.isEmpty(dimSet)) {
                    DynamicObjectCollection dimValColl = userRoleDim.getDynamicObjectCollection("entry");
                    Iterator<DynamicObject> iterator = dimValColl.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject dimVal = iterator.next();
                        String dimId = dimVal.getString("dimension.id");
                        if (dimSet.contains(dimId)) {
                            iterator.remove();
                        }
                    }
                    // A group with no dimension entries left is deleted.
                    if (CollectionUtils.isEmpty(dimValColl)) {
                        USER_ROLE_DIM_GRP_HELPER.deleteOne(userRoleDim);
                    }
                }
                // Every loaded group is put into the save collection, whether or not its entries
                // changed.
                modifyUserRoleDimColl.add(userRoleDim);
            }

            if (!CollectionUtils.isEmpty(modifyUserRoleDimColl)) {
                USER_ROLE_DIM_GRP_HELPER.save(modifyUserRoleDimColl);
            }
        }

        // 添加配置的维度
        DynamicObjectCollection addUserRoleDimColl = new DynamicObjectCollection();
        // Business-unit/functions present only in the assigned map, that is, newly added to the
        // role.
        Map<String, Map<String, Map<String, Object>>> addBuCaFuncDim = buCaFuncDimdiff.entriesOnlyOnRight();
        if (!CollectionUtils.isEmpty(addBuCaFuncDim)) {
            // For example two customised relations and three new business-unit/functions give six
            // groups.
            for (Long userRoleRelatId : userRoleRelatIds) {
                for (Map.Entry<String, Map<String, Map<String, Object>>> buCaFuncDims : addBuCaFuncDim.entrySet()) {
                    String buCaFuncId = buCaFuncDims.getKey();
                    DynamicObject userRoleDimObject = USER_ROLE_DIM_GRP_HELPER.generateEmptyDynamicObject();
                    userRoleDimObject.set("userrolerelat", userRoleRelatId);
                    // Ids are stored as Long, so the map keys must be numeric strings.
                    userRoleDimObject.set("bucafunc", Long.valueOf(buCaFuncId));
                    DynamicObjectCollection entryColl = userRoleDimObject.getDynamicObjectCollection("entry");
                    Set<String> dimInfo = buCaFuncDims.getValue().keySet();
                    for (String dimId : dimInfo) {
                        DynamicObject dimValEntry = USER_ROLE_DIM_GRP_HELPER.generateEmptyEntryDynamicObject("entry");
                        dimValEntry.set("dimension", Long.valueOf(dimId));
                        entryColl.add(dimValEntry);
                    }
                    addUserRoleDimColl.add(userRoleDimObject);
                }
            }

            if (!CollectionUtils.isEmpty(addUserRoleDimColl)) {
                USER_ROLE_DIM_GRP_HELPER.save(addUserRoleDimColl);
            }
        }
    }

    /**
     * Splits each "dimId#buCaFuncId" at the first "#" and groups dimension ids by
     * business-unit/function id into the given map.
     */
    private static void getDimSet(Set<String> delUserRoleDimSet, Map<String, Set<String>> delUserRoleDimMap) {
        delUserRoleDimSet.forEach(item -> {
            String buCaFuncId = item.substring(item.indexOf("#") + 1);
            Set<String> orDefault = delUserRoleDimMap.computeIfAbsent(buCaFuncId, k -> {
                return new HashSet<>(16);
            });
            orDefault.add(item.substring(0, item.indexOf("#")));
        });
    }

    /**
     * Returns true, meaning skip, when the dimension is disabled ("0") or its auth type is not
     * "row". For example enable "1" with auth type "row" returns false and the dimension is used.
     */
    public static boolean checkDimDisable(DynamicObject dimObj) {
        String authType = dimObj.getString("dimension.authtype");
        String enable = dimObj.getString("dimension.enable");
        if (HRStringUtils.equals("0", enable)) {
            return true;
        }
        if (!HRStringUtils.equals("row", authType)) {
            return true;
        }
        return false;
    }

    /**
     * Builds one hrcs_roledimgrp row per non-empty dimension group of each business-unit/function,
     * numbering the groups from 1. A group is dropped when any of its dimensions has no values and
     * limit "0".
     */
    private static void buildDimGrpData(String roleId, Map<String, RoleDataPermModel> permDataMap,
            HRBaseServiceHelper helper, DynamicObjectCollection dimGrpCollection) {
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
            RoleDataPermModel roleDataPermModel = entry.getValue();
            String buCaFuncId = entry.getKey();
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            // The counter restarts for each business-unit/function and only advances for groups
            // actually added, so saved indexes run 1, 2, 3 with no gaps.
            AtomicInteger seq = new AtomicInteger(1);
            // Stream.sorted is stable, so the second sort orders by seq and keeps key order for
            // ties; for example seq 2, 1, 1 with keys b, c, a give a, c, b.
            for (Map.Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap
                    .entrySet()
                    .stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .sorted(Comparator.comparingInt(it -> it.getValue().getSeq()))
                    .collect(Collectors.toList())) {
                DimGrpModel dimGroup = dimGroupEntry.getValue();
                TreeMap<String, DimModel> dimMap = dimGroup.getDimMap();
                // Groups without dimensions produce no row and use no index.
                if (null == dimMap || dimMap.isEmpty()) {
                    continue;
                }
                DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
                DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject,
                        "entry");
                dimGrpDynamicObject.set("role", roleId);
                dimGrpDynamicObject.set("bucafunc", buCaFuncId);
                dimGrpDynamicObject.set("index", seq.get());
                boolean insertItem = true;
                for (Map.Entry<String, DimModel> dim : dimMap.entrySet()) {
                    DimModel dimModel = dim.getValue();
                    // One such dimension drops the whole group; entries already filled belong to
                    // an object that is then discarded.
                    if (CollectionUtils.isEmpty(dimModel.getDimValues())
                            && HRStringUtils.equals("0", dimModel.getLimit())) {
                        insertItem = false;
                        break;
                    }
                    fillDimGrpEntry(helper, entryColl, dim);
                }
                if (insertItem) {
                    dimGrpCollection.add(dimGrpDynamicObject);
                    seq.incrementAndGet();
                }
            }
        }
    }

    /**
     * Adds dimension group entries for one dimension: a single entry with only the dimension and
     * its limit when there are no values, or one entry per value otherwise. Value maps may give
     * otClassify and structProject as a map with "id" or as a plain value.
     */
    private static void fillDimGrpEntry(HRBaseServiceHelper helper, DynamicObjectCollection entryColl,
            Map.Entry<String, DimModel> dim) {
        DynamicObject dataRuleEntry;
        // This first entry is only used in the no-values case; each value gets its own new entry.
        dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
        DimModel dimModel = dim.getValue();
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        if (CollectionUtils.isEmpty(dimValues)) {
            // 维度默认值
            dataRuleEntry.set("dimension", dimModel.getDimId());
            dataRuleEntry.set("isall", dimModel.getLimit());
            entryColl.add(dataRuleEntry);
        } else {
            for (Map.Entry<String, Map<String, Object>> entry : dimValues.entrySet()) {
                dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
                Map<String, Object> value = entry.getValue();
                // A missing condition defaults to "0", and an empty one is also stored as 0.
                String dynaCond = (String)value.getOrDefault("dynamicCondition", "0");
                dataRuleEntry.set("dimension", dimModel.getDimId());
                dataRuleEntry.set("isall", dimModel.getLimit());
                dataRuleEntry.set(KEY_CONTAINS_SUB, value.get("includeSub"));
                dataRuleEntry.set("admincontainssub", value.getOrDefault("includeSubAdminOrg", Boolean.FALSE));
                dataRuleEntry.set("dimval", value.get("id"));
                // A missing value type defaults to "1".
                dataRuleEntry.set("valtype", value.getOrDefault("valueType", "1"));
                dataRuleEntry.set("dynacond", Long.parseLong(HRStringUtils.isEmpty(dynaCond) ? "0" : dynaCond));
                // Nested objects are stored by their "id"; scalar values are parsed directly, so
                // either form must hold a numeric id.
                Object classify = value.get("otClassify");
                if (Objects.nonNull(classify)) {
                    if (classify instanceof Map) {
                        dataRuleEntry.set("otclassify", Long.parseLong(((Map<?, ?>)classify).get("id").toString()));
                    } else {
                        dataRuleEntry.set("otclassify", Long.parseLong(classify.toString()));
                    }
                }
                Object structProject = value.get("structProject");
                if (Objects.nonNull(structProject)) {
                    if (structProject instanceof Map) {
                        dataRuleEntry.set(
                                "structproject",
                                Long.parseLong(((Map<?, ?>)structProject).get("id").toString()));
                    } else {
                        dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
                    }
                }
                entryColl.add(dataRuleEntry);
            }
        }
    }

    /**
     * Rewrites hrcs_rolefield for the role: one header per "app@entity" key with one entry per
     * field, carrying ban-read and ban-write values converted by getBlValue.
     */
    private static void saveRoleFieldPerm(String roleId, Map<String, UserRoleFieldPermInfo> fieldPermInfo) {
        HRBaseServiceHelper roleFieldPermHelper = new HRBaseServiceHelper("hrcs_rolefield");
        DynamicObject roleFieldPerm;

        // This empty object is only used to get the type that each header row is built from.
        roleFieldPerm = roleFieldPermHelper.generateEmptyDynamicObject();
        DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
        DynamicObjectCollection roleFieldPerms =
                new DynamicObjectCollection();

        for (Map.Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermInfo.entrySet()) {
            // Keys look like "app@entity": index 0 is the app and index 1 is the entity type.
            String[] entityTypeInfo = tempMap.getKey().split("@");
            roleFieldPerm = new DynamicObject(roleFieldType);
            roleFieldPerm.set("role", roleId);
            roleFieldPerm.set("entitytype", entityTypeInfo[1]);
            roleFieldPerm.set("app", entityTypeInfo[0]);

            UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
            List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
            DynamicObjectCollection coll = roleFieldPermHelper.generateEmptyEntryCollection(roleFieldPerm, FIELDPERMENTRY);
            for (FieldPermModel field : fieldList) {
                DynamicObject fieldPermEntry = roleFieldPermHelper.generateEmptyEntryDynamicObject(FIELDPERMENTRY);
                fieldPermEntry.set("fieldname", field.getFiledNum());
                fieldPermEntry.set("isbanread", HRListFieldPermServiceHelper.getBlValue(field.getIsBanRead()));
                fieldPermEntry.set("isbanwrite", HRListFieldPermServiceHelper.getBlValue(field.getIsBanWrite()));
                coll.add(fieldPermEntry);
            }
            roleFieldPerm.set(FIELDPERMENTRY, coll);
            roleFieldPerms.add(roleFieldPerm);
        }
        // Existing rows are deleted even when the map is empty, leaving the role with no field
        // permissions.
        roleFieldPermHelper.deleteByFilter(new QFilter[] {new QFilter("role", QCP.equals, roleId)});
        if (!CollectionUtils.isEmpty(roleFieldPerms)) {
            roleFieldPermHelper.save(roleFieldPerms);
        }
    }

    /**
     * Rewrites hrcs_rolebu with one row per business-unit/function and org, pre-allocating all ids
     * in a single call. An empty map leaves reduce empty, so only the delete runs.
     */
    private static void saveHrBu(String roleId, Map<String, RoleDataPermModel> permDataMap) {
        Optional<Integer> reduce =
                permDataMap.values().stream().map(roleDataPermModel -> roleDataPermModel.getOrgMap().size())
                        .reduce(Integer::sum);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebu");
        helper.deleteByFilter(new QFilter[] {new QFilter("role", QCP.equals, roleId)});
        if (!reduce.isPresent()) {
            return;
        }
        // 授权业务组织
        int hrBuSize = reduce.get();
        // For example two business units with 2 and 1 orgs give 3 ids, used in iteration order
        // through idIdx.
        long[] ids = DBServiceHelper.genLongIds("hrcs_rolebu", hrBuSize);
        int idIdx = 0;
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        DynamicObject emptyDy = helper.generateEmptyDynamicObject();
        for (Map.Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
            String buCaId = roleDataPermEntry.getKey();
            Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
            for (Map.Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
                Map<String, Object> orgInfo = orgEntry.getValue();
                // Each row is a new object of the same type rather than a copy of the empty
                // template.
                DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
                dy.set("id", ids[idIdx]);
                dy.set("role", roleId);
                dy.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
                dy.set(KEY_CONTAINS_SUB, orgInfo.get("includeSub"));
                // The same key is stored both as hrbuca and as hrbucafunc.
                dy.set("hrbuca", Long.parseLong(buCaId));
                dy.set(HRBUCAFUNC, Long.parseLong(buCaId));
                saveDyColl.add(dy);
                idIdx++;
            }
        }
        helper.save(saveDyColl);
    }

    /**
     * For members following the role (customenable "0"), prepares new platform and HR grants
     * without writing them. It builds one pair per relation, business-unit/function and org, and
     * records delete filters and the rows they would delete. Results go into the two maps under
     * fixed keys for commonSaveRole and rollBack4Modify.
     */
    public static void buildBosRoleMemberData(String roleId, Map<String, RoleDataPermModel> permDataMap,
            Map<String, Object> hrPrePareData4CustomDis, Map<String, Object> bosPrePareData4CustomDis) {
        // This local helper hides the static field of the same name and targets the same entity.
        HRBaseServiceHelper RELATION_HELPER =
                new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] userRoleRelat =
                RELATION_HELPER.query("id,user,user.id,validstart,validend",
                        new QFilter[] {
                                new QFilter("role", "=",
                                        roleId),
                                new QFilter(FIELD_CUSTOM_ENABLE,
                                        "=", "0") });

        List<Long> userrolerelat =
                Arrays.stream(userRoleRelat).map(userRoleRelatDy -> userRoleRelatDy.getLong("id"))
                        .collect(Collectors.toList());
        // With no such members both maps are left unchanged, which the callers treat as "nothing
        // to rebuild".
        if (ObjectUtils.isEmpty(userrolerelat)) {
            return;
        }
        // 查询perm_userrole数据进行删除

        DynamicObject[] userRoleRelats = USER_ROLE_HELPER.query(USERROLEPF + ".id",
                new QFilter[] {
                        new QFilter("userrolerealt", "in", userrolerelat) });
        // Platform grant ids currently linked to these relations; they become the delete filter
        // below.
        Set<String> bosUserRoleIds = Arrays.stream(userRoleRelats).map(item -> item.getString(USERROLEPF + ".id"))
                .collect(Collectors.toSet());

        DynamicObjectCollection userRoles = new DynamicObjectCollection();
        DynamicObjectCollection permUserRoles = new DynamicObjectCollection();

        // For example two relations and business units with 2 and 1 orgs give six pairs.
        for (DynamicObject dynamicObject : userRoleRelat) {
            for (Map.Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
                String buCaId = roleDataPermEntry.getKey();
                Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
                for (Map.Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
                    Map<String, Object> orgInfo = orgEntry.getValue();

                    DynamicObject permUserRole = assemblePermUserRole(dynamicObject, roleId, orgInfo);

                    // The HR row stores the new platform row's id, so the two stay linked.
                    DynamicObject userRole = assembleUserRole(dynamicObject, orgInfo, buCaId, permUserRole.getString(
                            "id"));

                    permUserRoles.add(permUserRole);
                    userRoles.add(userRole);

                }
            }
        }

        QFilter[] bosDelFilters = new QFilter[] {new QFilter("id", "in", bosUserRoleIds)};

        // The rows about to be deleted are read first so a failed save can restore them.
        DynamicObject[] bosOrginalData = PERM_USERROLE_HELPER.query("user,org,role,includesuborg,source,bizroleid,dimtype,starttime,endtime",
                bosDelFilters);
        // Originals captured for customised members earlier in commonSaveRole are kept by merging
        // rather than overwritten.
        DynamicObject[] savedOriginalData = (DynamicObject[]) bosPrePareData4CustomDis.get("bosOriginalData");
        if (savedOriginalData != null) {
            List<DynamicObject> mergedOriginalData = new ArrayList<>(Arrays.asList(savedOriginalData));
            mergedOriginalData.addAll(Arrays.asList(bosOrginalData));
            bosOrginalData = mergedOriginalData.toArray(new DynamicObject[0]);
        }
        // commonSaveRole reads "bosDelFilters", "bosCurrentData" and "userRoleRelat";
        // rollBack4Modify reads "bosOriginalData" and "bosCurrentData".
        bosPrePareData4CustomDis.put("bosDelFilters", bosDelFilters);
        bosPrePareData4CustomDis.put("bosOriginalData", bosOrginalData);
        bosPrePareData4CustomDis.put("bosCurrentData", permUserRoles);
        bosPrePareData4CustomDis.put("userRoleRelat", userRoleRelat);

        Object[] permRoleSave = {};
        // 关联表的删除
        QFilter[] hrDelFilters = new QFilter[] {new QFilter("userrolerealt", "in", userrolerelat)};
        hrPrePareData4CustomDis.put("hrDelFilters", hrDelFilters);
        hrPrePareData4CustomDis.put("hrCurrentData", userRoles);
        hrPrePareData4CustomDis.put("bosUserRoleData", permRoleSave);
    }

    /**
     * Builds one platform grant with a freshly generated id, so its HR counterpart can reference
     * it before either is saved.
     */
    private static DynamicObject assemblePermUserRole(DynamicObject relation, String roleId,
            Map<String, Object> orgInfo) {
        DynamicObject permUserRole = PERM_USERROLE_HELPER.generateEmptyDynamicObject();
        long userId = relation.getLong("user.id");
        String[] permIds = RoleMemberAssignServiceHelper.genStringIds("perm_userrole", 1);
        permUserRole.set("id", permIds[0]);
        permUserRole.set("role", roleId);
        permUserRole.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
        permUserRole.set("user", userId);
        permUserRole.set("includesuborg", orgInfo.get("includeSub"));
        // Rows built here carry dimtype "bos_org" and source "2".
        permUserRole.set("dimtype", "bos_org");
        permUserRole.set("source", "2");
        // Validity start and end are copied from the relation only when the platform's
        // validity-time setting is enabled.
        boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (enableValidateTime) {
            permUserRole.set("starttime", relation.get(VALIDSTART));
            permUserRole.set("endtime", relation.get(VALIDEND));
        }
        return permUserRole;
    }

    /**
     * Builds the HR user-role row linking a relation, org, business-unit/function and platform
     * grant id.
     */
    private static DynamicObject assembleUserRole(DynamicObject relation, Map<String, Object> orgInfo, String bucafunc,
            String userrolepf) {
        DynamicObject userRole = USER_ROLE_HELPER.generateEmptyDynamicObject();
        userRole.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
        userRole.set("includesuborg", orgInfo.get("includeSub"));
        userRole.set(USERROLEREALT, relation.get("id"));
        userRole.set(USERROLEPF, userrolepf);
        userRole.set("bucafunc", bucafunc);
        return userRole;
    }

    /**
     * Writes the hrcs_role row. New roles read property, group and intersection from role-prefixed
     * fields when copying and from plain fields otherwise; existing roles are read back and use
     * the role-prefixed fields. Use scope and creating admin group come from the data entity in
     * every case.
     */
    private static void saveHrBaseRoleInfo(String roleId, IFormView formView, boolean isNew) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        long createAdminGrp = dataEntity.getLong("createadmingrp.id");
        String useScope = dataEntity.getString("usescope");
        DynamicObject permRoleDy;

        if (isNew) {
            permRoleDy = serviceHelper.generateEmptyDynamicObject();
            // The copy flag is read from the show parameter here, while modifyRole reads it from
            // the page cache.
            boolean isCopy = HRStringUtils.equals("1", (String)formView.getFormShowParameter().getCustomParam("copy"));
            if (isCopy) {
                // 复制角色时从role前缀的字段中取属性
                permRoleDy.set("id", roleId);
                String property = (String)formView.getModel().getValue("roleproperty");
                permRoleDy.set("property", property);
                permRoleDy.set("rolegrp", formView.getModel().getValue("rolegroup"));
                // When property is "0" the intersection field is stored as a single space instead
                // of the form value.
                String intersection = HRStringUtils.equals("0", property) ? " "
                    : (String)formView.getModel().getValue("rolecbisintersection");
                permRoleDy.set("isintersection", intersection);
            } else {
                permRoleDy.set("id", roleId);
                String property = (String)formView.getModel().getValue("property");
                permRoleDy.set("property", property);
                permRoleDy.set("rolegrp", formView.getModel().getValue("group"));
                String intersection = HRStringUtils.equals("0", property) ? " "
                    : (String)formView.getModel().getValue("isintersection");
                permRoleDy.set("isintersection", intersection);
            }
        } else {
            // Existing roles are updated on the stored row rather than built from an empty object.
            permRoleDy = serviceHelper.queryOne(roleId);
            String property = (String)formView.getModel().getValue("roleproperty");
            permRoleDy.set("property", formView.getModel().getValue("roleproperty"));
            permRoleDy.set("rolegrp", formView.getModel().getValue("rolegroup"));
            String intersection = HRStringUtils.equals("0", property) ? " "
                : (String)formView.getModel().getValue("rolecbisintersection");
            permRoleDy.set("isintersection", intersection);
        }
        permRoleDy.set("usescope", useScope);
        permRoleDy.set("createadmingrp", createAdminGrp);
        serviceHelper.saveOne(permRoleDy);
    }

    /**
     * Rewrites hrcs_roledatarule for the role: one header per "app#entity" key with permission
     * item entries and base-data rule entries. Headers with neither kind of entry are not saved,
     * and every header shares one timestamp.
     */
    private static void saveRoleDataRule(String roleId, Map<String, RoleDataPermModel> permDataMap) {
        Date now = new Date();
        DynamicObjectCollection dataRules = new DynamicObjectCollection();
        permDataMap.forEach((buCaFuncId, model) -> {
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
            // Models added by saveDimData may have no rule map, and they are skipped here.
            if (appEntity2DataRules == null) {
                return;
            }
            appEntity2DataRules.forEach((appEntity, dataRuleMainModel) -> {
                // Keys are "app#entity"; index 0 is the app and index 1 is the entity type.
                String[] split = appEntity.split("#");
                DynamicObject dataRuleMain = DATA_RULE_HELPER.generateEmptyDynamicObject();
                dataRuleMain.set("app", split[0]);
                dataRuleMain.set("entitytype", split[1]);
                dataRuleMain.set("role", roleId);
                RoleMemberAssignSaveService.setSysField(dataRuleMain, now);
                DynamicObjectCollection entryColl =
                        DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain, "roledataruleentry");
                if (!CollectionUtils.isEmpty(dataRuleMainModel.getDataRuleMap())) {
                    dataRuleMainModel.getDataRuleMap().forEach((key, value) -> {
                        if (HRStringUtils.equals("emptyFlag", key)) {
                            return;
                        }
                        // For example a rule with permission items p1 and p2 gives two entries
                        // sharing that rule id.
                        value.getPermItem().forEach(permItem -> {
                            DynamicObject dataRuleEntry =
                                    DATA_RULE_HELPER.generateEmptyEntryDynamicObject("roledataruleentry");
                            dataRuleEntry.set("permitem", permItem);
                            dataRuleEntry.set("datarule", value.getDataRuleId());
                            entryColl.add(dataRuleEntry);
                        });
                    });
                }
                DynamicObjectCollection bdEntryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain,
                        "hrcs_rolebdruleentry");
                // Base-data rules are keyed by property; each gives one entry with its property,
                // property entity number and rule.
                if (!CollectionUtils.isEmpty(dataRuleMainModel.getBdDataRuleMap())) {
                    dataRuleMainModel.getBdDataRuleMap().forEach((propKey, bdDataRuleEntryModel) -> {
                        String property = bdDataRuleEntryModel.getProperty();
                        if (HRStringUtils.equals("emptyFlag", propKey)) {
                            return;
                        }
                        DynamicObject dataRuleEntry =
                                DATA_RULE_HELPER.generateEmptyEntryDynamicObject("hrcs_rolebdruleentry");
                        dataRuleEntry.set("propkey", bdDataRuleEntryModel.getProperty());
                        dataRuleEntry.set("propkey", property);
                        dataRuleEntry.set("propentnum", bdDataRuleEntryModel.getPropertyNum());
                        dataRuleEntry.set("bddatarule", bdDataRuleEntryModel.getDataRuleId());
                        bdEntryColl.add(dataRuleEntry);
                    });
                }
                // A header with no entries of either kind is left out.
                if (CollectionUtils.isEmpty(bdEntryColl) && CollectionUtils.isEmpty(entryColl)) {
                    return;
                }
                dataRules.add(dataRuleMain);
            });
        });
        // Old rows are deleted even when nothing new is built.
        DATA_RULE_HELPER.deleteByFilter(new QFilter[] {new QFilter("role", QCP.equals, roleId)});
        if (!CollectionUtils.isEmpty(dataRules)) {
            DATA_RULE_HELPER.save(dataRules);
        }
    }

    /**
     * 去除删除实体的数据规则
     */
    public static void removeRoleDataRuleCach(PermPageCacheUtil permPageCacheUtil,
            List<Map<String, Object>> selectedNodes) {
        // Removes from the cached data permission map every rule of entities whose tree nodes were
        // deselected, then writes the map back to the page cache.
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        // Only the "id" entry of each node is used; other entries are ignored.
        selectedNodes.forEach(selectNodeMap -> selectNodeMap.forEach((key, value) -> {
            if ("id".equals(key)) {
                String valueId = (String) selectNodeMap.get(key);
                // Only ids containing "|", "@" and "#" whose last "#" segment is "entity" are
                // entity nodes.
                if (!valueId.contains("|") || !valueId.contains("@") || !valueId.contains("#")) {
                    return;
                }

                String[] idSplit = valueId.split("#");
                if (idSplit.length < 1 || !"entity".equals(idSplit[idSplit.length - 1])) {
                    return;
                }
                // For example the id "a|E1@b#entity" gives entity number "E1".
                String entityNum = valueId.substring(valueId.indexOf("|") + 1, valueId.indexOf("@"));
                // The entity is removed under every business-unit/function, matching on the entity
                // part of each "app#entity" key.
                dataPermMap.forEach((buCaFuncId, model) -> {
                    Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
                    Iterator<Map.Entry<String, RoleDataRuleMainModel>> iterator = appEntity2DataRules.entrySet()
                            .iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, RoleDataRuleMainModel> next = iterator.next();
                        String appEntity = next.getKey();
                        String[] split = appEntity.split("#");
                        if (entityNum.equals(split[1])) {
                            iterator.remove();
                        }
                    }
                });
            }
        }));
        // The map is a copy built from the page cache, so the removals only take effect once it is
        // written back.
        permPageCacheUtil.setDataPerm(dataPermMap);
    }

    /**
     * New roles get their whole functional permission list assigned, while existing roles only get
     * the difference from the original list. The platform's error text is shown on failure, and
     * the form is marked as changed either way.
     */
    private static boolean saveFuncPerm(String roleId, IFormView formView, boolean isNew) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        List<Map<String, String>> dataLists = permPageCacheUtil.getFuncPermDataList();
        // 保存权限
        StringBuilder processInfo = new StringBuilder();

        boolean result;

        if (isNew) {
            result = doSaveFuncPerm4New(roleId, dataLists, processInfo);
        } else {
            result = doSaveFuncPerm4Modify(roleId, formView, processInfo);
        }
        if (!result) {
            formView.showErrorNotification(processInfo.toString());
        }
        // Permission caches for the role are cleared only after a successful modify.
        if (!isNew && result) {
            HRPermCacheMgr.clearAllCacheAndNotifyAsync(roleId);
        }

        PermFormCommonUtil.setDataChanged(formView.getModel(), true, false);

        return result;
    }

    /**
     * Turns the original and current lists into sets so that doModifyFuncPerm can work out
     * additions and removals.
     */
    private static boolean doSaveFuncPerm4Modify(String roleId, IFormView formView,
            StringBuilder processInfo) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        Set<Map<String, String>> originalFuncPermDataSet =
                new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());
        Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(permPageCacheUtil.getFuncPermDataList());
        return doModifyFuncPerm(roleId, processInfo, originalFuncPermDataSet, curFuncPermDataSet);
    }

    /**
     * Undoes a failed save. Functional permissions are reversed by passing the current list as
     * original and the original as current, then the rebuilt platform rows are deleted and the
     * captured originals saved back. Base role fields are restored from the page cache snapshot;
     * errors are only logged.
     */
    private static void rollBack4Modify(String roleId, IFormView formView,
            StringBuilder processInfo, Map<String, Object> bosPrePareData4CustomDisable,
            Map<String, Object> bosPrePareData4CustomEnable) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(permPageCacheUtil.getFuncPermDataList());
        Set<Map<String, String>> originalFuncPermDataSet =
                new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());
        // Swapping the arguments removes the permission items this save added and adds back those
        // it removed.
        doModifyFuncPerm(roleId, processInfo, curFuncPermDataSet, originalFuncPermDataSet);

        // bos表数据回滚
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PERM_USERROLE);
        // Rows captured before deletion in commonSaveRole and buildBosRoleMemberData; absent keys
        // give empty defaults.
        DynamicObject[] bosOriginalData4Disable =
                (DynamicObject[]) bosPrePareData4CustomDisable.getOrDefault("bosOriginalData", new DynamicObject[] {});
        DynamicObjectCollection bosCurrentData = (DynamicObjectCollection) bosPrePareData4CustomDisable
                .getOrDefault("bosCurrentData", new DynamicObjectCollection());

        DynamicObjectCollection bosOriginalData4Enable = (DynamicObjectCollection) bosPrePareData4CustomEnable
                .getOrDefault("bosOriginalData", new DynamicObjectCollection());
        try (TXHandle txSysHandle = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(bosCurrentData)) {
                    // The rebuilt rows are deleted by their ids before the originals come back, so
                    // no user has both sets.
                    helper.delete(bosCurrentData.stream().map(item -> item.get("id")).toArray());
                }
                if (!ObjectUtils.isEmpty(bosOriginalData4Disable)) {
                    helper.save(bosOriginalData4Disable);
                }
                if (!ObjectUtils.isEmpty(bosOriginalData4Enable)) {
                    helper.save(bosOriginalData4Enable);
                }
                // The base role fields are put back from the page cache snapshot in the same
                // transaction.
                saveRoleBaseInfo(roleId, formView, true);
            } catch (Exception ex) {
                txSysHandle.markRollback();
                LOGGER.info("roleback perm_userrole fail : {}", ex.getMessage());
            }
        }
    }

    /**
     * Compares entries by the key "entity|permItem|app": added items are assigned first, then
     * removed items are revoked. If revoking fails, the additions are revoked again. Licenses are
     * synced only for entities of added items. For example original {E|p1|A, E|p2|A} and current
     * {E|p2|A, F|p3|A} add F|p3|A and revoke E|p1|A.
     */
    private static boolean doModifyFuncPerm(String roleId, StringBuilder processInfo,
            Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {
        // 计算权限点关系,求出差集

        Set<String> originalFuncPermDataInfoSet =
                originalFuncPermDataSet.stream().map(it -> it.get("entityNumber")
                        + "|"
                        + it.get("permItemId") + "|" + it.get("appId"))
                        .collect(Collectors.toSet());
        Set<String> curFuncPermDataInfoSet = curFuncPermDataSet.stream()
                .map(it -> it.get("entityNumber") + "|"
                        + it.get("permItemId") + "|" + it.get("appId"))
                .collect(Collectors.toSet());
        Sets.SetView<String> delPermItemView = Sets.difference(originalFuncPermDataInfoSet, curFuncPermDataInfoSet);
        Sets.SetView<String> addPermItemView = Sets.difference(curFuncPermDataInfoSet, originalFuncPermDataInfoSet);
        Set<String> delPermItemInfo = Sets.newHashSetWithExpectedSize(delPermItemView.size());
        delPermItemView.copyInto(delPermItemInfo);
        Set<String> addPermItemInfo = Sets.newHashSetWithExpectedSize(addPermItemView.size());
        addPermItemView.copyInto(addPermItemInfo);
        // Turns the joined keys back into maps with entityNumber, permItemId and appId.
        Set<Map<String, String>> delPermItem = transferToMap(delPermItemInfo);
        Set<Map<String, String>> addPermItem = transferToMap(addPermItemInfo);
        // 新增涉及到的应用与实体的关系
        Map<String, List<String>> appEntity = new HashMap<>(16);
        Map<String, Map<String, List<String>>> addAppEntityPermItemMap = getAppEntityPermItemMap(addPermItem, appEntity);
        // Assigning comes first so a failure here leaves nothing to undo.
        boolean result = PermissionServiceHelper.roleAssignFuncPerm(roleId, addAppEntityPermItemMap, true, processInfo);
        if (!result) {
            return false;
        }
        Map<String, Map<String, List<String>>> delAppEntityPermItemMap = getAppEntityPermItemMap(delPermItem, null);
        result = PermissionServiceHelper.roleAssignFuncPerm(roleId, delAppEntityPermItemMap, false, processInfo);
        if (!result) {
            // The additions made just above are revoked so the role is back to its original items.
            PermissionServiceHelper.roleAssignFuncPerm(roleId, addAppEntityPermItemMap, false, processInfo);
            return false;
        }
        // Only apps and entities gained in this save are passed for license sync.
        handleLicense(roleId, appEntity);
        return true;
    }

    /**
     * Reverses the "entity|permItem|app" join; the pipe is escaped because split takes a regular
     * expression.
     */
    private static Set<Map<String, String>> transferToMap(Set<String> permItemInfos) {
        Set<Map<String, String>> result = new HashSet<>(permItemInfos.size());
        for (String permItemInfo : permItemInfos) {
            String[] infos = permItemInfo.split("\\|");
            Map<String, String> temp = new HashMap<>(3);
            temp.put("entityNumber", infos[0]);
            temp.put("permItemId", infos[1]);
            temp.put("appId", infos[2]);
            result.add(temp);
        }
        return result;
    }

    /**
     * Groups items as app, then entity, then list of permission item ids. When given a map, it
     * also collects each app's entities, with an entity listed once per item.
     */
    private static Map<String, Map<String, List<String>>> getAppEntityPermItemMap(Set<Map<String, String>> funcPermDataList,
            Map<String, List<String>> appEntity) {
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (Map<String, String> data : funcPermDataList) {
            String appId = data.get("appId");
            String entityNum = data.get("entityNumber");
            String permItemId = data.get("permItemId");
            appEntityPermItemMap.computeIfAbsent(appId, key -> new HashMap<>())
                    .computeIfAbsent(entityNum, key -> new ArrayList<>()).add(permItemId);
            if (appEntity != null) {
                appEntity.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityNum);
            }
        }
        return appEntityPermItemMap;
    }

    /**
     * Assigns the whole list to a new role in one call, grouped as app, entity and permission
     * items, then syncs licenses for every app and entity in the list.
     */
    public static boolean doSaveFuncPerm4New(String roleId, List<Map<String, String>> dataLists,
            StringBuilder processInfo) {
        Map<String, List<String>> appEntity = new HashMap<>(16);
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (Map<String, String> data : dataLists) {
            String appId = data.get("appId");
            String permItemId = data.get("permItemId");
            String entityNum = data.get("entityNumber");
            appEntityPermItemMap.computeIfAbsent(appId, key -> new HashMap<>())
                    .computeIfAbsent(entityNum, key -> new ArrayList<>()).add(permItemId);
            appEntity.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityNum);
        }
        boolean result = PermissionServiceHelper.roleAssignFuncPerm(roleId, appEntityPermItemMap, true, processInfo);
        if (!result) {
            return false;
        }
        handleLicense(roleId, appEntity);
        return true;
    }

    /**
     * Adds license groups for each app and entity to the users already holding the role; with no
     * users or no entities nothing is called.
     */
    private static void handleLicense(String roleId, Map<String, List<String>> appEntity) {
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        if (CollectionUtils.isEmpty(userIDs) || CollectionUtils.isEmpty(appEntity)) {
            return;
        }
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
    }

    public static void setNameLabel(IFormView formView, PropertyChangedArgs args) {
        IDataModel model = formView.getModel();
        // Only the first change is read. A null old or new name is treated as empty, as in
        // setNumberLabel.
        ChangeData changeData = args.getChangeSet()[0];
        Object oldValueObj = changeData.getOldValue();
        Object newValueObj = changeData.getNewValue();
        String oldValue = Objects.isNull(oldValueObj) ? "" : oldValueObj.toString();
        String newValue = Objects.isNull(newValueObj) ? "" : newValueObj.toString();
        // 若新旧角色名称相同，直接返回
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }
        // The label shows the trimmed current-locale name as formatted by getFixNumberWords.
        Label label = (Label)formView.getControl("lblname");
        // The label text is taken from the model's "name" value rather than from the change set.
        OrmLocaleValue value = (OrmLocaleValue)model.getValue("name");
        String localValueName = value.getLocaleValue();
        label.setText(RoleServiceHelper.getFixNumberWords(localValueName.trim()));
    }

    public static void setNumberLabel(IFormView formView, PropertyChangedArgs args) {
        IDataModel model = formView.getModel();
        ChangeData changeData = args.getChangeSet()[0];
        Object oldValueObj = changeData.getOldValue();
        Object newValueObj = changeData.getNewValue();

        String oldValue = Objects.isNull(oldValueObj) ? "" : oldValueObj.toString();
        String newValue = Objects.isNull(newValueObj) ? "" : newValueObj.toString();
        // 若新老角色编码相同，直接返回
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }
        // Unlike the name label, the number is not trimmed before formatting.
        Label label = (Label)formView.getControl("lblnumber");
        String number = (String)model.getValue("number");
        label.setText(RoleServiceHelper.getFixNumberWords(number));
    }

    public static void clearDataPermMap(PermPageCacheUtil permPageCacheUtil) {
        permPageCacheUtil.clearDataPerm();
    }

    /**
     * Returns true when the functional permission list is empty and tips are on, after showing the
     * tip. With showTips false it returns false even for an empty list.
     */
    public static boolean checkFuncPermComplete(IFormView formView, boolean showTips) {
        boolean flag = true;
        // The page cache helper is built from the view with false as its flag, unlike the other
        // methods, which pass the page cache.
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        List<Map<String, String>> dataLists = pageCacheUtil.getFuncPermDataList();
        if (CollectionUtils.isEmpty(dataLists) && showTips) {
            formView.showTipNotification(
                    ResManager.loadKDString("还未完成功能权限授权，无法进入下一步操作！", "SaveRoleServiceHelper_4",
                            "hrmp-hrcs-formplugin", new Object[0]));
            flag = false;
        }
        return !flag;
    }

    /**
     * 检查角色新增权限
     */
    public static boolean checkSavePermission(IFormView formView) {
        // The three permission checks differ only in this permission item id and the message;
        // doCheckPermission tests it for the current user on hrcs_rolequery.
        String permItemId = "47156aff000000ac";
        String tips = ResManager.loadKDString("您没有角色管理“新增”操作的功能权限。", "SaveRoleServiceHelper_5",
                "hrmp-hrcs-business", new Object[0]);
        return doCheckPermission(formView, permItemId, tips);
    }

    /**
     * 检查角色修改权限
     */
    public static boolean checkUpdatePermission(IFormView formView) {
        String permItemId = "4715a0df000000ac";
        String tips = ResManager.loadKDString("您没有角色管理“修改”操作的功能权限。", "SaveRoleServiceHelper_6",
                "hrmp-hrcs-business", new Object[0]);
        return doCheckPermission(formView, permItemId, tips);
    }

    /**
     * 检查角色复制权限
     */
    public static boolean checkCopyPermission(IFormView formView) {
        String permItemId = "4730fc9f000020ae";
        String tips = ResManager.loadKDString("您没有角色管理“复制”操作的功能权限。", "SaveRoleServiceHelper_7",
                "hrmp-hrcs-business", new Object[0]);
        return doCheckPermission(formView, permItemId, tips);
    }

    /**
     * Shows the given message when the current user lacks the item in app "hrcs" on
     * "hrcs_rolequery", and returns whether the right is held.
     */
    private static boolean doCheckPermission(IFormView formView, String permItemId, String tips) {
        boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hrcs",
                "hrcs_rolequery", permItemId);
        if (!hasRight) {
            formView.showErrorNotification(tips);
        }
        return hasRight;
    }

    /**
     * 保存角色人员属性
     */
    public static boolean setRoleMemberDataProp(String roleId, IFormView view) {
        // Rebuilds every member's grants from the role's business units. Each relation is set back
        // to customenable "0", and one platform and one HR row are built per relation and
        // hrcs_rolebu row. Platform rows are replaced first, and HR data only when that succeeds.
        Map<Long, Map<String, Object>> roleMembers = getRoleMember(roleId);
        // A role without members has nothing to rebuild, which counts as success.
        if (CollectionUtils.isEmpty(roleMembers)) {
            return true;
        }
        DynamicObject[] hrbus = queryHrBuDys(roleId);
        // User ids are gathered for the license sync in handleBosUserRoleData.
        Set<Long> allUserIds = new HashSet<>(roleMembers.size());
        for (Map.Entry<Long, Map<String, Object>> member : roleMembers.entrySet()) {
            allUserIds.add((Long)member.getValue().get("user"));
        }

        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper(ENTITY_HBSS_USERROLE);
        HRBaseServiceHelper bosUserRoleHelper = new HRBaseServiceHelper(PERM_USERROLE);
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");

        // The relations are read again as full objects so their customenable value can be changed
        // and saved.
        DynamicObject[] userRoles = queryUserRoleDys(roleId, userRoleRelateHelper);
        DynamicObjectCollection userRoleRelateColl = new DynamicObjectCollection();

        List<Long> userRoleRelateIds = buildUserRoleRelateIds(userRoles);
        DynamicObject hrUserRoleObj = hrUserRoleHelper.generateEmptyDynamicObject();
        DynamicObject bosUserRoleObj = bosUserRoleHelper.generateEmptyDynamicObject();

        // For example three hrcs_rolebu rows and four relations need twelve ids of each kind.
        int userRoleSize = hrbus.length * userRoles.length;
        DynamicObjectCollection hrSaveObjs = new DynamicObjectCollection();
        DynamicObjectCollection bosSaveObjs = new DynamicObjectCollection();
        long[] hrUserRoleIds = DBServiceHelper.genLongIds(ENTITY_HBSS_USERROLE, userRoleSize);
        String[] bosUserRoleIds = DBServiceHelper.genStringIds(PERM_USERROLE, userRoleSize);
        // Every rebuilt platform grant gets the control-type entity resolved for this view.
        String curCtrlTypeEntNum = getCtrlTypeEntityNum(view);
        // One index walks both id arrays, so the HR row and platform row built in the same step
        // share a position and stay linked.
        int idIndex = 0;
        for (DynamicObject userRoleRelate : userRoles) {
            userRoleRelate.set(FIELD_CUSTOM_ENABLE, "0");
            userRoleRelateColl.add(userRoleRelate);
            for (DynamicObject hrbu : hrbus) {
                // Each step builds a new object of the same type, so earlier objects already in
                // the collection are not changed.
                bosUserRoleObj = setBosUserRoleDy(roleId, bosUserRoleObj.getDynamicObjectType(),
                        bosUserRoleIds[idIndex], curCtrlTypeEntNum,
                        userRoleRelate, hrbu);
                bosSaveObjs.add(bosUserRoleObj);
                hrUserRoleObj = setHrUserRoleDy(hrUserRoleObj.getDynamicObjectType(), hrUserRoleIds[idIndex],
                        bosUserRoleIds[idIndex], userRoleRelate, hrbu);
                hrSaveObjs.add(hrUserRoleObj);
                idIndex++;
            }
        }
        // Existing HR rows of these relations give the platform grant ids to delete.
        DynamicObjectCollection hrUserRoleColl = queryHrUserRoleColl(hrUserRoleHelper, userRoleRelateIds);
        List<String> bosUserRoleList = buildBosUserRole(hrUserRoleColl);

        QFilter[] delBosFilters = new QFilter[] {new QFilter("id", "in", bosUserRoleList)};
        // HR data is only written when the platform side succeeded; otherwise false is returned
        // with the HR tables unchanged.
        if(handleBosUserRoleData(roleId, allUserIds, bosSaveObjs, delBosFilters)) {
            return handleHrData(roleId, hrSaveObjs, userRoleRelateColl);
        }
        return false;
    }

    /**
     * Returns the role's relations with id, user and customenable.
     */
    public static DynamicObject[] queryUserRoleRelate(String roleId) {
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        return queryUserRoleDys(roleId, userRoleRelateHelper);
    }

    /**
     * Reads the linked platform grant id from each HR row.
     */
    private static List<String> buildBosUserRole(DynamicObjectCollection hrUserRoleColl) {
        return hrUserRoleColl.stream().map(userRole -> userRole.getString(USERROLEPF))
                .collect(Collectors.toList());
    }

    private static List<Long> buildUserRoleRelateIds(DynamicObject[] userRoles) {
        return Arrays.stream(userRoles).map(userRoleRelate -> userRoleRelate.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Reads the HR rows of the given relations, returning only their platform grant links.
     */
    private static DynamicObjectCollection queryHrUserRoleColl(HRBaseServiceHelper hrUserRoleHelper,
                                                               List<Long> userRoleRelateIds) {
        return hrUserRoleHelper.queryOriginalCollection(USERROLEPF,
                new QFilter[] {new QFilter(USERROLEREALT, QCP.in, userRoleRelateIds)});
    }

    /**
     * Builds one HR row with a preset id, linked to the relation, to a business unit and to the
     * platform grant id that shares its index.
     */
    private static DynamicObject setHrUserRoleDy(DynamicObjectType hrUserRoleObjType, long hrUserRoleId,
            String bosUserRoleId, DynamicObject userRoleRelate, DynamicObject hrbu) {
        DynamicObject hrUserRoleObj;
        hrUserRoleObj = new DynamicObject(hrUserRoleObjType);
        hrUserRoleObj.set("id", hrUserRoleId);
        hrUserRoleObj.set("org", hrbu.getLong("org"));
        hrUserRoleObj.set("includesuborg", hrbu.get(KEY_CONTAINS_SUB));
        hrUserRoleObj.set(USERROLEREALT, userRoleRelate.get("id"));
        hrUserRoleObj.set(USERROLEPF, bosUserRoleId);
        hrUserRoleObj.set("bucafunc", hrbu.get(HRBUCAFUNC));
        return hrUserRoleObj;
    }

    /**
     * Builds one platform grant with a preset id for the relation's user on one business unit's
     * org.
     */
    private static DynamicObject setBosUserRoleDy(String roleId, DynamicObjectType bosUserRoleObjType,
                                                  String bosUserRoleId, String curCtrlTypeEntNum,
            DynamicObject userRoleRelate, DynamicObject hrbu) {
        DynamicObject bosUserRoleObj;
        bosUserRoleObj = new DynamicObject(bosUserRoleObjType);
        bosUserRoleObj.set("id", bosUserRoleId);
        bosUserRoleObj.set("org", hrbu.getLong("org"));
        bosUserRoleObj.set("includesuborg", hrbu.get(KEY_CONTAINS_SUB));
        bosUserRoleObj.set("user", userRoleRelate.get("user"));
        bosUserRoleObj.set("role", roleId);
        bosUserRoleObj.set("source", 2);
        bosUserRoleObj.set("dimtype", curCtrlTypeEntNum);
        return bosUserRoleObj;
    }

    /**
     * Reads the role's business units with org, sub-org flag and business-unit/function id.
     */
    private static DynamicObject[] queryHrBuDys(String roleId) {
        HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        QFilter[] buFilters = new QFilter[] {new QFilter("role", QCP.equals, roleId)};
        return hrbuHelper.queryOriginalArray("org," + KEY_CONTAINS_SUB + "," + HRBUCAFUNC, buFilters);
    }

    /**
     * Reads relations as full objects with id, user and customenable so they can be changed and
     * saved.
     */
    private static DynamicObject[] queryUserRoleDys(String roleId, HRBaseServiceHelper userRoleRelateHelper) {
        QFilter[] filters = new QFilter[] {new QFilter("role", QCP.equals, roleId)};
        return userRoleRelateHelper.query("id,user,customenable", filters);
    }

    /**
     * Replaces platform grants, clears the user-role permission cache and syncs licenses in one
     * transaction. A failed license sync throws, so the grant changes roll back with it and false
     * is returned.
     */
    private static boolean handleBosUserRoleData(String roleId, Set<Long> allUserIds,
            DynamicObjectCollection bosSaveObjs, QFilter[] deleteFilters) {
        try (TXHandle txHandle = TX.required()) {
            try {
                HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(PERM_USERROLE);
                // Old grants are removed before the new ones are saved.
                userRoleHelper.deleteByFilter(deleteFilters);
                userRoleHelper.save(bosSaveObjs);
                // 清除用户角色授权的缓存
                RoleServiceHelper.clearUserRolePermCache();

                // 同步license
                Set<String> roleIds = Sets.newHashSetWithExpectedSize(1);
                roleIds.add(roleId);
                Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
                // Licenses are synced for all member users against the apps and entities the role
                // now grants.
                if (!PermRoleUtil.handleUserRoleLicense(new ArrayList<>(allUserIds), appEntity)) {
                    throw new KDBizException("Sync license failed");
                }
                return true;
            } catch (Exception exc) {
                // Any failure, including the license sync, rolls back this transaction and is
                // reported as false.
                txHandle.markRollback();
                LOGGER.error("Role Save Failed ,Please Check Data Correct! Exception Msg : {}" + exc.getMessage());
                return false;
            }
        }
    }

    /**
     * Saves the relations with customenable "0" and deletes their own data rules and HR rows, then
     * saves the new HR rows, all in one transaction; any failure rolls back and returns false.
     */
    private static boolean handleHrData(String roleId, DynamicObjectCollection hrSaveObjs,
            DynamicObjectCollection userRoleRelateColl) {
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper(ENTITY_HBSS_USERROLE);
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        HRBaseServiceHelper hrUserDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        QFilter[] deleteFilters = new QFilter[] {new QFilter("role", QCP.equals, roleId),
                new QFilter(FIELD_PERM_FILE, QCP.not_equals, 0L)};
        try (TXHandle txHandle = TX.required()) {
            try {
                // Saving the relations is what turns customised members back into ones that follow
                // the role.
                userRoleRelateHelper.save(userRoleRelateColl);
                List<Long> userRoleRelateIds =
                        userRoleRelateColl.stream().map(userRole -> userRole.getLong("id"))
                                .collect(Collectors.toList());
                // 清除原始人员的数据规则
                hrUserDataRuleHelper.deleteByFilter(
                        new QFilter[] {
                                new QFilter("userrolerelate", QCP.in, userRoleRelateIds)});
                // Old HR rows of these relations are removed before the new rows, which point at
                // the new platform grants, are saved.
                hrUserRoleHelper.deleteByFilter(
                        new QFilter[] {new QFilter(USERROLEREALT, QCP.in, userRoleRelateIds)});
                hrUserRoleHelper.save(hrSaveObjs);
            } catch (Exception exc) {
                txHandle.markRollback();
                LOGGER.error("Role Save Failed, Please Check Data Correct! Exception Msg : {}" + exc.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the role's members keyed by relation id, as built by queryMember.
     */
    public static Map<Long, Map<String, Object>> getRoleMember(String roleId) {
        return queryMember(roleId);
    }

    /**
     * 查询角色下的所有成员
     *
     * @return 用户角色关系id与成员信息
     */
    private static Map<Long, Map<String, Object>> queryMember(String roleId) {
        // Builds, per relation id, a map of its id, permission file, user, customenable and
        // validity times.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userrolerelat");
        QFilter[] filters = {new QFilter("role", QCP.equals, roleId)};
        DynamicObjectCollection coll = helper.queryOriginalCollection(
                "id, permfile,customenable,user,validstart,validend", filters);
        Map<Long, Map<String, Object>> members = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : coll) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            Long userRoleId = dynamicObject.getLong("id");
            tempMap.put(USERROLEID, userRoleId);
            tempMap.put(FIELD_PERM_FILE, dynamicObject.get(FIELD_PERM_FILE));
            tempMap.put("user", dynamicObject.get("user"));
            tempMap.put(FIELD_CUSTOM_ENABLE, dynamicObject.get(FIELD_CUSTOM_ENABLE));
            tempMap.put(VALIDSTART, dynamicObject.get(VALIDSTART));
            tempMap.put(VALIDEND, dynamicObject.get(VALIDEND));
            // Relation ids are unique, so each relation gives one entry.
            members.put(userRoleId, tempMap);
        }

        return members;
    }

    /**
     * Resolves the control-type entity id in this order: page cache, then the show parameter, then
     * the perm_ctrltype row whose number comes from getCtrlType. Values found in the second or
     * third step are cached for the page.
     */
    public static String getCtrlTypeEntityNum(IFormView view) {
        HRPageCache cache = new HRPageCache(view);
        String ctrlTypeEntNum = null;
        // A cache value that cannot be read as a String is logged and the lookup falls through to
        // the next source.
        try {
            ctrlTypeEntNum = cache.get(
                    "FormShowParam_CtrlType_EntityNum",
                    String.class);
        } catch (Exception ex) {
            LOGGER.error("Cast Attach Failed ,Please Check Cache ! Exception : {}" + ex.getMessage());
        }

        // A non-empty cached value is returned without any lookup.
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }

        ctrlTypeEntNum = (String)view.getFormShowParameter().getCustomParam(
                "FormShowParam_CtrlType_EntityNum");
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            cache.put("FormShowParam_CtrlType_EntityNum",
                    ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }

        // The last step looks up the control type by number and caches its business object id.
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_ctrltype", "bizobjectid.id",
                new QFilter[] {new QFilter("number", QCP.equals, getCtrlType(view))});
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        cache.put("FormShowParam_CtrlType_EntityNum",
                ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * Resolves the control type number from the page cache, or else from the show parameter's
     * business object id through perm_ctrltype. Without a parameter it uses "DIM_ORG", and the
     * result is cached for the page.
     */
    public static String getCtrlType(IFormView view) {
        HRPageCache cache = new HRPageCache(view);
        String dimType = null;
        try {
            dimType = cache.get("FormShowParam_dimension", String.class);
        } catch (Exception ex) {
            LOGGER.error("Type Cast Control Type Failed ,Please Check Data Correct ! Exception : {}" + ex.getMessage());
        }

        if (HRStringUtils.isNotEmpty(dimType)) {
            return dimType;
        }

        dimType = (String)view.getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (HRStringUtils.isEmpty(dimType)) {
            dimType = "DIM_ORG";
        } else {
            // When no control type matches, the raw parameter value is kept and cached.
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number",
                    new QFilter[] {new QFilter("bizobjectid", QCP.equals, dimType)});
            if (curCtryTypeObj != null) {
                dimType = curCtryTypeObj.getString("number");
            }
        }
        cache.put("FormShowParam_dimension", dimType);
        return dimType;
    }
}
