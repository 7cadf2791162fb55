/*
 * Writes, and later removes, the permission records for a batch of roles described by one form
 * object carried in a RoleInitTccParamBO. saveData maps each role number to its id through the
 * parameter's roleNumberKeyMap and then fills eight entities in a fixed order: role headers with
 * open and assign scopes, role-to-org data rules, business-unit functions, dimensions, dimension
 * value groups and field permissions. The data-rule step returns a map of role id to function ids,
 * and the function step takes it, so only roles missing from that map get functions derived from
 * their function assignments. deleteData clears the same eight entities for every role id in the
 * map.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.roleinit.model.RoleDimensionDetailVo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

import org.apache.commons.collections.MapUtils;

/**
 * 角色初始化服务实现类
 */
public class PermRoleInitHrService {

    /**
     * Lazily created shared instance; volatile makes sure a thread that sees it non-null also sees
     * it fully constructed, which the unsynchronized first check in getInstance relies on.
     */
    private static volatile PermRoleInitHrService service = null;

    /**
     * Joins ids into composite keys in saveHrBu and groupRoleFiledDy. String.split treats it as a
     * regex, and it contains no metacharacters, so "10####20####30" splits back into exactly "10",
     * "20", "30".
     */
    private static final String splitStr = "####";

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check inside it stops two racing threads from each creating one.
     */
    public static PermRoleInitHrService getInstance() {
        if (null == service) {
            synchronized (PermRoleInitHrService.class) {
                if (null == service) {
                    service = new PermRoleInitHrService();
                }
            }
        }
        return service;
    }

    /**
     * The argument is cast before the null check, so an object of another type throws
     * ClassCastException, while null returns false. False also means an empty role map or no
     * rolebaseentry rows; in both cases nothing is written. The steps after the header step return
     * no status, so true only says the headers were handled. saveHrBu must run before saveHrBuFunc
     * because its result decides which roles skip the function lookup.
     */
    public boolean saveData(Object paramBO) {
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null) {
            return false;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return false;
        }
        // Returning here skips every later step, so a form without base entries writes no data
        // rules, dimensions or field permissions either.
        boolean isBaseRole = saveBaseRoleInfo(roleInitTccParamBO);
        if (!isBaseRole) {
            return false;
        }
        // Null when roledataentry is empty; saveHrBuFunc accepts null and then derives functions
        // for every role.
        Map<String, Set<Long>> bucafuncIdMap = saveHrBu(roleInitTccParamBO);
        saveHrBuFunc(bucafuncIdMap, roleInitTccParamBO);
        saveRoleDimData(roleInitTccParamBO);
        saveDimValueData(roleInitTccParamBO);
        saveRoleFieldPerm(roleInitTccParamBO);
        return true;
    }


    /**
     * 保存角色基本信息和管理组信息
     */
    private boolean saveBaseRoleInfo(RoleInitTccParamBO roleInitTccParamBO) {
        // Builds one hrcs_role per rolebaseentry row, with the id taken from roleNumberKeyMap
        // instead of generated. The same rows also become hrcs_roleopenscope or
        // hrcs_roleassignscope rows, depending on usescope. All rows are collected first and saved
        // per entity at the end, headers first.
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();

        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        if (collection == null || collection.size() == 0) {
            return false;
        }
        HRBaseServiceHelper saveServiceHelper = new HRBaseServiceHelper("hrcs_role");
        List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(10);


        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        DynamicObjectCollection openServiceDyColl = new DynamicObjectCollection();
        DynamicObjectCollection assignServiceDyColl = new DynamicObjectCollection();
        openServiceHelper.generateEmptyDynamicObject();
        for (DynamicObject entry : collection) {
            String roleNumber = entry.getString("rbase_number");
            // Null when the row's number is absent from the map; that null is then set as the id
            // and as roleid on any scope rows.
            String roleId = roleNumberKeyMap.get(roleNumber);
            DynamicObject permRoleDy = saveServiceHelper.generateEmptyDynamicObject();
            permRoleDy.set("id", roleId);
            permRoleDy.set("property", entry.get("rbase_property"));
            permRoleDy.set("rolegrp", entry.get("rbase_group"));
            permRoleDy.set("isintersection", entry.get("rbase_isintersection"));
            int useScope = entry.getInt("rbase_usescope");
            permRoleDy.set("usescope", useScope);
            permRoleDy.set("createadmingrp", entry.get("rbase_createadmingrp"));
            dynamicObjectList.add(permRoleDy);
            // The view set never contains an id that is also in the edit set, because
            // getOpenScopeViewSet removes them; either set may be null.
            Set<Long> setViewIds = getOpenScopeViewSet(entry);
            Set<Long> setEditIds = getOpenScopeEditSet(entry);
            // With usescope 2 only the edit groups are written, as hrcs_roleopenscope rows; the
            // view groups are ignored. Any usescope other than 1 or 2 writes no scope rows at all.
            if (2 == useScope) {
                if (CollectionUtils.isNotEmpty(setEditIds)) {
                    for (Long id : setEditIds) {
                        DynamicObject openServiceDy = openServiceHelper.generateEmptyDynamicObject();
                        openServiceDy.set("roleid", roleId);
                        openServiceDy.set("admingroup", id);
                        openServiceDyColl.add(openServiceDy);
                    }
                }
            } else if (1 == useScope) {
                // With usescope 1 both sets go to hrcs_roleassignscope, edit groups with
                // ismodifiable true and view groups with false. Example: edit {5,6} and view {6,7}
                // yield 5 true, 6 true, 7 false, so a group listed in both gets exactly one
                // modifiable row.
                if (CollectionUtils.isNotEmpty(setEditIds)) {
                    for (Long id : setEditIds) {
                        DynamicObject assignServiceDy = assignServiceHelper.generateEmptyDynamicObject();
                        assignServiceDy.set("roleid", roleId);
                        assignServiceDy.set("admingroup", id);
                        assignServiceDy.set("ismodifiable", Boolean.TRUE);
                        assignServiceDyColl.add(assignServiceDy);
                    }
                }
                if (CollectionUtils.isNotEmpty(setViewIds)) {
                    for (Long id : setViewIds) {
                        DynamicObject assignServiceDy = assignServiceHelper.generateEmptyDynamicObject();
                        assignServiceDy.set("roleid", roleId);
                        assignServiceDy.set("admingroup", id);
                        assignServiceDy.set("ismodifiable", Boolean.FALSE);
                        assignServiceDyColl.add(assignServiceDy);
                    }
                }
            }
        }
        // Each save runs only when something was collected, so a form whose roles have no scope
        // groups still saves its headers.
        if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
            saveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        }
        if (CollectionUtils.isNotEmpty(openServiceDyColl)) {
            openServiceHelper.save(openServiceDyColl);
        }
        if (CollectionUtils.isNotEmpty(assignServiceDyColl)) {
            assignServiceHelper.save(assignServiceDyColl);
        }
        return true;
    }

    /**
     * 保存人员范围和功能的映射关系
     * 数据规则 --->hrcs_rolebu
     */
    private Map<String, Set<Long>> saveHrBu(RoleInitTccParamBO roleInitTccParamBO) {
        // Turns roledataentry into distinct (role id, function id, org id) triples, one
        // hrcs_rolebu row each, and returns role id mapped to the function ids seen. Deduplication
        // goes through string keys in setResult, so one org listed twice for the same role and
        // function, in one row or several, yields a single row. includeSub is read once from the
        // header and copied to every row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebu");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Boolean includeSub = dynamicObject.getBoolean("includeSub");

        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("roledataentry");
        if (collection == null || collection.size() == 0) {
            // Null rather than an empty map when there are no data rows; the caller treats both
            // alike.
            return null;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();

        DynamicObject emptyDy = serviceHelper.generateEmptyDynamicObject();

        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();

        Map<String, Set<Long>> roleBucafuncIdMap = Maps.newHashMapWithExpectedSize(16);

        Set<String> setResult = Sets.newHashSetWithExpectedSize(16);

        for (DynamicObject entry : collection) {
            DynamicObjectCollection dataOrgRangeDyCol = (DynamicObjectCollection) entry.get("rdata_orgrange");
            if (CollectionUtils.isEmpty(dataOrgRangeDyCol)) {
                // An entry without an org range is skipped; the other entries are still processed.
                continue;
            }
            // Collects the selected org ids of the multi-select field; the set drops repeats
            // within one row.
            Set<Long> setDataOrgRangeDy = dataOrgRangeDyCol.stream().map(dataOrgRangeDy -> dataOrgRangeDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(setDataOrgRangeDy)) {
                return null;
            }
            String roleNumber = entry.getString("rdata_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            // Rows whose role number has no id, or that have no function id, add nothing to the
            // result map or to the keys.
            if (StringUtils.isEmpty(roleId)) {
                continue;
            }
            Long bucafuncId = entry.getLong("rdata_bucafunc_id");
            if (bucafuncId == null) {
                continue;
            }
            // The function is recorded for the role before the org ids are checked, so it reaches
            // hrcs_rolebucafunc even when every org id in the row is null and no hrcs_rolebu row
            // follows.
            Set<Long> bucafuncIdSet = roleBucafuncIdMap.get(roleId);
            if (bucafuncIdSet == null) {
                bucafuncIdSet = Sets.newHashSetWithExpectedSize(16);
                roleBucafuncIdMap.put(roleId, bucafuncIdSet);
            }
            bucafuncIdSet.add(bucafuncId);

            if (CollectionUtils.isNotEmpty(setDataOrgRangeDy)) {
                for (Long orgId : setDataOrgRangeDy) {
                    if (orgId == null) {
                        continue;
                    }
                    // Example: role "1001", function 2002, org 3003 give "1001####2002####3003".
                    String resultKey = roleId + splitStr + bucafuncId + splitStr + orgId;
                    setResult.add(resultKey);
                }
            }
        }
        // 构建保存的数据
        if (CollectionUtils.isEmpty(setResult)) {
            // The role-to-function map is still returned when no triple survived, so saveHrBuFunc
            // skips the lookup for those roles.
            return roleBucafuncIdMap;
        }

        int idIdx = 0;

        // One id per distinct key is allocated in a single call. idIdx advances only when a row is
        // built, so a skipped key leaves the last ids of the array unused rather than shifting ids
        // between rows.
        long[] ids = DBServiceHelper.genLongIds("hrcs_rolebu", setResult.size());
        for (String key : setResult) {
            // Reverses the key format; any key that does not split into three parts or whose
            // numbers fail to parse is skipped.
            String[] keys = key.split(splitStr);
            if (keys == null || keys.length != 3) {
                continue;
            }
            String roleId = keys[0];
            String strBucafuncId = keys[1];
            String strOrgId = keys[2];
            Long bucafuncId;
            Long orgId;
            try {
                bucafuncId = Long.valueOf(strBucafuncId);
                orgId = Long.valueOf(strOrgId);
            } catch (NumberFormatException ex) {
                continue;
            }
            // emptyDy only supplies the entity type, so each row is built from that type without
            // generating a fresh empty object per key.
            DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
            dy.set("id", ids[idIdx]);
            dy.set("role", roleId);
            dy.set("org", orgId);
            dy.set("containssub", includeSub);
            dy.set("hrbuca", bucafuncId);
            dy.set("hrbucafunc", bucafuncId);
            saveDyColl.add(dy);
            idIdx++;
        }

        if (CollectionUtils.isNotEmpty(saveDyColl)) {
            serviceHelper.save(saveDyColl);
        }
        return roleBucafuncIdMap;
    }

    /**
     * 保存角色所需要的人员业务实体功能，逻辑是
     * 1. 数据规则中已指定业务实体功能的角色，直接保存这些功能
     * 2. 其余角色根据功能分配，查找人员业务实体功能
     */
    private void saveHrBuFunc(Map<String, Set<Long>> bucafuncIdMap, RoleInitTccParamBO roleInitTccParamBO) {
        // Starts by marking every role number as needing a lookup. Roles found in bucafuncIdMap
        // are removed from that set and get their function ids written directly. The rest get
        // functions derived from their rolefuncentry rows by buildDynamicObjectCollection. Both
        // kinds go into one collection and one save.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();

        Set<String> needCalcRoleNumbers = Sets.newHashSetWithExpectedSize(16);
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        needCalcRoleNumbers.addAll(roleNumberKeyMap.keySet());

        // Inverts roleNumberKeyMap to find a role's number from its id; Collectors.toMap throws
        // IllegalStateException if two role numbers share one id.
        Map<String, String> roleIdKeyMap = roleNumberKeyMap.entrySet().stream().collect(
                Collectors.toMap(entry -> entry.getValue(), entry -> entry.getKey()));

        if (bucafuncIdMap != null && !bucafuncIdMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : bucafuncIdMap.entrySet()) {
                String roleId = entry.getKey();
                String roleNumber = roleIdKeyMap.get(roleId);
                // The role leaves the lookup set before its function set is checked, so it is
                // never looked up again even if its set gets skipped below.
                if (StringUtils.isNotEmpty(roleNumber)) {
                    needCalcRoleNumbers.remove(roleNumber);
                }
                Set<Long> bucafuncIdSet = entry.getValue();
                if (StringUtils.isEmpty(roleId) || CollectionUtils.isEmpty(bucafuncIdSet)) {
                    continue;
                }

                for (Long bucafuncId : bucafuncIdSet) {
                    DynamicObject buCaFuncObj = serviceHelper.generateEmptyDynamicObject();
                    buCaFuncObj.set("role", roleId);
                    buCaFuncObj.set("hrbucafunc", bucafuncId);
                    dynamicObjectCollection.add(buCaFuncObj);
                }

            }
        }
        // 其余角色根据功能分配查找业务实体功能
        if (CollectionUtils.isNotEmpty(needCalcRoleNumbers)) {
            DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");
            //key--->roleId  value--->Map<key--->appId,value--->List<EntityType>>
            Map<String, Map<String, List<String>>> roleEntityMap = Maps.newHashMapWithExpectedSize(16);

            // Groups each remaining role's function rows as app id mapped to entity numbers. An
            // entity is listed once per app, however many permission items name it.
            for (DynamicObject entry : collection) {
                String roleNumber = entry.getString("rfunc_rolenumber");
                if (StringUtils.isEmpty(roleNumber) || !needCalcRoleNumbers.contains(roleNumber)) {
                    continue;
                }
                String roleId = roleNumberKeyMap.get(roleNumber);

                Map<String, List<String>> entityMap = roleEntityMap.get(roleId);
                // The per-role map is created on first sight and registered at once, so later rows
                // for the same role add to it.
                if (entityMap == null || entityMap.isEmpty()) {
                    entityMap = Maps.newHashMapWithExpectedSize(16);
                    roleEntityMap.put(roleId, entityMap);
                }

                String appId = entry.getString("rfunc_app.id");
                List<String> entityList = entityMap.get(appId);
                if (CollectionUtils.isEmpty(entityList)) {
                    entityList = Lists.newArrayListWithExpectedSize(10);
                    entityMap.put(appId, entityList);
                }
                String entityNumber = entry.getString("rfunc_entitytype.number");
                if (!entityList.contains(entityNumber)) {
                    entityList.add(entityNumber);
                }
            }
            buildDynamicObjectCollection(roleEntityMap, dynamicObjectCollection, serviceHelper);
        }
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            serviceHelper.save(dynamicObjectCollection);
        }
    }

    /**
     * For each role, asks HRBuCaServiceHelper.getBuCaFuncFromSpec with that role's app-to-entities
     * map and takes the id of every returned function object. Ids are gathered in a set per role,
     * so a function reached through several apps or entities yields one hrcs_rolebucafunc row. New
     * rows are appended to the caller's collection and saved by the caller.
     */
    private void buildDynamicObjectCollection(Map<String, Map<String, List<String>>> roleEntityMap, DynamicObjectCollection dynamicObjectCollection, HRBaseServiceHelper serviceHelper) {
        if (roleEntityMap == null || roleEntityMap.isEmpty()) {
            return;
        }
        Map<String, Set<Long>> roleBuResult = Maps.newHashMapWithExpectedSize(16);

        for (Map.Entry<String, Map<String, List<String>>> mapEntry : roleEntityMap.entrySet()) {
            String roleId = mapEntry.getKey();
            Map<String, List<String>> entityMap = mapEntry.getValue();
            Map<String, Map<String, DynamicObject>> resultMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityMap);
            if (resultMap == null || resultMap.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, Map<String, DynamicObject>> nestMapEntry : resultMap.entrySet()) {
                Map<String, DynamicObject> buCaFuncIdMap = nestMapEntry.getValue();
                if (buCaFuncIdMap == null || buCaFuncIdMap.isEmpty()) {
                    continue;
                }
                DynamicObject[] buCaFuncIdDys = buCaFuncIdMap.values().toArray(new DynamicObject[buCaFuncIdMap.size()]);
                if (buCaFuncIdDys == null || buCaFuncIdDys.length == 0) {
                    continue;
                }

                for (DynamicObject dynamicObject : buCaFuncIdDys) {
                    Long id = dynamicObject.getLong("id");
                    // Objects with a null or zero id are skipped, so only real function ids become
                    // rows.
                    if (id == null || id == 0) {
                        continue;
                    }
                    Set<Long> buSet = roleBuResult.get(roleId);
                    if (CollectionUtils.isEmpty(buSet)) {
                        buSet = Sets.newHashSetWithExpectedSize(16);
                        roleBuResult.put(roleId, buSet);
                    }
                    buSet.add(id);
                }
            }
        }

        // Rows are built only after all roles are resolved, once per distinct role and function
        // pair.
        for (Map.Entry<String, Set<Long>> entry : roleBuResult.entrySet()) {
            String roleId = entry.getKey();
            Set<Long> buSet = entry.getValue();
            for (Long id : buSet) {
                DynamicObject buCaFuncObj = serviceHelper.generateEmptyDynamicObject();
                buCaFuncObj.set("role", roleId);
                buCaFuncObj.set("hrbucafunc", id);
                dynamicObjectCollection.add(buCaFuncObj);
            }
        }
    }


    /**
     * 保存角色维度及维度字段
     * ------>hrcs_roledimension
     */
    private void saveRoleDimData(RoleInitTccParamBO roleInitTccParamBO) {
        // Writes one hrcs_roledimension per roledimentry row and adds an entry for each field
        // detail of that row's dimension. A detail is kept only when its app and entity resolve to
        // the function the row names. Details come from calcRoleDimensionDetail, keyed by
        // dimension id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("roledimentry");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        // When no dimension details can be computed, the method returns before creating any
        // header, so roledimentry rows are not saved at all in that case.
        Map<String, List<RoleDimensionDetailVo>> roleDimensionDetailVoMap = calcRoleDimensionDetail(dynamicObject, roleNumberKeyMap);
        if (roleDimensionDetailVoMap == null || roleDimensionDetailVoMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection roleDimCollection = new DynamicObjectCollection();
        Map<String, List<String>> mapResult = buildAppIdMap(roleDimensionDetailVoMap);
        if (MapUtils.isEmpty(mapResult)) {
            return;
        }
        // One lookup covers every app and entity in the batch; its result is keyed by app id and
        // then entity number, and it is shared by all rows below.
        Map<String, Map<String, DynamicObject>> resultMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(mapResult);
        if (MapUtils.isEmpty(resultMap)) {
            return;
        }
        for (DynamicObject entry : collection) {
            DynamicObject roleDimDynamicObject = helper.generateEmptyDynamicObject();
            String roleNumber = entry.getString("rdim_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            roleDimDynamicObject.set("role", roleId);
            String dimensionId = entry.getString("rdim_dimension_id");
            roleDimDynamicObject.set("dimension", dimensionId);

            String dimBuca = entry.getString("rdim_bucafunc_id");
            roleDimDynamicObject.set("bucafunc", entry.get("rdim_bucafunc"));
            // The header joins the save list before the details are examined, so a dimension with
            // no matching details is still saved, with an empty entry collection.
            roleDimCollection.add(roleDimDynamicObject);

            // Details are keyed by dimension id alone, so every role using this dimension sees the
            // same candidate list; the function comparison below narrows it per row.
            List<RoleDimensionDetailVo> roleDimensionDetailVoList = roleDimensionDetailVoMap.get(dimensionId);
            DynamicObjectCollection entryCollection = helper.generateEmptyEntryCollection(roleDimDynamicObject, "entry");
            if (roleDimensionDetailVoList == null) {
                continue;
            }

            for (RoleDimensionDetailVo roleDimensionDetailVo : roleDimensionDetailVoList) {
                String appId = roleDimensionDetailVo.getAppId();
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                Map<String, DynamicObject> dynamicObjectMap = resultMap.get(appId);
                if (MapUtils.isEmpty(dynamicObjectMap)) {
                    continue;
                }
                String entityNumber = roleDimensionDetailVo.getEntityNumber();
                // Keeps the detail only when its app and entity resolve to a function whose id
                // string equals rdim_bucafunc_id. Example: row function "77"; a detail resolving
                // to "77" becomes an entry, one resolving to "78" or to nothing is dropped.
                DynamicObject dyBuCa = dynamicObjectMap.get(entityNumber);
                String buca = dyBuCa == null ? null : dyBuCa.getString("id");
                if (buca == null || !buca.equals(dimBuca)) {
                    continue;
                }
                DynamicObject dimEntry = helper.generateEmptyEntryDynamicObject("entry");
                dimEntry.set("app", roleDimensionDetailVo.getAppId());
                dimEntry.set("entitytype", roleDimensionDetailVo.getEntityNumber());
                dimEntry.set("propkey", roleDimensionDetailVo.getFiledPropKey());
                // Every entry created here is written with enable "1".
                dimEntry.set("enable", "1");
                entryCollection.add(dimEntry);
            }
        }
        if (CollectionUtils.isNotEmpty(roleDimCollection)) {
            helper.save(roleDimCollection);
        }
    }

    /**
     * 构建应用id-实体映射
     *
     * @return key:appId
     * value:List of EntityNumber
     */
    private Map<String, List<String>> buildAppIdMap(Map<String, List<RoleDimensionDetailVo>> roleDimensionDetailVoMap) {
        // Flattens all details into app id mapped to entity numbers for the function lookup. The
        // linked map keeps the order in which apps first appear. Entity numbers are not
        // deduplicated, so an entity with three dimension fields is listed three times under its
        // app.
        Map<String, List<String>> mapResult = Maps.newLinkedHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<RoleDimensionDetailVo>> entry : roleDimensionDetailVoMap.entrySet()) {
            List<RoleDimensionDetailVo> roleDimensionDetailVoList = entry.getValue();
            for (RoleDimensionDetailVo roleDimensionDetailVo : roleDimensionDetailVoList) {
                String appId = roleDimensionDetailVo.getAppId();
                String entityNumber = roleDimensionDetailVo.getEntityNumber();
                List<String> entityNumberList = mapResult.get(appId);
                if (CollectionUtils.isEmpty(entityNumberList)) {
                    entityNumberList = Lists.newArrayListWithExpectedSize(10);
                    mapResult.put(appId, entityNumberList);
                }
                entityNumberList.add(entityNumber);
            }
        }
        return mapResult;
    }

    /**
     * 计算角色-维度ID，维度包含的字段属性
     */
    private Map<String, List<RoleDimensionDetailVo>> calcRoleDimensionDetail(
            DynamicObject dynamicObject, Map<String, String> roleNumberKeyMap) {
        // Collects per role the (app, entity, permission item) of each usable rolefuncentry row,
        // and per entity the apps it appears in. PermRoleInitSysService.addRelatePerm receives
        // both mapData and the app ids, and addRelationAppAndEntity then folds mapData back into
        // the entity map. The entities are then matched against hrcs_entityctrl. Each dimension
        // field of a matched entity yields one detail per app, keyed by dimension id, so role
        // identity is not kept in the result.
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefuncentry");
        if (collection == null || collection.size() == 0) {
            // Null when there are no function rows; saveRoleDimData then writes nothing.
            return null;
        }
        // key--->EntityNumber   value---->Set<appId>
        Map<String, Set<String>> entityAppIdMap = Maps.newHashMapWithExpectedSize(collection.size());
        // key--->roleId   value--->功能权限明细
        Map<String, List<Map<String, String>>> mapData = Maps.newHashMapWithExpectedSize(16);
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(collection.size());
        for (DynamicObject entry : collection) {
            String entityNumber = entry.getString("rfunc_entitytype.number");
            String appId = entry.getString("rfunc_app.id");
            String permItemId = entry.getString("rfunc_permitem.id");
            String roleNumber = entry.getString("rfunc_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            // A row is used only if entity, app, permission item and role number are all present
            // and the number maps to a role id.
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(appId)
                    || StringUtils.isEmpty(permItemId) || StringUtils.isEmpty(roleNumber)
                    || StringUtils.isEmpty(roleId)) {
                continue;
            }

            List<Map<String, String>> dataLists = mapData.get(roleId);
            if (CollectionUtils.isEmpty(dataLists)) {
                dataLists = Lists.newArrayListWithCapacity(10);
                mapData.put(roleId, dataLists);
            }

            Map<String, String> mapNest = Maps.newHashMapWithExpectedSize(3);
            mapNest.put("appId", appId);
            appIdSet.add(appId);
            mapNest.put("entityNumber", entityNumber);
            mapNest.put("permItemId", permItemId);
            dataLists.add(mapNest);

            Set<String> appSet = entityAppIdMap.get(entityNumber);
            if (CollectionUtils.isEmpty(appSet)) {
                appSet = Sets.newHashSetWithExpectedSize(10);
                entityAppIdMap.put(entityNumber, appSet);
            }
            appSet.add(appId);
        }
        // 处理关联权限，这里是补充功能
        PermRoleInitSysService.getInstance().addRelatePerm(mapData, appIdSet);
        // 补充关联权限涉及的应用和实体
        addRelationAppAndEntity(entityAppIdMap, mapData);
        // The filter uses the entity keys after the merge above, so entities brought in through
        // mapData are queried as well.
        QFilter[] filters = {new QFilter("entitytype", "in", entityAppIdMap.keySet())};
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] dims = entityCtrlHelper.query("entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust", filters);
        // 注意：key---维度ID
        Map<String, List<RoleDimensionDetailVo>> roleDimensionDetailVoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dimObj : dims) {
            // The entity type's id is used as the key into entityAppIdMap, whose keys come from
            // rfunc_entitytype.number, so a control row matches only when the two agree.
            String entityNumber = dimObj.getString("entitytype.id");
            if (entityNumber == null) {

                continue;
            }
            Set<String> appSet = entityAppIdMap.get(entityNumber);
            if (CollectionUtils.isEmpty(appSet)) {
                continue;
            }
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            if (dimensionColl == null || dimensionColl.size() == 0) {
                continue;
            }
            // Produces every app-by-field combination. Example: entity E in apps {A,B} with fields
            // p1 of dimension d1 and p2 of d2 gives d1 → (A,E,p1),(B,E,p1) and d2 →
            // (A,E,p2),(B,E,p2).
            for (String appId : appSet) {
                for (DynamicObject dimEntry : dimensionColl) {
                    String filedPropKey = dimEntry.getString("propkey");
                    String dimensionId = dimEntry.getString("dimension.id");

                    List<RoleDimensionDetailVo> roleDimensionDetailVoList = roleDimensionDetailVoMap.get(dimensionId);
                    if (CollectionUtils.isEmpty(roleDimensionDetailVoList)) {
                        roleDimensionDetailVoList = Lists.newArrayListWithExpectedSize(10);
                        roleDimensionDetailVoMap.put(dimensionId, roleDimensionDetailVoList);
                    }
                    RoleDimensionDetailVo roleDimensionDetailVo = new RoleDimensionDetailVo();
                    roleDimensionDetailVo.setAppId(appId);
                    roleDimensionDetailVo.setEntityNumber(entityNumber);
                    roleDimensionDetailVo.setFiledPropKey(filedPropKey);
                    roleDimensionDetailVoList.add(roleDimensionDetailVo);
                }
            }
        }
        return roleDimensionDetailVoMap;
    }

    /**
     * 补充关联的APPID和实体
     */
    private void addRelationAppAndEntity(Map<String, Set<String>> entityAppIdMap, Map<String, List<Map<String, String>>> mapData) {
        // Makes every app and entity pair held in mapData appear in entityAppIdMap. Pairs already
        // recorded are no-ops because the values are sets. Nothing is merged when either map is
        // empty.
        if (MapUtils.isEmpty(mapData) || MapUtils.isEmpty(entityAppIdMap)) {
            return;
        }
        for (Map.Entry<String, List<Map<String, String>>> entry : mapData.entrySet()) {
            List<Map<String, String>> dataLists = entry.getValue();
            if (CollectionUtils.isEmpty(dataLists)) {
                continue;
            }
            // The nested maps are read raw, and their values cast to String, as written by
            // calcRoleDimensionDetail.
            for (Map mapNest : dataLists) {
                String appId = (String) mapNest.get("appId");
                String entityNumber = (String) mapNest.get("entityNumber");
                Set<String> appIdSet = entityAppIdMap.get(entityNumber);
                if (appIdSet == null) {
                    appIdSet = Sets.newHashSetWithExpectedSize(16);
                    entityAppIdMap.put(entityNumber, appIdSet);
                }
                appIdSet.add(appId);
            }
        }
    }

    /**
     * 保存角色字段权限
     */
    private void saveRoleFieldPerm(RoleInitTccParamBO roleInitTccParamBO) {
        // Writes one hrcs_rolefield per distinct role, app and entity, with a fieldpermentry row
        // for each field row in that group. The read and write flags are inverted into ban flags.
        // Example: canread true and canwrite false become isbanread false and isbanwrite true.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolefield");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("rolefieldentry");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        // This empty object only supplies the entity type; each group below builds a new object of
        // that type.
        DynamicObject roleFieldPerm = helper.generateEmptyDynamicObject();
        DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();

        DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
        Map<String, List<DynamicObject>> mapRoleFieldMainTable = groupRoleFiledDy(collection, roleNumberKeyMap);
        if (mapRoleFieldMainTable.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<DynamicObject>> mapEntry : mapRoleFieldMainTable.entrySet()) {
            List<DynamicObject> dynamicObjectList = mapEntry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            // All rows in a group share role, app and entity, because those three form the
            // grouping key, so the first row stands for the group.
            DynamicObject dy = dynamicObjectList.get(0);
            String roleNumber = dy.getString("rfield_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            String appId = dy.getString("rfield_app_id");
            String entityNumber = dy.getString("rfield_entitytype_id");
            // A new object per group is needed; reusing one would make every saved header the same
            // instance.
            roleFieldPerm = new DynamicObject(roleFieldType);
            roleFieldPerm.set("role", roleId);
            roleFieldPerm.set("app", appId);
            roleFieldPerm.set("entitytype", entityNumber);

            DynamicObjectCollection coll = helper.generateEmptyEntryCollection(roleFieldPerm, "fieldpermentry");

            for (DynamicObject dyFiledEntry : dynamicObjectList) {
                DynamicObject fieldPermEntry = helper.generateEmptyEntryDynamicObject("fieldpermentry");
                fieldPermEntry.set("fieldname", dyFiledEntry.getString("rfield_propkey"));
                fieldPermEntry.set("isbanread", !dyFiledEntry.getBoolean("rfield_canread"));
                fieldPermEntry.set("isbanwrite", !dyFiledEntry.getBoolean("rfield_canwrite"));
                coll.add(fieldPermEntry);
            }
            roleFieldPerm.set("fieldpermentry", coll);
            roleFieldPerms.add(roleFieldPerm);
        }

        if (CollectionUtils.isNotEmpty(roleFieldPerms)) {
            helper.save(roleFieldPerms);
        }
    }

    /**
     * 保存角色的维度值分组
     * ------>hrcs_roledimgrp
     */
    private void saveDimValueData(RoleInitTccParamBO roleInitTccParamBO) {
        // Writes one hrcs_roledimgrp per roledataentry row, carrying its function and a running
        // index, with an entry for each of its dimension values. includeSub is copied to
        // containssub only where the dimension source supports hierarchy; elsewhere both sub flags
        // are false.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject dynamicObject = roleInitTccParamBO.getDynamicObject();
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();

        Boolean includeSub = dynamicObject.getBoolean("includeSub");

        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("roledataentry");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        DynamicObjectCollection dimGrpCollection = new DynamicObjectCollection();
        // Counts across all rows, not per role. Example: three rows for two roles get indexes 0, 1
        // and 2 in form order.
        int index = 0;
        for (DynamicObject entry : collection) {
            String roleNumber = entry.getString("rdata_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);

            DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
            // The group is added before its values are checked, so a data row without dimension
            // values still saves a group with no entries.
            dimGrpCollection.add(dimGrpDynamicObject);
            dimGrpDynamicObject.set("role", roleId);
            dimGrpDynamicObject.set("bucafunc", entry.get("rdata_bucafunc"));
            dimGrpDynamicObject.set("index", index);
            index++;

            DynamicObjectCollection dimValueCollection = (DynamicObjectCollection) entry.get("roledatavalentry");
            if (CollectionUtils.isEmpty(dimValueCollection)) {
                continue;
            }
            DynamicObjectCollection dimValueEntryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject, "entry");
            for (DynamicObject dimValueDy : dimValueCollection) {
                DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
                DynamicObject dimension = (DynamicObject) dimValueDy.get("rdata_dimension");
                String dataSource = dimension.getString("datasource");
                String showType = dimension.getString("showtype");

                dataRuleEntry.set("dimension", dimValueDy.get("rdata_dimension"));
                dataRuleEntry.set("isall", dimValueDy.get("rdata_isall"));
                // Sub-levels apply for orgteam and hrbu sources, and for basedata only when it is
                // shown as a tree; any other source or show type clears both flags.
                if (HRStringUtils.equals("orgteam", dataSource)
                    || HRStringUtils.equals("hrbu", dataSource)
                    || (HRStringUtils.equals("basedata", dataSource) && HRStringUtils.equals("tree", showType))) {
                    dataRuleEntry.set("containssub", includeSub);
                    dataRuleEntry.set("admincontainssub", includeSub);
                } else {
                    dataRuleEntry.set("containssub", false);
                    dataRuleEntry.set("admincontainssub", false);
                }

                dataRuleEntry.set("dimval", dimValueDy.get("rdata_dimval"));
                dataRuleEntry.set("structproject", dimValueDy.get("rdata_structproject"));
                // Every value entry written here gets valtype "1".
                dataRuleEntry.set("valtype", "1");
                dimValueEntryColl.add(dataRuleEntry);
            }
        }
        if (CollectionUtils.isNotEmpty(dimGrpCollection)) {
            helper.save(dimGrpCollection);
        }
    }

    /**
     * Groups field rows under the key role id, app id and entity number joined by splitStr, for
     * example "1001####A####E". Rows whose role number is unmapped or that lack app or entity are
     * dropped. The HashMap does not keep form order between groups.
     */
    private Map<String, List<DynamicObject>> groupRoleFiledDy(DynamicObjectCollection collection, Map<String, String> roleNumberKeyMap) {
        Map<String, List<DynamicObject>> mapRoleFieldMainTable = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject entry : collection) {
            String roleNumber = entry.getString("rfield_rolenumber");
            String roleId = roleNumberKeyMap.get(roleNumber);
            String appId = entry.getString("rfield_app_id");
            String entityNumber = entry.getString("rfield_entitytype_id");
            if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            String key = roleId + splitStr + appId + splitStr + entityNumber;
            List<DynamicObject> dynamicObjectList = mapRoleFieldMainTable.get(key);
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
                mapRoleFieldMainTable.put(key, dynamicObjectList);
            }
            dynamicObjectList.add(entry);
        }
        return mapRoleFieldMainTable;
    }


    /**
     * 获取查看权限
     */
    private Set<Long> getOpenScopeViewSet(DynamicObject dynamicObject) {
        // 修改集合
        Set<Long> setEditIds = getOpenScopeEditSet(dynamicObject);
        // Returns the view groups minus any that also allow editing, so a group in both lists is
        // handled as editable only. Example: view {1,2,3} and edit {2} give {1,3}. Null when no
        // view groups are selected. An empty set results when every view group is also an edit
        // group, and callers then write no view rows.
        DynamicObjectCollection openScopeViewColl = dynamicObject.getDynamicObjectCollection(
                "rbase_openscopeview");
        if (CollectionUtils.isEmpty(openScopeViewColl)) {
            return null;
        }
        Set<Long> setViewIds = openScopeViewColl.stream().map(dy -> dy.getLong(
                "fbasedataid_id")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(setViewIds)) {
            return null;
        }
        if (CollectionUtils.isEmpty(setEditIds)) {
            return setViewIds;
        }
        setViewIds.removeAll(setEditIds);
        return setViewIds;
    }

    /**
     * 获取修改权限
     */
    private Set<Long> getOpenScopeEditSet(DynamicObject dynamicObject) {
        // Collects the edit group ids, or null when none are selected. The row is read twice per
        // role, once here directly and once through getOpenScopeViewSet.
        DynamicObjectCollection openScopeViewColl = dynamicObject.getDynamicObjectCollection("rbase_openscopeEdit");
        if (CollectionUtils.isEmpty(openScopeViewColl)) {
            return null;
        }
        return openScopeViewColl.stream().map(dy -> dy.getLong(
                "fbasedataid_id")).collect(Collectors.toSet());
    }

    /**
     * Same guards as saveData, but with no status returned. The role ids are the map's values,
     * gathered into a set so duplicates are removed. Each delete step filters by those ids only,
     * so rows for the same roles that saveData did not write are removed as well.
     */
    public void deleteData(Object paramBO) {
        RoleInitTccParamBO roleInitTccParamBO = (RoleInitTccParamBO) paramBO;
        if (roleInitTccParamBO == null) {
            return;
        }
        Map<String, String> roleNumberKeyMap = roleInitTccParamBO.getRoleNumberKeyMap();
        if (roleNumberKeyMap == null || roleNumberKeyMap.isEmpty()) {
            return;
        }
        // 映射的值才是角色ID，键是角色编码
        Set<String> roleIdSet = Sets.newHashSet(roleNumberKeyMap.values());
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return;
        }
        // QFilter "in" receives the ids as an array; every delete step shares it.
        String[] roleIds = roleIdSet.toArray(new String[roleIdSet.size()]);
        deleteBaseRoleInfo(roleIds);
        deleteHrBu(roleIds);
        deleteHrBucaFunc(roleIds);
        deleteRoleDimData(roleIds);
        deleteDimValueData(roleIds);
        deleteRoleFieldPerm(roleIds);
    }

    /**
     * The header entity is matched on id, while both scope entities use the roleid field, so one
     * filter serves the two scope deletes.
     */
    private void deleteBaseRoleInfo(String[] roleIds) {
        HRBaseServiceHelper saveServiceHelper = new HRBaseServiceHelper("hrcs_role");
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        QFilter roleQFilter = new QFilter("id", "in", roleIds);
        saveServiceHelper.deleteByFilter(new QFilter[]{roleQFilter});

        QFilter qFilter = new QFilter("roleid", "in", roleIds);
        openServiceHelper.deleteByFilter(new QFilter[]{qFilter});
        assignServiceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Removes every org data rule of the roles, matched on the role field.
     */
    private void deleteHrBu(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebu");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Removes both the function rows that saveHrBuFunc copied from data rules and those it derived
     * from function assignments, since both live in this entity.
     */
    private void deleteHrBucaFunc(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Removes the roles' dimension headers by role; their detail entries are stored with these
     * headers.
     */
    private void deleteRoleDimData(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Removes the roles' dimension value groups by role, whatever their index.
     */
    private void deleteDimValueData(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Removes the roles' field permission headers for every app and entity.
     */
    private void deleteRoleFieldPerm(String[] roleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolefield");
        QFilter qFilter = new QFilter("role", "in", roleIds);
        serviceHelper.deleteByFilter(new QFilter[]{qFilter});
    }
}
