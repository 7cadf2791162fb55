/*
 * Writes, reads and removes dynamic role assignments for users. Each assignment becomes a relation
 * row in hrcs_userrolerelat, child rows for organisations, custom dimensions, data rules and field
 * permissions, and mirror rows in the system entity perm_userrole. assignUserRole takes a filled
 * DynamicPermModel, pre-generates ids under joined-string keys, builds every collection from those
 * keys and saves them in a fixed order, with the system rows in their own transaction.
 * cancelUserRole deletes the same family of rows by relation id, and getRoleDataRange reads them
 * back grouped by permission file. assignSchemeRoleDataRange copies current-version scheme ranges
 * onto SceneRoleInfo objects, and buildRoleOrgMap returns organisation ranges per role in the
 * shape getRoleOrgRangeMap holds.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.DepInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.SchemeInfo;
import kd.hr.hrcs.common.model.perm.dyna.AssignRecord;
import kd.hr.hrcs.common.model.perm.dyna.BdRule;
import kd.hr.hrcs.common.model.perm.dyna.DynDim;
import kd.hr.hrcs.common.model.perm.dyna.DynPermModel;
import kd.hr.hrcs.common.model.perm.dyna.DynUserDimModel;
import kd.hr.hrcs.common.model.perm.dyna.Field;
import kd.hr.hrcs.common.model.perm.dyna.Rule;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;
import kd.hr.hrcs.common.model.perm.dyna.UserRoleRelat2;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

@ExcludeFromJacocoGeneratedReport
public class DynaRoleService {
    private static final Log LOGGER = LogFactory.getLog(DynaRoleService.class);

    /**
     * Static helpers shared by every call of this class: assignUserRole, updateValidDate,
     * getPermFileForDel and savePFile use these. cancelUserRole, assignSchemeRoleDataRange and
     * getRoleDataRange create their own helper instances for the same entity numbers.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");

    /**
     * System-level user role entity. In this class its rows are saved and deleted only inside a
     * TX.requiresNew block, apart from the other entities.
     */
    private static final HRBaseServiceHelper SYS_USER_ROLE_HELPER = new HRBaseServiceHelper("perm_userrole");

    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");

    private static final HRBaseServiceHelper USER_ROLE_DIM_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");

    private static final HRBaseServiceHelper USER_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    private static final HRBaseServiceHelper USER_FIELD_HELPER = new HRBaseServiceHelper("hrcs_userfield");

    /**
     * Returns, for each requested role id, the organisation ranges configured for it in
     * hrcs_rolebu. Each range carries the business-unit function id, the org id and the
     * include-subordinates flag.
     */
    public Map<String, List<OrgRangeBean>> buildRoleOrgMap(List<String> roles) {
        // 装入返回map
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = Maps.newHashMapWithExpectedSize(16);
        // Every requested role is seeded with an empty list first, so a role with no hrcs_rolebu
        // rows still maps to an empty list rather than being absent. Duplicate role ids in the
        // input collapse to one key.
        for (String it : roles) {
            roleOrgRangeMap.put(it, Lists.newArrayListWithExpectedSize(16));
        }
        // 查询预置角色适用组织
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        // One query for all roles with an "in" filter, reading only the four columns the
        // OrgRangeBean constructor needs.
        DynamicObject[] roleBuDynaArr = roleBuHelper.queryOriginalArray("hrbucafunc,role,org.id,containssub",
                new QFilter[] {new QFilter("role", "in", roles)});
        for (DynamicObject dy : roleBuDynaArr) {
            OrgRangeBean orgRangeBean = new OrgRangeBean(dy.getLong("hrbucafunc"), dy.getLong("org.id"),
                dy.getBoolean("containssub"));
            // The row's role string is expected to equal one of the seeded keys, because the query
            // filtered on the same list. Rows for the same role append in query order.
            roleOrgRangeMap.get(dy.getString("role")).add(orgRangeBean);
        }
        return roleOrgRangeMap;
    }

    /**
     * Allocates one hrcs_userrolerelat id per distinct relation key of the model's user-dimension
     * models, and returns the key-to-id map. All the child builders look up their parent relation
     * id through this map.
     */
    private Map<String, Long> buildUserRoleRelatIdMap(DynPermModel dynPermModel) {
        List<DynUserDimModel> userDimModels = dynPermModel.getUserDimModels();
        // 批量创建用户角色维度关系表id
        Map<String, Long> userRoleRelatIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynUserDimModel userDimModel : userDimModels) {
            // 角色实体id+用户id+文件id+自定义启用+角色id
            String key = PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(), userDimModel.getUserId(),
                userDimModel.getFileId(), userDimModel.getCustomEnable(), userDimModel.getRoleId());
            // 0L is only a placeholder. The map is used here as a de-duplicating set of keys
            // before ids exist.
            userRoleRelatIdMap.put(key, 0L);
        }
        int userRoleRelatIdx = 0;
        // Requests exactly as many ids as distinct keys. An empty model list requests zero ids.
        long[] relatIds = ORM.create().genLongIds("hrcs_userrolerelat", userRoleRelatIdMap.size());
        // Replacing the value of an existing key does not change the map's structure, so writing
        // while iterating its entry set is allowed. The i-th key in iteration order gets
        // relatIds[i].
        for (Map.Entry<String, Long> entry : userRoleRelatIdMap.entrySet()) {
            userRoleRelatIdMap.put(entry.getKey(), relatIds[userRoleRelatIdx]);
            userRoleRelatIdx++;
        }
        return userRoleRelatIdMap;
    }

    /*
     * 系统角色员工关系ID
     */
    private static Map<String, String> buildSysUserRoleIdMap(DynPermModel dynPermModel) {
        List<String> sysUserRoleIdMapKeys = Lists.newArrayListWithExpectedSize(16);
        // A null model yields an empty, mutable map instead of throwing.
        if (Objects.isNull(dynPermModel)) {
            LOGGER.info("buildSysUserRoleIdMap dynPermModel is null,return null map.");
            return Maps.newHashMap();
        }
        // Null entries in the user-dimension list are skipped and get no system ids.
        for (DynUserDimModel userDimModel : dynPermModel.getUserDimModels()) {
            if (Objects.isNull(userDimModel)) {
                LOGGER.info("buildSysUserRoleIdMap userDimModel is null,continue.");
                continue;
            }
            // 自定义启用
            if (HRStringUtils.equals(userDimModel.getCustomEnable(), "1")) {
                LOGGER.info("buildSysUserRoleIdMap role {} is customEnable", userDimModel.getRoleId());
                // 授权范围适用组织
                if (!CollectionUtils.isEmpty(userDimModel.getRoleBuLst())) {
                    for (SchemeOrg schemeOrg : userDimModel.getRoleBuLst()) {
                        String key = PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(),
                            userDimModel.getUserId(), userDimModel.getFileId(), userDimModel.getRoleId(),
                            schemeOrg.getBuCaFunc(), schemeOrg.getOrgId());
                        sysUserRoleIdMapKeys.add(key);
                    }
                }
                continue;
            }
            // Non-custom models take the role's preset ranges from roleOrgRangeMap, keyed by role
            // id.
            List<OrgRangeBean> orgRangeBeans = dynPermModel.getRoleOrgRangeMap().get(userDimModel.getRoleId());
            // 预置角色适用组织
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                // This key uses the same six parts and order as the custom branch and as
                // genSysUserRoleDyna and genUserRoleDyna: role entry id, user id, file id, role
                // id, business-unit function id and org id. Unlike the relation key, it omits the
                // custom-enable flag.
                String key =
                    PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(), userDimModel.getUserId(),
                        userDimModel.getFileId(), userDimModel.getRoleId(), orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId());
                sysUserRoleIdMapKeys.add(key);
            }
        }
        // Keys are kept in a list, so a repeated key asks for an extra id. Map.put then keeps the
        // id paired with the key's last occurrence. With keys [A, B, A] and ids [x, y, z], A maps
        // to z and B to y.
        Map<String, String> sysUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMapKeys.size());
        // System user-role ids are strings, whereas hrcs_userrolerelat and hrcs_userrole ids are
        // longs.
        String[] ids = ORM.create().genStringIds("perm_userrole", sysUserRoleIdMapKeys.size());
        for (int idx = 0; idx < sysUserRoleIdMapKeys.size(); idx++) {
            sysUserRoleIdMap.put(sysUserRoleIdMapKeys.get(idx), ids[idx]);
        }
        return sysUserRoleIdMap;
    }

    /**
     * Persists one dynamic assignment batch. The model's user-dimension models must be complete,
     * and for non-custom roles getRoleOrgRangeMap must already hold the role's ranges.
     */
    public void assignUserRole(DynPermModel dynPermModel) {
        LOGGER.info("EventPermService-assignUserRole assignUserRole entry,dynPermModel:{}", dynPermModel);
        // 构建系统角色员工关系表id
        Map<String, String> sysUserRoleIdMap = buildSysUserRoleIdMap(dynPermModel);
        // dynPermModel带入，减少入参
        dynPermModel.setSysUserRoleIdMap(sysUserRoleIdMap);
        LOGGER.info("EventPermService-assignUserRole sysUserRoleIdMap:{}", sysUserRoleIdMap);
        // 构建用户角色维度关系表id
        Map<String, Long> userRoleRelatIdMap = buildUserRoleRelatIdMap(dynPermModel);
        LOGGER.info("EventPermService-assignUserRole userRoleRelatIdMap:{}", userRoleRelatIdMap);
        // 构建用户角色维度关系表动态对象
        DynamicObjectCollection userRoleRelatColl = buildUserRoleRelatDynaColl(dynPermModel, userRoleRelatIdMap);
        // 保存角色维度关系表
        USER_ROLE_RELAT_HELPER.save(userRoleRelatColl);
        // 构建用户角色表数据
        DynamicObjectCollection userRoleDynaColl = buildUserRoleDynaColl(dynPermModel, userRoleRelatIdMap);
        USER_ROLE_HELPER.save(userRoleDynaColl);
        // 构建用户自定义维度数据
        DynamicObjectCollection userDimGroupDynaColl = buildUserDimGroupDynaColl(dynPermModel, userRoleRelatIdMap);
        USER_ROLE_DIM_HELPER.save(userDimGroupDynaColl);
        // 构建用户自定义数据规则数据
        List<DynamicObject> userDataRuleDynaColl = buildUserDataRuleDynaColl(dynPermModel, userRoleRelatIdMap);
        USER_DATA_RULE_HELPER.save(userDataRuleDynaColl.toArray(new DynamicObject[0]));
        // 构建用户自定义字段权限数据
        List<DynamicObject> userFieldDynaColl = buildUserFieldDynaColl(dynPermModel, userRoleRelatIdMap);
        USER_FIELD_HELPER.save(userFieldDynaColl.toArray(new DynamicObject[0]));
        // 系统角色写入,独立事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObjectCollection sysUserRoleDynaColl = buildSysUserRoleDynaColl(dynPermModel);
                SYS_USER_ROLE_HELPER.save(sysUserRoleDynaColl);
            } catch (Exception ex) {
                LOGGER.error("EventPermService-assignUserRole sysUserRole rollback", ex);
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Builds one hrcs_userfield row per SchemeField of every model. Each row holds one entry line
     * per Field with its read and write bans.
     */
    private List<DynamicObject> buildUserFieldDynaColl(DynPermModel dynPermModel,
        Map<String, Long> userRoleRelatIdMap) {
        List<DynUserDimModel> userFieldModelList = dynPermModel.getUserDimModels();
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        for (DynUserDimModel userFieldModel : userFieldModelList) {
            List<SchemeField> roleFieldLst = userFieldModel.getRoleFieldLst();
            if (CollectionUtils.isEmpty(roleFieldLst)) {
                continue;
            }
            for (SchemeField schemeField : roleFieldLst) {
                DynamicObject userFieldDyna = USER_FIELD_HELPER.generateEmptyDynamicObject();
                // Ids here are generated one per row through getId, not in a batch as for
                // relations.
                userFieldDyna.set("id", getId("hrcs_userfield"));
                // This key must match buildUserRoleRelatIdMap's five-part key exactly, or the
                // lookup returns null and the row has no parent relation.
                String userRoleRelatIdKey =
                    PermInitServiceHelper.joinToKey(userFieldModel.getRoleEntryId(), userFieldModel.getUserId(),
                        userFieldModel.getFileId(), userFieldModel.getCustomEnable(), userFieldModel.getRoleId());
                Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
                // The link column is spelled "userrolerealt" in this entity. cancelUserRole and
                // getRoleDataRange filter hrcs_userfield by the same spelling.
                userFieldDyna.set("userrolerealt", relatId);
                userFieldDyna.set("app", schemeField.getApp());
                userFieldDyna.set("entitytype", schemeField.getEntityType());
                PermInitServiceHelper.setOperatorAndDate(userFieldDyna);
                // 字段权限分录
                DynamicObjectCollection userFieldEntryColl = userFieldDyna.getDynamicObjectCollection("entryentity");
                for (Field field : schemeField.getFieldList()) {
                    DynamicObject userFieldEntryDyna = USER_FIELD_HELPER.generateEmptyEntryDynamicObject("entryentity");
                    userFieldEntryDyna.set("fieldname", field.getFieldProp());
                    userFieldEntryDyna.set("isbanread", field.isBanRead());
                    userFieldEntryDyna.set("isbanwrite", field.isBanWrite());
                    userFieldEntryColl.add(userFieldEntryDyna);
                }
                userFieldDyna.set("entryentity", userFieldEntryColl);
                result.add(userFieldDyna);
            }
        }
        return result;
    }

    /**
     * Builds one hrcs_userdatarule row per SchemeRule. Each row has a "dataruleentry" line per
     * Rule and a "bddataruleentry" line per BdRule.
     */
    private List<DynamicObject> buildUserDataRuleDynaColl(DynPermModel dynPermModel,
        Map<String, Long> userRoleRelatIdMap) {
        List<DynUserDimModel> userDataRuleModelList = dynPermModel.getUserDimModels();
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(16);
        for (DynUserDimModel userDataRuleModel : userDataRuleModelList) {
            List<SchemeRule> roleRuleLst = userDataRuleModel.getRoleRuleLst();
            if (CollectionUtils.isEmpty(roleRuleLst)) {
                continue;
            }
            for (SchemeRule schemeRule : roleRuleLst) {
                DynamicObject userDataRuleDyna = USER_DATA_RULE_HELPER.generateEmptyDynamicObject();
                userDataRuleDyna.set("id", getId("hrcs_userdatarule"));
                String userRoleRelatIdKey =
                    PermInitServiceHelper.joinToKey(userDataRuleModel.getRoleEntryId(), userDataRuleModel.getUserId(),
                        userDataRuleModel.getFileId(), userDataRuleModel.getCustomEnable(),
                        userDataRuleModel.getRoleId());
                Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
                // The link column here is spelled "userrolerelate", which is the spelling
                // cancelUserRole and getRoleDataRange use for this entity.
                userDataRuleDyna.set("userrolerelate", relatId);
                userDataRuleDyna.set("app", schemeRule.getAppId());
                userDataRuleDyna.set("entitytype", schemeRule.getEntityNumber());
                // Audit fields are filled by setDataRuleOperatorAndDate because this entity's
                // audit columns have their own names.
                setDataRuleOperatorAndDate(userDataRuleDyna);
                // 数据规则分录
                DynamicObjectCollection userDataRuleEntryColl =
                    userDataRuleDyna.getDynamicObjectCollection("dataruleentry");
                for (Rule rule : schemeRule.getRuleList()) {
                    DynamicObject userDataRuleEntryDyna =
                        USER_DATA_RULE_HELPER.generateEmptyEntryDynamicObject("dataruleentry");
                    userDataRuleEntryDyna.set("permitem", rule.getPermItemId());
                    userDataRuleEntryDyna.set("datarule", rule.getDataRule());
                    userDataRuleEntryColl.add(userDataRuleEntryDyna);
                }
                userDataRuleDyna.set("dataruleentry", userDataRuleEntryColl);
                // 主数据规则分录
                DynamicObjectCollection userBdDataRuleEntryColl =
                    userDataRuleDyna.getDynamicObjectCollection("bddataruleentry");
                // A null BdRule list leaves the "bddataruleentry" collection empty; it is still
                // set back on the row.
                if (schemeRule.getBdRuleList() != null) {
                    for (BdRule bdRule : schemeRule.getBdRuleList()) {
                        DynamicObject userBdDataRuleEntryDyna =
                            USER_DATA_RULE_HELPER.generateEmptyEntryDynamicObject("bddataruleentry");
                        userBdDataRuleEntryDyna.set("propkey", bdRule.getPropKey());
                        userBdDataRuleEntryDyna.set("propentnum", bdRule.getPropNum());
                        userBdDataRuleEntryDyna.set("bddatarule", bdRule.getDataRule());
                        userBdDataRuleEntryColl.add(userBdDataRuleEntryDyna);
                    }
                }
                userDataRuleDyna.set("bddataruleentry", userBdDataRuleEntryColl);
                result.add(userDataRuleDyna);
            }
        }
        return result;
    }

    /**
     * Stamps the current request user and a single timestamp into the creator, create-date,
     * modifier and modify-date columns. Creation and modification therefore carry identical
     * values.
     */
    private void setDataRuleOperatorAndDate(DynamicObject dyna) {
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        dyna.set("createrfield", userId);
        dyna.set("createdatefield", now);
        dyna.set("modifierfield", userId);
        dyna.set("modifydatefield", now);
    }

    /**
     * Builds one hrcs_userroledimgrp row per SchemeDim, which is grouped by business-unit
     * function. Each row holds an "entry" line per DynDim value.
     */
    private DynamicObjectCollection buildUserDimGroupDynaColl(DynPermModel dynPermModel,
        Map<String, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userDimGroupDynaColl = new DynamicObjectCollection();
        List<DynUserDimModel> userDimModelList = dynPermModel.getUserDimModels();
        for (DynUserDimModel userDimModel : userDimModelList) {
            // 角色自定义维度
            List<SchemeDim> roleDimLst = userDimModel.getRoleDimLst();
            if (CollectionUtils.isEmpty(roleDimLst)) {
                continue;
            }
            // 根据业务-功能分组
            for (SchemeDim dim : roleDimLst) {
                DynamicObject userDimGroupDyna = USER_ROLE_DIM_HELPER.generateEmptyDynamicObject();
                userDimGroupDyna.set("id", getId("hrcs_userroledimgrp"));
                String userRoleRelatIdKey = PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(),
                    userDimModel.getUserId(), userDimModel.getFileId(), userDimModel.getCustomEnable(),
                    userDimModel.getRoleId());
                Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
                // The link column is "userrolerelat" for this entity, matching the filters in
                // cancelUserRole and getRoleDataRange.
                userDimGroupDyna.set("userrolerelat", relatId);
                userDimGroupDyna.set("bucafunc", dim.getBuCaFunc());
                PermInitServiceHelper.setOperatorAndDate(userDimGroupDyna);
                // 用户角色维度值分录
                DynamicObjectCollection userDimValEntryColl =
                    USER_ROLE_DIM_HELPER.generateEmptyEntryCollection(userDimGroupDyna, "entry");
                for (DynDim dimValueBean : dim.getDimList()) {
                    DynamicObject userDimValEntryDyna =
                        USER_ROLE_DIM_HELPER.generateEmptyEntryDynamicObject("entry");
                    userDimValEntryDyna.set("dimension", dimValueBean.getDimId());
                    userDimValEntryDyna.set("dimval", dimValueBean.getDimVal());
                    userDimValEntryDyna.set("isall", dimValueBean.isAll());
                    userDimValEntryDyna.set("containssub", dimValueBean.isContainsSub());
                    userDimValEntryDyna.set("admincontainssub", dimValueBean.isAdminContainsSub());
                    // The dimension line keeps the value, the all and subordinate flags, the
                    // structure project, the dynamic condition id and the value type exactly as
                    // carried on the DynDim.
                    userDimValEntryDyna.set("structproject", dimValueBean.getStructProjectId());
                    // 动态条件
                    userDimValEntryDyna.set("dynacond", dimValueBean.getDynaCondId());
                    userDimValEntryDyna.set("valtype", dimValueBean.getValType());
                    userDimValEntryColl.add(userDimValEntryDyna);
                }
                userDimGroupDyna.set("entry", userDimValEntryColl);
                userDimGroupDynaColl.add(userDimGroupDyna);
            }
        }
        return userDimGroupDynaColl;
    }

    /**
     * Generates one long id for whatever entity number is passed, despite the parameter name. It
     * is used for user fields, data rules and dimension groups.
     */
    private long getId(String hrcs_userroledimgrp) {
        return ORM.create().genLongId(hrcs_userroledimgrp);
    }

    /**
     * Builds the perm_userrole rows, choosing org ranges with the same custom-enable rule as
     * buildSysUserRoleIdMap. Each row's id therefore resolves from the map stored on the model.
     */
    private DynamicObjectCollection buildSysUserRoleDynaColl(DynPermModel dynPermModel) {
        List<DynUserDimModel> userDimModelList = dynPermModel.getUserDimModels();
        DynamicObjectCollection userRoleDynaColl = new DynamicObjectCollection();
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = dynPermModel.getRoleOrgRangeMap();
        Map<String, String> sysUserRoleIdMap = dynPermModel.getSysUserRoleIdMap();
        for (DynUserDimModel userDimModel : userDimModelList) {
            // 自定义启用
            if (HRStringUtils.equals(userDimModel.getCustomEnable(), "1")) {
                LOGGER.info("customEnable");
                // 授权范围适用组织
                for (SchemeOrg schemeOrg : userDimModel.getRoleBuLst()) {
                    DynamicObject userRoleDyna = genSysUserRoleDyna(userDimModel, schemeOrg.getBuCaFunc(),
                        schemeOrg.getOrgId(), schemeOrg.isIncludeSubOrg(), sysUserRoleIdMap);
                    userRoleDynaColl.add(userRoleDyna);
                }
                continue;
            }
            // For non-custom models the list comes from roleOrgRangeMap by role id, as in
            // buildSysUserRoleIdMap.
            List<OrgRangeBean> orgRangeBeans = roleOrgRangeMap.get(userDimModel.getRoleId());
            // 预置角色适用组织
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject userRoleDyna = genSysUserRoleDyna(userDimModel, orgRangeBean.getBucaFuncId(),
                    orgRangeBean.getOrgId(), orgRangeBean.getIncludeSub(), sysUserRoleIdMap);
                userRoleDynaColl.add(userRoleDyna);
            }
        }
        return userRoleDynaColl;
    }

    /*
     * @Description 生成系统角色动态对象
     * @Param [userDimModel] 动态角色维度模型
     * @Param [bucaFuncId] 业务单元功能分配id
     * @Param [orgId] 组织id
     * @Param [includeSub] 包含下级
     * @Param [sysUserRoleIdMap] 系统角色id
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject genSysUserRoleDyna(DynUserDimModel userDimModel, Long bucaFuncId, Long orgId,
        Boolean includeSub, Map<String, String> sysUserRoleIdMap) {
        // Fills one perm_userrole row for one user, role and organisation. Its id is looked up
        // with the same six-part key the id map was built with, so a key missing from the map
        // leaves the id null.
        DynamicObject userRoleDyna = SYS_USER_ROLE_HELPER.generateEmptyDynamicObject();
        String idMapKey =
            PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(), userDimModel.getUserId(),
                userDimModel.getFileId(), userDimModel.getRoleId(), bucaFuncId, orgId);
        userRoleDyna.set("id", sysUserRoleIdMap.get(idMapKey));
        userRoleDyna.set("user", userDimModel.getUserId());
        userRoleDyna.set("role", userDimModel.getRoleId());
        userRoleDyna.set("org", orgId);
        userRoleDyna.set("includesuborg", includeSub);
        // Fixed values for every row built here: source "2" and dimension type "bos_org".
        userRoleDyna.set("source", "2");
        userRoleDyna.set("dimtype", "bos_org");
        // The row's validity period is copied from the user-dimension model.
        userRoleDyna.set("starttime", userDimModel.getValidStart());
        userRoleDyna.set("endtime", userDimModel.getValidEnd());
        return userRoleDyna;
    }

    /**
     * Updates in memory the validity window, scheme and create time of existing relation rows, and
     * records an AssignRecord and the user id in the model's apply record for each row changed.
     * Persisting is left to updateValidDate.
     */
    public List<DynamicObject> getUpdateValidDate(List<DynamicObject> dys, Date startDate, Date endDate, Long schemeId,
        DynPermModel model, SceneRoleInfo sceneRoleInfo) {
        Date now = new Date();
        for (DynamicObject dy : dys) {
            // 有效期结束大于新的结束时间，不更新
            Date validEnd = dy.getDate("validend");
            // Only rows for which HRDateTimeUtils.dayBefore(validEnd, endDate) holds are changed
            // and recorded. Other rows are returned untouched in the same list.
            if (HRDateTimeUtils.dayBefore(validEnd, endDate)) {
                dy.set("validstart", startDate);
                dy.set("validend", endDate);
                dy.set("scheme", schemeId);
                dy.set("createtime", now);
                // The apply record's assign list and user set must already exist on the model,
                // since entries are added to them directly.
                model.getApplyRd().getAssignRdList().add(getAssignRd(dy, schemeId, sceneRoleInfo, startDate, endDate));
                model.getApplyRd().getUserSet().add(dy.getLong("user.id"));
            }
        }
        return dys;
    }

    /**
     * Describes one validity change for the apply record: permission file and user from the row,
     * role entry and role from the scene role, deal way "2", and start and end dates normalised by
     * PermRoleUtil.
     */
    private AssignRecord getAssignRd(DynamicObject dy, Long schemeId, SceneRoleInfo sceneRoleInfo, Date startDate,
        Date endDate) {
        AssignRecord assignRecord = new AssignRecord();
        assignRecord.setPermFile(dy.getLong("permfile.id"));
        assignRecord.setSchemeId(schemeId);
        assignRecord.setRoleEntryId(sceneRoleInfo.getRoleEntryId());
        assignRecord.setValidStart(PermRoleUtil.formatStartDate(startDate));
        assignRecord.setValidEnd(PermRoleUtil.formatEndDate(endDate));
        assignRecord.setDealWay("2");
        assignRecord.setUserId(dy.getLong("user.id"));
        assignRecord.setRoleId(sceneRoleInfo.getRoleId());
        return assignRecord;
    }

    /**
     * Saves the rows changed by getUpdateValidDate through the relation helper's update and
     * returns the same list.
     */
    public List<DynamicObject> updateValidDate(List<DynamicObject> dys) {
        USER_ROLE_RELAT_HELPER.update(dys.toArray(new DynamicObject[0]));
        return dys;
    }

    /**
     * Builds the hrcs_userrole rows. Their ids are keyed by the same six-part strings as the
     * system ids, so each hrcs_userrole row pairs with exactly one perm_userrole row.
     */
    private DynamicObjectCollection buildUserRoleDynaColl(DynPermModel dynPermModel,
        Map<String, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userRoleDynaColl = new DynamicObjectCollection();
        Map<String, String> sysUserRoleIdMap = dynPermModel.getSysUserRoleIdMap();
        // 批量生成HMP平台-用户角色维度(单据)id
        long[] hmpUserRoleIds = ORM.create().genLongIds("hrcs_userrole", sysUserRoleIdMap.size());
        Map<String, Long> hmpUserRoleIdMap = Maps.newHashMapWithExpectedSize(sysUserRoleIdMap.size());
        int sysUserRoleIdx = 0;
        // The i-th entry in the system map's iteration order receives hmpUserRoleIds[i]; only the
        // pairing by key matters, not the order.
        for (Map.Entry<String, String> entry : sysUserRoleIdMap.entrySet()) {
            hmpUserRoleIdMap.put(entry.getKey(), hmpUserRoleIds[sysUserRoleIdx]);
            sysUserRoleIdx++;
        }

        List<DynUserDimModel> userDimModelList = dynPermModel.getUserDimModels();
        Map<String, List<OrgRangeBean>> roleOrgRangeMap = dynPermModel.getRoleOrgRangeMap();
        // The org-range selection mirrors buildSysUserRoleIdMap: own roleBuLst when the custom
        // flag is "1", otherwise the role's preset ranges.
        for (DynUserDimModel userDimModel : userDimModelList) {
            // 自定义启用
            if (HRStringUtils.equals(userDimModel.getCustomEnable(), "1")) {
                LOGGER.info("customEnable");
                // 授权范围适用组织
                for (SchemeOrg schemeOrg : userDimModel.getRoleBuLst()) {
                    DynamicObject userRoleDyna =
                        genUserRoleDyna(userDimModel, schemeOrg.getBuCaFunc(), schemeOrg.getOrgId(),
                            schemeOrg.isIncludeSubOrg(), userRoleRelatIdMap, hmpUserRoleIdMap, sysUserRoleIdMap);
                    userRoleDynaColl.add(userRoleDyna);
                }
                continue;
            }
            List<OrgRangeBean> orgRangeBeans = roleOrgRangeMap.get(userDimModel.getRoleId());
            // 预置角色适用组织
            for (OrgRangeBean orgRangeBean : orgRangeBeans) {
                DynamicObject userRoleDyna =
                    genUserRoleDyna(userDimModel, orgRangeBean.getBucaFuncId(), orgRangeBean.getOrgId(),
                        orgRangeBean.getIncludeSub(), userRoleRelatIdMap, hmpUserRoleIdMap, sysUserRoleIdMap);
                userRoleDynaColl.add(userRoleDyna);
            }
        }
        return userRoleDynaColl;
    }

    /**
     * Fills one hrcs_userrole row. It resolves three ids from the same model: its own id and the
     * system row id by the six-part key, and the parent relation id by the five-part key that
     * includes the custom-enable flag.
     */
    private DynamicObject genUserRoleDyna(DynUserDimModel userDimModel, Long bucaFuncId, Long orgId,
        Boolean includeSub, Map<String, Long> userRoleRelatIdMap, Map<String, Long> hmpUserRoleIdMap,
        Map<String, String> sysUserRoleIdMap) {
        DynamicObject userRoleDyna = USER_ROLE_HELPER.generateEmptyDynamicObject();
        String idMapKey =
            PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(), userDimModel.getUserId(),
                userDimModel.getFileId(), userDimModel.getRoleId(), bucaFuncId, orgId);
        // This key is identical to sysUserRoleIdKey computed below, so the row's own id and its
        // userrolepf link come from one key.
        userRoleDyna.set("id", hmpUserRoleIdMap.get(idMapKey));
        userRoleDyna.set("org", orgId);
        userRoleDyna.set("includesuborg", includeSub);
        // 角色实体id+用户id+文件id+自定义启用+角色id
        String userRoleRelatIdKey =
            PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(), userDimModel.getUserId(),
                userDimModel.getFileId(), userDimModel.getCustomEnable(), userDimModel.getRoleId());
        Long relatId = userRoleRelatIdMap.get(userRoleRelatIdKey);
        // The link column is spelled "userrolerealt"; cancelUserRole filters hrcs_userrole by this
        // spelling.
        userRoleDyna.set("userrolerealt", relatId);
        // 角色实体ID，人员ID，文件ID，角色ID，业务单元功能分配ID，组织ID
        String sysUserRoleIdKey =
            PermInitServiceHelper.joinToKey(userDimModel.getRoleEntryId(), userDimModel.getUserId(),
                userDimModel.getFileId(), userDimModel.getRoleId(), bucaFuncId, orgId);
        String sysUserRoleId = sysUserRoleIdMap.get(sysUserRoleIdKey);
        // userrolepf points at the perm_userrole row written later in assignUserRole.
        // cancelUserRole reads it back to know which system rows to delete.
        userRoleDyna.set("userrolepf", sysUserRoleId);
        userRoleDyna.set("bucafunc", bucaFuncId);
        return userRoleDyna;
    }

    /**
     * Builds one hrcs_userrolerelat row per distinct relation id. Repeated user-dimension models
     * that share a five-part key produce a single row, taking its fields from the first such
     * model.
     */
    private DynamicObjectCollection buildUserRoleRelatDynaColl(DynPermModel dynPermModel,
        Map<String, Long> userRoleRelatIdMap) {
        DynamicObjectCollection userRoleRelatColl = new DynamicObjectCollection();
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(userRoleRelatIdMap.size());
        for (DynUserDimModel dynUserDimModel : dynPermModel.getUserDimModels()) {
            DynamicObject userRoleRelatDyna = USER_ROLE_RELAT_HELPER.generateEmptyDynamicObject();
            // 角色实体id+用户id+文件id+自定义启用+角色id
            String relatIdKey = PermInitServiceHelper.joinToKey(dynUserDimModel.getRoleEntryId(),
                dynUserDimModel.getUserId(), dynUserDimModel.getFileId(), dynUserDimModel.getCustomEnable(),
                dynUserDimModel.getRoleId());
            Long id = userRoleRelatIdMap.get(relatIdKey);
            // 去掉重复
            if (!idSet.add(id)) {
                continue;
            }
            // The object is added before its fields are set; it is the same reference, so the
            // saved row still carries them.
            userRoleRelatColl.add(userRoleRelatDyna);
            userRoleRelatDyna.set("id", id);
            userRoleRelatDyna.set("permfile", dynUserDimModel.getFileId());
            userRoleRelatDyna.set("user", dynUserDimModel.getUserId());
            userRoleRelatDyna.set("role", dynUserDimModel.getRoleId());
            // 自定义启用
            userRoleRelatDyna.set("customenable", dynUserDimModel.getCustomEnable());
            // Every relation written here gets assign type "2", and its scheme comes from the
            // model.
            userRoleRelatDyna.set("assigntype", "2");
            userRoleRelatDyna.set("validstart", dynUserDimModel.getValidStart());
            userRoleRelatDyna.set("validend", dynUserDimModel.getValidEnd());
            userRoleRelatDyna.set("scheme", dynUserDimModel.getSchemeId());
            PermInitServiceHelper.setOperatorAndDate(userRoleRelatDyna);
            // Set after setOperatorAndDate, so this 0 is the creator value that reaches the save.
            userRoleRelatDyna.set("creator", 0);
        }
        return userRoleRelatColl;
    }

    /**
     * Finds relation rows that could be removed for the given persons. It first finds their
     * permission files by user id and, if any departments carry business units, by those units
     * too. It then reads every relation row of those files.
     */
    public Set<UserRoleRelat2> getPermFileForDel(Set<PersonInfo> memberSet, Boolean containManualAssign) {
        Set<Long> userIdSet = Sets.newHashSetWithExpectedSize(memberSet.size());
        Set<Long> buIdSet = Sets.newHashSetWithExpectedSize(memberSet.size());
        for (PersonInfo personInfo : memberSet) {
            userIdSet.add(personInfo.getUserId());
            // Persons without a department set contribute only their user id, not a business unit.
            if (personInfo.getDepSet() != null) {
                buIdSet.addAll(
                    personInfo.getDepSet().stream().map(DepInfo::getBuId).collect(Collectors.toSet()));
            }
        }

        List<QFilter> qFilters = Lists.newArrayList(new QFilter("user.id", "in", userIdSet));
        // The org filter is added only when at least one business-unit id was collected. Otherwise
        // files are matched by user alone.
        if (buIdSet.size() > 0) {
            qFilters.add(new QFilter("org.id", "in", buIdSet));
        }
        DynamicObject[] permFileDys = PERM_FILE_HELPER.query("id", HRPermCommonUtil.listToQFilters(qFilters));
        // A null query result yields an empty, mutable set.
        if (permFileDys == null) {
            return Sets.newHashSet();
        }
        Set<Long> permFileIds =
            Arrays.stream(permFileDys).map(dyna -> dyna.getLong("id")).collect(Collectors.toSet());
        // 筛选范围为自动分配
        QFilter notManualQfilter = null;
        // When manual assignments are excluded, only relation rows with a non-zero scheme id are
        // kept.
        if (!containManualAssign) {
            notManualQfilter = new QFilter("scheme.id", "!=", 0L);
        }
        // 排除掉手动分配
        DynamicObject[] userRoleRelatDynaArr =
            USER_ROLE_RELAT_HELPER.queryOriginalArray("id,role.id,permfile.id,assigntype,user.id",
                new QFilter[] {new QFilter("permfile.id", "in", permFileIds), notManualQfilter});
        // The returned objects carry relation id, role, file, user and assign type as read from
        // the relation rows.
        Set<UserRoleRelat2> permFileSet = Sets.newHashSetWithExpectedSize(memberSet.size());
        for (DynamicObject relatDyna : userRoleRelatDynaArr) {
            UserRoleRelat2 userRoleRelat = new UserRoleRelat2();
            userRoleRelat.setId(relatDyna.getLong("id"));
            userRoleRelat.setRoleId(relatDyna.getString("role.id"));
            userRoleRelat.setFileId(relatDyna.getLong("permfile.id"));
            userRoleRelat.setUserId(relatDyna.getLong("user.id"));
            userRoleRelat.setAssignType(relatDyna.getString("assigntype"));
            permFileSet.add(userRoleRelat);
        }
        return permFileSet;
    }

    /**
     * Removes assignments by relation id, deleting the relation rows and every child row linked to
     * them, then the matching perm_userrole rows.
     */
    public void cancelUserRole(Set<Long> relatIdSet) {
        LOGGER.info("EventPermService-cancelUserRole ,relatIdSet:{}", relatIdSet);
        // 空提示返回
        if (CollectionUtils.isEmpty(relatIdSet)) {
            LOGGER.info("EventPermService-cancelUserRole relatIdSet is empty,code return");
            return;
        }
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        HRBaseServiceHelper userRoleRelHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        HRBaseServiceHelper sysUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
        // 自定义数据权限，自定义字段权限，自定义维度查询
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // 查询用户角色记录，收集关联的系统角色id
        DynamicObject[] userRoleRelDys =
            userRoleHelper.queryOriginalArray("id,userrolepf.id,userrolerealt",
                new QFilter[] {new QFilter("userrolerealt", "in", relatIdSet)});
        Set<String> sysRelIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dy : userRoleRelDys) {
            sysRelIdSet.add(dy.getString("userrolepf.id"));
        }
        // Each child entity is filtered by its own spelling of the link column: "userrolerealt",
        // "userrolerelate" or "userrolerelat".
        userRoleRelHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", relatIdSet)});
        userRoleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", relatIdSet)});
        ruleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelate", "in", relatIdSet)});
        dimHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelat", "in", relatIdSet)});
        fieldHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", relatIdSet)});
        // 系统角色删除，独立事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                sysUserRoleHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", sysRelIdSet)});
            } catch (Exception ex) {
                LOGGER.error("EventPermService-cancelUserRole sysUserRole rollback");
                txHandle.markRollback();
            }
        }
    }

    /**
     * Loads current-version scheme ranges for every role entry in the given schemes and attaches
     * to each SceneRoleInfo the organisations, data rules, dimensions and field permissions
     * matching its role id and role entry id.
     */
    public void assignSchemeRoleDataRange(Set<SchemeInfo> matchAssignIdSet) {
        // 角色为空移除
        matchAssignIdSet.removeIf(it -> CollectionUtils.isEmpty(it.getRoleList()));
        // 角色实体id
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(matchAssignIdSet.size());
        for (SchemeInfo sc : matchAssignIdSet) {
            for (SceneRoleInfo src : sc.getRoleList()) {
                entryIdSet.add(src.getRoleEntryId());
            }
        }
        // Nothing is queried when no role entry id was collected.
        if (entryIdSet.size() == 0) {
            return;
        }
        // 方案业务单元
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_dynaschemeorg");
        // 方案数据规则
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_dynaschemedatarule");
        // 方案自定义维度
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dynaschemedimgrp");
        // 方案字段权限
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_dynaschemefield");
        // 查询当前版本的方案数据范围
        DynamicObject[] buDys =
            buHelper.query("bucafunc,org,includesuborg,roleentryid,role,scheme",
                new QFilter[] {new QFilter("iscurrentversion", "=", "1"),
                    new QFilter("roleentryid", "in", entryIdSet)});
        DynamicObject[] ruleDys = ruleHelper.query(
            "scheme,role,app,entitytype,bucafunc,roleentryid,dataruleentry.permitem,dataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.propentnum,hrcs_rolebdruleentry.bddatarule",
            new QFilter[] {new QFilter("iscurrentversion", "=", "1"),
                new QFilter("roleentryid", "in", entryIdSet)});
        DynamicObject[] dimDys = dimHelper.query(
            "scheme,role,bucafunc,roleentryid,dimvalentry.dimension,dimvalentry.isall,dimvalentry.structproject,dimvalentry.admincontainssub,dimvalentry.containssub,dimvalentry.dimval,dimvalentry.valtype,dimvalentry.dynacond",
            new QFilter[] {new QFilter("iscurrentversion", "=", "1"),
                new QFilter("roleentryid", "in", entryIdSet)});
        DynamicObject[] fieldDys = fieldHelper.query(
            "scheme,role,app,entitytype,roleentryid,fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite",
            new QFilter[] {new QFilter("iscurrentversion", "=", "1"),
                new QFilter("roleentryid", "in", entryIdSet)});
        // 数据转对象
        List<SchemeOrg> roleBuLst = null;
        // A query with no rows leaves its list null. The matching setter then returns without
        // touching the SceneRoleInfo, so any list already on it stays.
        if (null != buDys && buDys.length > 0) {
            roleBuLst = getRoleBu(buDys);
        }
        List<SchemeRule> roleRuleLst = null;
        if (null != ruleDys && ruleDys.length > 0) {
            roleRuleLst = getRoleDataRule(ruleDys);
        }
        List<SchemeDim> roleDimLst = null;
        if (null != dimDys && dimDys.length > 0) {
            roleDimLst = getRoleDim(dimDys);
        }
        List<SchemeField> roleFieldLst = null;
        if (null != fieldDys && fieldDys.length > 0) {
            roleFieldLst = getRoleField(fieldDys);
        }
        // 分配已写入角色
        for (SchemeInfo sc : matchAssignIdSet) {
            for (SceneRoleInfo scr : sc.getRoleList()) {
                setRoleBu(scr, roleBuLst);
                setRoleDr(scr, roleRuleLst);
                setRoleDim(scr, roleDimLst);
                setRoleField(scr, roleFieldLst);
            }
        }
    }

    /**
     * Keeps only field permissions whose role id and role entry id both equal the scene role's,
     * and replaces the scene role's list, which may become empty.
     */
    private void setRoleField(SceneRoleInfo scr, List<SchemeField> roleFieldLst) {
        if (roleFieldLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        // roleEntryId.equals is called on the scene role's value, so that value must be non-null.
        List<SchemeField> roleField = roleFieldLst.stream().filter(
            it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId()))
            .collect(Collectors.toList());
        scr.setRoleFieldLst(roleField);
    }

    /**
     * Same matching rule as setRoleField, applied to custom dimension groups.
     */
    private void setRoleDim(SceneRoleInfo scr, List<SchemeDim> roleDimLst) {
        if (roleDimLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeDim> roleDim = roleDimLst.stream().filter(
            it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId()))
            .collect(Collectors.toList());
        scr.setRoleDimLst(roleDim);
    }

    /**
     * Same matching rule as setRoleField, applied to data rules.
     */
    private void setRoleDr(SceneRoleInfo scr, List<SchemeRule> roleRuleLst) {
        if (roleRuleLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeRule> roleDr = roleRuleLst.stream().filter(
            it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId()))
            .collect(Collectors.toList());
        scr.setRoleRuleLst(roleDr);
    }

    /**
     * Same matching rule as setRoleField, applied to organisation ranges.
     */
    private void setRoleBu(SceneRoleInfo scr, List<SchemeOrg> roleBuLst) {
        if (roleBuLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeOrg> roleBu =
            roleBuLst.stream().filter(
                it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId()))
                .collect(Collectors.toList());
        scr.setRoleBuLst(roleBu);
    }

    /**
     * Converts current-version scheme field rows into SchemeField objects, reading the referenced
     * app and entity type by their ".id" values.
     */
    private List<SchemeField> getRoleField(DynamicObject[] fieldDys) {
        List<SchemeField> roleFieldLst = Lists.newArrayListWithExpectedSize(fieldDys.length);
        for (DynamicObject dy : fieldDys) {
            SchemeField schemeField = new SchemeField();
            Long scheme = dy.getLong("scheme.id");
            String app = dy.getString("app.id");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            String entityType = dy.getString("entitytype.id");
            schemeField.setApp(app);
            schemeField.setScheme(scheme);
            schemeField.setRoleId(role);
            schemeField.setRoleEntryId(roleEntryId);
            schemeField.setEntityType(entityType);
            DynamicObjectCollection fieldEntry = dy.getDynamicObjectCollection("fieldpermentry");
            // When the entry collection is empty, setFieldList is not called and the SchemeField
            // keeps whatever field list it started with.
            if (!fieldEntry.isEmpty()) {
                List<Field> fieldList = Lists.newArrayListWithExpectedSize(fieldEntry.size());
                for (DynamicObject fieldDy : fieldEntry) {
                    Field field = new Field();
                    String fieldName = fieldDy.getString("fieldname");
                    boolean isBanRead = fieldDy.getBoolean("isbanread");
                    boolean isBanWrite = fieldDy.getBoolean("isbanwrite");
                    field.setBanRead(isBanRead);
                    field.setBanWrite(isBanWrite);
                    field.setFieldProp(fieldName);
                    fieldList.add(field);
                }
                schemeField.setFieldList(fieldList);
            }
            roleFieldLst.add(schemeField);
        }
        return roleFieldLst;
    }

    /**
     * Converts scheme dimension-group rows into SchemeDim objects, one DynDim per "dimvalentry"
     * line. The setFieldList rule of getRoleField also applies here to setDimList.
     */
    private List<SchemeDim> getRoleDim(DynamicObject[] dimDys) {
        List<SchemeDim> roleDimLst = Lists.newArrayListWithExpectedSize(dimDys.length);
        for (DynamicObject dy : dimDys) {
            SchemeDim schemeDim = new SchemeDim();
            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            schemeDim.setScheme(scheme);
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setRoleEntryId(roleEntryId);
            schemeDim.setRoleId(role);
            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("dimvalentry");
            if (!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for (DynamicObject dimDy : dimEntry) {
                    DynDim dim = new DynDim();
                    Long dimension = dimDy.getLong("dimension.id");
                    boolean isAll = dimDy.getBoolean("isall");
                    Long structProject = dimDy.getLong("structproject.id");
                    boolean adminContainsSub = dimDy.getBoolean("admincontainssub");
                    boolean containsSub = dimDy.getBoolean("containssub");
                    String dimVal = dimDy.getString("dimval");
                    String valType = dimDy.getString("valtype");
                    Long dynaCond = dimDy.getLong("dynacond.id");
                    dim.setDimId(dimension);
                    dim.setAll(isAll);
                    dim.setAdminContainsSub(adminContainsSub);
                    dim.setStructProjectId(structProject);
                    dim.setContainsSub(containsSub);
                    dim.setDimVal(dimVal);
                    dim.setValType(valType);
                    dim.setDynaCondId(dynaCond);
                    dimList.add(dim);
                }
                schemeDim.setDimList(dimList);
            }
            roleDimLst.add(schemeDim);
        }
        return roleDimLst;
    }

    /**
     * Converts scheme data-rule rows into SchemeRule objects. Plain rules come from
     * "dataruleentry" and base-data rules from "hrcs_rolebdruleentry".
     */
    private List<SchemeRule> getRoleDataRule(DynamicObject[] ruleDys) {
        List<SchemeRule> roleRuleLst = Lists.newArrayListWithExpectedSize(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            SchemeRule schemeRule = new SchemeRule();
            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            // app and entitytype are read directly as strings here. getDbRoleDataRule reads the
            // ".id" of the same-named fields instead.
            String app = dy.getString("app");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            String entityType = dy.getString("entitytype");
            schemeRule.setScheme(scheme);
            schemeRule.setBuCaFunc(buCaFunc);
            schemeRule.setAppId(app);
            schemeRule.setRoleEntryId(roleEntryId);
            schemeRule.setRoleId(role);
            schemeRule.setEntityNumber(entityType);
            DynamicObjectCollection ruleEntry = dy.getDynamicObjectCollection("dataruleentry");
            if (!ruleEntry.isEmpty()) {
                List<Rule> ruleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for (DynamicObject ruleDy : ruleEntry) {
                    Rule rule = new Rule();
                    String permItem = ruleDy.getString("permitem.id");
                    Long dataRule = ruleDy.getLong("datarule.id");
                    rule.setDataRule(dataRule);
                    rule.setPermItemId(permItem);
                    ruleList.add(rule);
                }
                schemeRule.setRuleList(ruleList);
            }
            // Each base-data line gives a BdRule with the property key, the property entity number
            // and the rule id. With no lines, setBdRuleList is not called.
            DynamicObjectCollection bdRuleEntry = dy.getDynamicObjectCollection("hrcs_rolebdruleentry");
            if (!bdRuleEntry.isEmpty()) {
                List<BdRule> bdRuleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for (DynamicObject bdDy : bdRuleEntry) {
                    BdRule bdRule = new BdRule();
                    String propKey = bdDy.getString("propkey");
                    String propentNum = bdDy.getString("propentnum");
                    Long bdDataRule = bdDy.getLong("bddatarule.id");
                    bdRule.setDataRule(bdDataRule);
                    bdRule.setPropKey(propKey);
                    bdRule.setPropNum(propentNum);
                    bdRuleList.add(bdRule);
                }
                schemeRule.setBdRuleList(bdRuleList);
            }
            roleRuleLst.add(schemeRule);
        }
        return roleRuleLst;
    }

    /**
     * Converts scheme organisation rows into SchemeOrg objects, keeping the role and role entry
     * ids that setRoleBu matches on.
     */
    private List<SchemeOrg> getRoleBu(DynamicObject[] buDys) {
        List<SchemeOrg> roleBuLst = Lists.newArrayListWithExpectedSize(buDys.length);
        for (DynamicObject dy : buDys) {
            SchemeOrg schemeOrg = new SchemeOrg();
            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long org = dy.getLong("org.id");
            boolean includeSubOrg = dy.getBoolean("includesuborg");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            schemeOrg.setBuCaFunc(buCaFunc);
            schemeOrg.setScheme(scheme);
            schemeOrg.setIncludeSubOrg(includeSubOrg);
            schemeOrg.setOrgId(org);
            schemeOrg.setRoleEntryId(roleEntryId);
            schemeOrg.setRoleId(role);
            roleBuLst.add(schemeOrg);
        }
        return roleBuLst;
    }

    /**
     * Saves the permission files in one batch and reports each saved file's id with its user.
     */
    public Set<UserRoleRelat2> savePFile(List<DynamicObject> pfList) {
        Object[] pFiles = PERM_FILE_HELPER.save(pfList.toArray(new DynamicObject[0]));
        Set<UserRoleRelat2> set = Sets.newHashSetWithExpectedSize(pfList.size());
        // Iterates the objects returned by the save, not the input list, so each id is the one the
        // save produced.
        for (Object obj : pFiles) {
            DynamicObject dy = (DynamicObject)obj;
            UserRoleRelat2 userRoleRelat = new UserRoleRelat2();
            userRoleRelat.setFileId(dy.getLong("id"));
            userRoleRelat.setUserId(getUserIdFromDynaObject(dy));
            set.add(userRoleRelat);
        }
        return set;
    }

    /**
     * Reads the user from "user.id" and falls back to the raw "user" value when that is null or 0.
     */
    private Long getUserIdFromDynaObject(DynamicObject dyna) {
        Long userId = dyna.getLong("user.id");
        // user.id取不到时改取user字段
        if (Objects.isNull(userId) || Objects.equals(userId, 0L)) {
            userId = dyna.getLong("user");
        }
        return userId;
    }

    /**
     * 获取某文件下数据范围
     * 
     * @param cusRoles 自定义角色关系
     * @return 自定义角色数据范围模型集合
     */
    public Map<Long, List<SceneRoleInfo>> getRoleDataRange(List<DynamicObject> cusRoles) {
        // 用户角色关系的范围id集合
        Set<Long> userrolerealtSet = Sets.newHashSetWithExpectedSize(cusRoles.size());
        // The ids of the given relation rows are the keys every child query below filters on.
        for (DynamicObject dy : cusRoles) {
            userrolerealtSet.add(dy.getLong("id"));
        }
        // 用户预置组织角色.
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_userrole");
        // 用户数据规则
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // 用户自定义维度
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        // 用户字段权限
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // Each child entity is queried by its own spelling of the relation link column, the same
        // spellings the builders write and cancelUserRole deletes by.
        DynamicObject[] buDys = buHelper.query("userrolerealt,bucafunc,org,includesuborg,role",
            new QFilter[] {new QFilter("userrolerealt", "in", userrolerealtSet)});
        DynamicObject[] ruleDys = ruleHelper.query(
            "userrolerelate,app,entitytype,bucafunc,dataruleentry.permitem,dataruleentry.datarule,bddataruleentry.propkey,bddataruleentry.propentnum,bddataruleentry.bddatarule",
            new QFilter[] {new QFilter("userrolerelate", "in", userrolerealtSet)});
        DynamicObject[] dimDys = dimHelper.query(
            "userrolerelat,bucafunc,entry.dimension,entry.isall,entry.structproject,entry.admincontainssub,entry.containssub,entry.dimval,entry.valtype,entry.dynacond",
            new QFilter[] {new QFilter("userrolerelat", "in", userrolerealtSet)});
        DynamicObject[] fieldDys = fieldHelper.query(
            "userrolerealt,app,entitytype,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite",
            new QFilter[] {new QFilter("userrolerealt", "in", userrolerealtSet)});
        // 数据转对象
        List<SchemeOrg> roleBuLst = null;
        // As in assignSchemeRoleDataRange, an empty query result leaves the list null, and the
        // matching setDb method returns at once.
        if (null != buDys && buDys.length > 0) {
            roleBuLst = getDbRoleBu(buDys);
        }
        List<SchemeRule> roleRuleLst = null;
        if (null != ruleDys && ruleDys.length > 0) {
            roleRuleLst = getDbRoleDataRule(ruleDys);
        }
        List<SchemeDim> roleDimLst = null;
        if (null != dimDys && dimDys.length > 0) {
            roleDimLst = getDbRoleDim(dimDys);
        }
        List<SchemeField> roleFieldLst = null;
        if (null != fieldDys && fieldDys.length > 0) {
            roleFieldLst = getDbRoleField(fieldDys);
        }
        // 每个用户自定义角色都有数据范围
        Map<Long, SceneRoleInfo> userrolerealtMap = Maps.newHashMapWithExpectedSize(16);
        // 分配已写入角色
        for (DynamicObject urt : cusRoles) {
            // The first setter that has a non-empty list creates the SceneRoleInfo for this
            // relation; later setters fill their own list on it. If any of the four lists is
            // non-empty, every relation gets an entry, possibly with empty filtered lists.
            setDbRoleBu(urt, roleBuLst, userrolerealtMap);
            setDbRoleDr(urt, roleRuleLst, userrolerealtMap);
            setDbRoleDim(urt, roleDimLst, userrolerealtMap);
            setDbRoleField(urt, roleFieldLst, userrolerealtMap);
        }
        // Groups the scene roles by permission file. Example: relations 11 and 12 both on file 7
        // give 7 mapped to a list of their two SceneRoleInfo objects.
        Map<Long, List<SceneRoleInfo>> pfMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, SceneRoleInfo> entry : userrolerealtMap.entrySet()) {
            // Finds the relation row again by id to read its permission file. A relation id not
            // found among cusRoles is left out of the result.
            Optional<DynamicObject> pfRet =
                cusRoles.stream().filter(it -> entry.getKey().equals(it.getLong("id"))).findFirst();
            if (pfRet.isPresent()) {
                Long pf = pfRet.get().getLong("permfile.id");
                pfMap.computeIfAbsent(pf, key -> new ArrayList<>(16)).add(entry.getValue());
            }
        }
        return pfMap;
    }

    /**
     * Attaches to the relation's SceneRoleInfo the field permissions whose userrolerealt id equals
     * this relation's id, creating the SceneRoleInfo from the role number and id when absent.
     */
    private void setDbRoleField(DynamicObject urt, List<SchemeField> roleFieldLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleFieldLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        // The map shares one SceneRoleInfo per relation id across all four setDb methods, so their
        // order decides only which one creates it.
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleFieldLst(roleFieldLst.stream()
                .filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleFieldLst(roleFieldLst.stream()
                .filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

    /**
     * Same create-or-fill rule as setDbRoleField, applied to dimension groups.
     */
    private void setDbRoleDim(DynamicObject urt, List<SchemeDim> roleDimLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleDimLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleDimLst(roleDimLst.stream()
                .filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleDimLst(roleDimLst.stream()
                .filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

    /**
     * Same create-or-fill rule as setDbRoleField, applied to data rules.
     */
    private void setDbRoleDr(DynamicObject urt, List<SchemeRule> roleRuleLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleRuleLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleRuleLst(roleRuleLst.stream()
                .filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleRuleLst(roleRuleLst.stream()
                .filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(Collectors.toList()));
        }
    }

    /**
     * Same create-or-fill rule as setDbRoleField, applied to organisation ranges.
     */
    private void setDbRoleBu(DynamicObject urt, List<SchemeOrg> roleBuLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if (CollectionUtils.isEmpty(roleBuLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleBuLst(roleBuLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId))
                .collect(Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleBuLst(roleBuLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId))
                .collect(Collectors.toList()));
        }
    }

    /**
     * @param fieldDys
     * @return List<SchemeField>
     * @Description 人员字段权限规则
     */
    private List<SchemeField> getDbRoleField(DynamicObject[] fieldDys) {
        List<SchemeField> roleFieldLst = Lists.newArrayListWithExpectedSize(fieldDys.length);
        for (DynamicObject dy : fieldDys) {
            SchemeField schemeField = new SchemeField();
            String app = dy.getString("app.id");
            String entityType = dy.getString("entitytype.id");
            // The relation id is read through the link column's ".id"; setDbRoleField matches on
            // it.
            Long userrolerealtId = dy.getLong("userrolerealt.id");
            schemeField.setUserrolerealtId(userrolerealtId);
            schemeField.setApp(app);
            schemeField.setEntityType(entityType);
            DynamicObjectCollection fieldEntry = dy.getDynamicObjectCollection("entryentity");
            if (!fieldEntry.isEmpty()) {
                List<Field> fieldList = Lists.newArrayListWithExpectedSize(fieldEntry.size());
                for (DynamicObject fieldDy : fieldEntry) {
                    Field field = new Field();
                    String fieldName = fieldDy.getString("fieldname");
                    boolean isBanRead = fieldDy.getBoolean("isbanread");
                    boolean isBanWrite = fieldDy.getBoolean("isbanwrite");
                    field.setBanRead(isBanRead);
                    field.setBanWrite(isBanWrite);
                    field.setFieldProp(fieldName);
                    fieldList.add(field);
                }
                schemeField.setFieldList(fieldList);
            }
            roleFieldLst.add(schemeField);
        }
        return roleFieldLst;
    }

    /**
     * 数据库-人员自定义维度字段
     * 
     * @param dimDys
     * @return List<SchemeDim>
     */
    private List<SchemeDim> getDbRoleDim(DynamicObject[] dimDys) {
        List<SchemeDim> roleDimLst = Lists.newArrayListWithExpectedSize(dimDys.length);
        for (DynamicObject dy : dimDys) {
            SchemeDim schemeDim = new SchemeDim();
            Long buCaFunc = dy.getLong("bucafunc.id");
            // Read from "userrolerelat", the dimension group's spelling of the link column.
            Long userrolerealtId = dy.getLong("userrolerelat.id");
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setUserrolerealtId(userrolerealtId);
            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("entry");
            if (!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for (DynamicObject dimDy : dimEntry) {
                    DynDim dim = new DynDim();
                    Long dimension = dimDy.getLong("dimension.id");
                    boolean isAll = dimDy.getBoolean("isall");
                    Long structProject = dimDy.getLong("structproject.id");
                    boolean adminContainsSub = dimDy.getBoolean("admincontainssub");
                    boolean containsSub = dimDy.getBoolean("containssub");
                    String dimVal = dimDy.getString("dimval");
                    String valType = dimDy.getString("valtype");
                    Long dynaCond = dimDy.getLong("dynacond.id");
                    dim.setDimId(dimension);
                    dim.setAll(isAll);
                    dim.setAdminContainsSub(adminContainsSub);
                    dim.setStructProjectId(structProject);
                    dim.setContainsSub(containsSub);
                    dim.setDimVal(dimVal);
                    dim.setValType(valType);
                    dim.setDynaCondId(dynaCond);
                    dimList.add(dim);
                }
                schemeDim.setDimList(dimList);
            }
            roleDimLst.add(schemeDim);
        }
        return roleDimLst;
    }

    /**
     * 数据库转数据规则
     * 
     * @param ruleDys
     * @return List<SchemeRule>
     */
    private List<SchemeRule> getDbRoleDataRule(DynamicObject[] ruleDys) {
        List<SchemeRule> roleRuleLst = Lists.newArrayListWithExpectedSize(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            SchemeRule schemeRule = new SchemeRule();
            String app = dy.getString("app.id");
            String entityType = dy.getString("entitytype.id");
            // Read from "userrolerelate", the data rule's spelling of the link column. Unlike
            // getRoleDataRule, app and entitytype are read by ".id" here.
            Long userrolerealtId = dy.getLong("userrolerelate.id");
            schemeRule.setEntityNumber(entityType);
            schemeRule.setAppId(app);
            schemeRule.setUserrolerealtId(userrolerealtId);
            DynamicObjectCollection bdRuleEntry = dy.getDynamicObjectCollection("bddataruleentry");
            DynamicObjectCollection ruleEntry = dy.getDynamicObjectCollection("dataruleentry");
            if (!bdRuleEntry.isEmpty()) {
                // The base-data list is sized from the plain-rule line count; this affects only
                // initial capacity, not content.
                List<BdRule> bdRuleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for (DynamicObject bdDy : bdRuleEntry) {
                    BdRule bdRule = new BdRule();
                    String propKey = bdDy.getString("propkey");
                    String propentNum = bdDy.getString("propentnum");
                    Long bdDataRule = bdDy.getLong("bddatarule.id");
                    bdRule.setDataRule(bdDataRule);
                    bdRule.setPropKey(propKey);
                    bdRule.setPropNum(propentNum);
                    bdRuleList.add(bdRule);
                }
                schemeRule.setBdRuleList(bdRuleList);
            }
            if (!ruleEntry.isEmpty()) {
                List<Rule> ruleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for (DynamicObject ruleDy : ruleEntry) {
                    Rule rule = new Rule();
                    String permItem = ruleDy.getString("permitem.id");
                    Long dataRule = ruleDy.getLong("datarule.id");
                    rule.setDataRule(dataRule);
                    rule.setPermItemId(permItem);
                    ruleList.add(rule);
                }
                schemeRule.setRuleList(ruleList);
            }
            roleRuleLst.add(schemeRule);
        }
        return roleRuleLst;
    }

    /**
     * 人员角色业务单元组织分配
     * 
     * @param buDys
     * @return List<SchemeOrg>
     */
    private List<SchemeOrg> getDbRoleBu(DynamicObject[] buDys) {
        List<SchemeOrg> roleBuLst = Lists.newArrayListWithExpectedSize(buDys.length);
        for (DynamicObject dy : buDys) {
            SchemeOrg schemeOrg = new SchemeOrg();
            // bucafunc is read directly as a long here, whereas getRoleBu reads "bucafunc.id".
            Long buCaFunc = dy.getLong("bucafunc");
            Long org = dy.getLong("org.id");
            boolean includeSubOrg = dy.getBoolean("includesuborg");
            Long userrolerealtId = dy.getLong("userrolerealt.id");
            schemeOrg.setBuCaFunc(buCaFunc);
            schemeOrg.setIncludeSubOrg(includeSubOrg);
            schemeOrg.setOrgId(org);
            schemeOrg.setUserrolerealtId(userrolerealtId);
            roleBuLst.add(schemeOrg);
        }
        return roleBuLst;
    }

}
