/*
 * Turns dynamic permission schemes matched to permission files into pending user-role relation
 * updates and additions, saves them in bulk, and deletes relations with their dependent rows on
 * cancellation. assignSchemeRole splits each scheme's roles into shared-range and custom-range
 * ones, finds existing relations for the same roles and files, and either refreshes their validity
 * and source scheme or builds a new assignment, logging both into the apply record. Custom-range
 * relations are first rebuilt from their unit, dimension, rule and field rows so whole ranges can
 * be compared. Results are only stored on each DynaScheme; doSaveRelatsToDb must then be called
 * with the same list to write them.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignService;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.BdRule;
import kd.hr.hrcs.common.model.perm.dyna.DynDim;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.Field;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;
import kd.hr.hrcs.common.model.perm.dyna.Rule;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc: 动态角色生效具体分配规则
 */
@ExcludeFromJacocoGeneratedReport
public class DynaRoleAssignService {
    private static final Log LOGGER = LogFactory.getLog(DynaRoleAssignService.class);
    /**
     * Shared helper for the user-role relation entity, used by doSaveRelatsToDb for the batch
     * update; the query helpers below create their own instances for the same entity.
     */
    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    /**
     * 批量取消用户角色
     * @param relatIdSet userRoleRelatSet
     */
    public static void cancelUserRole(Set<Long> relatIdSet) {
        // The id set is logged before the empty check, so a null or empty call still leaves a
        // trace in the log.
        LOGGER.info("DynaPermMsgConsumer cancelUserRole ,relatIdSet:{}", relatIdSet);
        // CollectionUtils.isEmpty treats null and empty alike; either way nothing is queried or
        // deleted.
        if (CollectionUtils.isEmpty(relatIdSet)) {
            LOGGER.info("DynaPermMsgConsumer cancelUserRole relatIdSet is empty,code return");
            return;
        }
        // 权限服务表
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrole");
        HRBaseServiceHelper userRoleRelHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // 平台用户角色表
        HRBaseServiceHelper sysUserRoleHelper = new HRBaseServiceHelper("perm_userrole");

        // 单据数据规则表
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // 维度组表
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        // 字段权限表
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // 取出所有对应的平台用户角色id
        DynamicObject[] userRoleRelDys = userRoleHelper.queryOriginalArray(
            "id,userrolepf.id,userrolerealt", new QFilter[] {new QFilter("userrolerealt", "in", relatIdSet)});
        // Platform user-role ids must be read before the deletes below, because the hrcs_userrole
        // rows holding the userrolepf link are themselves removed, after which these ids could no
        // longer be found. The set is filled from the link rows of the given relations only.
        Set<String> sysRelIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dy : userRoleRelDys) {
            // Ids are kept as strings from the userrolepf reference; each hrcs_userrole row adds
            // one, and duplicates collapse in the set.
            sysRelIdSet.add(dy.getString("userrolepf.id"));
        }
        // 批量删除Relat
        userRoleRelHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", relatIdSet)});
        // 批量删除UserRole
        userRoleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", relatIdSet)});
        // 批量删除UserRule
        ruleHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelate", "in", relatIdSet)});
        // 批量删除UserDim
        dimHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerelat", "in", relatIdSet)});
        // 批量删除UserField
        fieldHelper.deleteByFilter(new QFilter[] {new QFilter("userrolerealt", "in", relatIdSet)});

        // 对平台用户角色表新建事务，删除异常时回滚
        try (TXHandle txHandle = TX.requiresNew()) {
            // Only the platform delete runs in TX.requiresNew, a transaction separate from any
            // surrounding one; the five deletes above have already run outside this handle. Each
            // table is filtered by its own spelling of the relation link field, which must match
            // the entity exactly.
            try {
                // Platform rows are removed by their own id, using the set collected before the
                // service-table deletes.
                sysUserRoleHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", sysRelIdSet)});
            } catch (Exception ex) {
                // The exception is logged and swallowed, so the caller returns normally and the
                // service-side deletes above are not undone by this handle.
                LOGGER.error("DynaPermMsgConsumer cancelUserRole sysUserRole rollback");
                // Marks only the new transaction for rollback, so the platform delete is discarded
                // when the handle closes.
                txHandle.markRollback();
            }
        }
    }

    /**
     * 对匹配的方案需要分配的权限文件与角色进行处理
     * @param context 上下文
     * @param schemeList 动态权限方案集合
     * @param applyRecord 操作记录
     */
    public static void assignSchemeRole(DynaPermConsumeContext context, List<DynaScheme> schemeList,
        ApplyRecord applyRecord) {
        // An empty list returns at once; a null list is not guarded here and would fail on size().
        if (schemeList.size() == 0) {
            LOGGER.info("DynaPermMsgConsumer assignSchemeRole,matchschemeList size:0, code return");
            return;
        }
        // Computed once from the current time, so every scheme and role handled in this call
        // shares the same start date.
        Date startDate = PermRoleUtil.formatStartDate(new Date());
        for (DynaScheme schemeInfo : schemeList) {
            // 授权动作为2的方案不处理
            if (HRStringUtils.equals(schemeInfo.getAuthAction(), "2")) {
                continue;
            }
            // A scheme needs both roles and permission files to produce work; missing either skips
            // it with a log entry.
            if (CollectionUtils.isEmpty(schemeInfo.getRoleList())) {
                LOGGER.info("DynaPermMsgConsumer assignSchemeRole,get roles is null ,schemeInfo:{}", schemeInfo.getName());
                continue;
            }
            if (CollectionUtils.isEmpty(schemeInfo.getNeedAssignPermFiles())) {
                LOGGER.info("DynaPermMsgConsumer assignSchemeRole,getAssignPermFiles is null ,schemeInfo:{}",
                    schemeInfo.getName());
                continue;
            }
            // These four lists are rebuilt for every scheme, so pending work never leaks from one
            // scheme into the next.
            List<DynamicObject> needUpdateRelatDynas = Lists.newArrayListWithExpectedSize(16);
            List<UserRoleAssignParam> needAddRelatParams = Lists.newArrayListWithExpectedSize(16);
            List<SceneRoleInfo> sameRangeRoles = Lists.newArrayListWithExpectedSize(16);
            List<SceneRoleInfo> customRangeRoles = Lists.newArrayListWithExpectedSize(16);
            for (SceneRoleInfo roleInfo : schemeInfo.getRoleList()) {
                // 自定义数据范围为0意味着使用同一套数据范围，否则使用自定义数据范围1
                if (HRStringUtils.equals(roleInfo.getCustomEnable(), "0")) {
                    sameRangeRoles.add(roleInfo);
                } else {
                    customRangeRoles.add(roleInfo);
                }
            }
            // 按方案分配天数计算生效开始到生效结束的日期
            Date endDate =
                PermRoleUtil.formatEndDate(PermRoleUtil.dateIncreaseByDay(startDate, schemeInfo.getAssignDays()));
            // The same file list drives both role loops below, so each role is paired with each
            // file.
            List<PermFile> permFiles = schemeInfo.getNeedAssignPermFiles();
            // File ids as a set for the IN filters; two files with the same id collapse into one
            // filter value.
            Set<Long> permFileIds = permFiles.stream().map(PermFile::getId).collect(Collectors.toSet());
            // 单套数据范围的角色需要分配时，去数据库中获取相同的角色，key为角色id
            Map<String, List<DynamicObject>> existSameRangeRelats = getSameRangeRelat(permFileIds, schemeInfo.getRoleList());
            for (SceneRoleInfo roleInfo : sameRangeRoles) {
                // A role with no stored relation gets an empty list, so every file falls to the
                // add branch for it.
                List<DynamicObject> relatDynas =
                    existSameRangeRelats.getOrDefault(roleInfo.getRoleId(), Lists.newArrayList());
                Set<Long> existsFileIds =
                    relatDynas.stream().map(dyna -> dyna.getLong("permfile.id")).collect(Collectors.toSet());
                for (PermFile permFile : permFiles) {
                    // Example: files A and B, role R has an existing system relation on A only;
                    // A's relation is refreshed, B gets a new assignment parameter.
                    if (existsFileIds.contains(permFile.getId())) {
                        // Every stored relation of this role on this file is refreshed, not just
                        // the first, since the query can return several rows for one role and
                        // file.
                        List<DynamicObject> toUpdateRelatDynas =
                            relatDynas.stream().filter(dyna -> Objects.equals(dyna.getLong("permfile.id"), permFile.getId()))
                                .collect(Collectors.toList());

                        // The loaded objects are changed in place and returned; nothing is written
                        // to the database until doSaveRelatsToDb.
                        List<DynamicObject> updatedRelatDynas =
                            resetUpdateValidDate(context, toUpdateRelatDynas, startDate, endDate, schemeInfo.getId());

                        // 保存操作记录
                        DynaApplyRecordService.addUpdatedRelatRoleToApplyRecord(applyRecord, updatedRelatDynas,
                            schemeInfo.getId(), roleInfo, permFile);
                        needUpdateRelatDynas.addAll(updatedRelatDynas);
                    } else {
                        // New assignments carry the shared start date and this scheme's end date
                        // derived from its assign days.
                        UserRoleAssignParam assignParam =
                            new UserRoleAssignParam(permFile.getId(), roleInfo.getRoleId(), startDate, endDate, 0L);
                        // 分配类型为2-系统
                        assignParam.setAssignType("2");
                        assignParam.setSchemeId(schemeInfo.getId());
                        // 保存操作记录
                        DynaApplyRecordService.addAddedRelatRoleToApplyRecord(applyRecord, assignParam, permFile);
                        needAddRelatParams.add(assignParam);
                    }
                }
            }

            // 自定义角色需要分配时，去数据库中获取已分配的角色，key为权限文件id
            // relatDynaMap的key为用户角色关联id
            Map<Long, DynamicObject> relatDynaMap = Maps.newHashMapWithExpectedSize(16);
            // Stored custom-range relations rebuilt as SceneRoleInfo lists, keyed by permission
            // file id.
            Map<Long, List<SceneRoleInfo>> existCustomRangeRoles =
                getCustomRangeRelat(permFileIds, schemeInfo.getRoleList(), relatDynaMap);
            for (SceneRoleInfo roleInfo : customRangeRoles) {
                for (PermFile permFile : permFiles) {
                    // 从existCustomRangeRoles中取出userRole对应的角色，比较范围是否相同
                    Set<Long> userRoleRelatIdSet = compareRoleCusDataRange(existCustomRangeRoles,
                        permFile.getId(), roleInfo);
                    // Any equal stored range means the relation is reused and only refreshed;
                    // otherwise a fresh custom assignment is built even if the same role already
                    // sits on the file with a different range.
                    if (userRoleRelatIdSet.size() > 0) {
                        // 如果存在相同的用户角色，则更新生效日期
                        List<DynamicObject> toUpdateRelatDynas = getRelatDynasFromMap(userRoleRelatIdSet, relatDynaMap);
                        // 在原对象上设置有效期等数据
                        List<DynamicObject> updatedRelatDynas =
                            resetUpdateValidDate(context, toUpdateRelatDynas, startDate, endDate, schemeInfo.getId());

                        // 保存操作记录
                        DynaApplyRecordService.addUpdatedRelatRoleToApplyRecord(applyRecord, updatedRelatDynas,
                            schemeInfo.getId(), roleInfo, permFile);
                        needUpdateRelatDynas.addAll(updatedRelatDynas);
                    } else {
                        UserRoleAssignParam assignParam =
                            new UserRoleAssignParam(permFile.getId(), roleInfo.getRoleId(), startDate, endDate, 0L);
                        assignParam.setAssignType("2");
                        assignParam.setSchemeId(schemeInfo.getId());
                        // Marks the parameter as carrying its own data range, built below from the
                        // role's configured units, dimensions, rules and fields.
                        assignParam.setCustomData(true);
                        // 构建数据范围参数
                        PermDataRangeParam rangeParam = new PermDataRangeParam();
                        assignParam.setDataRangeParam(rangeParam);
                        //业务单元
                        Map<Long, UserBucaPermDataParam> bucaPermData = rangeParam.getBucaPermData();
                        // Org entries and dimension groups share one UserBucaPermDataParam per
                        // bucafunc via getOrDefault then put. Example: two orgs under bucafunc 10
                        // give one entry 10 whose org map holds both orgs; a repeated org id keeps
                        // the later include-sub-org flag.
                        for (SchemeOrg schemeOrg : roleInfo.getRoleBuLst()) {
                            UserBucaPermDataParam userBucaPermDataParam =
                                bucaPermData.getOrDefault(schemeOrg.getBuCaFunc(), new UserBucaPermDataParam(
                                    schemeOrg.getBuCaFunc()));
                            bucaPermData.put(schemeOrg.getBuCaFunc(), userBucaPermDataParam);
                            Map<Long, Boolean> orgInfoMap = userBucaPermDataParam.getOrgInfos();
                            orgInfoMap.put(schemeOrg.getOrgId(), schemeOrg.isIncludeSubOrg());
                        }
                        //维度
                        for (SchemeDim schemeDimGroup : roleInfo.getRoleDimLst()) {
                            UserBucaPermDataParam userBucaPermDataParam =
                                bucaPermData.getOrDefault(schemeDimGroup.getBuCaFunc(), new UserBucaPermDataParam(
                                    schemeDimGroup.getBuCaFunc()));
                            bucaPermData.put(schemeDimGroup.getBuCaFunc(), userBucaPermDataParam);
                            List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
                            DimGroupParam groupParam = new DimGroupParam();
                            groupParam.setDimValuesMap(dimGroupConvert(schemeDimGroup));
                            userDimGroupData.add(groupParam);
                        }
                        //单据数据规则
                        for (SchemeRule schemeRule : roleInfo.getRoleRuleLst()) {
                            List<EntityDataRuleParam> dataRuleParams = rangeParam.getDataRuleParams();
                            for (Rule rule : schemeRule.getRuleList()) {
                                EntityDataRuleParam dataRuleParam =
                                    new EntityDataRuleParam(schemeRule.getAppId(), schemeRule.getEntityNumber(),
                                        rule.getPermItemId(), rule.getDataRule());
                                dataRuleParams.add(dataRuleParam);
                            }
                            List<EntityBdDataRuleParam> bdDataRuleParams = rangeParam.getBdDataRuleParams();
                            for (BdRule bdRule : schemeRule.getBdRuleList()) {
                                EntityBdDataRuleParam bdDataRuleParam =
                                    new EntityBdDataRuleParam(schemeRule.getAppId(), schemeRule.getEntityNumber(),
                                        bdRule.getPropKey(), bdRule.getPropNum(), bdRule.getDataRule());
                                bdDataRuleParams.add(bdDataRuleParam);
                            }
                        }
                        //字段
                        for (SchemeField schemeField : roleInfo.getRoleFieldLst()) {
                            List<EntityFieldPermParam> fieldPermParams = rangeParam.getFieldPermParams();
                            List<Field> fieldList = schemeField.getFieldList();
                            for (Field field : fieldList) {
                                EntityFieldPermParam entityFieldPermParam =
                                    new EntityFieldPermParam(schemeField.getApp(), schemeField.getEntityType(),
                                        field.getFieldProp(), !field.isBanRead(), !field.isBanWrite());
                                fieldPermParams.add(entityFieldPermParam);
                            }
                        }
                        // 保存操作记录
                        DynaApplyRecordService.addAddedRelatRoleToApplyRecord(applyRecord, assignParam, permFile);
                        needAddRelatParams.add(assignParam);
                    }
                }
            }
            // The lists are set only when non-empty, so a scheme with nothing to do keeps whatever
            // values it held before.
            if (needUpdateRelatDynas.size() > 0) {
                schemeInfo.setNeedUpdateRelatDynas(needUpdateRelatDynas);
            }
            if (needAddRelatParams.size() > 0) {
                schemeInfo.setNeedAddRelatParams(needAddRelatParams);
            }
        }
    }

    /**
     * 将所有更新和新增的relats保存到db
     *
     * @param schemeList 已组装完角色数据的方案集合
     */
    public static void doSaveRelatsToDb(List<DynaScheme> schemeList) {
        // Gathers every scheme's pending work so the database is hit once for updates and once for
        // additions, rather than per scheme.
        List<DynamicObject> allNeedUpdateRelatDynas = Lists.newArrayListWithExpectedSize(16);
        List<UserRoleAssignParam> allNeedAddRelatParams = Lists.newArrayListWithExpectedSize(16);
        for (DynaScheme scheme : schemeList) {
            List<DynamicObject> needUpdateRelatDynas = scheme.getNeedUpdateRelatDynas();
            if (CollectionUtils.isNotEmpty(needUpdateRelatDynas)) {
                allNeedUpdateRelatDynas.addAll(needUpdateRelatDynas);
            }
            List<UserRoleAssignParam> needAddRelatParams = scheme.getNeedAddRelatParams();
            if (CollectionUtils.isNotEmpty(needAddRelatParams)) {
                allNeedAddRelatParams.addAll(needAddRelatParams);
            }
        }
        // 批量更新
        if (CollectionUtils.isNotEmpty(allNeedUpdateRelatDynas)) {
            // Writes the in-place changes made by resetUpdateValidDate: validity dates, source
            // scheme and create time.
            USER_ROLE_RELAT_HELPER.update(allNeedUpdateRelatDynas.toArray(new DynamicObject[0]));
        }
        // 批量新增
        if (CollectionUtils.isNotEmpty(allNeedAddRelatParams)) {
            // New assignments are handed to RoleAssignService in one batch after the updates.
            RoleAssignService.roleAssignUserBatch(allNeedAddRelatParams);
        }
        LOGGER.info("DynaPermMsgConsumer doSaveRelatsToDb,update size:{},add size:{}", allNeedUpdateRelatDynas.size(),
            allNeedAddRelatParams.size());
    }

    /**
     * 将自定义维度组的值转换为维度值参数
     * 
     * @param schemeDimGroup 角色的多个自定义维度
     * @return Map {维度id:[维度值参数]}
     */
    private static Map<Long, List<DimValueParam>> dimGroupConvert(SchemeDim schemeDimGroup) {
        // Groups the dimension values of one group by dimension id. Example: entries d1:v1, d1:v2,
        // d2:v3 give {d1:[v1,v2], d2:[v3]}.
        Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);
        List<DynDim> dynDims = schemeDimGroup.getDimList();
        // A group with no dimensions yields an empty map rather than null.
        if (CollectionUtils.isEmpty(dynDims)) {
            return dimValuesMap;
        }
        for (DynDim dynDim : dynDims) {
            List<DimValueParam> dimValueParams =
                dimValuesMap.getOrDefault(dynDim.getDimId(), Lists.newArrayListWithExpectedSize(16));
            dimValuesMap.put(dynDim.getDimId(), dimValueParams);
            DimValueParam dimValueParam = new DimValueParam(dynDim.isAll(), dynDim.getDimVal(), dynDim.isContainsSub(),
                dynDim.isAdminContainsSub(), dynDim.getStructProjectId());
            dimValueParam.setOtClassify(dynDim.getOtClassify());
            dimValueParam.setValType(dynDim.getValType());
            dimValueParam.setDynaCondId(dynDim.getDynaCondId());
            dimValueParams.add(dimValueParam);
        }
        return dimValuesMap;
    }

    /**
     * Turns matched relation ids into their loaded objects; the ids come from the same query rows
     * that filled the map in getCustomRangeRelat.
     */
    private static List<DynamicObject> getRelatDynasFromMap(Set<Long> userRoleRltIdSet,
        Map<Long, DynamicObject> userRoleRltMap) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(16);
        for (Long id : userRoleRltIdSet) {
            dys.add(userRoleRltMap.get(id));
        }
        return dys;
    }

    /**
     * 对比待分配角色是否存在已分配的角色
     * @param cusAssignedRoles 已分配的权限文件以及角色
     * @param fileId 目标权限文件
     * @param role 目标角色
     * @return 命中的用户角色关联id set
     */
    private static Set<Long> compareRoleCusDataRange(Map<Long, List<SceneRoleInfo>> cusAssignedRoles,
        Long fileId, SceneRoleInfo role) {
        // A null or empty stored map, or a file with no stored custom relations, yields an empty
        // set, which sends the caller to the add branch.
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        if (cusAssignedRoles != null && cusAssignedRoles.size() != 0) {
            boolean hasPf = cusAssignedRoles.containsKey(fileId);
            if (!hasPf) {
                return Sets.newHashSet();
            }
            // Only the entries of the target permission file are compared.
            for (SceneRoleInfo sc : cusAssignedRoles.get(fileId)) {
                // A return of 0 means no match, so only positive relation ids are collected.
                Long result = matchOneRoleDataRg(sc, role);
                if (result > 0) {
                    idSet.add(result);
                }
            }
            return idSet;
        } else {
            return Sets.newHashSet();
        }
    }

    /**
     * 对比一个自定义角色的数据范围等详情是否相同
     *
     * @param dbRole 数据库存的已分配的角色
     * @param dyRole 本次需要分配的角色
     * @return 相同时返回已分配角色的用户角色关联id，否则返回0
     */
    private static Long matchOneRoleDataRg(SceneRoleInfo dbRole, SceneRoleInfo dyRole) {
        // A different role id ends the check before any range comparison.
        if (!Objects.equals(dbRole.getRoleId(), dyRole.getRoleId())) {
            return 0L;
        }
        List<SchemeOrg> roleBuLst = dyRole.getRoleBuLst();
        List<SchemeDim> roleDimLst = dyRole.getRoleDimLst();
        List<SchemeRule> roleRuleLst = dyRole.getRoleRuleLst();
        List<SchemeField> roleFieldLst = dyRole.getRoleFieldLst();

        List<SchemeOrg> dbRoleBuLst = dbRole.getRoleBuLst();
        List<SchemeDim> dbRoleDimLst = dbRole.getRoleDimLst();
        List<SchemeRule> dbRoleRuleLst = dbRole.getRoleRuleLst();
        List<SchemeField> dbRoleFieldLst = dbRole.getRoleFieldLst();

        // 对比业务单元范围
        boolean roleBuResult = compareRoleBu(roleBuLst, dbRoleBuLst);
        // 对比维度组范围
        boolean roleDimResult = compareRoleDim(roleDimLst, dbRoleDimLst);
        // 对比单据数据规则
        boolean roleRuleResult = compareRoleRule(roleRuleLst, dbRoleRuleLst);
        // 字段权限
        boolean roleFieldResult = compareRoleField(roleFieldLst, dbRoleFieldLst);
        if (roleBuResult && roleDimResult && roleRuleResult && roleFieldResult) {
            // On a full match the stored relation's id is returned, which the caller uses to look
            // up the row to refresh.
            return dbRole.getUserrolerealtId();
        } else {
            return 0L;
        }

    }

    /**
     * 对比字段权限是否相同
     *
     * @param roleFieldLst 方案中需要分配的[字段权限]
     * @param targetRoleFieldLst 已分配的[字段权限]
     * @return 两套数据范围的字段权限是否相同
     */
    private static boolean compareRoleField(List<SchemeField> roleFieldLst, List<SchemeField> targetRoleFieldLst) {
        // Lists of different length never match; otherwise each wanted field block must find an
        // equal one in the stored list, in any order, as decided by SchemeField.hasEquals.
        // Example: [a,b] against [b,a] matches.
        if (roleFieldLst.size() != targetRoleFieldLst.size()) {
            return false;
        }
        for (SchemeField schemeField : roleFieldLst) {
            if (targetRoleFieldLst.stream().noneMatch(schemeField::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule for data-rule blocks: lengths must agree, then each wanted block must find a
     * stored block that SchemeRule.hasEquals accepts, regardless of order.
     */
    private static boolean compareRoleRule(List<SchemeRule> roleRuleLst, List<SchemeRule> targetRoleRuleLst) {
        if (roleRuleLst.size() != targetRoleRuleLst.size()) {
            return false;
        }
        for (SchemeRule schemeRule : roleRuleLst) {
            if (targetRoleRuleLst.stream().noneMatch(schemeRule::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对比维度组范围是否相同
     *
     * @param roleDimLst 方案中需要分配的[维度组范围]
     * @param targetRoleDimLst 已分配的[维度组范围]
     * @return 两套维度组范围是否相同
     */
    private static boolean compareRoleDim(List<SchemeDim> roleDimLst, List<SchemeDim> targetRoleDimLst) {
        // Dimension groups match when counts agree and each wanted group has a stored group that
        // SchemeDim.hasEquals accepts, in any order.
        if (roleDimLst.size() != targetRoleDimLst.size()) {
            return false;
        }
        for (SchemeDim schemeDim : roleDimLst) {
            if (targetRoleDimLst.stream().noneMatch(schemeDim::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对比业务单元范围是否相同
     *
     * @param roleBuLst 方案中需要分配的[业务单元范围]
     * @param targetRoleBuLst 已分配的[业务单元范围]
     * @return 两套业务单元范围是否相同
     */
    private static boolean compareRoleBu(List<SchemeOrg> roleBuLst, List<SchemeOrg> targetRoleBuLst) {
        // Business-unit entries match when counts agree and each wanted entry has a stored entry
        // that SchemeOrg.hasEquals accepts, in any order.
        if (roleBuLst.size() != targetRoleBuLst.size()) {
            return false;
        }
        for (SchemeOrg schemeOrg : roleBuLst) {
            if (targetRoleBuLst.stream().noneMatch(schemeOrg::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 重新设定用户角色关联表的有效时间与来源方案.
     *
     * @param context 消费者上下文
     * @param dys 需要更新的用户角色关联表动态对象
     * @param startDate 需要设定的生效开始时间
     * @param endDate 需要设定的生效结束时间
     * @param schemeId 来源方案id
     * @return 封装后的用户角色关联表动态对象
     */
    private static List<DynamicObject> resetUpdateValidDate(DynaPermConsumeContext context, List<DynamicObject> dys,
        Date startDate, Date endDate, Long schemeId) {
        // 记录更新时间
        Date now = new Date();
        // 需要由更新动作更新到db的对象
        List<DynamicObject> needUpdateRelatDynas = Lists.newArrayListWithExpectedSize(16);
        // Each object is changed in place and also collected into the returned list, so the caller
        // can both record and save the same instances.
        for (DynamicObject dy : dys) {
            // 启用有效期管理时才设定生效时间
            if (context.isEnableValidateTime()) {
                // 对生效日期进行更新
                dy.set("validstart", startDate);
                dy.set("validend", endDate);
            } else {
                // 没有启用有效期管理，则对每个角色清除原有的有效时间
                dy.set("validstart", null);
                dy.set("validend", null);
            }
            // 更新来源方案
            dy.set("scheme", schemeId);
            // createtime is overwritten with the moment of this call for every refreshed relation.
            dy.set("createtime", now);
            needUpdateRelatDynas.add(dy);
        }
        return needUpdateRelatDynas;
    }

    /**
     * 查询已经分配的单数据范围的用户角色
     *
     * @param userPFIdSet 权限文件Id集合
     * @param roleIdList 动态角色方案角色集合
     * @return 用户角色关联关系单据动态对象集合，key为角色id，value为动态对象
     */
    private static Map<String, List<DynamicObject>> getSameRangeRelat(Set<Long> userPFIdSet,
        List<SceneRoleInfo> roleIdList) {
        // Result is keyed by role id as a string, matching SceneRoleInfo.getRoleId in the caller's
        // lookup.
        Map<String, List<DynamicObject>> PFMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Only system-assigned relations (assign type "2") with custom range off are found, so a
        // file whose relation for the role has another assign type is treated as having none and
        // gets a new assignment.
        DynamicObject[] dys = relHelper
            .query(
                "id,role.id,user.id,permfile.id,validstart,validend,scheme,createtime,customenable",
                new QFilter[] {
                    // 角色匹配
                    new QFilter("role", "in", roleIdList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet())),
                    // 权限文件匹配
                    new QFilter("permfile", "in", userPFIdSet),
                    // 分配类型为系统的才处理
                    new QFilter("assigntype", "=", "2"),
                    // 自定义范围enable为不启用时
                    new QFilter("customenable", "=", "0")});
        // No rows yields an empty map, so every same-range role falls to the add branch.
        if (dys == null || dys.length == 0) {
            return Maps.newHashMap();
        }
        // 按角色id分组
        for (DynamicObject dy : dys) {
            // Groups rows by role id; one role may own rows on several files, separated later by
            // permfile.id.
            PFMap.computeIfAbsent(dy.getString("role.id"), key -> new ArrayList<>(16)).add(dy);
        }
        return PFMap;
    }

    /**
     * 查询已经分配的自定义数据范围的角色+权限文件-user+角色
     *
     * @param userPFIdSet 权限文件Id集合
     * @param roleList    动态角色方案角色集合
     * @return 权限文件下的用户角色关联关系单据动态对象
     */
    private static Map<Long, List<SceneRoleInfo>> getCustomRangeRelat(Set<Long> userPFIdSet,
        List<SceneRoleInfo> roleList, Map<Long, DynamicObject> userRoleRelatMap) {
        // Unlike the shared-range query, this one selects by a non-zero source scheme and custom
        // range on, without an assign-type filter.
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] dys = relHelper.query(
            "id,role.id,user.id,validstart,validend,scheme,createtime,customenable,permfile",
            new QFilter[] {
                // 角色匹配
                new QFilter("role", "in", roleList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet())),
                // 权限文件匹配
                new QFilter("permfile", "in", userPFIdSet),
                // 不是手动操作的才处理
                new QFilter("scheme", "!=", 0L),
                // 自定义范围enable为启用
                new QFilter("customenable", "=", "1")});
        // No rows leaves the caller's relation map empty and returns an empty map, so every custom
        // role is added.
        if (dys == null || dys.length == 0) {
            return Maps.newHashMap();
        }
        for (DynamicObject dy : dys) {
            // Each row is registered by relation id before ranges are rebuilt, so matched ids can
            // later be resolved to updatable objects.
            userRoleRelatMap.put(dy.getLong("id"), dy);
        }
        return getRoleDataRange(Lists.newArrayList(dys));
    }

    /**
     * Rebuilds each relation's full data range from four detail tables and groups the results by
     * permission file id. Public, so any caller must pass relation rows that carry id, role and
     * permission file fields.
     */
    public static Map<Long, List<SceneRoleInfo>> getRoleDataRange(List<DynamicObject> cusRoles) {
        // One id per relation row drives all four detail queries below.
        Set<Long> userrolerealtSet = Sets.newHashSetWithExpectedSize(cusRoles.size());
        for (DynamicObject dy : cusRoles) {
            userrolerealtSet.add(dy.getLong("id"));
        }
        // 查询已分配的角色的兼任表
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_userrole");
        // 单据数据规则表
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // 维度组表
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        // 字段权限
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_userfield");

        // Each query pulls every detail row of every relation at once; rows are tied back to their
        // relation by the link field.
        DynamicObject[] buDys = buHelper.query("userrolerealt,bucafunc,org,includesuborg,role",
                new QFilter[]{new QFilter("userrolerealt", "in", userrolerealtSet)});
        DynamicObject[] ruleDys = ruleHelper.query(
                "userrolerelate,app,entitytype,bucafunc,dataruleentry.permitem,dataruleentry.datarule,bddataruleentry.propkey,bddataruleentry.propentnum,bddataruleentry.bddatarule",
                new QFilter[]{new QFilter("userrolerelate", "in", userrolerealtSet)});
        DynamicObject[] dimDys = dimHelper.query(
                "userrolerelat,bucafunc,entry.dimension,entry.isall,entry.structproject,entry.admincontainssub,entry.containssub,entry.dimval,entry.valtype,entry.dynacond",
                new QFilter[]{new QFilter("userrolerelat", "in", userrolerealtSet)});
        DynamicObject[] fieldDys = fieldHelper.query(
                "userrolerealt,app,entitytype,entryentity.fieldname,entryentity.isbanread,entryentity.isbanwrite",
                new QFilter[]{new QFilter("userrolerealt", "in", userrolerealtSet)});

        // A category with no rows leaves its list null, which makes the matching setDbRole helper
        // return without touching any relation.
        List<SchemeOrg> roleBuLst = null;
        if(buDys != null && buDys.length > 0) {
            roleBuLst = getDbRoleBu(buDys);
        }
        List<SchemeRule> roleRuleLst = null;
        if(ruleDys != null && ruleDys.length > 0) {
            roleRuleLst = getDbRoleDataRule(ruleDys);
        }
        List<SchemeDim> roleDimLst = null;
        if(dimDys != null && dimDys.length > 0) {
            roleDimLst = getDbRoleDim(dimDys);
        }
        List<SchemeField> roleFieldLst = null;
        if(fieldDys != null && fieldDys.length > 0) {
            roleFieldLst = getDbRoleField(fieldDys);
        }

        //因为查询数据库返回的是一堆兼任，但是兼任的主表sceneRoleInfo可能有多个相同的userrolerelat，所以合并一下
        Map<Long, SceneRoleInfo> userrolerealtMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject urt : cusRoles) {
            setDbRoleBu(urt, roleBuLst, userrolerealtMap);
            setDbRoleDr(urt, roleRuleLst, userrolerealtMap);
            setDbRoleDim(urt, roleDimLst, userrolerealtMap);
            setDbRoleField(urt, roleFieldLst, userrolerealtMap);
        }
        //映射这些角色和用户与权限文件的对应
        Map<Long, List<SceneRoleInfo>> pfMap = Maps.newHashMapWithExpectedSize(16);
        // For each rebuilt relation, the original rows are scanned for the same id to read its
        // permission file; keys come from those rows, so a match is expected.
        for (Map.Entry<Long, SceneRoleInfo> entry : userrolerealtMap.entrySet()) {
            Optional<DynamicObject> pfRet = cusRoles.stream()
                .filter(it -> entry.getKey().equals(it.getLong("id")))
                .findFirst();
            if (pfRet.isPresent()) {
                Long pf = pfRet.get().getLong("permfile.id");
                // Several relations on one file end up in that file's list.
                pfMap.computeIfAbsent(pf, key -> new ArrayList<>(16)).add(entry.getValue());
            }
        }
        return pfMap;
    }

    /**
     * One SchemeOrg per hrcs_userrole row, tagged with its relation id so setDbRoleBu can pick out
     * each relation's entries.
     */
    private static List<SchemeOrg> getDbRoleBu(DynamicObject[] buDys) {
        List<SchemeOrg> roleBuLst = Lists.newArrayListWithExpectedSize(buDys.length);
        for (DynamicObject dy : buDys) {
            SchemeOrg schemeOrg = new SchemeOrg();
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

    /**
     * One SchemeRule per data-rule row; its base-data and ordinary rule entries become BdRule and
     * Rule lists, and an empty entry collection leaves that list unset.
     */
    private static List<SchemeRule> getDbRoleDataRule(DynamicObject[] ruleDys) {
        List<SchemeRule> roleRuleLst = Lists.newArrayListWithExpectedSize(ruleDys.length);
        for(DynamicObject dy : ruleDys) {
            SchemeRule schemeRule = new SchemeRule();
            String app = dy.getString("app.id");
            String entityType = dy.getString("entitytype.id");
            Long userrolerealtId = dy.getLong("userrolerelate.id");
            schemeRule.setEntityNumber(entityType);
            schemeRule.setAppId(app);
            schemeRule.setUserrolerealtId(userrolerealtId);
            DynamicObjectCollection bdRuleEntry = dy.getDynamicObjectCollection("bddataruleentry");
            DynamicObjectCollection ruleEntry = dy.getDynamicObjectCollection("dataruleentry");
            if(!bdRuleEntry.isEmpty()) {
                List<BdRule> bdRuleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for(DynamicObject bdDy : bdRuleEntry) {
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
            if(!ruleEntry.isEmpty()) {
                List<Rule> ruleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for(DynamicObject ruleDy : ruleEntry) {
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
     * One SchemeDim per dimension-group row, tagged with its relation id; each entry row becomes a
     * DynDim carrying the stored value, scope flags, structure project and dynamic condition.
     */
    private static List<SchemeDim> getDbRoleDim(DynamicObject[] dimDys) {
        List<SchemeDim> roleDimLst = Lists.newArrayListWithExpectedSize(dimDys.length);
        for(DynamicObject dy : dimDys) {
            SchemeDim schemeDim = new SchemeDim();
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long userrolerealtId = dy.getLong("userrolerelat.id");
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setUserrolerealtId(userrolerealtId);
            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("entry");
            if(!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for(DynamicObject dimDy : dimEntry) {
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
     * One SchemeField per field-permission row; each entry keeps its field name with the ban-read
     * and ban-write flags as stored.
     */
    private static List<SchemeField> getDbRoleField(DynamicObject[] fieldDys) {
        List<SchemeField> roleFieldLst = Lists.newArrayListWithExpectedSize(fieldDys.length);
        for(DynamicObject dy : fieldDys) {
            SchemeField schemeField = new SchemeField();
            String app = dy.getString("app.id");
            String entityType = dy.getString("entitytype.id");
            Long userrolerealtId = dy.getLong("userrolerealt.id");
            schemeField.setUserrolerealtId(userrolerealtId);
            schemeField.setApp(app);
            schemeField.setEntityType(entityType);
            DynamicObjectCollection fieldEntry = dy.getDynamicObjectCollection("entryentity");
            if(!fieldEntry.isEmpty()) {
                List<Field> fieldList = Lists.newArrayListWithExpectedSize(fieldEntry.size());
                for(DynamicObject fieldDy : fieldEntry) {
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
     * Creates or fills the SceneRoleInfo for one relation with the unit entries whose relation id
     * equals this row's id. New entries get custom enable "1", matching the custom-range query.
     */
    private static void setDbRoleBu(DynamicObject urt,  List<SchemeOrg> roleBuLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if(CollectionUtils.isEmpty(roleBuLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleBuLst(roleBuLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleBuLst(roleBuLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
        }
    }

    /**
     * Same create-or-fill pattern for data rules: the relation's entry is made on first sight and
     * its rule list is replaced by the rows carrying this relation id.
     */
    private static void setDbRoleDr(DynamicObject urt,  List<SchemeRule> roleRuleLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if(CollectionUtils.isEmpty(roleRuleLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleRuleLst(roleRuleLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleRuleLst(roleRuleLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
        }
    }

    /**
     * Same create-or-fill pattern for dimension groups, keeping only groups tied to this relation
     * id.
     */
    private static void setDbRoleDim(DynamicObject urt,  List<SchemeDim> roleDimLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if(CollectionUtils.isEmpty(roleDimLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleDimLst(roleDimLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleDimLst(roleDimLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
        }
    }

    /**
     * Same create-or-fill pattern for field permissions, keeping only blocks tied to this relation
     * id.
     */
    private static void setDbRoleField(DynamicObject urt,  List<SchemeField> roleFieldLst,
        Map<Long, SceneRoleInfo> userrolerealtMap) {
        if(CollectionUtils.isEmpty(roleFieldLst)) {
            return;
        }
        Long userRoleRltId = urt.getLong("id");
        String roleId = urt.getString("role.id");
        String roleNumber = urt.getString("role.number");
        SceneRoleInfo sceneRoleInfo = userrolerealtMap.get(userRoleRltId);
        if (Objects.isNull(sceneRoleInfo)) {
            sceneRoleInfo = new SceneRoleInfo(roleNumber, "1", roleId);
            sceneRoleInfo.setUserrolerealtId(userRoleRltId);
            sceneRoleInfo.setRoleFieldLst(roleFieldLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
            userrolerealtMap.put(userRoleRltId, sceneRoleInfo);
        } else {
            sceneRoleInfo.setRoleFieldLst(roleFieldLst.stream().filter(it -> it.getUserrolerealtId().equals(userRoleRltId)).collect(
                Collectors.toList()));
        }
    }
}
