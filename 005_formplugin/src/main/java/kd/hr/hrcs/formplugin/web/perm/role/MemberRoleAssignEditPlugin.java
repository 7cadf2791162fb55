/*
 * Drives a form that assigns one role to one permission file (a person), or edits an existing
 * person-role relation. beforeBindData reads the show parameters, picks view or edit status from
 * the forbidden flag and two mutex locks, and fills the model through setByUpdate or setByNew. It
 * then stores data permission models, assigned dimensions and an entity-to-app-to-control-list map
 * in the page cache through PermPageCacheUtil. The copy button and the custom-data branch of an
 * edit replace the cached data permissions. On save, beforeDoOperation checks the dates, reads the
 * cached permissions and calls the custom or plain save service, and afterDoOperation switches the
 * form to view status.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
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
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

public class MemberRoleAssignEditPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(MemberRoleAssignEditPlugin.class);

    /**
     * Only the "copy" control and the bosuser2 hyperlink in the entry grid are wired here, so
     * these are the only clicks the handlers below see.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addClickListeners("copy");
        hyperLinkListener();
    }

    /**
     * 点击复制按钮时加载角色的数据权限
     *
     * @param evt
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The bosuser field holds a role id, because setByNew and setByUpdate write the role id
        // into it. Copy reloads that role's own data permissions into the page cache, replacing
        // anything cached before, including customised values loaded for an existing relation.
        if ("copy".equals(key)) {
            DynamicObject bosuser = (DynamicObject) getModel().getValue("bosuser");
            String roleId = bosuser.getString("id");
            loadDimGrp(roleId);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void hyperLinkListener() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The hyperlink opens the role modify page in a new main tab. The role id comes from the
        // page's show parameter, not from the clicked row, so the link always opens the role this
        // page was opened for.
        entryGrid.addHyperClickListener((event) -> {
            String key = event.getFieldName();
            if ("bosuser2".equals(key)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_modifyrole");
                Map<String, Object> params = new HashMap<>(16);
                String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
                DynamicObject role = serviceHelper.queryOne(roleId);
                showParameter.setCaption(role.getString("name"));
                params.put("roleId", roleId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);
            }
        });
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String roleId = (String) customParams.get("roleId");
        // 当前用户是否为禁用状态
        String isForbidden = (String) customParams.get("isforbidden");
        // Only the exact string "true" counts as forbidden; null or any other value leaves the
        // form editable.
        if (HRStringUtils.equals("true", isForbidden)) {
            // 设置视图状态不可编辑
            this.getView().setStatus(OperationStatus.VIEW);
            // Records the read-only state in the page cache as "1" or "0"; the lock checks below
            // can still change it to "1".
            this.getPageCache().put("viewStatus", "1");
            // 当前用户为禁用状态提醒
            this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，按查看状态打开", "MemberRoleAssignEditPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        } else {
            this.getPageCache().put("viewStatus", "0");
        }
        // Any non-null isUpdate value means an existing relation is being edited. A lock on the
        // role itself (perm_role, modify) is checked before a lock on this relation (hrcs_role,
        // assign). Either lock hides save and marks viewStatus "1", and each shows its own tip.
        if (customParams.get("isUpdate") != null) {
            // 互斥锁
            boolean isRoleModify = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
            boolean role = RoleMemberAssignServiceHelper.isMutexDataLock(customParams.get("userRoleRelateId").toString(), "hrcs_role", "assign");
            if (isRoleModify) {
                this.getView().setVisible(false, "save");
                this.getPageCache().put("viewStatus", "1");
                RoleMemberAssignServiceHelper.showRoleEditTips(this.getView());
            } else if (role) {
                this.getView().setVisible(false, "save");
                this.getPageCache().put("viewStatus", "1");
                RoleMemberAssignServiceHelper.showRoleAssignEditTips(this.getView(), customParams.get("userRoleRelateId").toString());
            }
        } else {
            // 缓存角色数据权限
            Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, Boolean.TRUE);
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            permPageCacheUtil.setDataPerm(roleDataPermModels);
        }

        // 获取权限档案ID
        long permFileId = (Long) customParams.get("permfileId");
        // 获取数据权限开关
        String roleProperty = (String) customParams.get("property");
        // 是否启用生效时间，时间段默认36个月
        boolean enableTime = (Boolean) customParams.get("enableTime");
        getModel().setValue("permfile", permFileId);
        // 设置人员信息
        setLabel(permFileId);
        // 设置已授权应用实体
        HRRoleFunctionPermHelper.setAssignedAppEntity(this.getView(), roleId);
        // 修改或新增
        if (customParams.get("isUpdate") != null) {
            long relateId = (Long) customParams.get("userRoleRelateId");
            boolean roleExistDataRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
            setByUpdate(roleProperty, relateId, enableTime, roleExistDataRange);
        } else {
            boolean roleExistDataRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
            setByNew(roleId, roleProperty, enableTime, roleExistDataRange);
        }

        // getEntityBuCaFuncMap reads the data permission, app control list and function permission
        // entries from the page cache, so it is computed after the cache calls above.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        // 缓存已授权维度
        permPageCacheUtil.setAssignedDimIntoCache(roleId);
        // 加载角色维度数据
        DimensionHelper.loadRoleDimData(this.getView(), roleId, permPageCacheUtil);

        Map<String, Map<String, String>> entityBuCaFuncMap = this.getEntityBuCaFuncMap(permPageCacheUtil);
        permPageCacheUtil.setEntityBuCaFuncMap(entityBuCaFuncMap);
    }

    /**
     * 获取实体-业务组织-控制列表对应的数据权限，与业务组织-控制列表功能点对应
     *
     * @param permPageCacheUtil permPageCacheUtil
     * @return Map<String, Map < String, String>>
     */
    public Map<String, Map<String, String>> getEntityBuCaFuncMap(PermPageCacheUtil permPageCacheUtil) {
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getDataPermMap();
        // Logs the whole cached data permission map at info level.
        LOGGER.info("addCloudNode-----dataPermMap----" + dataPermMap);
        Map<String, Map<String, String>> allAppHrBuCaMap = permPageCacheUtil.getAllAppHrBuCaMap();

        Map<String, List<String>> assignedAppEntity = new HashMap<>();
        permPageCacheUtil.getFuncPermDataList().forEach(dataItem -> {
            List<String> list = assignedAppEntity.computeIfAbsent(dataItem.get("appId"), k -> new ArrayList<>());
            list.add(dataItem.get("entityNumber"));
        });

        // Related permissions go into the same per-app lists, so an entity can appear twice in a
        // list. getBuCaFunc writes the same key again in that case, so the duplicate gives the
        // same entry.
        NewRoleWizardHelper.getAllRelatedPerms(permPageCacheUtil.getFuncPermDataList()).forEach(item -> {
            List<String> list = assignedAppEntity.computeIfAbsent(item.getString("app.id"), k -> new ArrayList<>());
            list.add(item.getString("entitytypeid.id"));
        });

        Set<String> entityNewSet = Sets.newHashSetWithExpectedSize(16);
        assignedAppEntity.forEach((appid, entitynums) -> entityNewSet.addAll(entitynums));

        Map<String, Map<String, String>> entityBuCaFuncMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();

        assignedAppEntity.forEach((appid, entitynumlist) -> {
            // These returns only leave the current lambda call: an empty list or a blank entity
            // number is skipped and the loop goes on.
            if (CollectionUtils.isEmpty(entitynumlist)) {
                return;
            }
            entitynumlist.forEach(entitynum -> {
                if (HRStringUtils.isEmpty(entitynum)) {
                    return;
                }
                getBuCaFunc(appid, entitynum, allAppHrBuCaMap, entityBuCaFuncMap, entitySpecFuncMap);
            });
        });
        return entityBuCaFuncMap;
    }

    /**
     * Picks the id in a fixed order: the entity's own special function id, then the app's
     * "buCaFuncId", then "11". For example, entity X with special id 1001 under app A gives {X:
     * {A: "1001"}}. Entity Y without a special id, under app B whose map holds buCaFuncId "2002",
     * gives {Y: {B: "2002"}}. Under an app with no map, the result is "11".
     */
    private void getBuCaFunc(String appKey,
                             String entityNumber,
                             Map<String, Map<String, String>> allAppHrBuCaMap,
                             Map<String, Map<String, String>> entityBuCaFuncMap,
                             Map<String, Long> entitySpecFuncMap) {
        String finalBuCaFuncId = "";
        Long specFuncId = entitySpecFuncMap.get(entityNumber);
        // 如果存在实体特殊控制列表,直接获取
        if (Objects.nonNull(specFuncId)) {
            finalBuCaFuncId = specFuncId.toString();
        }
        if (HRStringUtils.isEmpty(finalBuCaFuncId)) {
            finalBuCaFuncId = getHrBuCaFuncIdByApp(allAppHrBuCaMap, appKey, finalBuCaFuncId);
        }
        Map<String, String> appBucaMap = entityBuCaFuncMap.computeIfAbsent(entityNumber, k -> Maps.newHashMapWithExpectedSize(16));
        // Each entity maps to a map of app to control list id. If the same entity is listed
        // under two apps, each app keeps its own entry.
        appBucaMap.put(appKey, finalBuCaFuncId);
    }

    /**
     * Callers pass an empty finalBuCaFuncId, and it is overwritten on both paths. A missing or
     * empty app map, or a blank buCaFuncId, yields "11".
     */
    private String getHrBuCaFuncIdByApp(Map<String, Map<String, String>> allAppHrBuCaMap, String appKey, String finalBuCaFuncId) {
        Map<String, String> buCaFuncMap = allAppHrBuCaMap.get(appKey);
        boolean find = false;
        if (!CollectionUtils.isEmpty(buCaFuncMap)) {
            String hrBuCaId = buCaFuncMap.get("buCaFuncId");
            if (HRStringUtils.isNotEmpty(hrBuCaId)) {
                finalBuCaFuncId = hrBuCaId;
                find = true;
            }
        }
        if (!find) {
            finalBuCaFuncId = "11";
        }
        return finalBuCaFuncId;
    }

    /**
     * 保存时进行效验
     *
     * @param args
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation is checked and saved here; all other operations pass through
        // untouched.
        if ("save".equals(formOperate.getOperateKey())) {

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Only whether isUpdate is present matters below; its value is never compared.
            String isUpdate = (String) customParams.get("isUpdate");
            String roleProperty = (String) customParams.get("property");
            boolean enableTime = (Boolean) customParams.get("enableTime");

            // 获取数据权限开关属性
            String dataProperty = (String) getModel().getValue("dataproperty");
            // 获取角色ID
            DynamicObject bosUser = (DynamicObject) getModel().getValue("bosuser");
            String roleId = bosUser.getString("id");
            Long permFileId = Long.valueOf((String) getModel().getValue("permfile"));
            Date validStart = (Date) getModel().getValue("validstart");
            Date validEnd = (Date) getModel().getValue("validend");
            // With time enabled, a start later than the end cancels the save with an error. If
            // either date is empty, both are replaced with now and now plus 36 months, so a single
            // filled date is discarded. With time disabled, the model dates are passed on
            // unchanged.
            if (enableTime) {
                if (validStart != null && validEnd != null) {
                    if (validStart.compareTo(validEnd) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("开始时间不能晚于结束时间！", "MemberRoleAssignEditPlugin_0", "hrmp-hrcs-formplugin", new Object[]{}));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    validStart = new Date();
                    validEnd = PermRoleUtil.dateIncreaseByMonth(validStart, 36);
                }
            }
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            // Copies the cached models into a list; only the custom branch below uses it.
            List<RoleDataPermModel> permDataList = new ArrayList<>(permPageCacheUtil.getDataPermMap().values());
            // 自定义分配页面走的自定义保存逻辑
            if ("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)) {
                StringBuilder processInfo = new StringBuilder();
                // checkSaveRoleMember returning true means the save must stop. Its message is
                // appended to processInfo and shown only if non-empty, and the operation is
                // cancelled in both cases.
                if (RoleMemberAssignSaveService.checkSaveRoleMember(this.getView(), processInfo, permDataList)) {
                    if (HRStringUtils.isNotEmpty(processInfo.toString())) {
                        this.getView().showErrorNotification(processInfo.toString());
                    }
                    args.setCancel(true);
                    return;
                }
                if (isUpdate != null) {
                    long relateId = (Long) customParams.get("userRoleRelateId");
                    RoleMemberAssignSaveService.saveRoleMemCustom(this.getView(), roleId, permFileId, validStart, validEnd, permDataList, "userRoleModify", relateId, "hrcs_userassignrole");
                } else {
                    // A new assignment passes the key "userRoleAdd" and relation id 0, while an
                    // edit passes "userRoleModify" with the existing relation id.
                    RoleMemberAssignSaveService.saveRoleMemCustom(this.getView(), roleId, permFileId, validStart, validEnd, permDataList, "userRoleAdd", 0L, "hrcs_userassignrole");
                }
            } else {
                if (isUpdate != null) {
                    long relateId = (Long) customParams.get("userRoleRelateId");
                    RoleMemberAssignSaveService.saveRoleMember(new Long[]{permFileId}, roleId, validStart, validEnd, "userRoleModify", relateId, "hrcs_userassignrole");
                } else {
                    RoleMemberAssignSaveService.saveRoleMember(new Long[]{permFileId}, roleId, validStart, validEnd, "userRoleAdd", 0L, "hrcs_userassignrole");
                }
            }
            // For an edit, after the save call, deleteMemberRole receives the role id, the
            // permission file and a one-entry map from the relation id to the role property.
            if (isUpdate != null) {
                long relateId = (Long) customParams.get("userRoleRelateId");
                HashMap<Long, String> relationAndCustom = new HashMap<>(1);
                relationAndCustom.put(relateId, roleProperty);
                RoleMemberAssignSaveService.deleteMemberRole(new String[]{roleId}, permFileId, relationAndCustom);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void setByUpdate(String roleProperty, long relationId, boolean enableTime, boolean existRange) {
        DynamicObject relation = RoleMemberAssignServiceHelper.getRelationInfoById(relationId);
        if (ObjectUtils.isEmpty(relation)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除！", "MemberRoleAssignEditPlugin_1", "hrmp-hrcs-formplugin", new Object[]{}));
            return;
        }
        String roleId = relation.getString("role.id");
        this.getModel().beginInit();
        this.getModel().setValue("bosuser", roleId);
        this.getModel().setValue("hrrole", roleId);
        CardEntry cardEntry = this.getView().getControl("entryentity");
        this.setBouser2(roleId, cardEntry);
        // Stored validity dates are used when present; a missing start defaults to now, and a
        // missing end defaults to now plus 36 months.
        if (enableTime) {
            Date date = new Date();
            if (Objects.nonNull(relation.getDate("validstart"))) {
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(relation.getDate("validstart")), 0);
            } else {
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date), 0);
            }
            if (Objects.nonNull(relation.getDate("validend"))) {
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(relation.getDate("validend")), 0);
            } else {
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36)), 0);
            }

        } else {
            cardEntry.setChildVisible(false, 0, "effectivedaterange");
        }
        // dataproperty mirrors the relation's customenable. When it is "1", the relation's own
        // customised permissions replace the cache, so save sends those rather than the role
        // defaults.
        this.getModel().setValue("dataproperty", relation.getString("customenable"), 0);
        if (relation.getString("customenable").equals("1")) {
            this.loadDimGrp(relationId);
        }
        this.getView().setEnable(Boolean.FALSE, "bosuser");
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        // The final status is VIEW while the role is being modified or the user is forbidden,
        // EDIT otherwise.
        boolean isRoleModify = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
        String isForbidden = (String) this.getView().getFormShowParameter().getCustomParams().get("isforbidden");
        // Status is set after endInit and updateView.
        if (isRoleModify || HRStringUtils.equals("true", isForbidden)) {
            this.getView().setStatus(OperationStatus.VIEW);
        } else {
            this.getView().setStatus(OperationStatus.EDIT);
        }
        // 角色更新时,自定义属性赋值的逻辑
        if ("1".equals(roleProperty) && !existRange) {
            getModel().setValue("dataproperty", "1");
            getView().setEnable(Boolean.FALSE, 0, "dataproperty");
        }
    }

    /**
     * Fills a new row from the role. Dates default to now and now plus 36 months, or the date
     * range is hidden when time is disabled. Unlike setByUpdate, it does not set the view status.
     */
    private void setByNew(String roleId, String roleProperty, boolean enableTime, boolean existRange) {
        this.getModel().setValue("bosuser", roleId);
        this.getModel().setValue("hrrole", roleId);
        CardEntry cardEntry = this.getView().getControl("entryentity");
        if (enableTime) {
            Date date = new Date();
            this.getModel().setValue("validstart",PermRoleUtil.formatStartDate(date));
            this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36)));
        } else {
            cardEntry.setChildVisible(false, 0, "effectivedaterange");
        }
        this.setBouser2(roleId, cardEntry);
        this.setDataProperty(roleProperty, existRange);
    }

    /**
     * Shows the role as "number_name"; for example, number R01 and name Admin give "R01_Admin".
     * The editable bosuser field on row 0 is hidden so that only this hyperlink text is shown.
     */
    private void setBouser2(String roleId, CardEntry cardEntry) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject role = serviceHelper.queryOne(roleId);
        this.getModel().setValue("bosuser2", role.getString("number") + "_" + role.getString("name"));
        cardEntry.setChildVisible(false, 0, "bosuser");
    }

    /**
     * 自定义属性赋值的逻辑
     *
     * @param roleProperty roleProperty
     * @param existRange   existRange
     */
    @ExcludeFromJacocoGeneratedReport
    private void setDataProperty(String roleProperty, boolean existRange) {
        if ("0".equals(roleProperty)) {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            cardEntry.setChildVisible(false, 0, "dataproperty");
            cardEntry.setChildVisible(false, 0, "copy");
        } else {
            getModel().setValue("dataproperty", "0");
            if (!existRange) {
                getModel().setValue("dataproperty", "1");
                getView().setEnable(Boolean.FALSE, 0, "dataproperty");
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void loadDimGrp(String roleId) {
        Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, Boolean.FALSE);
        Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null,  roleId);
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        permPageCacheUtil.setAssignedDimIntoCache(roleId);
        permPageCacheUtil.setDataPerm(roleDataPermModels);
        permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(roleFieldPermInfoFromDatabase));
        RoleServiceHelper.reloadDataPermContainer(this.getView());
    }

    @ExcludeFromJacocoGeneratedReport
    private void loadDimGrp(long relationId) {
        // Keys each model by its hrBuCaFunc id as a string; two models with the same id leave only
        // the later one.
        List<RoleDataPermModel> roleDataPermModelList = RoleMemberAssignSaveService.getRoleMemberInfoCustom(relationId);
        Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(roleDataPermModelList.size());
        roleDataPermModelList.forEach(roleDataPermModel -> {
            roleDataPermModelMap.put(String.valueOf(roleDataPermModel.getHrBuCaFunc()), roleDataPermModel);
        });
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        permPageCacheUtil.setDataPerm(roleDataPermModelMap);
        RoleServiceHelper.reloadDataPermContainer(this.getView());
    }

    /**
     * Fills the person header from the permission file: picture, name and number labels, the
     * organisation and the main department. The group field is set when the file belongs to a
     * group; otherwise the group area (flexgroup, labelap2) is hidden.
     */
    private void setLabel(long permFileId) {
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        getModel().setValue("picturefield", permFile.get("user.picturefield"));
        Label lblName = getView().getControl("lblname");
        lblName.setText(permFile.getString("user.name"));
        Label lblNumber = getView().getControl("lblnumber");
        lblNumber.setText(permFile.getString("user.number"));
        DynamicObject group = RoleMemberAssignServiceHelper.getGrpByPermFile(permFileId);
        if (Objects.nonNull(group)) {
            getModel().setValue("permfilegrp", group.getLong("permfilegrp.id"));
        } else {
            getView().setVisible(Boolean.FALSE, "flexgroup", "labelap2");
        }
        getModel().setValue("hrbu", permFile.get("org.id"));
        getModel().setValue("maindep", RoleMemberAssignServiceHelper.getMainDepIdByUser(permFile.getLong("user.id")));
    }

    /**
     * 保存成功后设为查看状态
     *
     * @param args args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
