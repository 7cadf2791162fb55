/*
 * Builds the saved data permissions of one role as RoleDataPermModel objects, keyed by
 * business-unit capability function id, and puts them in the page cache. loadPermData merges four
 * sources into one map: saved org scopes (hrcs_rolebu), saved data and basic-data rules
 * (hrcs_roledatarule), dimension groups via doLoadDimData, and disabled dimension relations
 * (hrcs_roledimension). doLoadDimData turns each dimension group's entry rows into DimGrpModel and
 * DimModel trees, adding blank rows for dimensions assigned to the function but missing from the
 * group. loadDimData runs only the dimension part and returns the map without caching it.
 * getStructProject and getDimensionValName add a structure project and a display name to each
 * dimension value, and each of them runs its own query.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * Static helper with no state besides the logger. Every public method queries by role id and
 * builds a new map, so results are shared only through the caller's PermPageCacheUtil or the
 * returned map.
 */
@ExcludeFromJacocoGeneratedReport
public class RoleDataPermHelper {

    private static final Log LOGGER = LogFactory.getLog(RoleDataPermHelper.class);

    /**
     * The form must carry a roleId custom parameter, because toString is called on it directly.
     * assignedAppBuCaMap is only logged. The dimension ids come from assignedHrBuCaDim.
     */
    public static void loadPermData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        // Keyed by capability function id. Each model gathers that function's org map, rule maps,
        // dimension groups and disabled relations, whichever of these exist.
        Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);

        // 角色组织功能 - 角色数据规则
        Map<String, Map<String, String>> assignedAppBuCaMap = permPageCacheUtil.getAssignedAppHrBuCaMap();

        // 角色组织功能 - 角色维度
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();

        // Every query below filters on this id, so all loaded data belongs to one role.
        String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        //已保存数据规则
        DynamicObject[] dataRules = dataRuleHelper.query(
                "app,entitytype,roledataruleentry.permitem,roledataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propentnum",
                new QFilter[]{
                        new QFilter("role", "=", roleId)
                });
        // 已保存的行政组织功能
        DynamicObject[] hrBus = roleBuHelper.query("org,containssub,hrbucafunc",
                new QFilter[]{new QFilter("role", "=", roleId)});
        // Rows that share hrbucafunc merge into one model. For example, rows for orgs A and B
        // under function F give one model whose orgMap holds both A and B, keyed by org id.
        Arrays.stream(hrBus).forEach(hrBu -> {
            String hrBuCaFuncId = hrBu.getString("hrbucafunc");
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(hrBuCaFuncId);
            Map<String, Map<String, Object>> hrBuMap;
            if (roleDataPermModel == null) {
                roleDataPermModel = new RoleDataPermModel();
                hrBuMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModelMap.put(hrBuCaFuncId, roleDataPermModel);
            } else {
                hrBuMap = roleDataPermModel.getOrgMap();
                // A model created for an earlier row normally already has an org map, but this
                // still guards against it being null.
                if (hrBuMap == null) {
                    hrBuMap = Maps.newHashMapWithExpectedSize(16);
                }
            }
            roleDataPermModel.setOrgMap(hrBuMap);
            String hrBuId = hrBu.getString("org.id");
            // setOrgMap has already run, so a row without an org still registers the function,
            // with an empty or unchanged org map.
            if (HRStringUtils.isEmpty(hrBuId)) {
                return;
            }
            Map<String, Object> hrBuInfo = Maps.newHashMapWithExpectedSize(16);
            hrBuInfo.put("id", hrBuId);
            hrBuInfo.put("name", hrBu.getString("org.name"));
            hrBuInfo.put("number", hrBu.getString("org.number"));
            // Stores the raw containssub value as read, without converting it to a boolean.
            hrBuInfo.put("includeSub", hrBu.get("containssub"));
            hrBuMap.put(hrBuId, hrBuInfo);
            roleDataPermModel.setOrgMap(hrBuMap);
        });
        // Each inner map of assignedHrBuCaDim is keyed by dimension id, and every key must parse
        // as a long or a NumberFormatException escapes. Duplicate ids are kept, which only repeats
        // values in the IN filter.
        List<Long> dimensionIds = assignedHrBuCaDim.values().stream()
                .flatMap(it -> it.keySet().stream().map(Long::parseLong))
                .collect(Collectors.toList());
        // Indexes the dimensions by id string and keeps the first record on a collision.
        // doLoadDimData uses this map only to fill the padding rows it adds.
        Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,entitytype,showtype",
                        new QFilter[]{
                                new QFilter("id", "in", dimensionIds)
                        }))
                .collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it, (oldValue, newValue) -> oldValue));
        LOGGER.info("Got assignedAppBuCaMap:【{}】 from loadPermData.", assignedAppBuCaMap);
        // Each saved rule header is stored under the key app#entitytype; app "A1" with entity "X"
        // gives "A1#X". HRBuCaServiceHelper derives the function id from the entity type and the
        // app.
        Arrays.stream(dataRules).forEach(mainDataRule -> {
            String appId = mainDataRule.getString("app");
            String entityType = mainDataRule.getString("entitytype");
            String key = appId + "#" + entityType;
            String buCaFuncId = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityType, appId);

            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(buCaFuncId);
            RoleDataRuleMainModel roleDataRuleMainModel;
            // Three cases end with a main model stored under the key: there is no model for the
            // function yet, the model has no rule map, or the rule map lacks this key.
            if (roleDataPermModel == null) {
                roleDataPermModel = new RoleDataPermModel();
                roleDataRuleMainModel = new RoleDataRuleMainModel();
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
                appEntity2DataRules.put(key, roleDataRuleMainModel);
                roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
                roleDataPermModelMap.put(buCaFuncId, roleDataPermModel);
            } else {
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
                if (CollectionUtils.isEmpty(appEntity2DataRules)) {
                    appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
                    roleDataRuleMainModel = new RoleDataRuleMainModel();
                    appEntity2DataRules.put(key, roleDataRuleMainModel);
                    roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
                } else {
                    roleDataRuleMainModel = appEntity2DataRules.get(key);
                    if (Objects.isNull(roleDataRuleMainModel)) {
                        roleDataRuleMainModel = new RoleDataRuleMainModel();
                        appEntity2DataRules.put(key, roleDataRuleMainModel);
                    }
                }
            }
            DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("roledataruleentry");
            Map<String, RoleDataRuleEntryModel> dataRuleMap = new HashMap<>(16);
            // Only the first entry row supplies the map key (its row id) and the data rule id; the
            // perm items of all rows are gathered under it. Rows r1(p1, d1) and r2(p2, d2) give
            // {r1: (entity, [p1, p2], d1)}.
            if (!CollectionUtils.isEmpty(dataRuleEntry)) {
                List<String> permItemList = Lists.newArrayList();
                DynamicObject dataRuleItem = dataRuleEntry.get(0);
                String dataRuleId = dataRuleItem.getString("datarule.id");
                String rowId = dataRuleItem.getString("id");
                dataRuleEntry.forEach(dataRule -> permItemList.add(dataRule.getString("permitem.id")));
                dataRuleMap.put(rowId, new RoleDataRuleEntryModel(entityType, permItemList, dataRuleId));
            } else {
                // A header with no entry rows still gets one placeholder under "emptyFlag", so the
                // map is never empty in this case.
                dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
            }

            // This replaces any earlier map. If two headers share the same app#entitytype, the
            // later header's rules win.
            roleDataRuleMainModel.setDataRuleMap(dataRuleMap);

            DynamicObjectCollection bdDataRuleEntry = mainDataRule.getDynamicObjectCollection("hrcs_rolebdruleentry");
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new HashMap<>(16);
            // Keyed by propkey. Rows with an empty propkey are skipped, and a later row with the
            // same propkey replaces an earlier one. If every row is skipped, the map stays empty
            // and gets no emptyFlag.
            if (!CollectionUtils.isEmpty(bdDataRuleEntry)) {
                bdDataRuleEntry.forEach(bdDataRule -> {
                    String propKey = bdDataRule.getString("propkey");
                    if (HRStringUtils.isEmpty(propKey)) {
                        return;
                    }
                    String propEntNum = bdDataRule.getString("propentnum");
                    String bdDataRuleId = bdDataRule.getString("bddatarule.id");
                    bdDataRuleMap.put(propKey, new RoleBdDataRuleEntryModel(entityType, bdDataRuleId, propKey, propEntNum));
                });
            } else {
                bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
            }

            roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
        });

        // Dimension groups merge into the same function-keyed models through computeIfAbsent, so
        // functions that only have dimension groups get models too.
        doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);

        HRBaseServiceHelper roleDimRelatHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Reads only relation entries whose enable is "0". These feed the disabled map built
        // below.
        DynamicObjectCollection roleDimRelatColl = roleDimRelatHelper.queryOriginalCollection("dimension,bucafunc,entry,entry.app,entry.entitytype,entry.propkey",
                new QFilter[]{
                        new QFilter("role", "=", roleId),
                        new QFilter("entry.enable", "=", "0")
                });
        roleDimRelatColl.forEach(item -> {
            String dimId = item.getString("dimension");
            String buCaFuncId = item.getString("bucafunc");
            String appId = item.getString("entry.app");
            String entityType = item.getString("entry.entitytype");
            String propKey = item.getString("entry.propkey");

            // A function met here for the first time gets a bare model.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId, k -> new RoleDataPermModel());
            Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
            if (CollectionUtils.isEmpty(roleDimRelatDisableMap)) {
                roleDimRelatDisableMap = new HashMap<>(16);
                roleDataPermModel.setRoleDimRelatDisableMap(roleDimRelatDisableMap);
            }
            Set<String> orDefault = roleDimRelatDisableMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
            // The three parts are joined with no separator: app "1", entity "X" and prop "p" give
            // "1Xp".
            orDefault.add(appId + entityType + propKey);
        });

        LOGGER.info("roleDataPermModelMap---" + roleDataPermModelMap.toString());
        permPageCacheUtil.setDataPerm(roleDataPermModelMap);
        permPageCacheUtil.setOriginalDataPerm(roleDataPermModelMap);
        //初始集合
        permPageCacheUtil.setOriginalHrBuCaDim(permPageCacheUtil.getAssignedHrBuCaDim());

    }

    /**
     * Fills roleDataPermModelMap in place with one DimGrpModel per saved dimension group of the
     * role. dimensionMap supplies the dimension records for blank rows added to functions whose
     * assigned dimensions are missing from a group.
     */
    private static void doLoadDimData(String roleId, Map<String, RoleDataPermModel> roleDataPermModelMap, Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim, Map<String, DynamicObject> dimensionMap) {
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject[] dimGrps = dimGrpHelper.query("bucafunc,index,entry,entry.dimension,entry.isall,entry.otclassify," +
                        "entry.admincontainssub,entry.containssub,entry.dimval,entry.structproject,entry.valtype,entry.dynacond",
                new QFilter[]{
                        new QFilter("role", "=", roleId)
                });
        Arrays.stream(dimGrps).forEach(item -> {
            String buCaFuncId = item.getString("bucafunc.id");
            // A new model starts with an empty dimension group map, set in an instance initializer
            // of an anonymous subclass.
            RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId, k -> new RoleDataPermModel() {
                private static final long serialVersionUID = -4940543470002094388L;

                {
                    this.setDimGroupMap(Maps.newHashMapWithExpectedSize(16));
                }
            });

            // A model created earlier by loadPermData may have no group map yet, so one is created
            // here.
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            if (CollectionUtils.isEmpty(dimGroupMap)) {
                dimGroupMap = Maps.newHashMapWithExpectedSize(16);
                roleDataPermModel.setDimGroupMap(dimGroupMap);
            }
            // Groups are keyed by their own id. The sequence comes from index only when the group
            // model is first created.
            String groupId = item.getString("id");
            DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
            if (Objects.isNull(dimGrpModel)) {
                dimGrpModel = new DimGrpModel();
                dimGrpModel.setSeq(item.getInt("index"));
                dimGroupMap.put(groupId, dimGrpModel);
            }
            DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");
            // Groups entry rows by showtype#dimensionId while keeping their insertion order. For
            // example, two rows for dimension 1001 with showtype org give "org#1001" mapped to
            // [row1, row2].
            LinkedListMultimap<String, DynamicObject> dimMultimap = LinkedListMultimap.create();
            entry.forEach(dimValObj -> {
                String showType = dimValObj.getString("dimension.showtype");
                String dimId = dimValObj.getString("dimension.id");
                dimMultimap.put(showType + "#" + dimId, dimValObj);
            });
            // Each assigned dimension of this function that has no row in the group gets one blank
            // row: empty dimval, isall "0", and both sub flags "1". Inner maps must carry String
            // "showType" and "dimId" entries for the cast to work.
            Map<String, Map<String, Object>> map = assignedHrBuCaDim.get(buCaFuncId);
            if (null != map) {
                map.values().forEach(dimItem -> {
                    String showType = (String) dimItem.get("showType");
                    String dimId = (String) dimItem.get("dimId");
                    String dimKey = showType + "#" + dimId;
                    if (!dimMultimap.containsKey(dimKey)) {
                        DynamicObject dimension = dimensionMap.get(dimId);
                        DynamicObject entryDynamicObject = dimGrpHelper.generateEmptyEntryDynamicObject("entry");
                        entryDynamicObject.set("dimension", dimension);
                        entryDynamicObject.set("dimval", "");
                        entryDynamicObject.set("isall", "0");
                        entryDynamicObject.set("containssub", "1");
                        entryDynamicObject.set("admincontainssub", "1");
                        dimMultimap.put(dimKey, entryDynamicObject);
                    }
                });
            }
            Map<String, Map<String, Object>> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
            // Set again for each key from the first row's isall. When isall is true it becomes "1"
            // and that dimension's values are not collected.
            String notLimit = "0";
            Map<String, Collection<DynamicObject>> tempMultimap = dimMultimap.asMap();
            for (Map.Entry<String, Collection<DynamicObject>> dimMulItem : tempMultimap.entrySet()) {
                List<DynamicObject> valList = (List<DynamicObject>) dimMulItem.getValue();
                String key = dimMulItem.getKey();
                // The dimension id is the part after "#" in the multimap key.
                String[] keySplit = key.split("#");
                String dimId = keySplit[1];
                DynamicObject firstObj = valList.get(0);
                String dimNumber = firstObj.getString("dimension.number");
                String showType = firstObj.getString("dimension.showtype");
                notLimit = firstObj.getBoolean("isall") ? "1" : "0";
                // dimInfoMap is keyed by dimension number. Two keys with the same number share one
                // entry, and the last one processed sets notLimit.
                Map<String, Object> dimInfo = dimInfoMap.get(dimNumber);
                if (CollectionUtils.isEmpty(dimInfo)) {
                    dimInfo = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimId", dimId);
                    dimInfoMap.put(dimNumber, dimInfo);
                }

                Map<String, Object> dimVals = (Map<String, Object>) dimInfo.get("dimVal");
                if (CollectionUtils.isEmpty(dimVals)) {
                    dimVals = Maps.newHashMapWithExpectedSize(16);
                    dimInfo.put("dimVal", dimVals);
                }
                if (HRStringUtils.equals(notLimit, "0")) {
                    for (DynamicObject dim : valList) {
                        String dimVal = dim.getString("dimval");
                        // Blank values are skipped. A padding row therefore yields a DimModel with
                        // an empty value map.
                        if (HRStringUtils.isEmpty(dimVal)) {
                            continue;
                        }
                        DynamicObject structProject = dim.getDynamicObject("structproject");
                        DynamicObject originalStructProject = null;
                        // Only teamblock dimensions look up a current structure project, at the
                        // cost of one query per value row.
                        if (HRStringUtils.equals("teamblock", showType)) {
                            originalStructProject = getStructProject(dim);
                        }
                        Map<String, Object> valueDetailMap = Maps.newHashMapWithExpectedSize(16);
                        valueDetailMap.put("id", dimVal);
                        valueDetailMap.put("name", dimVal);
                        getDimensionValName(dim, valueDetailMap, dimVal);
                        valueDetailMap.put("includeSub", dim.getBoolean("containssub"));
                        valueDetailMap.put("includeSubAdminOrg", dim.getBoolean("admincontainssub"));
                        valueDetailMap.put("valueType", dim.getString("valtype"));
                        valueDetailMap.put("dynamicCondition", dim.getString("dynacond.id"));
                        // When both projects exist, the value key becomes value#projectPk, for
                        // example "1001#2002", so the same value can appear under different
                        // projects.
                        if (null != structProject && null != originalStructProject) {
                            valueDetailMap.put("structProject", structProject);
                            valueDetailMap.put("currentstructproject", originalStructProject);
                            dimVals.put(dimVal + "#" + structProject.getPkValue(), valueDetailMap);
                        } else {
                            dimVals.put(dimVal, valueDetailMap);
                        }
                    }
                }
                dimInfo.put("notLimit", notLimit);
            }
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
            if (CollectionUtils.isEmpty(dimMap)) {
                dimMap = Maps.newTreeMap();
                dimGrpModel.setDimMap(dimMap);
            }
            // The dimension map is a TreeMap, so dimensions are ordered by number.
            for (Map.Entry<String, Map<String, Object>> dimInfoEntry : dimInfoMap.entrySet()) {
                Map<String, Object> dimInfo = dimInfoEntry.getValue();
                String dimNumber = dimInfoEntry.getKey();
                // A padding row whose dimension was not found in dimensionMap has no number and is
                // dropped here.
                if (null == dimNumber) {
                    continue;
                }
                DimModel dimModel = new DimModel();
                dimModel.setDimNumber(dimNumber);
                dimModel.setDimId((String) dimInfo.get("dimId"));
                Map<String, Map<String, Object>> dimVals = (Map<String, Map<String, Object>>) dimInfo.get("dimVal");
                dimModel.setDimValues(dimVals);
                dimModel.setLimit((String) dimInfo.get("notLimit"));
                dimMap.put(dimNumber, dimModel);
            }
        });
    }

    //角色分配维度权限 <角色加载加载维度授权 - 角色授权 - 有界面使用>
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, RoleDataPermModel> loadDimData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
        // 角色主键
        String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();

        // This map holds only dimension groups; org scopes and rules are not loaded in this path.
        Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);

        // 角色组织功能 - 角色维度
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();

        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Same id extraction and lookup as in loadPermData, and the same parse rule applies to the
        // keys.
        List<Long> dimensionIds = assignedHrBuCaDim.values().stream()
                .flatMap(it -> it.keySet().stream().map(Long::parseLong))
                .collect(Collectors.toList());
        Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,entitytype,showtype",
                        new QFilter[]{
                                new QFilter("id", "in", dimensionIds)
                        }))
                .collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it, (oldValue, newValue) -> oldValue));

        // 加载维度集合
        doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);
        // The result goes back to the caller without being written to the page cache.
        return roleDataPermModelMap;
    }

    /**
     * 获取部门对应的版本
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject getStructProject(DynamicObject dimValue) {
        // Returns null when the row has no structure project. Otherwise it returns the stored
        // project if an admin org structure row links this team to it under the base tree filters.
        // Failing that, it returns the haos_structproject query result for the stored project id
        // with the relyonstructproject field selected.
        long dimVal = dimValue.getLong("dimval");
        DynamicObject structProject = dimValue.getDynamicObject("structproject");
        if (null == structProject) {
            return null;
        }
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(new QFilter("orgteam.id", "=", dimVal));
        baseQFilterList.add(new QFilter("structproject.id", "=", structProject.getLong("id")));
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        if (dimHelper.isExists(HRPermCommonUtil.listToQFilters(baseQFilterList))) {
            return structProject;
        } else {
            // Queried by the stored project's id, with only relyonstructproject selected.
            return (new HRBaseServiceHelper("haos_structproject")).queryOne(
                    "relyonstructproject",
                    new QFilter("id", "=", structProject.getLong("id")));
        }
    }

    /**
     * Writes only the "name" entry of dimValMap. An empty value gives "". A dimension with an
     * entity type looks the value up by id. An enum dimension uses the matching display value. Any
     * other case leaves whatever name the caller put there; doLoadDimData puts the raw value
     * first.
     */
    @ExcludeFromJacocoGeneratedReport
    // 处理维度取值名称：部分为基础资料，部分为枚举
    public static void getDimensionValName(DynamicObject dimModelVal, Map dimValMap, String dimval) {
        if (HRStringUtils.isEmpty(dimval)) {
            dimValMap.put("name", "");
            return;
        }
        DynamicObject entityType = dimModelVal.getDynamicObject("dimension.entitytype");
        if (entityType != null && HRStringUtils.isNotEmpty(dimval)) {
            String entityNumber = entityType.getString("number");
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper(entityNumber);
            try {
                // A value that is not a number, or any failure of the numeric query, falls through
                // to the catch block, which retries with the raw string. For example, "abc" is
                // retried as "abc".
                Long val = Long.parseLong(dimval);
                DynamicObject[] dimValDataArr = dimHelper.query(new QFilter[]{
                        new QFilter("id", "in", val)
                });
                // Takes the name from the first matching record only. No match, or a record
                // without a name property, gives "".
                if (dimValDataArr != null && dimValDataArr.length > 0 && dimValDataArr[0].containsProperty("name")) {
                    String name = dimValDataArr[0].getString("name");
                    dimValMap.put("name", name);
                } else {
                    dimValMap.put("name", "");
                }
            } catch (Exception ex) {
                LOGGER.error("Got exception [" + entityNumber + "] with id[" + dimval + "]", ex);
                // If the string retry also fails, the error is logged and the name already in the
                // map stays as it is.
                try {
                    DynamicObject[] dimValDataArr = dimHelper.query(new QFilter[]{
                            new QFilter("id", "in", dimval)
                    });
                    if (dimValDataArr != null && dimValDataArr.length > 0 && dimValDataArr[0].containsProperty("name")) {
                        String name = dimValDataArr[0].getString("name");
                        dimValMap.put("name", name);
                    } else {
                        dimValMap.put("name", "");
                    }
                } catch (Exception otherException) {
                    LOGGER.error("Got other exception [" + entityNumber + "] with id[" + dimval + "]", ex);
                }
            }
        } else {
            // This path covers a dimension with no entity type whose datasource is enum. Other
            // dimensions keep the caller's name.
            if (HRStringUtils.equals("enum", dimModelVal.getString("dimension.datasource"))
                    && HRStringUtils.isNotEmpty(dimval)) {
                long dimensionId = dimModelVal.getLong("dimension.id");
                HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
                // Loads the dimension's enum entries and takes the display value of any entry
                // whose value equals dimval, or "" if none matches.
                DynamicObject item = dimHelper.queryOne("entry.displayvalue,entry.value", dimensionId);
                String name = item.getDynamicObjectCollection("entry").stream()
                        .filter(it -> HRStringUtils.equals(dimval, it.getString("value")))
                        .map(it -> it.getString("displayvalue"))
                        .findAny()
                        .orElse("");
                dimValMap.put("name", name);
            }
        }
    }
}
