/*
 * Builds a snapshot of one permission role for the permission log. setPermLogDataByRoleId runs
 * only when permission logging is enabled. It loads the role's records from several entity tables
 * by role id and fills a RoleInfoLogModel with base info, function items, field dimensions, data
 * ranges and rules, field permissions, use scope and user-role relations. The steps run in a fixed
 * order: handleScope branches on the use scope that handleBaseInfo writes onto the model, and
 * handleDataRange receives the dimension records already loaded for the dimension step.
 * getEntityFieldMap is public and is reused by every step that needs field display names.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.FunctionItemLogModel;
import kd.hr.hrcs.common.constants.perm.log.MulValue;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleDimLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleUserFileModel;
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no instance state; every member is static, so callers use the class only through its
 * static methods.
 */
public class RolePermLogServiceHelper implements HRCSBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(RolePermLogServiceHelper.class);
    /**
     * Each helper is bound to one entity number for the life of the class and reused by every
     * call. The queries below filter by the role id through a field named "role" or "roleid",
     * depending on the entity.
     */
    private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("hrcs_role");
    private static final HRBaseServiceHelper USER_TYPE_HELPER = new HRBaseServiceHelper("bos_usertype");
    private static final HRBaseServiceHelper PERM_FUNCTION_HELPER = new HRBaseServiceHelper("perm_roleperm");
    private static final HRBaseServiceHelper SYS_ROLE_HELPER = new HRBaseServiceHelper("perm_role");
    private static final HRBaseServiceHelper ROLE_DIMENSION_HELPER = new HRBaseServiceHelper("hrcs_roledimension");
    private static final HRBaseServiceHelper ROLE_DIMENSION_GRP_HELPER = new HRBaseServiceHelper("hrcs_roledimgrp");
    private static final HRBaseServiceHelper ROLE_BU_HELPER = new HRBaseServiceHelper("hrcs_rolebu");
    private static final HRBaseServiceHelper ROLE_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    private static final HRBaseServiceHelper ROLE_FIELD_HELPER = new HRBaseServiceHelper("hrcs_rolefield");
    private static final HRBaseServiceHelper ROLE_ASSIGN_SCOPE_HELPER = new HRBaseServiceHelper("hrcs_roleassignscope");
    private static final HRBaseServiceHelper ROLE_OPEN_SCOPE_HELPER = new HRBaseServiceHelper("hrcs_roleopenscope");
    private static final HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    private static final HRBaseServiceHelper PERM_USER_ADMIN_HELPER = new HRBaseServiceHelper("perm_useradmingroup");


    /**
     * 设置权限角色日志，异常时仅记录错误日志
     *
     * @param roleInfoLogModel    权限角色日志实体
     * @param funcPermDataList    传入的功能权限数据
     * @param roleId              角色ID
     */
    public static void setPermLogDataByRoleId(RoleInfoLogModel roleInfoLogModel, List<Map<String, String>> funcPermDataList,
                                              String roleId) {
        // A failure at any step is caught at the end and only logged. The model then keeps
        // whatever the earlier setters wrote, so a partly filled model can reach the caller.
        try {
            // When logging is off, the model is returned to the caller untouched. Otherwise
            // handleBaseInfo must run before handleScope, because handleScope reads the use scope
            // that handleBaseInfo stores on the model.
            if (!PermCommonUtil.isEnablePermLog()) {
                return;
            }
            // 处理基础信息
            handleBaseInfo(roleInfoLogModel, roleId);

            // 处理功能相关数据
            handleFunction(roleInfoLogModel, funcPermDataList, roleId);

            // 处理字段维度配置
            DynamicObject[] roleDimDys = ROLE_DIMENSION_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("role", "=", roleId)}
            );
            // The size is only a hint: one dimension record may contribute several entries, or
            // none.
            List<RoleDimLogModel> roleDimLogModelList = Lists.newArrayListWithExpectedSize(roleDimDys.length);
            LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.setPermLogDataByRoleId" +
                    ".roleDimDys.length:{}", roleDimDys.length);
            for (DynamicObject roleDimDy : roleDimDys) {
                // The dimension, bucafunc and record ids are read once per record and shared by
                // every entry row of that record.
                long dimensionId = roleDimDy.getLong("dimension.id");
                long buCaFunc = roleDimDy.getLong("bucafunc.id");
                long id = roleDimDy.getLong("id");
                DynamicObjectCollection entry = roleDimDy.getDynamicObjectCollection("entry");
                LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper" +
                        ".setPermLogDataByRoleId.entry.length:{}", entry.size());
                for (DynamicObject dynamicObject : entry) {
                    String appId = dynamicObject.getString("app.id");
                    String entityId = dynamicObject.getString("entitytype.id");
                    String propKey = dynamicObject.getString("propkey");
                    String enable = dynamicObject.getString("enable");

                    // The field map is rebuilt for each entry row, even when consecutive rows
                    // share an entity. A prop key that is absent from the map yields a null
                    // propName.
                    Map<String, String> entityFieldMap = getEntityFieldMap(entityId);
                    String propName = entityFieldMap.get(propKey);

                    // The enable flag is true only when the stored value equals "1"; any other
                    // value, including an empty one, gives false.
                    RoleDimLogModel roleDimLogModel = new RoleDimLogModel(id, buCaFunc, appId, entityId, propKey, propName, dimensionId,
                            HRStringUtils.equals(enable, "1"));
                    // Builds a key for every model collected so far, made of record id, app,
                    // entity and prop key. The next line skips an entry whose key already exists.
                    // For example, two rows of record 5 with app A, entity E and prop k both give
                    // "5#A#E#k", and only the first is kept. The same field under a different
                    // record id is kept, because the id is part of the key.
                    List<String> collect = roleDimLogModelList.stream()
                            .map(model -> model.getId() + "#" + model.getAppId() + "#" + model.getEntityNum() + "#" + model.getPropKey())
                            .collect(Collectors.toList());

                    if (!collect.contains(id + "#" + appId + "#" + entityId + "#" + propKey)) {
                        roleDimLogModelList.add(roleDimLogModel);
                    }
                }
                // Logs the running total after each record, so the totals grow across records.
                LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper" +
                        ".setPermLogDataByRoleId.roleDimLogModelList.length:{}", roleDimLogModelList.size());
            }
            LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper" +
                    ".setPermLogDataByRoleId.roleDimLogModelList.all:{}", roleDimLogModelList.size());
            // The same roleDimDys array is handed to handleDataRange next, where its length is
            // used only as a capacity hint.
            roleInfoLogModel.setRoleDimLogModelList(roleDimLogModelList);

            // 处理数据范围和规则相关日志
            handleDataRange(roleInfoLogModel, roleId, roleDimDys);

            // 处理字段权限
            DynamicObject[] fieldPermDys = ROLE_FIELD_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("role", "=", roleId)}
            );
            List<FieldPermLogModel> fieldPermLogModelList = Lists.newArrayListWithExpectedSize(fieldPermDys.length);
            // Field permissions are not deduplicated; every fieldpermentry row becomes one model.
            for (DynamicObject fieldPermDy : fieldPermDys) {
                // The app is read from the "app" field as a plain string, while the entity is read
                // through its reference id.
                String appId = fieldPermDy.getString("app");
                String entityId = fieldPermDy.getString("entitytype.id");
                DynamicObjectCollection entry = fieldPermDy.getDynamicObjectCollection("fieldpermentry");

                // Here the field map is resolved once per record and reused for all of its entry
                // rows. A field name without a mapping gets a null display name.
                Map<String, String> entityFieldMap = getEntityFieldMap(entityId);
                for (DynamicObject dynamicObject : entry) {
                    String fieldName = dynamicObject.getString("fieldname");
                    boolean isBanRead = dynamicObject.getBoolean("isbanread");
                    boolean isBanWrite = dynamicObject.getBoolean("isbanwrite");
                    fieldPermLogModelList.add(new FieldPermLogModel(
                            appId,
                            entityId,
                            fieldName,
                            entityFieldMap.get(fieldName),
                            isBanRead,
                            isBanWrite
                    ));
                }
            }
            roleInfoLogModel.setFieldPermLogModelList(fieldPermLogModelList);

            //处理使用范围相关
            handleScope(roleInfoLogModel, roleId);

            //处理角色和用户关系文件
            DynamicObject[] userRoleReDys = USER_ROLE_RE_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("role", "=", roleId)}
            );
            List<RoleUserFileModel> roleUserFileModelList = Lists.newArrayListWithExpectedSize(userRoleReDys.length);
            // One RoleUserFileModel is built per user-role relation row. Validity dates,
            // custom-enable flag and creation time are copied as strings.
            for (DynamicObject userRoleReDy : userRoleReDys) {
                long permFileId = userRoleReDy.getLong("permfile.id");
                String validStart = userRoleReDy.getString("validstart");
                String validEnd = userRoleReDy.getString("validend");
                String customEnable = userRoleReDy.getString("customenable");
                String createTime = userRoleReDy.getString("createtime");
                long creatorId = userRoleReDy.getLong("creator.id");
                // Arguments seven to nine are passed as 0L and empty strings instead of being read
                // from the relation row. Only the creator id comes from the row.
                roleUserFileModelList.add(new RoleUserFileModel(roleId,
                        permFileId,
                        validStart,
                        validEnd,
                        customEnable,
                        createTime,
                        0L,
                        "",
                        "",
                        creatorId));
            }

            roleInfoLogModel.setRoleUserFileModelList(roleUserFileModelList);
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the caller cannot tell a failed
            // snapshot from a complete one.
            LOGGER.error("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.setPermLogDataByRoleId", ex);
        }
    }

    /**
     * 处理功能权限配置
     *
     * @param roleInfoLogModel    权限角色日志实体
     * @param funcPermDataList    传入的功能权限数据
     * @param roleId              角色ID
     */
    private static void handleFunction(RoleInfoLogModel roleInfoLogModel,
                                       List<Map<String, String>> funcPermDataList, String roleId) {

        // 如果传入的功能权限数据不为空，则使用传入的数据
        if (CollectionUtils.isNotEmpty(funcPermDataList)) {
            // Rows supplied by the caller take precedence over the database. Each map must use the
            // keys permItemId, appId and entityNumber; a missing key becomes a null field on the
            // model.
            List<FunctionItemLogModel> functionItemLogModelList = Lists.newArrayListWithExpectedSize(funcPermDataList.size());
            for (Map<String, String> stringMap : funcPermDataList) {
                functionItemLogModelList.add(new FunctionItemLogModel(
                        stringMap.get("permItemId"),
                        stringMap.get("appId"),
                        stringMap.get("entityNumber")));
            }
            roleInfoLogModel.setFunctionItemLogModelList(functionItemLogModelList);
        } else {
            // 否则从数据库中加载功能权限配置数据
            DynamicObject dynamicObjects = PERM_FUNCTION_HELPER.loadDynamicObject(new QFilter[]{new QFilter("roleid", "=", roleId)});
            // No perm_roleperm record for the role means an empty function list rather than an
            // unset one.
            if (dynamicObjects == null) {
                roleInfoLogModel.setFunctionItemLogModelList(new ArrayList<>());
                return;
            }
            // Each roleperm row gives the permission item, entity and business app ids, all read
            // as strings.
            DynamicObjectCollection rolePerm = dynamicObjects.getDynamicObjectCollection("roleperm");
            List<FunctionItemLogModel> functionItemLogModelList = Lists.newArrayListWithExpectedSize(rolePerm.size());
            for (DynamicObject dynamicObject : rolePerm) {
                String permItemId = dynamicObject.getString("permitem.id");
                String entityId = dynamicObject.getString("entity.id");
                String appId = dynamicObject.getString("bizapp.id");
                functionItemLogModelList.add(new FunctionItemLogModel(
                        permItemId,
                        appId,
                        entityId));
            }
            roleInfoLogModel.setFunctionItemLogModelList(functionItemLogModelList);
        }
    }

    /**
     * Use scope "1" reads the assign-scope table and "2" reads the open-scope table. Any other
     * value leaves the model's scope list as it was, since neither branch runs.
     */
    private static void handleScope(RoleInfoLogModel roleInfoLogModel, String roleId) {
        if (HRStringUtils.equals(roleInfoLogModel.getUseScope(), "1")) {
            DynamicObject[] assignScopes = ROLE_ASSIGN_SCOPE_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("roleid", "=", roleId)}
            );
            setScopeListAssign(roleInfoLogModel, assignScopes);
        } else if (HRStringUtils.equals(roleInfoLogModel.getUseScope(), "2")) {
            DynamicObject[] openScopes = ROLE_OPEN_SCOPE_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("roleid", "=", roleId)}
            );
            setScopeList(roleInfoLogModel, openScopes);
        }
    }

    /**
     * Collects the admin group ids of all scopes and loads every user-admin-group row for them in
     * a single "in" query. It groups those rows by user group id and attaches each group's user
     * ids to its scope. For example, scopes for groups 10 and 20, with rows (10,u1), (10,u2),
     * (20,u3), give user lists [u1,u2] and [u3].
     */
    private static void setScopeListAssign(RoleInfoLogModel roleInfoLogModel, DynamicObject[] scopes) {
        List<Long> userAdminReIds = Arrays.stream(scopes)
                .map(dynamicObject -> dynamicObject.getLong("admingroup.id"))
                .collect(Collectors.toList());
        DynamicObject[] userAdminReDys = PERM_USER_ADMIN_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("usergroup", "in", userAdminReIds)}
        );
        Map<Long, List<DynamicObject>> collect = Arrays.stream(userAdminReDys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("usergroup.id")));
        List<ScopeModel> scopeModelList = Lists.newArrayListWithExpectedSize(scopes.length);
        for (DynamicObject scope : scopes) {
            // Group number and name come from the scope record's reference, not from the
            // user-admin-group rows.
            long adminGroupId = scope.getLong("admingroup.id");
            String adminGroupNumber = scope.getString("admingroup.number");
            String adminGroupName = scope.getString("admingroup.name");
            // The per-scope modifiable flag is copied from the record here. setScopeList instead
            // always passes true.
            boolean isModifiable = scope.getBoolean("ismodifiable");
            List<DynamicObject> dynamicObjectList = collect.get(adminGroupId);
            // A group with no user rows still gets a scope model, with an empty user list.
            if (dynamicObjectList != null) {
                List<Long> userIds = dynamicObjectList.stream()
                        .map(dynamicObject -> dynamicObject.getLong("user.id"))
                        .collect(Collectors.toList());
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,
                        isModifiable, "1", userIds));
            } else {
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,
                        isModifiable, "1", new ArrayList<>()));
            }
        }
        roleInfoLogModel.setScopeModelList(scopeModelList);

    }

    /**
     * Works the same way as setScopeListAssign, but every scope is marked modifiable and tagged
     * "2" instead of reading ismodifiable and tagging "1".
     */
    private static void setScopeList(RoleInfoLogModel roleInfoLogModel, DynamicObject[] scopes) {
        List<Long> userAdminReIds = Arrays.stream(scopes)
                .map(dynamicObject -> dynamicObject.getLong("admingroup.id"))
                .collect(Collectors.toList());
        DynamicObject[] userAdminReDys = PERM_USER_ADMIN_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("usergroup", "in", userAdminReIds)}
        );
        Map<Long, List<DynamicObject>> collect = Arrays.stream(userAdminReDys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("usergroup.id")));
        List<ScopeModel> scopeModelList = Lists.newArrayListWithExpectedSize(scopes.length);
        for (DynamicObject scope : scopes) {
            long adminGroupId = scope.getLong("admingroup.id");
            String adminGroupNumber = scope.getString("admingroup.number");
            String adminGroupName = scope.getString("admingroup.name");
            // A lookup miss means no user-admin-group row referenced this group, so the group gets
            // an empty user list below.
            List<DynamicObject> dynamicObjectList = collect.get(adminGroupId);
            if (dynamicObjectList != null) {
                List<Long> userIds = dynamicObjectList.stream()
                        .map(dynamicObject -> dynamicObject.getLong("user.id"))
                        .collect(Collectors.toList());
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,
                        true, "2", userIds));
            } else {
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,
                        true, "2", new ArrayList<>()));
            }
        }
        roleInfoLogModel.setScopeModelList(scopeModelList);
    }

    /**
     * Loads organization rows and dimension-group rows for the role and groups both by
     * business-unit function id. It emits one DataRangeLogModel per function id that has
     * organizations. The data rules and base-data rules are then built as a separate pass over the
     * role's data-rule records.
     */
    private static void handleDataRange(RoleInfoLogModel roleInfoLogModel, String roleId, DynamicObject[] roleDimDys) {
        // 组织范围
        DynamicObject[] roleBuDys = ROLE_BU_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("role", "=", roleId)}
        );
        // 维度组
        DynamicObject[] roleDimGrpDys = ROLE_DIMENSION_GRP_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("role", "=", roleId)}
        );

        //1.组织和维度组逻辑处理
        List<DataRangeLogModel> dataRangeLogModelList = Lists.newArrayListWithExpectedSize(roleBuDys.length);

        List<OrgModel> orgList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        for (DynamicObject roleBuDy : roleBuDys) {
            // The function id is read straight from the "hrbucafunc" field, while the dimension
            // groups below read theirs through "bucafunc.id". The two groupings match only when
            // both give the same long value.
            long hrBuCaFuncId = roleBuDy.getLong("hrbucafunc");
            long orgId = roleBuDy.getLong("org.id");
            String orgName = roleBuDy.getString("org.name");
            boolean containsSub = roleBuDy.getBoolean("containssub");
            orgList.add(new OrgModel(
                    orgId,
                    hrBuCaFuncId,
                    orgName,
                    containsSub
            ));
        }

        //2.维度组逻辑处理
        List<DimGrpLogModel> dimGrpLogModelList = Lists.newArrayListWithExpectedSize(roleDimDys.length);
        // Each dimension-group record becomes one DimGrpLogModel, carrying the DimLogModel of
        // every entry row in it.
        for (DynamicObject roleDimGrpDy : roleDimGrpDys) {
            long id = roleDimGrpDy.getLong("id");
            long buCaFuncId = roleDimGrpDy.getLong("bucafunc.id");
            DynamicObjectCollection entry = roleDimGrpDy.getDynamicObjectCollection("entry");
            // Sized from the role's dimension-record count, which is only a capacity hint
            // unrelated to this entry.
            List<DimLogModel> dimLogModelList = Lists.newArrayListWithExpectedSize(roleDimDys.length);
            for (DynamicObject dynamicObject : entry) {
                long dimensionId = dynamicObject.getLong("dimension.id");
                String dimensionNumber = dynamicObject.getString("dimension.number");
                String dimensionName = dynamicObject.getString("dimension.name");
                long structProjectId = dynamicObject.getLong("structproject.id");
                String structProjectName = dynamicObject.getString("structproject.name");
                boolean adminContainsSub = dynamicObject.getBoolean("admincontainssub");
                boolean containsSub = dynamicObject.getBoolean("containssub");
                // The dimension value, value type and dynamic condition id are copied as stored;
                // they are not resolved to display names here.
                String dimVal = dynamicObject.getString("dimval");
                boolean isAll = dynamicObject.getBoolean("isall");
                String valType = dynamicObject.getString("valtype");
                long dynaCondId = dynamicObject.getLong("dynacond.id");
                dimLogModelList.add(new DimLogModel(
                        dimensionNumber,
                        dimensionName,
                        dimensionId,
                        structProjectId,
                        structProjectName,
                        containsSub,
                        adminContainsSub,
                        dimVal,
                        isAll,
                        valType,
                        dynaCondId
                ));
            }
            dimGrpLogModelList.add(new DimGrpLogModel(
                    id,
                    buCaFuncId,
                    dimLogModelList
            ));
        }

        // groupingBy returns a map with no defined iteration order, so the order of data ranges in
        // the log can vary between runs.
        Map<Long, List<OrgModel>> orgGrpModel = orgList.stream().collect(Collectors.groupingBy(OrgModel::getBuCaFuncId));
        Map<Long, List<DimGrpLogModel>> dimGrpLogModel = dimGrpLogModelList.stream().collect(Collectors.groupingBy(DimGrpLogModel::getBuCaFuncId));
        // The loop walks the organization groups only. A function id that has dimension groups but
        // no organizations produces no data range. Organizations with no dimension group get a
        // null dimension-group list from the map lookup.
        orgGrpModel.forEach((buId, orgModels) -> dataRangeLogModelList.add(new DataRangeLogModel(
                    buId,
                    orgModels,
                    dimGrpLogModel.get(buId)
            )));


        roleInfoLogModel.setDataRangeLogModelList(dataRangeLogModelList);

        // 规则
        DynamicObject[] roleDataRuleDys = ROLE_DATA_RULE_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("role", "=", roleId)}
        );
        // Both sizes are hints taken from the organization count; the lists grow as needed.
        List<DataRuleModel> dataRuleModelList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        List<BDDataRuleModel> bdDataRuleModelList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        for (DynamicObject roleDataRuleDy : roleDataRuleDys) {
            // App and entity type are read as plain strings from the rule header and shared by
            // both entry collections of that header.
            String appId = roleDataRuleDy.getString("app");
            String entityId = roleDataRuleDy.getString("entitytype");
            DynamicObjectCollection entry = roleDataRuleDy.getDynamicObjectCollection("roledataruleentry");
            for (DynamicObject dynamicObject : entry) {
                String permItemId = dynamicObject.getString("permitem.id");
                long dataRuleId = dynamicObject.getLong("datarule.id");
                dataRuleModelList.add(new DataRuleModel(
                        appId,
                        entityId,
                        permItemId,
                        dataRuleId
                ));
            }
            DynamicObjectCollection bdEntry = roleDataRuleDy.getDynamicObjectCollection("hrcs_rolebdruleentry");
            // Display names for base-data rule prop keys come from the rule's entity. An unknown
            // key yields a null name.
            Map<String, String> entityFieldMap = getEntityFieldMap(entityId);
            for (DynamicObject dynamicObject : bdEntry) {
                String propKey = dynamicObject.getString("propkey");
                long bdDataRuleId = dynamicObject.getLong("bddatarule.id");
                bdDataRuleModelList.add(new BDDataRuleModel(
                        appId,
                        entityId,
                        propKey,
                        entityFieldMap.get(propKey),
                        bdDataRuleId
                ));
            }

        }
        roleInfoLogModel.setDataRuleModelList(dataRuleModelList);
        roleInfoLogModel.setBdDataRuleModelList(bdDataRuleModelList);
    }



    private static void handleBaseInfo(RoleInfoLogModel roleInfoLogModel, String roleId) {
        // Both role records are loaded with the same id: perm_role supplies number, name, type,
        // remark and modifier, and hrcs_role supplies the HR-specific settings.
        DynamicObject sysPermRole = SYS_ROLE_HELPER.loadSingle(roleId);
        DynamicObject permRole = PERM_ROLE_HELPER.loadSingle(roleId);
        roleInfoLogModel.setRoleNumber(sysPermRole.getString("number"));
        roleInfoLogModel.setRoleName(sysPermRole.getString("name"));
        roleInfoLogModel.setRoleType(sysPermRole.getString("roletype"));
        roleInfoLogModel.setRoleRemark(sysPermRole.getString("remark"));
        roleInfoLogModel.setRoleModifier(sysPermRole.getString("modifier.name"));
        roleInfoLogModel.setRoleModifyTime(sysPermRole.getString("modifytime"));

        roleInfoLogModel.setUseScope(permRole.getString("usescope"));
        roleInfoLogModel.setRoleCBisIntersection(permRole.getString("isintersection"));
        roleInfoLogModel.setRoleGroupId(permRole.getString("rolegrp.id"));
        roleInfoLogModel.setRoleGroupName(permRole.getString("rolegrp.name"));
        roleInfoLogModel.setCreateAdminGrpId(permRole.getLong("createadmingrp.id"));
        roleInfoLogModel.setCreateAdminGrpName(permRole.getString("createadmingrp.name"));
        roleInfoLogModel.setRoleProperty(permRole.getString("property"));
        // Turns the stored combo value into its localized title, using the hrcs_modifyrole field
        // metadata. A value with no matching item becomes an empty string.
        String useScopeStr = getComboItemTittle("usescope", roleInfoLogModel.getUseScope());
        roleInfoLogModel.setUseScopeStr(useScopeStr);

        // The role type is stored as comma-separated user-type ids and is replaced on the model by
        // their names. For example, "1,,3" splits into "1", "" and "3", the empty part is skipped,
        // and ids [1, 3] are loaded. A part that is not a number throws NumberFormatException,
        // which setPermLogDataByRoleId catches.
        String roleType = roleInfoLogModel.getRoleType();
        if (HRStringUtils.isNotEmpty(roleType)) {
            String[] split = roleType.split(",");
            List<Long> ids = Lists.newArrayListWithCapacity(split.length);
            for (String s : split) {
                if (HRStringUtils.isNotEmpty(s)) {
                    ids.add(Long.parseLong(s));
                }
            }
            DynamicObject[] dynamicObjects = USER_TYPE_HELPER.loadDynamicObjectArray(ids.toArray());
            List<String> collect = Arrays.stream(dynamicObjects)
                    .map((dynamicObject -> dynamicObject.getString("name")))
                    .collect(Collectors.toList());
            // The joined names overwrite the id list, so the later "roletype" field model records
            // names, not ids.
            roleInfoLogModel.setRoleType(String.join(",", collect));
        }
        String intersectionStr = getComboItemTittle("rolecbisintersection", roleInfoLogModel.getRoleCBisIntersection());
        roleInfoLogModel.setRoleCBisIntersectionStr(intersectionStr);

        String propertyStr = getComboItemTittle("roleproperty", roleInfoLogModel.getRoleProperty());
        roleInfoLogModel.setRolePropertyStr(propertyStr);

        // Eight labelled field models describe the role's base info. Each label is a localized
        // resource string, and each model pairs it with a field key and the display value computed
        // above.
        List<FieldModel> fieldModelList = Lists.newArrayListWithExpectedSize(10);
        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色编码", "RolePermLogServiceHelper_1", "hrmp-hrcs-business", new Object[0]),
                "rolenumber", roleInfoLogModel.getRoleNumber()));
        FieldModel fieldModel = new FieldModel(ResManager.loadKDString("角色名称", "RolePermLogServiceHelper_2", "hrmp-hrcs-business", new Object[0]),
                "rolename", roleInfoLogModel.getRoleName());
        // Enabled languages are fetched once and reused for the multi-language values of both name
        // and remark.
        List<EnabledLang> enabledLang = new InteServiceImpl().getEnabledLang();
        fieldModel.setMulValueList(getMulValues(enabledLang, (OrmLocaleValue) sysPermRole.getLocaleString("name")));
        fieldModelList.add(fieldModel);
        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色类型", "RolePermLogServiceHelper_3", "hrmp-hrcs-business", new Object[0]),
                "roletype", roleInfoLogModel.getRoleType()));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色组", "RolePermLogServiceHelper_4", "hrmp-hrcs-business", new Object[0]),
                "rolegroup", roleInfoLogModel.getRoleGroupName()));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色成员范围属性", "RolePermLogServiceHelper_5", "hrmp-hrcs-business", new Object[0]),
                "roleproperty", propertyStr));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("受角色范围限制", "RolePermLogServiceHelper_6", "hrmp-hrcs-business", new Object[0]),
                "rolecbisintersection", intersectionStr));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("所属管理员组", "RolePermLogServiceHelper_7", "hrmp-hrcs-business", new Object[0]),
                "createadmingrp", roleInfoLogModel.getCreateAdminGrpName()));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("公开状态", "RolePermLogServiceHelper_8", "hrmp-hrcs-business", new Object[0]),
                "usescope", useScopeStr));
        FieldModel fieldModelMark = new FieldModel(ResManager.loadKDString("描述", "RolePermLogServiceHelper_9", "hrmp-hrcs-business", new Object[0]),
                "roleremark", roleInfoLogModel.getRoleRemark());
        // The remark, like the name, carries one value per enabled language beside its
        // current-language text.
        fieldModelMark.setMulValueList(getMulValues(enabledLang, (OrmLocaleValue) sysPermRole.getLocaleString("remark")));
        fieldModelList.add(fieldModelMark);
        roleInfoLogModel.setFieldModelList(fieldModelList);
    }

    /**
     * Produces one MulValue per enabled language, in the order given, with that language's text
     * from the locale value. A language without a translation gets an empty string instead of
     * null. The locale value's size serves only as a capacity hint.
     */
    private static List<MulValue> getMulValues(List<EnabledLang> enabledLang, OrmLocaleValue value) {
        List<MulValue> list = Lists.newArrayListWithExpectedSize(value.size());
        for (EnabledLang lang : enabledLang) {
            list.add(new MulValue(lang.getNumber(), lang.getName(), value.get(lang.getNumber()) == null ? "" : value.get(lang.getNumber())));
        }
        return list;
    }

    /**
     * Looks up fieldName among the fields of hrcs_modifyrole and casts it to a combo property. It
     * returns the localized name of the first combo item whose value equals the given one. If no
     * item matches, it returns an empty string.
     */
    private static String getComboItemTittle(String fieldName, String value) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrcs_modifyrole");
        IDataEntityProperty property = (IDataEntityProperty) dataEntityType.getAllFields().get(fieldName);
        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            if (HRStringUtils.equals(comboItem.getValue(), value)) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return "";
    }

    /**
     * Maps field keys to display names for one entity. An empty entity number returns an empty map
     * at once. Dynamic forms read their names from the hrcs_dynaformctrl configuration, and other
     * entities have their properties parsed from entity metadata. If a key occurs twice, the later
     * put wins.
     */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        if (HRStringUtils.isEmpty(entityNum)) {
            LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.getEntityFieldMap.fail");
            return Maps.newHashMapWithExpectedSize(0);
        }
        LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.getEntityFieldMap：{}", entityNum);
        // 判断实体类型，判断是否是动态表单，动态表单走表单字段模型依赖配置表：hrcs_dynaformctrl 获取字段名称
        boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityNum);
        Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(16);
        if (isDynamicFormType) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            // Only one hrcs_dynaformctrl record is read for the entity. When none exists, the map
            // stays empty.
            DynamicObject entity = serviceHelper.queryOne(
                    "entryentity.propkey,entryentity.propname",
                    new QFilter[]{new QFilter("entitytype", "=", entityNum)}
            );
            if (!ObjectUtils.isEmpty(entity)) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : collection) {
                    String propKey = row.getString("propkey");
                    String propName = row.getString("propname");
                    fieldMap.put(propKey, propName);
                }
            }
        } else {
            // 普通实体 通过标准表解析，获取model中的propName
            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            Map<String, Object> formViewCustomParam = Maps.newHashMapWithExpectedSize(16);
            List<String> noDBProps = new ArrayList<>(10);
            // The parser is called with a "1=1" filter and fresh parameter and prop containers.
            // Each returned map contributes its field_id as the key and its field_name as the
            // display name.
            List<Map<String, String>> propertyMapInEntity = customQuery.parsePropertySub(mainEntityType, null, formViewCustomParam, "1=1", noDBProps);
            for (Map<String, String> propMap : propertyMapInEntity) {
                String fieldId = propMap.get("field_id");
                String fieldName = propMap.get("field_name");
                fieldMap.put(fieldId, fieldName);
            }
        }
        return fieldMap;
    }

}
