/*
 * Builds and saves the change log for a modified role assignment. It reads the after-state from
 * the log object's afteropdata JSON and takes the before-state nested inside it. Base fields that
 * differ become baseinfoentry rows. When either side carries custom data, it also turns the
 * org/dimension ranges, entity data rules, business data rules and field permissions of both
 * states into log models. Each before/after pair goes to an inherited setter that fills the
 * matching range entry. Everything is written onto the one DynamicObject passed in and saved once
 * at the end; any exception is only logged. The overridden getDimGroupMap renders dimension groups
 * as readable text.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogHandler;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermLogConst;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;
import kd.hr.hrcs.common.model.perminit.OrgRangeBean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RoleAssignModifyLogHandler extends RoleAssignLogHandler implements HRPermLogConst {
    private static final Log LOGGER = LogFactory.getLog(RoleAssignModifyLogHandler.class);

    /**
     * 角色授权修改日志：比较修改前后的基础信息和数据范围并保存日志
     */
    @Override
    public void doHandler(DynamicObject dyn) {
        // Every step sits inside this try, so a failed deserialization, lookup or save is logged
        // and swallowed. saveOne is the last call on each path, so a failure part-way leaves the
        // log unsaved.
        try {
            String afterOpData = dyn.getString("afteropdata");
            // The after-state carries the before-state as a nested object, so a payload without it
            // fails at the first use below and lands in the catch.
            UserRoleAssignParam afterRoleAssignInfo =
                SerializationUtils.fromJsonString(afterOpData, UserRoleAssignParam.class);
            UserRoleAssignParam userRoleAssignParamBefore = afterRoleAssignInfo.getUserRoleAssignParamBefore();
            DynamicObject roleAssignRelate =
                RoleAssignLogBussinessHelper.getRoleAssignRelate(afterRoleAssignInfo.getRelateId());
            // After-values keyed by RoleAssignFieldEnum, built from the deserialized state, the
            // relate record fetched by relate id, and the log object itself.
            HashMap<Object, Object> objectObjectHashMap =
                RoleAssignLogBussinessHelper.getFieldMap(afterRoleAssignInfo, roleAssignRelate, dyn);
            DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");
            HashMap<Object, Object> beforeFieldMap = this.getBaseDataFieldMap(userRoleAssignParamBefore, dyn);
            // An entry is created for every logged field, but it is added only when the before and
            // after values differ. If only the role name changed, exactly one row is added. The
            // comparison calls equals on the before value, so each field needs a non-null entry in
            // beforeFieldMap; otherwise the exception ends in the catch and nothing is saved.
            for (RoleAssignFieldEnum field : LOG_FIELD_ARR) {
                DynamicObject baseinfoentry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                baseinfoentry.set("baseinfo_changefield", field.getDescription());
                if (!beforeFieldMap.get(field).equals(objectObjectHashMap.get(field))) {
                    baseinfoentry.set("baseinfo_beforedata", beforeFieldMap.get(field));
                    baseinfoentry.set("baseinfo_afterdata", objectObjectHashMap.get(field));
                    baseinfoentry.set("baseinfo_description", RoleLogBaseService.getInstance().getModifyStr());
                    baseInfoEntry.add(baseinfoentry);
                }
            }
            // The description is filled from the after-state's name and role name, so it reflects
            // the values after the change.
            dyn.set("description", String.format(
                ResManager.loadKDString("修改“%1$s”的“%2$s”角色", "RoleAssignAddLogHandler_3", "hrmp-hrcs-business"),
                objectObjectHashMap.get(RoleAssignFieldEnum.name), objectObjectHashMap.get(RoleAssignFieldEnum.rolename)));
            // When neither side uses custom data, only the base-info differences are logged. The
            // range sections are skipped and the log is saved here with one influenced user.
            if (!afterRoleAssignInfo.isCustomData() && !userRoleAssignParamBefore.isCustomData()) {
                dyn.set("influusernumber", 1);
                dyn.set("hashandle", true);
                PERM_LOG_HELPER.saveOne(dyn);
                return;
            }
            // 组织、维度、业务对象数据范围
            this.dealModifyOrgAndDimData(afterRoleAssignInfo, userRoleAssignParamBefore, dyn);
            // 实体数据规则和业务数据规则
            this.dealModifyDataRuleAndBdDataRule(dyn, afterRoleAssignInfo, userRoleAssignParamBefore);
            // 字段权限
            this.handleFieldPerm(dyn,afterRoleAssignInfo, userRoleAssignParamBefore);
            // Reached only after all three range sections have filled their entries on dyn. The
            // flags match the early-return path.
            dyn.set("hashandle", true);
            dyn.set("influusernumber", 1);
            PERM_LOG_HELPER.saveOne(dyn);
        } catch (Exception ex) {
            // The class name is the log message. The exception is not rethrown, so the caller
            // cannot tell that the log was not written.
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAssignModifyLogHandler", ex);
        }
    }

    /**
     * Converts the field permissions of both states and passes them to the inherited setter,
     * before-list first and after-list second.
     */
    private void handleFieldPerm(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, UserRoleAssignParam userRoleAssignParamBefore) {
        List<EntityFieldPermParam> fieldPermParams = afterRoleAssignInfo.getDataRangeParam().getFieldPermParams();
        List<EntityFieldPermParam> beforeFieldPermParams = userRoleAssignParamBefore.getDataRangeParam().getFieldPermParams();
        List<FieldPermLogModel> fieldPermLogModelList = entityFieldPermParam2FieldPermLogModel(fieldPermParams);
        List<FieldPermLogModel> beforeFieldPermLogModelList =
            entityFieldPermParam2FieldPermLogModel(beforeFieldPermParams);
        setRangeFieldEntry(dyn, beforeFieldPermLogModelList, fieldPermLogModelList);
    }

    /**
     * Maps each field permission to a log model in input order. An empty input gives an empty
     * list; a null input throws.
     */
    private List<FieldPermLogModel> entityFieldPermParam2FieldPermLogModel(List<EntityFieldPermParam> fieldPermParams) {
        ArrayList<FieldPermLogModel> objects = Lists.newArrayListWithCapacity(16);
        for (EntityFieldPermParam fieldPermParam : fieldPermParams) {
            FieldPermLogModel fieldPermLogModel = new FieldPermLogModel();
            fieldPermLogModel.setAppId(fieldPermParam.getAppId());
            fieldPermLogModel.setEntityNum(fieldPermParam.getEntityNumber());
            fieldPermLogModel.setFieldNumber(fieldPermParam.getPropKey());
            fieldPermLogModel.setFieldName(fieldPermParam.getFieldName());
            // The edit and view flags store the negation of canWrite and canRead. A field that can
            // be read but not written ends up with view=false and edit=true.
            fieldPermLogModel.setEdit(!fieldPermParam.isCanWrite());
            fieldPermLogModel.setView(!fieldPermParam.isCanRead());
            objects.add(fieldPermLogModel);
        }
        return objects;
    }

    /**
     * Converts the business-unit permission data of both states once and feeds the same lists to
     * two steps. handleOrgRange runs first, then setRangeDataEntry fills rangebizentry; both take
     * the before-list first.
     */
    protected void dealModifyOrgAndDimData(UserRoleAssignParam afterRoleAssignInfo, UserRoleAssignParam userRoleAssignParamBefore, DynamicObject dyn) {
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangebizentry");
        Map<Long, UserBucaPermDataParam> bucaPermData = afterRoleAssignInfo.getDataRangeParam().getBucaPermData();
        Map<Long, UserBucaPermDataParam> beforeBuPermData =
            userRoleAssignParamBefore.getDataRangeParam().getBucaPermData();
        List<DataRangeLogModel> dataRangeLogModelList = userBucaPermDataParam2DataRangeLogModel(bucaPermData);
        List<DataRangeLogModel> beforeDataRangeLogModelList =
            userBucaPermDataParam2DataRangeLogModel(beforeBuPermData);
        this.handleOrgRange(dyn, beforeDataRangeLogModelList, dataRangeLogModelList);
        setRangeDataEntry(rangeDataEntry, beforeDataRangeLogModelList, dataRangeLogModelList);
    }

    /**
     * Only the map values are used; the bucaId keys are ignored. Result order follows the map's
     * value iteration. A new model is added to the list first and filled afterwards, which works
     * because the list holds the same reference.
     */
    private List<DataRangeLogModel> userBucaPermDataParam2DataRangeLogModel(
        Map<Long, UserBucaPermDataParam> bucaPermData) {
        Collection<UserBucaPermDataParam> userBucaPermDataParams = bucaPermData.values();
        ArrayList<DataRangeLogModel> objects = Lists.newArrayListWithCapacity(16);
        for (UserBucaPermDataParam userBucaPermDataParam : userBucaPermDataParams) {
            DataRangeLogModel dataRangeLogModel = new DataRangeLogModel();
            objects.add(dataRangeLogModel);
            Long bucaId = userBucaPermDataParam.getBucaId();
            dataRangeLogModel.setBuCaFuncId(bucaId);
            Map<Long, Boolean> orgInfos = userBucaPermDataParam.getOrgInfos();
            // Org names are loaded with one bos_org query per business-unit entry, so the query
            // count grows with the number of entries.
            HRBaseServiceHelper orgHelp = new HRBaseServiceHelper("bos_org");
            DynamicObject[] orgs = orgHelp.query(new QFilter[] {new QFilter("id", "in", orgInfos.keySet())});
            // Grouping by id gives a list per org; the first element supplies the name.
            Map<Long, List<DynamicObject>> orgGroupMap =
                Arrays.stream(orgs).collect(Collectors.groupingBy(org -> (Long)org.getLong("id")));
            ArrayList<OrgModel> orgModelList = Lists.newArrayListWithCapacity(16);
            for (Map.Entry<Long, Boolean> orgMap : orgInfos.entrySet()) {
                Long key = orgMap.getKey();
                Boolean isCutsomer = orgMap.getValue();
                OrgModel orgModel = new OrgModel();
                orgModel.setBuCaFuncId(bucaId);
                // The Boolean value of the orgInfos map becomes the contains-sub flag of the org
                // model.
                orgModel.setContainsSub(isCutsomer);
                // Every org id in orgInfos must exist in bos_org. A missing one returns null from
                // the group map and throws here.
                String orgName = orgGroupMap.get(key).get(0).getLocaleString("name").getLocaleValue();
                orgModel.setOrgId(key);
                orgModel.setOrgName(orgName);
                orgModelList.add(orgModel);
            }
            dataRangeLogModel.setOrgRangeList(orgModelList);
            List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
            ArrayList<DimGrpLogModel> dimGroupModelList = Lists.newArrayListWithCapacity(16);
            // The list is attached before it is filled. Dimension groups added below still show up
            // on the model through the shared reference.
            dataRangeLogModel.setDimValues(dimGroupModelList);
            for (DimGroupParam userDimGroupDatum : userDimGroupData) {
                DimGrpLogModel dimGrpLogModel = new DimGrpLogModel();
                dimGroupModelList.add(dimGrpLogModel);
                dimGrpLogModel.setBuCaFuncId(bucaId);
                Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
                HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
                // One hrcs_dimension query per dimension group. Each dimension id key must
                // resolve, because its name is read with get(0) below.
                DynamicObject[] dimObjs = dimHelper.query(new QFilter[] {new QFilter("id", "in", dimValuesMap.keySet())});
                Map<Long, List<DynamicObject>> dimMap =
                    Arrays.stream(dimObjs).collect(Collectors.groupingBy(dim -> (Long)dim.getLong("id")));
                ArrayList<DimLogModel> dimLogModelList = Lists.newArrayListWithCapacity(16);
                dimGrpLogModel.setDimValues(dimLogModelList);
                for (Map.Entry<Long, List<DimValueParam>> dimValuesMapEntry : dimValuesMap.entrySet()) {
                    Long dimId = dimValuesMapEntry.getKey();
                    String dimName = dimMap.get(dimId).get(0).getLocaleString("name").getLocaleValue();
                    List<DimValueParam> value = dimValuesMapEntry.getValue();
                    List<Long> structProjectIds =
                        value.stream().filter(dimValueParam1 -> !dimValueParam1.equals(0L))
                            .map(DimValueParam::getStructProject).collect(Collectors.toList());
                    // Struct-project names for the values of one dimension are fetched in a single
                    // haos_structproject query.
                    HRBaseServiceHelper structProHelp = new HRBaseServiceHelper("haos_structproject");
                    DynamicObject[] structProDys =
                        structProHelp.query(new QFilter[] {new QFilter("id", "in", structProjectIds)});
                    Map<Long, List<DynamicObject>> structProMap =
                        Arrays.stream(structProDys).collect(Collectors.groupingBy(structProDy -> structProDy.getLong("id")));
                    for (DimValueParam dimValueParam : value) {
                        DimLogModel dimLogModel = new DimLogModel();
                        dimLogModelList.add(dimLogModel);
                        // A null dimension id is stored as 0 so the model never holds null.
                        dimLogModel.setDimId(dimId == null ? 0L : dimId);
                        dimLogModel.setAll(dimValueParam.isAll());
                        // The dimension number is always stored as an empty string; only the name
                        // is filled.
                        dimLogModel.setDimNumber("");
                        dimLogModel.setDimName(dimName);
                        dimLogModel.setDimVal(dimValueParam.getDimVal());
                        dimLogModel.setContainsSub(dimValueParam.isContainsSub());
                        // A null struct project is stored as 0, matching the dimension-id
                        // convention above.
                        dimLogModel.setStructProject(dimValueParam.getStructProject() == null ? 0L : dimValueParam.getStructProject());
                        dimLogModel.setAdminContainsSub(dimValueParam.isAdminContainsSub());
                        dimLogModel.setValType(dimValueParam.getValType());
                        // The struct-project name is left empty when the project is null or 0.
                        // Otherwise the project must exist in structProMap, or get(0) on null
                        // throws.
                        dimLogModel.setStructProjectName(
                            dimValueParam.getStructProject() == null || dimValueParam.getStructProject() == 0L ? StringUtils.EMPTY
                                : structProMap.get(dimValueParam.getStructProject()).get(0).getLocaleString("name")
                                    .getLocaleValue());
                        dimLogModel.setDynaCondId(dimValueParam.getDynaCondId());
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Loads the role's org ranges from hrcs_rolebu by the after-state's role id. Each row becomes
     * an OrgRangeBean of (business-unit function id, org id, contains-sub), and the beans are
     * grouped by business-unit function id.
     */
    private Map<Long, List<OrgRangeBean>> getOrgBeanMap(UserRoleAssignParam afterRoleAssignInfo) {
        List<OrgRangeBean> userOrgRanges = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObjectCollection orgColl = roleBuHelper.queryOriginalCollection("org.id,containssub,hrbucafunc",
            new QFilter[] {new QFilter("role", "=", afterRoleAssignInfo.getRoleId())});
        for (DynamicObject orgDyna : orgColl) {
            OrgRangeBean orgRangeBean =
                new OrgRangeBean(orgDyna.getLong("hrbucafunc"), orgDyna.getLong("org.id"), orgDyna.getBoolean("containssub"));
            userOrgRanges.add(orgRangeBean);
        }
        return userOrgRanges.stream().collect(Collectors.groupingBy(OrgRangeBean::getBucaFuncId));
    }

    /**
     * Writes a joined org-name text into the given field of entryDyna, and only when the
     * after-state uses custom data; otherwise the entry is left untouched.
     */
    private void setOrgsData(UserRoleAssignParam afterRoleAssignInfo, DynamicObject entryDyna, Long key,
        Map<Long, Boolean> orgInfos, String field) {
        if (afterRoleAssignInfo.isCustomData()) {
            Set<Long> orgIds = orgInfos.keySet();
            HRBaseServiceHelper orgHelp = new HRBaseServiceHelper("bos_org");
            DynamicObject[] orgs = orgHelp.query(new QFilter[] {new QFilter("id", "in", orgIds)});
            List<String> names = Arrays.stream(orgs).map(org -> {
                // The contains-sub flag is looked up by the queried org's primary key, so the
                // names come out in query-result order, not orgInfos order.
                Boolean includeSub = orgInfos.get(org.getPkValue());
                // Orgs flagged to include subordinates get the contains-sub suffix. For example,
                // org A with true and org B with false give "A" plus the suffix, then "B".
                return (includeSub ? org.getLocaleString("name").getLocaleValue() + RoleLogBaseService.getInstance().getContainSubStr()
                    : org.getLocaleString("name").getLocaleValue());
            }).collect(Collectors.toList());
            // Names are joined with a full-width comma, the separator used throughout this log
            // text.
            entryDyna.set(field, StringUtils.join(names, "，"));
        }
    }

    // 数据规则和业务规则
    protected void dealModifyDataRuleAndBdDataRule(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo,
        UserRoleAssignParam userRoleAssignParamBefore) {
        // Entity data rules of both states are converted and written into rangedrentry with the
        // before-list first. Business data rules follow in a separate entry.
        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        List<EntityDataRuleParam> dataRuleParams = afterRoleAssignInfo.getDataRangeParam().getDataRuleParams();
        List<DataRuleModel> dataRuleModelList = entityDataRuleParam2DataRuleModel(dataRuleParams);
        List<DataRuleModel> beforeDataRuleModelList = entityDataRuleParam2DataRuleModel(
            userRoleAssignParamBefore.getDataRangeParam().getDataRuleParams());
        setRangeDrEntry(rangeDrEntry, beforeDataRuleModelList, dataRuleModelList);
        // 业务数据规则
        this.dealModifyBdDataRule(dyn, afterRoleAssignInfo, userRoleAssignParamBefore);
    }

    protected void dealModifyBdDataRule(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo,
        UserRoleAssignParam userRoleAssignParamBefore) {
        // Same before/after pattern as the entity rules, targeting rangebddrentry.
        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        List<EntityBdDataRuleParam> dataRuleParams = afterRoleAssignInfo.getDataRangeParam().getBdDataRuleParams();
        List<EntityBdDataRuleParam> beforeDataRuleParams = userRoleAssignParamBefore.getDataRangeParam().getBdDataRuleParams();
        List<BDDataRuleModel> bdDataRuleModelList = this.entityBdDataRuleParam2DataRuleModel(dataRuleParams);
        List<BDDataRuleModel> beforeBdDataRuleModelList = this.entityBdDataRuleParam2DataRuleModel(beforeDataRuleParams);
        setRangeBdEntry(rangeBdEntry, beforeBdDataRuleModelList, bdDataRuleModelList);
    }

    private List<DataRuleModel> entityDataRuleParam2DataRuleModel(List<EntityDataRuleParam> dataRuleParams) {
        ArrayList<DataRuleModel> objects = Lists.newArrayListWithCapacity(16);
        for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
            DataRuleModel dataRuleModel = new DataRuleModel();
            dataRuleModel.setAppId(dataRuleParam.getAppId());
            dataRuleModel.setEntityNum(dataRuleParam.getEntityNumber());
            // A null data rule id is stored as 0. The app id, entity number and perm item id are
            // copied as they are.
            dataRuleModel.setDataRuleId(dataRuleParam.getDataRuleId() == null ? 0L : dataRuleParam.getDataRuleId());
            dataRuleModel.setPermItemId(dataRuleParam.getPermItemId());
            objects.add(dataRuleModel);
        }
        return objects;
    }
    
    private List<BDDataRuleModel> entityBdDataRuleParam2DataRuleModel(List<EntityBdDataRuleParam> dataRuleParams) {
        ArrayList<BDDataRuleModel> objects = Lists.newArrayListWithCapacity(16);
        for (EntityBdDataRuleParam dataRuleParam : dataRuleParams) {
            BDDataRuleModel bdDataRuleModdel = new BDDataRuleModel();
            bdDataRuleModdel.setAppId(dataRuleParam.getAppId());
            bdDataRuleModdel.setEntityNum(dataRuleParam.getEntityNumber());
            bdDataRuleModdel.setDataRuleId(dataRuleParam.getDataRuleId());
            bdDataRuleModdel.setFieldNumber(dataRuleParam.getPropKey());
            // The entity's field map is fetched once per rule, even when several rules share an
            // entity.
            Map<String, String> entityFieldMap =
                RolePermLogServiceHelper.getEntityFieldMap(dataRuleParam.getEntityNumber());
            // The field name comes from the entity's field map keyed by propKey; an unmatched key
            // leaves the name null.
            bdDataRuleModdel.setFieldName(entityFieldMap.get(dataRuleParam.getPropKey()));
            objects.add(bdDataRuleModdel);
        }
        return objects;
    }

    /**
     * Adds one list of display lines per dimension group to dimGroupDisNameList, one string per
     * dimension. Values with a struct project are rendered as "dimension-project:" followed by the
     * values. The rest are rendered as "dimension:" followed by the values. For dimension D with
     * value X under project P (contains-sub) and value Y with no project, the string is "D-P:X"
     * plus the suffix, then "D:Y", then "\n".
     */
    @Override
    protected void getDimGroupMap(List<DimGroupParam> userDimGroupData, List<List<String>> dimGroupDisNameList) {
        for (DimGroupParam userDimGroupDatum : userDimGroupData) {
            ArrayList<String> dimGroupVal = Lists.newArrayListWithCapacity(16);
            Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
            Set<Long> dimIds = dimValuesMap.keySet();
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            DynamicObject[] dimObjs = dimHelper.query(new QFilter[]{new QFilter("id", "in", dimIds)});
            Map<Long, List<DynamicObject>> dimMap =
                Arrays.stream(dimObjs).collect(Collectors.groupingBy(dim -> (Long) dim.getLong("id")));
            // Shared by all dimensions of the group. Each pass adds its dimension, so
            // structDimInfo sees every dimension handled so far in the group.
            Map<Long, List<String>> dimValueList = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<Long, List<DimValueParam>> dimValueParamMap : dimValuesMap.entrySet()) {
                Long dimId = dimValueParamMap.getKey();
                List<DimValueParam> dimValLsit = dimValueParamMap.getValue();
                List<String> dimValIds = Lists.newArrayListWithCapacity(16);
                for (DimValueParam dimValueParam : dimValLsit) {
                    dimValIds.add(dimValueParam.getDimVal());
                }
                dimValueList.put(dimId, dimValIds);
                // Maps dimension id to (value id to Pair). Only the left element is used, as the
                // value's display name.
                Map<Long, Map<String, Pair<String, String>>> dimValueMap =
                    PermInitServiceHelper.structDimInfo(dimValueList);
                List<DynamicObject> dynamicObjects = dimMap.get(dimId);
                StringBuilder dimValStr = new StringBuilder();

                // Values with a non-null, non-zero struct project form the per-project lines. Null
                // or 0 ones go to otherProjectDimVals below.
                List<DimValueParam> structProjectDimVals =
                    dimValLsit.stream().filter(dimVal -> dimVal.getStructProject() == null ? false
                        : dimVal.getStructProject() != 0).collect(Collectors.toList());
                List<Long> structProIds = structProjectDimVals.stream()
                    .map(DimValueParam::getStructProject).collect(Collectors.toList());

                HRBaseServiceHelper structProHelp = new HRBaseServiceHelper("haos_structproject");
                DynamicObject[] structProDys =
                    structProHelp.query(new QFilter[]{new QFilter("id", "in", structProIds)});
                Map<Long, List<DynamicObject>> structProMap =
                    Arrays.stream(structProDys).collect(Collectors.groupingBy(structProDy -> structProDy.getLong("id")));

                // One output line per struct project. Values under the same project share a line.
                Map<Long, List<DimValueParam>> structProMapGroup = structProjectDimVals.stream().collect(Collectors.groupingBy(DimValueParam::getStructProject));
                HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
                for (Map.Entry<Long, List<DimValueParam>> structProDimMap : structProMapGroup.entrySet()) {
                    // Each project line starts with the dimension name. The dimension id must
                    // exist in dimMap, or get(0) on null throws.
                    dimValStr.append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue());
                    Long structId = structProDimMap.getKey();
                    List<DimValueParam> structProDimMapValue = structProDimMap.getValue();
                    dimValStr.append("-").append(structProMap.get(structId).get(0).getLocaleString("name").getLocaleValue()).append(":");
                    for (DimValueParam dimValueParam : structProDimMapValue) {
                        if (dimValueMap.containsKey(dimId)) {
                            String valType = dimValueParam.getValType();
                            // When valType is "2", the value is shown by the name of its
                            // hrcs_dynacond record. A null or 0 id, or a missing record, adds
                            // nothing.
                            if (HRStringUtils.equals("2", valType)) {
                                Long dynaCondId = dimValueParam.getDynaCondId();
                                if (dynaCondId != null && dynaCondId != 0) {
                                    DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                                    if (dynamicObject != null) {
                                        String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                        dimValStr.append(dynaPermRangeName).append(",");
                                    }
                                }
                            } else if (dimValueMap.get(dimId).containsKey(dimValueParam.getDimVal())) {
                                boolean containsSub = dimValueParam.isContainsSub();
                                boolean adminContainsSub = dimValueParam.isAdminContainsSub();
                                dimValStr.append(dimValueMap.get(dimId).get(dimValueParam.getDimVal()).getLeft())
                                        .append(containsSub || adminContainsSub ? RoleLogBaseService.getInstance().getContainSubStr() : StringUtils.EMPTY).append(",");
                            }
                        }
                    }
                    // Drops the last character, normally the trailing comma. If no value was
                    // added, it drops the ":" instead, so "D-P:" becomes "D-P".
                    String substring = dimValStr.substring(0, dimValStr.length() - 1);
                    dimValStr = new StringBuilder(substring);
                    dimValStr.append("\n");
                }
                // Removes the newline after the last project line. This leaves the struct text
                // with no trailing separator before any non-project part is appended.
                if (dimValStr.length() > 0) {
                    String structDimValText = dimValStr.substring(0, dimValStr.length() - 1);
                    dimValStr = new StringBuilder(structDimValText);
                }
                List<DimValueParam> otherProjectDimVals =
                    dimValLsit.stream().filter(dimVal -> dimVal.getStructProject() == null ? true
                        : dimVal.getStructProject() == 0).collect(Collectors.toList());
                // With no non-project values, the struct text is the whole entry for this
                // dimension. It has no trailing newline, unlike the other path.
                if (CollectionUtils.isEmpty(otherProjectDimVals)) {
                    dimGroupVal.add(dimValStr.toString());
                    continue;
                }

                // Non-project values are prefixed with the dimension name and a colon, as in "D:".
                dimValStr.append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue());
                dimValStr.append(":");
                for (DimValueParam otherProjectDimVal : otherProjectDimVals) {
                    String valType = otherProjectDimVal.getValType();
                    if (HRStringUtils.equals("2", valType)) {
                        Long dynaCondId = otherProjectDimVal.getDynaCondId();
                        if (dynaCondId != null && dynaCondId != 0) {
                            DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                            if (dynamicObject != null) {
                                String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                dimValStr.append(dynaPermRangeName).append(",");
                            }
                        }
                        continue;
                    }
                    boolean all = otherProjectDimVal.isAll();
                    // A value flagged as all is rendered with the all-text, whatever its value id.
                    if (all) {
                        dimValStr.append(RoleLogBaseService.getInstance().getAllStr()).append(",");
                    } else if (dimValueMap.containsKey(dimId)
                        && dimValueMap.get(dimId).containsKey(otherProjectDimVal.getDimVal())) {
                        boolean containsSub = otherProjectDimVal.isContainsSub();
                        boolean adminContainsSub = otherProjectDimVal.isAdminContainsSub();
                        String dimValName = dimValueMap.get(dimId).get(otherProjectDimVal.getDimVal()).getLeft();
                        dimValStr.append(dimValName).append(containsSub || adminContainsSub ? RoleLogBaseService.getInstance().getContainSubStr() : StringUtils.EMPTY).append(",");
                    }
                }
                // Removes the trailing comma, or the ":" when nothing was added, then ends the
                // entry with a newline.
                String substring = dimValStr.substring(0, dimValStr.length() - 1);
                substring += "\n";
                dimGroupVal.add(substring);
            }
            // One list is added per group, in input order, even when the group has no dimensions.
            dimGroupDisNameList.add(dimGroupVal);
        }
    }
}
