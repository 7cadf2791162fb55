/*
 * Looks up and maintains organization ("org") and employee ("emp") management strategies, keyed by
 * admin org team, business type and HR BU. getHrBuByBusinessType and judgeStrategyExist4HrBu only
 * read strategy entry rows; the second checks org entries first and falls back to employee entries
 * for HR BUs that found no match. batchModifyStrategyByOrg validates org change records and loads
 * every descendant org and their existing strategies. It then recomputes inheritance for the
 * changed orgs and their subtrees, carries the changes on to strategies that inherit from a
 * modified org, saves the result and submits log and message tasks. The toBeModify maps are shared
 * across all these steps: each recomputed strategy is put there, so later descendants and
 * inheritors read the new values instead of the stored ones. HR BU changes are gathered into
 * tables keyed by org team and business type and handed on at the end.
 */
package kd.hr.hrcs.bussiness.strategy;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.StrategyLogServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.ModifyStrategyModel;

import org.apache.commons.lang3.tuple.Pair;

public class StrategyApiServiceHelper {

    private static final Log LOG = LogFactory.getLog(StrategyApiServiceHelper.class);

    /**
     * Upper bound on how many inheritance levels doGetAndSetInherited follows. Calls made with
     * time 0 to 9 proceed, so at most ten rounds of querying happen.
     */
    private static final int MAX_TIMES = 10;

    /**
     * 功能描述：根据行政组织and业务类型  查询管理策略及“HR BU“<br>
     *
     * @param orgId2BusinessType <行政组织主键,业务类型主键 > 非空
     * @param businessObjectId 业务对象主键，人员业务对象查人员管理策略，其余查组织管理策略
     * @return List<Map < String, Long>> 每个行政组织and业务类型下的管理策略及“HR BU”
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType,
        Long businessObjectId) {
        // A null or empty map returns an empty list before any query is built.
        if (CollectionUtils.isEmpty(orgId2BusinessType)) {
            LOG.info("getHrBuByBusinessType() param is empty.");
            return Collections.emptyList();
        }
        LOG.info("getHrBuByBusinessType() param orgId2BusinessType:{},businessObjectId:{}", orgId2BusinessType,
            businessObjectId);

        String entityName;
        // Only the employee business object id selects employee strategy entries. Any other id,
        // including null, makes equals return false and selects org entries.
        if (ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP.equals(businessObjectId)) {
            entityName = "hrcs_empstrentry";
        } else {
            entityName = "hrcs_orgstrentry";
        }
        HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(entityName);
        QFilter paramFilter = null;
        // Builds one OR of per-org clauses. For example {100:{1,2}, 200:{3}} becomes
        // (orgteam.id=100 and type in (1,2)) or (orgteam.id=200 and type in (3)). The first clause
        // becomes the accumulator that the later ones are OR-ed onto.
        for (Map.Entry<Long, Set<Long>> entry : orgId2BusinessType.entrySet()) {
            // Keys must be non-null, because unboxing a null key into long throws
            // NullPointerException.
            long adminOrgId = entry.getKey();
            Set<Long> businessTypeIds = entry.getValue();
            QFilter tempFilter = new QFilter("orgteam.id", "=", adminOrgId);
            tempFilter.and(
                new QFilter("bussinessfield.bussinesstype.id", "in", businessTypeIds));
            if (paramFilter == null) {
                paramFilter = tempFilter;
            } else {
                paramFilter.or(tempFilter);
            }
        }

        // Only the three fields copied into the result maps are selected. The result has one map
        // per matched entry row, not per input key, so its size follows the stored data.
        DynamicObject[] strategyEntry = strategyEntryHelper
            .queryOriginalArray("orgteam.id,bussinessfield.bussinesstype.id,hrbu.id", new QFilter[] {paramFilter});
        if (ObjectUtils.isEmpty(strategyEntry)) {
            LOG.info("getHrBuByBusinessType() result is null");
            return Collections.emptyList();
        }
        List<Map<String, Long>> result = Lists.newArrayListWithExpectedSize(orgId2BusinessType.size());
        Arrays.stream(strategyEntry).forEach(entryRow -> {
            // A linked map keeps the key order adminOrgId, businessTypeId, hrBuId in both the log
            // output and the returned maps.
            Map<String, Long> tempMap = Maps.newLinkedHashMapWithExpectedSize(4);
            tempMap.put("adminOrgId", entryRow.getLong("orgteam.id"));
            tempMap.put("businessTypeId", entryRow.getLong("bussinessfield.bussinesstype.id"));
            tempMap.put("hrBuId", entryRow.getLong("hrbu.id"));
            result.add(tempMap);
        });
        LOG.info("getHrBuByBusinessType() result:{}", result);
        return result;
    }

    /**
     * 功能描述： 判断HR BU下业务类型是否存在管理策略<br>
     *
     * @param hrBuAndBusinessTypes <HR BU主键,业务类型主键>
     * @return Map<Long, Set < Long>> value不为null，表示存在；没有key或者key的value为null，表示不存在；入参为空时返回null<br>
     * 表示存在的情况有:<br>
     * 1.组织管理策略存在<br>
     * 2.组织管理策略不存在，人员管理策略存在
     */
    public static Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>> hrBuAndBusinessTypes) {
        LOG.info("judgeStrategyExist4HrBu() param:{}", hrBuAndBusinessTypes);
        // Empty input returns null here, while getHrBuByBusinessType returns an empty list;
        // callers must handle null.
        if (CollectionUtils.isEmpty(hrBuAndBusinessTypes)) {
            return null;
        }
        Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(hrBuAndBusinessTypes.size());
        Map<Long, Set<Long>> unExist4Org = Maps.newHashMapWithExpectedSize(16);

        String entityName = "hrcs_orgstrentry";
        // The query uses the union of all requested types for every HR BU, so it can return pairs
        // where an HR BU is matched with a type that was requested only for another HR BU. The
        // intersection below removes those pairs.
        DynamicObject[] orgStrategyEntry = queryStrategyEntry(entityName, hrBuAndBusinessTypes.keySet(),
            hrBuAndBusinessTypes.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));

        // 按照HR BU分组，业务类型去重，且HR BU、业务类型在hrBuAndBusinessTypes内
        Map<Long, Set<Long>> existOrgHrBu2BusinessType = Arrays.stream(orgStrategyEntry).collect(Collectors.groupingBy(
            entry -> entry.getLong("hrbu.id"),
            Collectors.mapping(entry -> entry.getLong("bussinessfield.bussinesstype.id"),
                Collectors.toSet())));
        LOG.info("judgeStrategyExist4HrBu() existOrgHrBu2BusinessType:{}", existOrgHrBu2BusinessType);
        // Three outcomes per HR BU. Request {10:{1,2}} with org rows 10→{2,3} gives result 10→{2}.
        // Org rows 10→{3} give 10→null and queue 10 for the employee check. No org rows at all
        // queue 10 without adding a key.
        hrBuAndBusinessTypes.forEach((hrBu, types) -> {
            Set<Long> existTypes = existOrgHrBu2BusinessType.get(hrBu);
            if (!CollectionUtils.isEmpty(existTypes)) {
                // Guava's intersection is a live view over existTypes and the caller's set, so the
                // returned sets reflect later changes to the caller's input sets.
                Sets.SetView<Long> intersection = Sets.intersection(existTypes, types);
                if (!CollectionUtils.isEmpty(intersection)) {
                    result.put(hrBu, intersection);
                } else {
                    result.put(hrBu, null);
                    unExist4Org.put(hrBu, types);
                }
            } else {
                unExist4Org.put(hrBu, types);
            }
        });
        // The employee query is skipped when every HR BU already matched on org entries.
        if (CollectionUtils.isEmpty(unExist4Org)) {
            return result;
        }

        judgeEmpStrategy(hrBuAndBusinessTypes, unExist4Org, result);
        return result;
    }

    /**
     * Fills in HR BUs that had no org match by checking enabled employee entries. HR BUs that
     * match in neither table keep a null value, or have no key if they never had org rows.
     */
    private static void judgeEmpStrategy(Map<Long, Set<Long>> hrBuAndBusinessTypes, Map<Long, Set<Long>> unExist4Org,
        Map<Long, Set<Long>> result) {
        LOG.info("judgeEmpStrategy() unExist4Org:{}", unExist4Org);
        String entityName;
        entityName = "hrcs_empstrentry";
        // Only the unmatched HR BUs and the union of their requested types are queried.
        DynamicObject[] empStrategyEntry = queryStrategyEntry(entityName, unExist4Org.keySet(),
            unExist4Org.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));

        Map<Long, Set<Long>> existEmpHrBu2BusinessType = Arrays.stream(empStrategyEntry).collect(Collectors.groupingBy(
            entry -> entry.getLong("hrbu.id"),
            Collectors.mapping(entry -> entry.getLong("bussinessfield.bussinesstype.id"),
                Collectors.toSet())));
        LOG.info("judgeEmpStrategy() existEmpHrBu2BusinessType:{}", existEmpHrBu2BusinessType);
        hrBuAndBusinessTypes.forEach((hrBu, types) -> {
            Set<Long> existTypes = existEmpHrBu2BusinessType.get(hrBu);
            // result.get returning null covers both a missing key and an explicit null, so an HR
            // BU already matched on org entries is never overwritten. Unmatched ones are
            // intersected with their full requested type set.
            if (result.get(hrBu) == null && !CollectionUtils.isEmpty(existTypes)) {
                Sets.SetView<Long> intersection = Sets.intersection(existTypes, types);
                if (!CollectionUtils.isEmpty(intersection)) {
                    result.put(hrBu, intersection);
                }
            }
        });
    }

    /**
     * Returns enabled rows (enable = "1") whose HR BU is in the first set and whose type is in the
     * second. The two in-filters are independent, so cross pairs can come back, and callers filter
     * those out.
     */
    private static DynamicObject[] queryStrategyEntry(String entityName, Set<Long> hrBu, Set<Long> businessTypes) {
        HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(entityName);
        return strategyEntryHelper.queryOriginalArray(
            "hrbu.id,bussinessfield.bussinesstype.id",
            new QFilter[] {new QFilter("enable", "=", "1"),
                new QFilter("hrbu", "in", hrBu),
                new QFilter("bussinessfield.bussinesstype.id", "in", businessTypes)});
    }

    /**
     * 功能描述：根据组织修改的信息，批量刷新组织管理策略、人员管理策略<br>
     *
     * @param params 一个map是一个组织保存的信息<br>
     *               id:组织team主键<br>
     *               parentChange:当前组织的父组织是否改变<br>
     *               parentId:对于parentChange为true，则parentId为新的父组织<br>
     *               orgTypeChange:当前组织的组织类型是否改变<br>
     *               oldOrgTypeId:老版本的行政组织类型<br>
     *               orgTypeId:新版本的行政组织类型<br>
     * @return 执行结果信息
     */
    public static HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> params) {
        // The result starts as success; each failure path below sets success to false and replaces
        // the message.
        HRMServiceResult result = getResult();
        // Empty input is reported as success with an explanatory message, and nothing is loaded.
        if (CollectionUtils.isEmpty(params)) {
            result.setMessage("StrategyApiServiceHelper.batchModifyStrategyByOrg() params is empty.");
            LOG.info(result.getMessage());
            return result;
        }
        LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg(),params:{}", params);
        List<ModifyStrategyModel> models = Lists.newArrayListWithExpectedSize(params.size());
        Set<Long> currentOrgTeamIds = Sets.newHashSetWithExpectedSize(params.size());
        Set<Long> parentIds = Sets.newHashSetWithExpectedSize(params.size());
        // Each map becomes a model. Changed org ids and new parent ids are collected for the
        // single bulk load further down.
        params.forEach(param -> {
            ModifyStrategyModel model = new ModifyStrategyModel(param);
            models.add(model);
            currentOrgTeamIds.add(model.getId());
            if (model.isParentChange()) {
                parentIds.add(model.getParentId());
            }
        });
        // Validation stops at the first bad model, and nothing is loaded or saved when it fails.
        checkParam(models, result);
        if (!result.isSuccess()) {
            LOG.info(result.getMessage());
            return result;
        }

        // key为当前组织，value为当前组织下所有的子孙组织
        Map<Long, List<InitStrategyOrgModel>> org2Subs = getSubOrgIdIncludeGrand(currentOrgTeamIds);
        // The union of changed orgs, new parents and all descendants. It is used for one bulk load
        // of both strategy types, and supplyGroupAndCompany later uses it to skip orgs that are
        // already loaded.
        Set<Long> allOrgTeamIds = Sets.newHashSetWithExpectedSize(16);
        allOrgTeamIds.addAll(currentOrgTeamIds);
        allOrgTeamIds.addAll(parentIds);
        allOrgTeamIds.addAll(collectOrgTeamIds(org2Subs));
        LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg(),allOrgTeamIds:{}",allOrgTeamIds);
        // Holds an "org" map and an "emp" map, each keyed by org team id. doSetStrategy can add
        // group, company and parent strategies to them while the batch runs.
        Map<String, Map<Long, DynamicObject>> existsStrategies = getStrategies(allOrgTeamIds);
        Map<Long, List<DynamicObject>> bussinessfieldOrgListMap2 = Maps.newHashMapWithExpectedSize(16);
        // Row is the org team, column is the business type, and the value is the new HR BU id, or
        // 0 when the entry lost its inheritance source. isHRBuChanged fills these tables.
        Table<Long, Long, Long> empChangedHROrg = HashBasedTable.create();
        Table<Long, Long, Long> orgChangedHROrg = HashBasedTable.create();
        // These maps are shared by every model in the batch. If model B's new parent is model A
        // and A comes first in params, B reads A's recomputed strategy instead of the stored one,
        // so the order of params matters.
        Map<Long, DynamicObject> orgToBeModify = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> empToBeModify = Maps.newHashMapWithExpectedSize(16);
        try {
            // Org and employee strategies are recomputed independently, each with its own modified
            // map and HR BU table.
            models.forEach(model -> {
                doSetStrategy(orgToBeModify, org2Subs.get(model.getId()), existsStrategies.get("org"),
                    allOrgTeamIds, model,"org", orgChangedHROrg);
                doSetStrategy(empToBeModify, org2Subs.get(model.getId()), existsStrategies.get("emp"),
                    allOrgTeamIds, model, "emp", empChangedHROrg);
            });
            // Propagation to inheriting strategies runs only after every model has been applied,
            // so it starts from the complete set of direct changes.
            updateInherited(orgToBeModify, "org", orgChangedHROrg);
            updateInherited(empToBeModify, "emp", empChangedHROrg);

            //查询修改前的管理策略
            String selectProperties = "entryentity,bussinessfield,entrydefstrategy,entryhrbu,entryinheritedorg,entryeffdt";
            // The prior values are read before the save so that the log and the change messages
            // can compare the stored state with the new one.
            DynamicObject[] tempEmpStrategies = new HRBaseServiceHelper("hrcs_empstrategy")
                .query(selectProperties, new QFilter[] {new QFilter("orgteam", "in", empToBeModify.keySet())});
            DynamicObject[] tempOrgStrategies = new HRBaseServiceHelper("hrcs_orgstrategy")
                .query(selectProperties, new QFilter[] {new QFilter("orgteam", "in", orgToBeModify.keySet())});
            // Each type is saved only when something changed. The modify log and the change
            // message are then submitted through ThreadPools.executeOnce with the modified map and
            // the prior snapshot.
            if (!CollectionUtils.isEmpty(orgToBeModify.values())) {
                new HRBaseServiceHelper("hrcs_orgstrategy").save(orgToBeModify.values().toArray(new DynamicObject[0]));
                ThreadPools.executeOnce(
                    "StrategyApiServiceHelper.batchModifyStrategyByOrg.writeModifyLog.org",
                    () -> StrategyLogServiceHelper.writeModifyLog(orgToBeModify,tempOrgStrategies));
                ThreadPools.executeOnce(
                    "StrategyApiServiceHelper.batchModifyStrategyByOrg.publishMsg.org",
                    () -> StrategyChangeServiceHelper.publishMsg("org",orgToBeModify,tempOrgStrategies));
            }
            if (!CollectionUtils.isEmpty(empToBeModify.values())) {
                new HRBaseServiceHelper("hrcs_empstrategy").save(empToBeModify.values().toArray(new DynamicObject[0]));
                ThreadPools.executeOnce(
                    "StrategyApiServiceHelper.batchModifyStrategyByOrg.writeModifyLog.emp",
                    () -> StrategyLogServiceHelper.writeModifyLog(empToBeModify,tempEmpStrategies));
                ThreadPools.executeOnce(
                    "StrategyApiServiceHelper.batchModifyStrategyByOrg.publishMsg.emp",
                    () -> StrategyChangeServiceHelper.publishMsg("emp",empToBeModify,tempEmpStrategies));
            }

            LOG.info("StrategyServiceHelper--sysnSubOrgStrategy(),bussinessfieldOrgListMap2:{}",bussinessfieldOrgListMap2.size());
            // The collected HR BU changes are handed on only after both saves.
            StrategyServiceHelper.handleProjChildStrategyEntities("emp", empChangedHROrg);
            StrategyServiceHelper.handleProjChildStrategyEntities("org", orgChangedHROrg);

        } catch (Exception exception) {
            result.setSuccess(false);
            result.setMessage(exception.getMessage());
            LOG.error("StrategyApiServiceHelper.batchModifyStrategyByOrg():", exception);
        }
        return result;
    }

    /**
     * Rules per model: parentChange needs a non-null, non-zero parentId; orgTypeChange needs both
     * the new and the old type id; at least one of the two flags must be set. The first failing
     * model sets the message and returns, so later models are not checked.
     */
    private static void checkParam(List<ModifyStrategyModel> models, HRMServiceResult result) {
        for (ModifyStrategyModel model : models) {
            // The null check comes before the comparison with 0 because the comparison unboxes the
            // Long.
            if (model.isParentChange() && (model.getParentId() == null || model.getParentId() == 0)) {
                result.setSuccess(false);
                result.setMessage("batchModifyStrategyByOrg() checkParam is fail. parentChange but parentOrgTeamId is null.");
                return;
            }
            if (model.isOrgTypeChange()) {
                if (model.getOrgTypeId() == null || model.getOrgTypeId() == 0) {
                    result.setSuccess(false);
                    result.setMessage("batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but orgTypeId is null.");
                    return;
                }
                if (model.getOldOrgTypeId() == null || model.getOldOrgTypeId() == 0) {
                    result.setSuccess(false);
                    result.setMessage("batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but oldOrgTypeId is null.");
                    return;
                }
            }
            if (!(model.isParentChange() || model.isOrgTypeChange())) {
                result.setSuccess(false);
                result.setMessage("batchModifyStrategyByOrg() checkParam is fail. not parentChange and not orgTypeChange.");
                return;
            }
        }
    }

    /**
     * Steps run in a fixed order: the parent change recomputes the org from its new parent, then
     * the type change, then the descendants. The changed org itself gets change type "0", and
     * descendants get "1" through handleSubs.
     */
    private static void doSetStrategy(Map<Long, DynamicObject> toBeModify, List<InitStrategyOrgModel> childrenOrgModelList,
                                      Map<Long, DynamicObject> existsStrategies, Set<Long> allOrgTeamIds, ModifyStrategyModel param,String strategyType, Table<Long, Long, Long> changedHROrg) {
        // May be null when the org has no strategy of this type; doUpdateStrategy then only logs.
        DynamicObject currentStrategy = existsStrategies.get(param.getId());
        //判断父管理策略是否有修改，如果修改了，则父管理策略默认取父赋值的结果
        if (param.isParentChange()) {
            // getOrDefault prefers the parent's strategy already recomputed in this batch over the
            // stored one.
            DynamicObject parentStrategy = toBeModify.getOrDefault(param.getParentId(), existsStrategies.get(param.getParentId()));
            doUpdateStrategy(currentStrategy, parentStrategy,  toBeModify, strategyType, "0", changedHROrg);
        }
        if (param.isOrgTypeChange()) {
            //如果组织类型变了，则更新为新版本的继承组织
            boolean group = false;
            boolean company = false;
            //获取新的集团公司或公司组织主键
            if (ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(param.getOldOrgTypeId()) || ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(param.getOrgTypeId())) {
                group = true;
            }
            if (ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(param.getOldOrgTypeId()) || ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(param.getOrgTypeId())) {
                company = true;
            }

            // Either id is 0 when its flag is off or the lookup found nothing.
            Pair<Long, Long> newGroupAndCompany = getNewGroupAndCompany(param, group, company);
            Long newGroupId = newGroupAndCompany.getLeft();
            Long newCompanyId = newGroupAndCompany.getRight();
            //补充新的集团公司、公司的管理策略
            supplyGroupAndCompany(existsStrategies, allOrgTeamIds, newGroupId, newCompanyId, strategyType);
            LOG.info("StrategyApiServiceHelper-after supplyGroupAndCompany ,existsStrategies:{}",existsStrategies.keySet());
            //如果只是组织类型变了，则更新时，增加父赋值点的更新
            if (!param.isParentChange() && (group || company)) {
                //如果只是组织类型变了，则以父管理策略作为父赋值默认取值
                Long parentId = currentStrategy.getLong("orgteam.parent.id");
                LOG.info("StrategyApiServiceHelper-parentId:{}",parentId);
                addOrgToExistsStrategies(existsStrategies, strategyType, Sets.newHashSet(parentId));
                DynamicObject parentStrategy = toBeModify.getOrDefault(parentId, existsStrategies.get(parentId));
                doUpdateStrategy(currentStrategy, parentStrategy,  toBeModify, strategyType, "0", changedHROrg);
                handleSubs(existsStrategies, childrenOrgModelList, toBeModify, strategyType, changedHROrg);
            }
        }
        //如果父组织变了，所有子孙组织都要更新管理策略
        if (param.isParentChange()) {
            LOG.info("StrategyApiServiceHelper-doSetStrategy(),toBeModify:{},childrenOrgModelList:{},strategyType:{}",toBeModify.keySet(),childrenOrgModelList,strategyType);
            handleSubs(existsStrategies, childrenOrgModelList, toBeModify, strategyType, changedHROrg);
        }
    }

    /**
     * 从被修改的管理策略出发，逐层更新以其为继承组织的管理策略
     */
    private static void updateInherited(Map<Long, DynamicObject> toBeModify, String businessObjectType, Table<Long, Long, Long> changedHROrg) {
        Set<Long> handledIds = Sets.newHashSetWithExpectedSize(16);
        handledIds.addAll(toBeModify.keySet());
        // handledIds starts with every already-modified org so that propagation never recomputes
        // those strategies a second time.
        doGetAndSetInherited(toBeModify.keySet(), toBeModify, handledIds, businessObjectType, 0, changedHROrg);
    }

    /**
     * Each round finds strategies whose entries inherit from the current id set, drops those
     * already handled, recomputes the rest and recurses with them. For example, A is modified, B's
     * entries inherit from A and C's from B: round one updates B, round two updates C. It stops on
     * an empty set, when no rows are found, when every row is already handled, or at MAX_TIMES.
     */
    private static void doGetAndSetInherited(Set<Long> inhIds, Map<Long, DynamicObject> toBeModify,
                                             Set<Long> handledIds, String businessObjectType, int time, Table<Long, Long, Long> changedHROrg) {
        if (CollectionUtils.isEmpty(inhIds)) {
            LOG.info("doGetAndSetInherited() time:{}",time);
            return;
        }
        if (time >= MAX_TIMES) {
            //谨防死循环
            LOG.error("doGetAndSetInherited() time greater than ten.");
            return;
        }
        time++;
        HRBaseServiceHelper serviceHelper;
        if ("org".equals(businessObjectType)) {
            serviceHelper = new HRBaseServiceHelper("hrcs_orgstrategy");
        } else {
            serviceHelper = new HRBaseServiceHelper("hrcs_empstrategy");
        }
        //找到分录继承组织在inhIds中的所有管理策略
        QFilter entryInhFilter = new QFilter("entryentity.entryinheritedorg", "in", inhIds);
        // Full objects are loaded, not selected fields, because they are changed and saved later.
        DynamicObject[] inhStrategies = serviceHelper.loadDynamicObjectArray(new QFilter[] {entryInhFilter});
        if (!ObjectUtils.isEmpty(inhStrategies)) {
            LOG.info("updateInherited() inhStrategies size:{}",inhStrategies.length);
            Map<Long, DynamicObject> orgTeam2Strategies = Arrays.stream(inhStrategies)
                .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (first, second) -> first));
            // keySet is a view of orgTeam2Strategies, so removeAll also drops the handled
            // strategies from the map; the loop and the recursion then see only new ones.
            Set<Long> inhOrgTeamIds = orgTeam2Strategies.keySet();
            //排除已经处理过的组织策略/人员策略
            inhOrgTeamIds.removeAll(handledIds);
            if (CollectionUtils.isEmpty(inhOrgTeamIds)) {
                LOG.info("doGetAndSetInherited() inhOrgTeamIds removeAll is null.");
                return;
            }
            // Ids are marked before recursing so that a cycle such as A→B→A ends instead of
            // repeating.
            handledIds.addAll(inhOrgTeamIds);
            for (Map.Entry<Long, DynamicObject> entry : orgTeam2Strategies.entrySet()) {
                // This calls the three-argument overload, which reads the inherited strategy from
                // toBeModify.
                doUpdateStrategy(entry.getValue(), toBeModify, changedHROrg);
            }
            doGetAndSetInherited(orgTeam2Strategies.keySet(), toBeModify, handledIds, businessObjectType, time, changedHROrg);
        }
    }


    /**
     * The list is ordered by level, so each child is recomputed after its parent. For example,
     * with A changed, B (parent A) and C (parent B), B is computed from A and then C from B's new
     * values. A child reads its parent only from toBeModify; if the parent is absent there,
     * doUpdateStrategy receives a null parent.
     */
    private static void handleSubs(Map<Long, DynamicObject> existsStrategies, List<InitStrategyOrgModel> subOrgIdIncludeGrand,
                                   Map<Long, DynamicObject> toBeModify, String strategyType, Table<Long, Long, Long> changedHROrg) {
        if (CollectionUtils.isEmpty(subOrgIdIncludeGrand)) {
            return;
        }
        // forEachOrdered keeps the level order on which the parent lookup depends.
        subOrgIdIncludeGrand.stream().forEachOrdered(sub -> {
            DynamicObject currentStrategy = existsStrategies.get(sub.getId());
            doUpdateStrategy(currentStrategy, toBeModify.get(sub.getParentId()), toBeModify, strategyType, "1", changedHROrg);
        });
    }

    /**
     * Recomputes the header and the entries of one strategy from a parent and stores it in
     * toBeModify. Default type "0" or blank inherits from the parent, "1" from the group found
     * above the parent org, "2" from the company, and "5" from the header's inherited org as found
     * in toBeModify.
     */
    private static void doUpdateStrategy(
        DynamicObject currentStrategy, DynamicObject parentStrategy, Map<Long, DynamicObject> toBeModify,
        String strategyType, String changeType, Table<Long, Long, Long> changedHROrg) {
        // A null current strategy leaves everything unchanged.
        if (Objects.isNull(currentStrategy)) {
            LOG.error("doUpdateStrategy() currentStrategy is null");
            return;
        }
        // Without a parent, only the admin root org has its effective date and change type
        // refreshed and is queued. Any other org is left untouched and is not queued.
        if (Objects.isNull(parentStrategy)) {
            LOG.error("doUpdateStrategy() currentStrategyOrg:{} parentStrategy is null.",
                currentStrategy.getLong("orgteam.id"));
            //根组织没有父管理策略时，仅更新生效日期和变更类型
            if (OrgServiceUtil.getAdminRootOrgId() == currentStrategy.getLong("orgteam.id")) {
                currentStrategy.set("effdt", new Date());
                currentStrategy.set("changetype", changeType);
                toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
            }
            return;
        }
        LOG.info("StrategyApiServiceHelper--doUpdateStrategy(),currentStrategy:{},parentStrategy:{},strategyType:{}",
            currentStrategy.getLong("id"),parentStrategy.getLong("id"),strategyType);
        //根据默认策略类型确定继承的管理策略
        DynamicObject inhStrategy = null;
        String defStrategyType = currentStrategy.getString("defstrategytype.strategytype");
        // A blank default type is treated the same as "0".
        if ("0".equals(defStrategyType) || StringUtils.isBlank(defStrategyType)) {
            inhStrategy = parentStrategy;
            setCurrentStrategy(currentStrategy, inhStrategy, changeType);
        } else if ("1".equals(defStrategyType)) {
            // The group is looked up from the parent's org team, not from the current org.
            Long parentOrgId = (Long)((DynamicObject)parentStrategy.get("orgteam")).getPkValue();
            DynamicObject groupOrgDy = StrategyServiceHelper.getCompanyByAdminOrgId(parentOrgId, true);
            if (groupOrgDy == null) {
                setCurrentStrategy(currentStrategy, null, changeType);
            } else if (groupOrgDy.getLong("id") == parentOrgId) {
                inhStrategy = parentStrategy;
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            } else {
                inhStrategy = getParentStrategy(strategyType, groupOrgDy.getLong("id"));
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            }
        } else if ("2".equals(defStrategyType)) {
            Long parentOrgId = (Long)((DynamicObject)parentStrategy.get("orgteam")).getPkValue();
            DynamicObject companyOrgDy = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(parentOrgId, true);
            if (companyOrgDy == null) {
                setCurrentStrategy(currentStrategy, null, changeType);
            } else if (companyOrgDy.getLong("id") == parentOrgId) {
                inhStrategy = parentStrategy;
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            } else {
                inhStrategy = getParentStrategy(strategyType, companyOrgDy.getLong("id"));
                setCurrentStrategy(currentStrategy, inhStrategy, changeType);
            }
        }else if ("5".equals(defStrategyType)) {
            // The "5" branch does not call setCurrentStrategy; inhStrategy is null when the
            // header's inherited org was not modified in this batch.
            inhStrategy = toBeModify.get(currentStrategy.getLong("inheritedorg.id"));
        }else{
            // Other codes pass null. For "3" and "4", setCurrentStrategy then only stamps the date
            // and the change type.
            setCurrentStrategy(currentStrategy, inhStrategy, changeType);
        }

        //按分录的策略类型更新各业务类型的继承信息
        DynamicObjectCollection currentEntries = currentStrategy.getDynamicObjectCollection("entryentity");
        // Each entry resolves its own source by its own type. "1" and "2" reuse the header's
        // source when the header has the same type, and otherwise look up the group or company
        // from the parent org. "0" uses the parent, and every other type reuses the header's
        // source.
        for (DynamicObject entry : currentEntries) {
            String entryStrategyType = entry.getString("entrydefstrategy.strategytype");
            DynamicObject inhStrategyTemp = null;
            if ("1".equals(entryStrategyType)) {
                // Reusing the header's result avoids a second group or company lookup.
                if (entryStrategyType.equals(defStrategyType)) {
                    inhStrategyTemp = inhStrategy;
                } else {
                    //获取主策略的集团公司策略
                    Long parentOrgId = (Long)((DynamicObject)parentStrategy.get("orgteam")).getPkValue();
                    DynamicObject groupOrg = StrategyServiceHelper.getCompanyByAdminOrgId(parentOrgId, true);
                    if (groupOrg != null) {
                        inhStrategyTemp = getParentStrategy(strategyType, ((Long)groupOrg.getPkValue()));
                    }
                }
            } else if ("2".equals(entryStrategyType)) {
                if (entryStrategyType.equals(defStrategyType)) {
                    inhStrategyTemp = inhStrategy;
                } else {
                    //获取主策略的公司组织
                    Long parentOrgId = (Long)((DynamicObject)parentStrategy.get("orgteam")).getPkValue();
                    DynamicObject companyOrg = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(parentOrgId, true);
                    if (companyOrg != null) {
                        inhStrategyTemp = getParentStrategy(strategyType, ((Long)companyOrg.getPkValue()));
                    }
                }
            } else if ("0".equals(entryStrategyType)) {
                inhStrategyTemp = parentStrategy;
            } else {
                inhStrategyTemp = inhStrategy;
            }
            // No source clears the entry's inheritance fields (for types other than 3, 4 and 5)
            // and records HR BU 0.
            if (inhStrategyTemp == null) {
                setCurrentStrategyEntry(entry, null, changeType, changedHROrg);
            } else {
                // The source entry is matched by business field id; if the source has no such
                // entry, null is passed, with the same effect as having no source.
                setCurrentStrategyEntry(entry, getEntryMap(inhStrategyTemp).get(entry.getLong("bussinessfield.id")), changeType, changedHROrg);
            }
        }
        // Mainly applies to code "5", whose branch never sets the change type; a non-empty stored
        // change type is kept.
        if (HRStringUtils.isEmpty(currentStrategy.getString("changetype"))) {
            currentStrategy.set("changetype", changeType);
        }
        //放入待修改集合，供子组织取父管理策略
        toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
    }

    /**
     * 按策略类型获取组织的管理策略
     * @param strategyType
     * @param pkValue
     * @return
     */
    private static DynamicObject getParentStrategy(String strategyType, Long pkValue) {
        // "org" loads the org strategy; any other value loads the employee strategy.
        return "org".equals(strategyType)
            ? StrategyServiceHelper.getOrgStrategyByOrg(pkValue) : StrategyServiceHelper.getEmpStrategyByOrg(pkValue);
    }

    /**
     * 更新继承组织
     * @param currentStrategy
     * @param toBeModify
     */
    private static void doUpdateStrategy(DynamicObject currentStrategy, Map<Long, DynamicObject> toBeModify, Table<Long, Long, Long> changedHROrg) {
        // The header's inherited org must have been modified in this batch; otherwise the strategy
        // is left unchanged and not queued.
        DynamicObject inhStrategy = toBeModify.get(currentStrategy.getLong("inheritedorg.id"));
        if (Objects.isNull(inhStrategy)) {
            LOG.error("doUpdateStrategy2Inh() inhStrategy is null.");
            return;
        }

        //针对继承组织所有分录行的策略，进行更新为1赋值
        boolean flag = false;
        // The date and change type "1" are set before the entries are checked, so the object
        // changes in memory even when no entry matches, but it is queued only when one does.
        currentStrategy.set("effdt", new Date());
        currentStrategy.set("changetype", "1");
        DynamicObjectCollection currentEntries = currentStrategy.getDynamicObjectCollection("entryentity");
        //筛选和继承主策略一致的分录行业务类型策略，作为更新数据
        Map<Long, DynamicObject> parentEntries = getEntryMap(inhStrategy);
        for (DynamicObject entry : currentEntries) {
            String entryStrategyType = entry.getString("entrydefstrategy.strategytype");
            // Only "5" entries whose own inherited org equals the source strategy's org are
            // refreshed; "5" entries that point at another org are skipped.
            if (!"5".equals(entryStrategyType)) {
                continue;
            }
            //判断分录行的继承组织id和继承策略的组织ID保持一致
            long entryOrg = entry.getLong("entryinheritedorg.id");
            if ("5".equals(entryStrategyType) && entryOrg != inhStrategy.getLong("orgteam.id")) {
                continue;
            }
            // The entry is matched by business field. A missing source entry reaches
            // setCurrentStrategyEntry as null, which only stamps the date and the change type.
            DynamicObject parentEntry = parentEntries.get(entry.getLong("bussinessfield.id"));
            setCurrentStrategyEntry(entry, parentEntry, "1", changedHROrg);
            // This replaces the source org just copied, so the entry's source org ends up being
            // its inherited org.
            entry.set("entrysourceorg", entry.getDynamicObject("entryinheritedorg"));
            flag = true;
        }
        if(flag){
            toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
        }
    }

    /**
     * The date and change type are set in every case. For types other than 3, 4 and 5 (blank
     * included), the source org, the inherited org (the source's org team) and the HR BU are
     * copied; a null source clears all three.
     */
    private static void setCurrentStrategy(DynamicObject currentStrategy, DynamicObject inhStrategy, String changeType) {
        currentStrategy.set("effdt", new Date());
        currentStrategy.set("changetype", changeType);
        String strategyType = currentStrategy.getString("defstrategytype.strategytype");
        if (!("3".equals(strategyType) || "5".equals(strategyType)
            || "4".equals(strategyType))) {
            currentStrategy.set("sourceorg", inhStrategy == null ? null : inhStrategy.get("sourceorg"));
            currentStrategy.set("inheritedorg", inhStrategy == null ? null : inhStrategy.get("orgteam"));
            currentStrategy.set("hrbu", inhStrategy == null ? null : inhStrategy.get("hrbu"));
        }
    }

    private static void setCurrentStrategyEntry(DynamicObject entry, DynamicObject inhEntry, String changeType, Table<Long, Long, Long> changedHROrg) {
        // A missing source is only logged; the entry is still stamped and, for inheriting types,
        // cleared.
        if (null == inhEntry) {
            LOG.warn("StrategyApiServiceHelper--setCurrentStrategyEntry()--inhEntry is null,strategyId:{},changeType:{}",
                entry.getLong("id"), changeType);
        }
        entry.set("entryeffdt", new Date());
        entry.set("entrychangetype", changeType);
        String strategyType = entry.getString("entrydefstrategy.strategytype");
        if (!("3".equals(strategyType) || "4".equals(strategyType)
            || "5".equals(strategyType))) {
            entry.set("entryinheritedorg", inhEntry == null ? null : inhEntry.get("entryorgteam"));
            entry.set("entrysourceorg", inhEntry == null ? null : inhEntry.get("entrysourceorg"));
            // Must run before entryhrbu is overwritten, because it compares the entry's old HR BU
            // with the source's.
            isHRBuChanged(entry, inhEntry, changedHROrg);
            entry.set("entryhrbu", inhEntry == null ? null : inhEntry.get("entryhrbu"));
        }
        //继承组织类型且继承分录的组织即分录的继承组织时，同步来源组织和HR BU
        if ("5".equals(strategyType) && inhEntry != null && (inhEntry.getLong("entryorgteam.id")) == entry.getLong("entryinheritedorg.id")) {
            entry.set("entrysourceorg", inhEntry.get("entrysourceorg"));
            isHRBuChanged(entry, inhEntry, changedHROrg);
            entry.set("entryhrbu", inhEntry.get("entryhrbu"));
        }
    }

    /**
     * Records (org team, business type) → new HR BU when it differs, or 0 when there is no source.
     * An unchanged HR BU records nothing, and a later put for the same cell overwrites an earlier
     * one. Example: entry HR BU 11 and source HR BU 12 give cell value 12.
     */
    private static void isHRBuChanged(DynamicObject entry, DynamicObject inhEntry, Table<Long, Long, Long> changedHROrg) {
        if(inhEntry==null){
            changedHROrg.put(entry.getLong("entryorgteam.id"), entry.getLong("bussinessfield.bussinesstype.id"), 0L);
        }else if ((entry.getLong("entryhrbu.id")) != inhEntry.getLong("entryhrbu.id")) {
            changedHROrg.put(entry.getLong("entryorgteam.id"), entry.getLong("bussinessfield.bussinesstype.id"), inhEntry.getLong("entryhrbu.id"));
        }
    }

    /**
     * Ids of 0 (not found) and ids already in allOrgTeamIds are skipped, since getStrategies has
     * already loaded the latter.
     */
    private static void supplyGroupAndCompany(
            Map<Long, DynamicObject> existsStrategies, Set<Long> allOrgTeamIds, long newGroupId, long newCompanyId, String strategyType) {
        Set<Long> groupAndComId = Sets.newHashSetWithExpectedSize(2);
        if (newGroupId != 0 && !allOrgTeamIds.contains(newGroupId)) {
            groupAndComId.add(newGroupId);
        }
        if (newCompanyId != 0 && !allOrgTeamIds.contains(newCompanyId)) {
            groupAndComId.add(newCompanyId);
        }
        addOrgToExistsStrategies(existsStrategies, strategyType, groupAndComId);
    }

    /**
     * An empty set loads nothing. putAll replaces any existing entry for the same org team with
     * the freshly loaded object, and two loaded strategies for one org team make toMap throw
     * IllegalStateException.
     */
    private static void addOrgToExistsStrategies(Map<Long, DynamicObject> existsStrategies, String strategyType, Set<Long> orgIds) {
        if (!CollectionUtils.isEmpty(orgIds)) {
            DynamicObject[] strategies;
            if ("org".equals(strategyType)) {
                strategies = StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(orgIds);
            } else {
                strategies = StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(orgIds);
            }
            existsStrategies.putAll(Arrays.stream(strategies)
                .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity())));
        }
    }

    /**
     * Keyed by business field id; two entries with the same business field make toMap throw
     * IllegalStateException.
     */
    private static Map<Long, DynamicObject> getEntryMap(DynamicObject strategy) {
        DynamicObjectCollection entries = strategy.getDynamicObjectCollection("entryentity");
        return entries.stream()
            .collect(Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity()));
    }

    /**
     * 获取组织下所有子孙的组织(最新版本)
     *
     * @param orgId
     * @return
     */
    private static Map<Long, List<InitStrategyOrgModel>> getSubOrgIdIncludeGrand(Set<Long> orgId) {
        // First query: the current-version structure rows of the given orgs in the admin-org
        // structure project, used to get their long numbers. The same version and project filter
        // is reused for the descendant query.
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgId);
        //最新版本
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        currentVersionFilter.and("structproject", "=",
            ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        DynamicObject[] orgStructs = HRBaseDaoFactory.getInstance("haos_adminorgstruct").query(
            "adminorg.id,structlongnumber",
            new QFilter[] {orgIdFilter, currentVersionFilter});
        // No structure rows means an empty map; org2Subs.get then returns null, and handleSubs
        // returns early for those orgs.
        if (ObjectUtils.isEmpty(orgStructs)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        QFilter longNumberFilter = null;
        // For long number "01!02", the pattern "01!02!%" matches descendants at any depth but not
        // the org itself.
        for (DynamicObject orgStruct : orgStructs) {
            String longNumber = orgStruct.getString("structlongnumber");
            QFilter tempFilter =
                new QFilter("structlongnumber", "like", longNumber + "!" + "%");
            if (longNumberFilter == null) {
                longNumberFilter = tempFilter;
            } else {
                longNumberFilter.or(tempFilter);
            }
        }
        QFilter[] filters = new QFilter[] {longNumberFilter, currentVersionFilter};
        String select = "adminorg.id,adminorg,parentorg,structlongnumber";
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
            .queryColl(select, filters, null);
        Map<Long, List<InitStrategyOrgModel>> result = getAdminOrg(orgStructs, dyColl, "adminorg", "parentorg");
        LOG.info("getSubOrgIdIncludeGrand() result:{}",result);
        return result;
    }

    /**
     * 求获取当前组织下所有的子孙组织
     *
     * @param orgStructs 结构数据
     * @param dyColl 需要判断的组织结构
     * @param orgTeamkey 组织Team的字段标识
     * @param parentKey 父组织标识
     * @return {@link Map < Long, List< InitStrategyOrgModel> >}
     */
    public static Map<Long, List<InitStrategyOrgModel>> getAdminOrg(DynamicObject[] orgStructs, DynamicObjectCollection dyColl, String orgTeamkey, String parentKey) {
        // If an org appears in several structure rows, the first long number is kept.
        Map<Long, String> orgId2LongNumber =
            Arrays.stream(orgStructs).collect(Collectors.toMap(dy -> dy.getLong(orgTeamkey + ".id"), dy -> dy.getString("structlongnumber"), (f, s) -> f));
        Map<Long, List<InitStrategyOrgModel>> result = Maps.newHashMapWithExpectedSize(dyColl.size());
        // For each root, collects candidates whose long number contains the root's long number,
        // excluding the root itself, and orders them by the model's level. A candidate that sits
        // under several roots in one batch appears in each of their lists.
        orgId2LongNumber.forEach((orgId, longNumber) -> {
            List<InitStrategyOrgModel> subs = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject object : dyColl) {
                if (orgId.equals(object.getLong(orgTeamkey))) {
                    continue;
                }
                // contains matches anywhere in the string, not only as a prefix. For example, root
                // "01!02" includes candidate "01!02!05".
                if (object.getString("structlongnumber").contains(longNumber)) {
                    InitStrategyOrgModel model =
                        new InitStrategyOrgModel(object.getLong(orgTeamkey), object.getString("structlongnumber"), object.getLong(parentKey));
                    subs.add(model);
                }
            }
            //根据层级进行排序
            result.put(orgId, subs.stream().sorted(Comparator.comparing(InitStrategyOrgModel::getLevel)).collect(Collectors.toList()));
        });
        return result;
    }

    /**
     * Flattens the descendants of all roots into one set, so a descendant shared by two roots
     * appears once.
     */
    private static Set<Long> collectOrgTeamIds(Map<Long, List<InitStrategyOrgModel>> org2Subs) {
        return org2Subs.values().stream().flatMap(Collection::stream).map(InitStrategyOrgModel::getId)
            .collect(Collectors.toSet());
    }

    /**
     * Returns both "org" and "emp" keys, even when a load finds nothing. When one org team has
     * duplicate strategies, the first is kept.
     */
    private static Map<String, Map<Long, DynamicObject>> getStrategies(Set<Long> allOrgTeamIds) {
        Map<String, Map<Long, DynamicObject>> business2Strategies = Maps.newHashMapWithExpectedSize(2);
        DynamicObject[] orgStrategies = StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(allOrgTeamIds);
        business2Strategies.put("org",
            Arrays.stream(orgStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (a, b) -> a)));
        DynamicObject[] empStrategies = StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(allOrgTeamIds);
        business2Strategies.put("emp",
            Arrays.stream(empStrategies).collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(), (a, b) -> a)));
        return business2Strategies;
    }

    /**
     * If the new type is group, the org itself is the new group. Otherwise the flag means it was a
     * group before, and the group above it is looked up from the org. Company follows the same
     * rule, and either id stays 0 when the lookup finds nothing.
     */
    private static Pair<Long, Long> getNewGroupAndCompany(ModifyStrategyModel param, boolean group, boolean company) {
        long newGroupId = 0L;
        long newCompanyId = 0L;
        if (group) {
            if (ManageStrategyConstants.ID_ORGTYPE_GROUP.equals(param.getOrgTypeId())) {
                newGroupId = param.getId();
            } else {
                DynamicObject newGroup = StrategyServiceHelper.getCompanyByAdminOrgId(param.getId(), true);
                if (Objects.isNull(newGroup)) {
                    LOG.warn("StrategyApiServiceHelper.getNewGroupAndCompany() get new group is null,ModifyStrategyModel:{}",param);
                } else {
                    newGroupId = newGroup.getLong("id");
                }
            }
        }
        if (company) {
            if (ManageStrategyConstants.ID_ORGTYPE_COMPANY.equals(param.getOrgTypeId())) {
                newCompanyId = param.getId();
            } else {
                DynamicObject newCompany = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(param.getId(), true);
                if (Objects.isNull(newCompany)) {
                    LOG.warn("StrategyApiServiceHelper.getNewGroupAndCompany() get new company is null,ModifyStrategyModel:{}",param);
                } else {
                    newCompanyId = newCompany.getLong("id");
                }
            }
        }
        return Pair.of(newGroupId, newCompanyId);
    }

    /**
     * Builds a fresh success result with message "success" and an empty return code; callers
     * switch it to failure as needed.
     */
    public static HRMServiceResult getResult() {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(true);
        result.setMessage("success");
        result.setReturnCode("");
        return result;
    }
}
