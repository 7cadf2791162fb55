/*
 * Builds the detail rows of a permission-log record for one user role assignment, as rows in named
 * entry collections of a log DynamicObject: organisation ranges, dimension groups, data rules,
 * base-data field rules and field permissions. Each protected method takes an operationType.
 * "userRoleDelete" writes the text into the "before" column with the remove description; any other
 * value writes the "after" column with the add description. Display names come from
 * HRBaseServiceHelper queries on bos_org, hrcs_datarule, hrcs_dimension, haos_structproject and
 * hrcs_dynacond. dealOrgAndDimData uses getDimGroupMap to build dimension text, and
 * getBaseDataFieldMap fills the header fields and returns display values keyed by
 * RoleAssignFieldEnum.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.handler.RoleLogBaseService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermLogConst;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 角色授权日志抽象父类
 */
public abstract class RoleAssignLogHandler extends PermLogHandler implements HRPermLogConst {
    /**
     * Holds the data property and validity range keys, the two entries that getBaseDataFieldMap
     * computes rather than copying straight from the user or role.
     */
    public static RoleAssignFieldEnum[] LOG_FIELD_ARR = new RoleAssignFieldEnum[]{RoleAssignFieldEnum.dataproperty, RoleAssignFieldEnum.effectivedaterange};
    // 用户权限日志帮助类
    public static HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * 处理当前生效的业务范围和组织范围的授权数据为日志数据
     */
    protected void dealOrgAndDimData(UserRoleAssignParam afterRoleAssignInfo, DynamicObject dyn, String operationType) {
        // Rows are appended to the existing collection and never cleared, so calling this twice on
        // the same dyn duplicates the rows.
        DynamicObjectCollection rangeorgentry = dyn.getDynamicObjectCollection("rangeorgentry");
        Map<Long, UserBucaPermDataParam> bucaPermData = afterRoleAssignInfo.getDataRangeParam().getBucaPermData();// 业务信息
        // One org row per business-range key; an empty bucaPermData map adds no rows to either
        // collection.
        for (Map.Entry<Long, UserBucaPermDataParam> bucaPermDataMap : bucaPermData.entrySet()) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            Long key = bucaPermDataMap.getKey();
            UserBucaPermDataParam userBucaPermDataParam = bucaPermDataMap.getValue();
            entryDyna.set("rangeorg_bucafunc", key);// 业务范围
            // Only the column opposite to the operation is blanked here; the operation's own
            // column is filled further down, and only for custom data ranges.
            if ("userRoleDelete".equals(operationType)) {
                entryDyna.set("rangeorg_afterorgs", "");
                entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getDelStr());// 描述-移除
            } else {
                entryDyna.set("rangeorg_beforeorgs", "");
                entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getAddStr());// 描述-增加
            }
            Map<Long, Boolean> orgInfos = userBucaPermDataParam.getOrgInfos();
            // Org names are resolved only for a custom data range; otherwise the row keeps just
            // the business range, blank column and description.
            if (afterRoleAssignInfo.isCustomData()) {
                Set<Long> orgIds = orgInfos.keySet();
                HRBaseServiceHelper orgHelp = new HRBaseServiceHelper("bos_org");
                // One query per business range loads every org in its orgInfos key set.
                DynamicObject[] orgs = orgHelp.query(new QFilter[]{new QFilter("id", "in", orgIds)});
                // Each org's Boolean flag from orgInfos decides whether the contain-sub text is
                // appended, e.g. org "Sales" flagged true becomes "Sales" plus that text. Ids
                // absent from bos_org simply produce no name.
                List<String> names = Arrays.stream(orgs).map(org -> {
                    Boolean includeSub = orgInfos.get((Long) org.getPkValue());
                    return includeSub ? org.getLocaleString("name").getLocaleValue() + RoleLogBaseService.getInstance().getContainSubStr() :
                            org.getLocaleString("name").getLocaleValue();
                }).collect(Collectors.toList());
                if ("userRoleDelete".equals(operationType)) {
                    // Names are joined with a full-width comma in the order the query returned the
                    // orgs.
                    entryDyna.set("rangeorg_beforeorgs", StringUtils.join(names, "，"));
                } else {
                    entryDyna.set("rangeorg_afterorgs", StringUtils.join(names, "，"));
                }
            }
            rangeorgentry.add(entryDyna);
        }
        DynamicObjectCollection rangeBizEntry = dyn.getDynamicObjectCollection("rangebizentry");
        // Second pass over the same map, this time turning each business range's dimension groups
        // into rows.
        for (Map.Entry<Long, UserBucaPermDataParam> bucaPermDataMap : bucaPermData.entrySet()) {
            Long key = bucaPermDataMap.getKey();// 业务范围id
            UserBucaPermDataParam userBucaPermDataParam = bucaPermDataMap.getValue();
            List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
            //每个业务范围有多个维度组合，每个维度组合需要一条日志记录
            List<List<String>> dimGroupDisNameList = Lists.newArrayListWithCapacity(16);
            // getDimGroupMap adds one inner list per DimGroupParam, so each dimension group yields
            // its own row.
            getDimGroupMap(userDimGroupData, dimGroupDisNameList);
            for (List<String> userDimGroupList : dimGroupDisNameList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", key);// 业务范围
                if ("userRoleDelete".equals(operationType)) {
                    entryDyna.set("rangebiz_afterbizdata", "");
                    // Each piece already ends in a newline, so joining with no separator gives one
                    // line per dimension.
                    entryDyna.set("rangebiz_beforebizdata", String.join("", userDimGroupList));// 归档前业务数据
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());// 描述-移除
                } else {
                    entryDyna.set("rangebiz_beforebizdata", "");
                    entryDyna.set("rangebiz_afterbizdata", String.join("", userDimGroupList));// 归档后业务数据
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());// 描述-增加
                }
                rangeBizEntry.add(entryDyna);
            }
        }

    }

    /**
     * 处理数据规则和主数据字段规则的授权
     */
    protected void dealDataRuleAndBdDataRule(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, String operationType) {
        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        List<EntityDataRuleParam> dataRuleParams = afterRoleAssignInfo.getDataRangeParam().getDataRuleParams();
        //取到数据规则的id封装到list，再一起查询，获取规则详细名称及数据规则过滤条件文本
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_datarule");
        // Rule ids are collected so that all rules are loaded by one query instead of one per
        // parameter.
        List<Long> dataRuleIdList = dataRuleParams.stream().map(dataRule -> dataRule.getDataRuleId()).collect(Collectors.toList());
        DynamicObject[] dataRuleDyList = hrBaseServiceHelper.query("id,name,rule,entitynum", new QFilter[]{new QFilter("id", "in", dataRuleIdList)});
        // Grouping by id gives an id-to-row lookup; each id has one row, read with get(0). Every
        // dataRuleId must exist in hrcs_datarule, or the map lookup returns null and the get(0)
        // call throws.
        Map<Long, List<DynamicObject>> dataRuleMap = Arrays.stream(dataRuleDyList).
                collect(Collectors.groupingBy(dataRule -> dataRule.getLong("id")));
        for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            entryDyna.set("roledr_bizapp", dataRuleParam.getAppId());// 业务应用
            entryDyna.set("roledr_entitytype", dataRuleParam.getEntityNumber());// 实体类型
            entryDyna.set("roledr_permitem", dataRuleParam.getPermItemId());// 权限项
            String rule = dataRuleMap.get(dataRuleParam.getDataRuleId()).get(0).getString("rule");
            String dataRuleName = dataRuleMap.get(dataRuleParam.getDataRuleId()).get(0).getLocaleString("name").getLocaleValue();
            // The display text is built from the rule text and the number of the rule's entitynum
            // entity; the description stored below is "name:display text".
            String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(rule, dataRuleMap.get(dataRuleParam.getDataRuleId()).get(0).getDynamicObject("entitynum").getString("number"));
            if ("userRoleDelete".equals(operationType)) {
                // A delete keeps the rule id only in the before column; an add keeps it only in
                // the after column.
                entryDyna.set("roledr_afterdr", null);
                entryDyna.set("roledr_beforedr", dataRuleParam.getDataRuleId());
                entryDyna.set("roledr_beforedrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("roledr_afterdrdesc", "");
                entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getDelStr());// 描述-移除
            } else {
                entryDyna.set("roledr_beforedr", null);
                entryDyna.set("roledr_afterdr", dataRuleParam.getDataRuleId());

                entryDyna.set("roledr_afterdrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("roledr_beforedrdesc", "");
                entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getAddStr());// 描述-增加
            }
            rangeDrEntry.add(entryDyna);
        }
        List<EntityBdDataRuleParam> bdDataRuleParams = afterRoleAssignInfo.getDataRangeParam().getBdDataRuleParams();
        List<Long> bdDataRuleIdList = bdDataRuleParams.stream().map(dataRule -> dataRule.getDataRuleId()).collect(Collectors.toList());
        // The same hrcs_datarule helper is reused, so base-data field rules resolve from the same
        // rule table with the same one-row-per-id precondition.
        DynamicObject[] bdDataRuleDyList = hrBaseServiceHelper.query("id,name,rule,entitynum", new QFilter[]{new QFilter("id", "in", bdDataRuleIdList)});
        Map<Long, List<DynamicObject>> bdDataRuleMap = Arrays.stream(bdDataRuleDyList).
                collect(Collectors.groupingBy(dataRule -> dataRule.getLong("id")));
        for (EntityBdDataRuleParam bdDataRuleParam : bdDataRuleParams) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            entryDyna.set("rolebddr_bizapp", bdDataRuleParam.getAppId());// 业务应用
            entryDyna.set("rolebddr_entitytype", bdDataRuleParam.getEntityNumber());// 实体类型
            entryDyna.set("rolebddr_propkey", bdDataRuleParam.getPropKey());// 字段key
            // The field map is fetched per parameter and maps field key to field name; a key
            // missing from it leaves rolebddr_propname null.
            Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(bdDataRuleParam.getEntityNumber());
            entryDyna.set("rolebddr_propname", entityFieldMap.get(bdDataRuleParam.getPropKey()));// 字段名称
            String dataRuleName = bdDataRuleMap.get(bdDataRuleParam.getDataRuleId()).get(0).getLocaleString("name").getLocaleValue();
            String rule = bdDataRuleMap.get(bdDataRuleParam.getDataRuleId()).get(0).getString("rule");
            String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(rule, bdDataRuleMap.get(bdDataRuleParam.getDataRuleId()).get(0).getDynamicObject("entitynum").getString("number"));
            if ("userRoleDelete".equals(operationType)) {
                entryDyna.set("rolebddr_afterdr", null);
                entryDyna.set("rolebddr_beforedr", bdDataRuleParam.getDataRuleId());
                entryDyna.set("rolebddr_beforedrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("rolebddr_afterdrdesc", "");
                entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getDelStr());// 描述-移除
            } else {
                entryDyna.set("rolebddr_beforedr", null);
                entryDyna.set("rolebddr_afterdr", bdDataRuleParam.getDataRuleId());
                entryDyna.set("rolebddr_afterdrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("rolebddr_beforedrdesc", "");
                entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getAddStr());// 描述-增加
            }
            rangeBdEntry.add(entryDyna);
        }
    }

    /**
     * 根据维度范围生成对应文案
     */
    protected void getDimGroupMap(List<DimGroupParam> userDimGroupData, List<List<String>> dimGroupDisNameList) {
        // Each DimGroupParam becomes one inner list, appended to dimGroupDisNameList in iteration
        // order.
        for (DimGroupParam userDimGroupDatum : userDimGroupData) {
            ArrayList<String> dimGroupVal = Lists.newArrayListWithCapacity(16);
            Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
            Set<Long> dimIds = dimValuesMap.keySet();
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            // Loads all dimensions of this group in one query; their names head each dimension's
            // text.
            DynamicObject[] dimObjs = dimHelper.query(new QFilter[]{new QFilter("id", "in", dimIds)});
            Map<Long, List<DynamicObject>> dimMap = Arrays.stream(dimObjs).collect(Collectors.groupingBy(dim -> dim.getLong("id")));
            // Created once per group and filled across the dimension loop, so each structDimInfo
            // call below also receives the dimensions handled earlier; only the current dimId
            // entry is read.
            Map<Long, List<String>> dimValueList = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<Long, List<DimValueParam>> dimValueParamMap : dimValuesMap.entrySet()) {
                Long dimId = dimValueParamMap.getKey();
                List<DimValueParam> dimValLsit = dimValueParamMap.getValue();
                ArrayList<String> dimValIds = Lists.newArrayListWithCapacity(16);
                for (DimValueParam dimValueParam : dimValLsit) {
                    dimValIds.add(dimValueParam.getDimVal());
                }
                dimValueList.put(dimId, dimValIds);
                // Resolves value ids to pairs per dimension; the left element is used as the
                // value's display name.
                Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);
                // 维度
                List<DynamicObject> dynamicObjects = dimMap.get(dimId);
                StringBuilder dimValStr = new StringBuilder();
                //存在架构项的数据：【维度名称】-架构项名称:维度值,维度值...
                List<DimValueParam> structProjectDimVals = dimValLsit.stream().filter(dimVal -> (dimVal.getStructProject() == null) ? false : dimVal.getStructProject() != 0)
                        .collect(Collectors.toList());
                List<Long> structProIds = structProjectDimVals.stream().map(structPro -> structPro.getStructProject()).collect(Collectors.toList());
                HRBaseServiceHelper structProHelp = new HRBaseServiceHelper("haos_structproject");
                DynamicObject[] structProDys = structProHelp.query(new QFilter[]{new QFilter("id", "in", structProIds)});
                Map<Long, List<DynamicObject>> structProMap = Arrays.stream(structProDys).collect(Collectors.groupingBy(structProDy -> structProDy.getLong("id")));
                // Values are grouped by structure project; each group becomes one line
                // "【dimension】-structure:value,value" ending in a newline.
                Map<Long, List<DimValueParam>> structProMapGroup = structProjectDimVals.stream().collect(Collectors.groupingBy(structProDimVal -> structProDimVal.getStructProject()));
                HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
                for (Map.Entry<Long, List<DimValueParam>> structProDimMap : structProMapGroup.entrySet()) {
                    dimValStr.append("【").append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue()).append("】");
                    Long structId = structProDimMap.getKey();
                    List<DimValueParam> structProDimMapValue = structProDimMap.getValue();//这里面的维度值都是属于同一架构项
                    // -架构名称
                    dimValStr.append("-").append(structProMap.get(structId).get(0).getLocaleString("name").getLocaleValue()).append(":");
                    //拼接维度值
                    for (DimValueParam dimValueParam : structProDimMapValue) {
                        // Values are written only when structDimInfo returned an entry for this
                        // dimension.
                        if (dimValueMap.containsKey(dimId)) {
                            String valType = dimValueParam.getValType();
                            // Per the existing comment, valType "2" is a dynamic range: it
                            // contributes the name of its hrcs_dynacond record, and a null or zero
                            // id or a missing record adds nothing.
                            if (HRStringUtils.equals("2", valType)) {
                                //动态范围：加载动态规则的值
                                //动态条件id
                                Long dynaCondId = dimValueParam.getDynaCondId();
                                if (dynaCondId != null && dynaCondId != 0L) {
                                    // 根据动态条件id加载数据
                                    DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                                    if (dynamicObject != null) {
                                        String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                        dimValStr.append(dynaPermRangeName).append(",");
                                    }
                                }
                                continue;
                            }
                            if (dimValueMap.get(dimId).containsKey(dimValueParam.getDimVal())) {
                                boolean containsSub = dimValueParam.isContainsSub();
                                boolean adminContainsSub = dimValueParam.isAdminContainsSub();
                                // The contain-sub text is added when either the contains-sub or
                                // the admin-contains-sub flag is set; every value ends with a
                                // comma.
                                dimValStr.append(dimValueMap.get(dimId).get(dimValueParam.getDimVal()).getLeft()).append(containsSub || adminContainsSub ? RoleLogBaseService.getInstance().getContainSubStr() : "").append(",");
                            }
                        }
                    }
                    // Drops the last character, normally the trailing comma, e.g.
                    // "【Org】-Admin:A,B," becomes "【Org】-Admin:A,B". If no value was written, the
                    // ":" is dropped instead.
                    String substring = dimValStr.substring(0, dimValStr.length() - 1);
                    dimValStr = new StringBuilder(substring);//移除-最后的 逗号
                    // The newline ends this structure group's line; dimValStr keeps growing, so
                    // the non-structure part below continues in the same string.
                    dimValStr.append("\n");//换行
                }

                //不存在架构项的
                List<DimValueParam> otherProjectDimVals = dimValLsit.stream().filter(dimVal -> dimVal.getStructProject() == null ? true : dimVal.getStructProject() == 0)
                        .collect(Collectors.toList());
                // With no plain values, the structure lines alone (or an empty string when the
                // dimension had no values at all) are added for this dimension.
                if (CollectionUtils.isEmpty(otherProjectDimVals)) {//没有需要处理的数据
                    dimGroupVal.add(dimValStr.toString());
                    continue;
                }
                // Plain values get a header without a structure name: "【dimension】:".
                dimValStr.append("【").append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue()).append("】");
                dimValStr.append(":");
                for (DimValueParam otherProjectDimVal : otherProjectDimVals) {
                    String valType = otherProjectDimVal.getValType();
                    if (HRStringUtils.equals("2", valType)) {
                        //动态范围：加载动态规则的值
                        //动态条件id
                        Long dynaCondId = otherProjectDimVal.getDynaCondId();
                        if (dynaCondId != null && dynaCondId != 0L) {
                            // 根据动态条件id加载数据
                            DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                            if (dynamicObject != null) {
                                String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                dimValStr.append(dynaPermRangeName).append(",");
                            }
                        }
                        continue;
                    }
                    // A value marked all writes the all-text in place of a named value and skips
                    // the name lookup; only this plain-value branch checks the flag.
                    boolean all = otherProjectDimVal.isAll();
                    if (all) {
                        dimValStr.append(RoleLogBaseService.getInstance().getAllStr()).append(",");
                        continue;
                    }

                    // Value ids that structDimInfo could not resolve are skipped without any text.
                    if (dimValueMap.containsKey(dimId) && dimValueMap.get(dimId).containsKey(otherProjectDimVal.getDimVal())) {
                        boolean containsSub = otherProjectDimVal.isContainsSub();
                        boolean adminContainsSub = otherProjectDimVal.isAdminContainsSub();
                        String dimValName = dimValueMap.get(dimId).get(otherProjectDimVal.getDimVal()).getLeft();
                        dimValStr.append(dimValName).append(containsSub || adminContainsSub ? RoleLogBaseService.getInstance().getContainSubStr() : "").append(",");
                    }
                }
                // Same trim as the structure part, e.g. "【Org】:A,B," becomes "【Org】:A,B" and then
                // gets a newline, giving one string per dimension.
                String substring = dimValStr.substring(0, dimValStr.length() - 1);
                dimValStr = new StringBuilder(substring);//移除-最后的 逗号
                String s = dimValStr + "\n";//换行
                dimGroupVal.add(s);
            }
            dimGroupDisNameList.add(dimGroupVal);
        }
    }


    /**
     * 字段授权日志信息添加
     */
    protected void dealWithFieldPerm(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, String operationType) {
        // 处理字段授权
        List<EntityFieldPermParam> fieldPermParams = afterRoleAssignInfo.getDataRangeParam().getFieldPermParams();
        // Each field permission parameter adds one row to this collection.
        DynamicObjectCollection rangeFieldEntry = dyn.getDynamicObjectCollection("rangefieldentry");
        for (EntityFieldPermParam fieldPermParam : fieldPermParams) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            entryDyna.set("rolefield_bizapp", fieldPermParam.getAppId());// 业务应用
            entryDyna.set("rolefield_entitytype", fieldPermParam.getEntityNumber());// 实体类型
            entryDyna.set("rolefield_propkey", fieldPermParam.getPropKey());// 字段key
            entryDyna.set("rolefield_propname", fieldPermParam.getFieldName());// 字段名称
            // Same operation check as the other methods, with operationType passed first; a null
            // operationType falls to the add branch.
            if (HRStringUtils.equals(operationType, "userRoleDelete")) {
                entryDyna.set("rolefield_afterdata", "");
                // The permission text is built by getUserRoleFieldString from the whole parameter
                // and put in the before or after column.
                entryDyna.set("rolefield_beforedata", RoleAssignLogBussinessHelper.getUserRoleFieldString(fieldPermParam));// 字段权限授权
                entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getDelStr());// 描述-移除
            } else {
                entryDyna.set("rolefield_beforedata", "");
                entryDyna.set("rolefield_afterdata", RoleAssignLogBussinessHelper.getUserRoleFieldString(fieldPermParam));// 字段权限授权
                entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getAddStr());// 描述-增加
            }
            rangeFieldEntry.add(entryDyna);
        }
    }

    /**
     * Writes the perm file, role id, role name and role number into the log header, then returns
     * display values keyed by RoleAssignFieldEnum. The perm file and role are read without null
     * checks, so both must exist for the given ids.
     */
    protected HashMap<Object, Object> getBaseDataFieldMap(UserRoleAssignParam beforeRoleAssignInfo, DynamicObject dyn) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject permFile = helper.queryOne(beforeRoleAssignInfo.getPermFileId());
        dyn.set("permfile", permFile);// 权限档案
        dyn.set("role", beforeRoleAssignInfo.getRoleId());// 角色id
        DynamicObject role = RoleAssignLogBussinessHelper.getRoleById(beforeRoleAssignInfo.getRoleId());
        dyn.set("rolename", role.getLocaleString("name").getLocaleValue());// 角色名称
        dyn.set("rolenumber", role.getString("number"));// 角色编号
        // 工号，姓名，人员范围，所属角色，所属角色编号，数据属性，有效期范围
        DynamicObject user = permFile.getDynamicObject("user");
        // Custom data maps to "1" and anything else to "0", which then selects the localized
        // data-property label below.
        String dataProperty = beforeRoleAssignInfo.isCustomData() ? "1" : "0";
        HashMap<Object, Object> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
        objectObjectHashMap.put(RoleAssignFieldEnum.name, user.getLocaleString("name").getLocaleValue());
        objectObjectHashMap.put(RoleAssignFieldEnum.number, user.getString("number"));
        // Falls back to an empty string when the perm file has no org name.
        objectObjectHashMap.put(RoleAssignFieldEnum.hrbu, permFile.getLocaleString("org.name") == null ? "" : permFile.getLocaleString("org.name").toString());
        objectObjectHashMap.put(RoleAssignFieldEnum.rolename, role.getLocaleString("name").getLocaleValue());
        objectObjectHashMap.put(RoleAssignFieldEnum.rolenumber, role.getString("number"));
        if (HRStringUtils.equals("1", dataProperty)) {
            objectObjectHashMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("自定义数据范围", "RoleAssignAddLogHandler_0", "hrmp-hrcs-business", new Object[0]));
        } else {
            objectObjectHashMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("与角色数据范围一致", "RoleAssignAddLogHandler_1", "hrmp-hrcs-business", new Object[0]));
        }
        String startDate = DateUtils.dateToString(beforeRoleAssignInfo.getValidStart(), DatePattern.YYYY_MM_DD);
        String endDate = DateUtils.dateToString(beforeRoleAssignInfo.getValidEnd(), DatePattern.YYYY_MM_DD);
        // Both dates are formatted as year-month-day and joined with "~"; if either formats to
        // null, the range is stored as an empty string.
        if (startDate != null && endDate != null) {
            objectObjectHashMap.put(RoleAssignFieldEnum.effectivedaterange, startDate + "~" + endDate);
        } else {
            objectObjectHashMap.put(RoleAssignFieldEnum.effectivedaterange, "");
        }
        return objectObjectHashMap;
    }
}
