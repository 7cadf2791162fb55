/*
 * Saves each role's custom data-permission and field-permission settings on a dynamic scheme into
 * four child entities: organisation scope, dimension groups, data rules and field permissions. It
 * also creates history versions for these rows. saveRoleEntry parses each enabled role row's JSON
 * into maps keyed by role id. save then runs one transaction that, for each entity, deletes the
 * scheme's rows, rebuilds them and sends them to the history controller without a timeline.
 * enableChangeSaveHis copies the current rows of source schemes onto target schemes through id
 * maps. saveRoleCustomHis versions the given schemes' rows and, on audit, moves their non-current
 * rows onto the source scheme versions.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public class DynaSchemeRoleAssignServiceHelper {
    private static final String HRBUCAFUNC = "bucafunc";
    private static final String ENTITYTYPE = "entitytype";
    /**
     * Property name of the role entry id that the builders write on every row they create, linking
     * the row to the scheme's role entry it came from.
     */
    private static final String ROLE_ENTRY_ID = "roleentryid";

    /**
     * idMap maps a source scheme id to a target scheme id, and entryIdMap maps a source role entry
     * id to a target role entry id. Only rows of the source schemes flagged current ("1") are
     * loaded. All four entities go out in one batch history change with immediate effect, and an
     * entity with no rows is left out of the batch.
     */
    public static void enableChangeSaveHis(Map<Long, Long> idMap, Map<Long, Long> entryIdMap) {
        // One filter pair serves all four loads, so each entity is queried for the same schemes
        // and the same version flag.
        QFilter[] qFilters = {new QFilter("scheme", "in", idMap.keySet()), new QFilter("iscurrentversion", "=", "1")};
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hrcs_dynaschemeorg");
        DynamicObject[] orgArr = orgHelper.loadDynamicObjectArray(qFilters);
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_dynaschemedimgrp");
        DynamicObject[] dimGrpArr = dimGrpHelper.loadDynamicObjectArray(qFilters);
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_dynaschemedatarule");
        DynamicObject[] dataRuleArr = dataRuleHelper.loadDynamicObjectArray(qFilters);
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_dynaschemefield");
        DynamicObject[] fieldArr = fieldHelper.loadDynamicObjectArray(qFilters);
        // Capacity 4 is the most entries this list can get, one per child entity.
        List<HisVersionParamBo> hisVersionParamBos = Lists.newArrayListWithExpectedSize(4);
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setEffImmediately(true);
        if (orgArr.length > 0) {
            DynamicObject[] copyOrgArr = copyAndReplaceId(orgHelper, idMap, entryIdMap, orgArr);
            HisVersionParamBo orgHisVersionParamBo = new HisVersionParamBo();
            orgHisVersionParamBo.setHisDyns(copyOrgArr);
            orgHisVersionParamBo.setEntityNumber("hrcs_dynaschemeorg");
            hisVersionParamBos.add(orgHisVersionParamBo);
        }
        if (dimGrpArr.length > 0) {
            DynamicObject[] copyDimGrpArr = copyAndReplaceId(dimGrpHelper, idMap, entryIdMap, dimGrpArr);
            HisVersionParamBo dimGrpHisVersionParamBo = new HisVersionParamBo();
            dimGrpHisVersionParamBo.setHisDyns(copyDimGrpArr);
            dimGrpHisVersionParamBo.setEntityNumber("hrcs_dynaschemedimgrp");
            hisVersionParamBos.add(dimGrpHisVersionParamBo);
        }
        if (dataRuleArr.length > 0) {
            DynamicObject[] copyDataRuleArr = copyAndReplaceId(dataRuleHelper, idMap, entryIdMap, dataRuleArr);
            HisVersionParamBo dataRuleHisVersionParamBo = new HisVersionParamBo();
            dataRuleHisVersionParamBo.setHisDyns(copyDataRuleArr);
            dataRuleHisVersionParamBo.setEntityNumber("hrcs_dynaschemedatarule");
            hisVersionParamBos.add(dataRuleHisVersionParamBo);
        }
        if (fieldArr.length > 0) {
            DynamicObject[] copyFieldArr = copyAndReplaceId(fieldHelper, idMap, entryIdMap, fieldArr);
            HisVersionParamBo fieldHisVersionParamBo = new HisVersionParamBo();
            fieldHisVersionParamBo.setHisDyns(copyFieldArr);
            fieldHisVersionParamBo.setEntityNumber("hrcs_dynaschemefield");
            hisVersionParamBos.add(fieldHisVersionParamBo);
        }
        hisVersionParamListBo.setListHisVersionParamBo(hisVersionParamBos);
        // The batch is submitted even when all four arrays were empty, in which case its list is
        // empty.
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * Each row is built from the entity's empty template, so the history change receives new
     * objects rather than the loaded ones. All properties are copied from the source, then the
     * scheme and role entry references are swapped through the maps. An id missing from a map
     * gives null from Map.get, and that null is stored. Example: with idMap {10→20}, a row of
     * scheme 10 comes out with scheme_id 20.
     */
    private static DynamicObject[] copyAndReplaceId(HRBaseServiceHelper serviceHelper, Map<Long, Long> idMap, Map<Long, Long> entryIdMap, DynamicObject[] sourceArr) {
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(sourceArr.length);
        for (DynamicObject sourceDy : sourceArr) {
            DynamicObject copyDy = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(sourceDy, copyDy, true);
            long schemeId = copyDy.getLong("scheme.id");
            long roleEntryId = copyDy.getLong("roleentryid");
            copyDy.set("scheme_id", idMap.get(schemeId));
            copyDy.set("roleentryid", entryIdMap.get(roleEntryId));
            list.add(copyDy);
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * Unlike enableChangeSaveHis, the load filter has no version flag, so rows of every version of
     * the listed schemes are loaded and submitted unchanged in one immediate batch. When isAudit
     * is true, it then remaps the non-current rows to the source scheme versions and saves them as
     * current.
     */
    public static void saveRoleCustomHis(List<Object> successPkIds, boolean isAudit) {
        QFilter[] qFilters = {new QFilter("scheme", "in", successPkIds)};
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hrcs_dynaschemeorg");
        DynamicObject[] orgArr = orgHelper.loadDynamicObjectArray(qFilters);
        HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_dynaschemedimgrp");
        DynamicObject[] dimGrpArr = dimGrpHelper.loadDynamicObjectArray(qFilters);
        HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_dynaschemedatarule");
        DynamicObject[] dataRuleArr = dataRuleHelper.loadDynamicObjectArray(qFilters);
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_dynaschemefield");
        DynamicObject[] fieldArr = fieldHelper.loadDynamicObjectArray(qFilters);
        List<HisVersionParamBo> hisVersionParamBos = Lists.newArrayListWithExpectedSize(4);
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setEffImmediately(true);
        if (orgArr.length > 0) {
            HisVersionParamBo orgHisVersionParamBo = new HisVersionParamBo();
            orgHisVersionParamBo.setHisDyns(orgArr);
            orgHisVersionParamBo.setEntityNumber("hrcs_dynaschemeorg");
            hisVersionParamBos.add(orgHisVersionParamBo);
        }
        if (dimGrpArr.length > 0) {
            HisVersionParamBo dimGrpHisVersionParamBo = new HisVersionParamBo();
            dimGrpHisVersionParamBo.setHisDyns(dimGrpArr);
            dimGrpHisVersionParamBo.setEntityNumber("hrcs_dynaschemedimgrp");
            hisVersionParamBos.add(dimGrpHisVersionParamBo);
        }
        if (dataRuleArr.length > 0) {
            HisVersionParamBo dataRuleHisVersionParamBo = new HisVersionParamBo();
            dataRuleHisVersionParamBo.setHisDyns(dataRuleArr);
            dataRuleHisVersionParamBo.setEntityNumber("hrcs_dynaschemedatarule");
            hisVersionParamBos.add(dataRuleHisVersionParamBo);
        }
        if (fieldArr.length > 0) {
            HisVersionParamBo fieldHisVersionParamBo = new HisVersionParamBo();
            fieldHisVersionParamBo.setHisDyns(fieldArr);
            fieldHisVersionParamBo.setEntityNumber("hrcs_dynaschemefield");
            hisVersionParamBos.add(fieldHisVersionParamBo);
        }
        hisVersionParamListBo.setListHisVersionParamBo(hisVersionParamBos);
        HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
        if (isAudit) {
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "0");
            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
            // Schemes are picked by boid, so every version whose boid is in the list is loaded:
            // both versions that carry a sourcevid and the versions they point at.
            DynamicObject[] schemeArr = schemeHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", successPkIds)});
            Map<Long, Long> boidMap = Maps.newHashMapWithExpectedSize(16);
            Map<Long, Long> entryBoidMap = Maps.newHashMapWithExpectedSize(16);
            // boidMap maps a scheme version id to its sourcevid. entryBoidMap maps each role entry
            // id of that version to the entry id at the same position in the source version. A
            // zero sourcevid marks a scheme with no source, and that scheme is skipped.
            for (DynamicObject scheme : schemeArr) {
                long sourceVid = scheme.getLong("sourcevid");
                if (0 != sourceVid) {
                    long id = scheme.getLong("id");
                    boidMap.put(id, sourceVid);
                    // The source version is searched for only within schemeArr, so it is found
                    // only when its boid is also in successPkIds. When it is not found, the scheme
                    // id mapping is still kept but its role entries get no mapping.
                    Optional<DynamicObject> optional = Arrays.stream(schemeArr).filter(it -> {
                        return it.getLong("id") == sourceVid;
                    }).findFirst();
                    if (optional.isPresent()) {
                        DynamicObject hisScheme = optional.get();
                        DynamicObjectCollection roleColl = scheme.getDynamicObjectCollection("roleentry");
                        DynamicObjectCollection hisRoleColl = hisScheme.getDynamicObjectCollection("roleentry");
                        // role entries are matched to the source version's entries by position
                        int index = 0;
                        for (DynamicObject role : roleColl) {
                            if (index >= hisRoleColl.size()) {
                                break;
                            }
                            long entryId = role.getLong("id");
                            // Position-based pairing needs the source version's role entries to
                            // keep the same order as this version's. Entries beyond the source
                            // version's count get no mapping.
                            long hisEntryId = hisRoleColl.get(index).getLong("id");
                            entryBoidMap.put(entryId, hisEntryId);
                            index++;
                        }
                    }
                }
            }
            // Loads the four entities' rows flagged non-current ("0") for the same scheme ids;
            // these are rewritten to point at source versions and then saved.
            QFilter[] hisFilters = {new QFilter("scheme", "in", successPkIds), currentVersionFilter};
            DynamicObject[] orgHisArr = orgHelper.loadDynamicObjectArray(hisFilters);
            DynamicObject[] dimGrpHisArr = dimGrpHelper.loadDynamicObjectArray(hisFilters);
            DynamicObject[] dataRuleHisArr = dataRuleHelper.loadDynamicObjectArray(hisFilters);
            DynamicObject[] fieldHisArr = fieldHelper.loadDynamicObjectArray(hisFilters);
            // Each array is rewritten in place before the saves below, so the saves write the
            // remapped scheme, the remapped role entry and the current flag.
            replaceToHisId(orgHisArr, boidMap, entryBoidMap);
            replaceToHisId(dimGrpHisArr, boidMap, entryBoidMap);
            replaceToHisId(dataRuleHisArr, boidMap, entryBoidMap);
            replaceToHisId(fieldHisArr, boidMap, entryBoidMap);
            // These rows are saved directly through the helpers, not through the history
            // controller.
            orgHelper.save(orgHisArr);
            dimGrpHelper.save(dimGrpHisArr);
            dataRuleHelper.save(dataRuleHisArr);
            fieldHelper.save(fieldHisArr);
        }
    }

    /**
     * Points each row at the source scheme version and source role entry, and marks it current
     * ("1"). A scheme or role entry id that is not a key of its map gets null from Map.get for
     * that field. Example: with boidMap {7→3} and entryBoidMap {71→31}, a row with scheme 7 and
     * roleentryid 71 becomes scheme 3 and roleentryid 31.
     */
    private static void replaceToHisId(DynamicObject[] curDataArr, Map<Long, Long> boidMap, Map<Long, Long> entryBoidMap) {
        for (DynamicObject curData : curDataArr) {
            long schemeId = curData.getLong("scheme.id");
            long roleEntryId = curData.getLong("roleentryid");
            curData.set("scheme", boidMap.get(schemeId));
            curData.set("iscurrentversion", "1");
            curData.set("roleentryid", entryBoidMap.get(roleEntryId));
        }
    }

    /**
     * Rows whose customenable is "0" are skipped. Each other row adds its role id to roleIds, and
     * adds a (role entry id, map) pair keyed by role id for each non-empty map in its parsed
     * custominfo. A role whose maps are both empty still enters roleIds but produces no rows in
     * save.
     */
    public static void saveRoleEntry(long dynamicSchemeId, DynamicObjectCollection roleEntry, boolean effImmediately) {
        List<String> roleIds = Lists.newArrayListWithExpectedSize(roleEntry.size());
        Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps = Maps.newHashMapWithExpectedSize(roleEntry.size());
        Map<String, Pair<Long, Map<String, UserRoleFieldPermInfo>>> fieldPermDatas = Maps.newHashMapWithExpectedSize(roleEntry.size());
        Iterator<DynamicObject> it = roleEntry.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            String customEnable = row.getString("customenable");
            if (!HRStringUtils.equals("0", customEnable)) {
                long roleEntryId = row.getLong("id");
                String roleId = row.getString("role.id");
                roleIds.add(roleId);
                String customInfo = row.getString("custominfo");
                // custominfo is a JSON string turned into the detail bean. Its data map is keyed
                // by the ids later stored as bucafunc, and its field map by "app@entitytype" keys,
                // which saveRoleFieldPerm splits.
                DynaSchemeRoleAssignDetailBean roleAssignDetail = SerializationUtils.fromJsonString(customInfo, DynaSchemeRoleAssignDetailBean.class);
                Map<String, UserRoleFieldPermInfo> fieldPermData = roleAssignDetail.getFieldDataMap();
                Map<String, RoleDataPermModel> dataPermMap = roleAssignDetail.getDataMap();
                if (MapUtils.isNotEmpty(fieldPermData)) {
                    // Keyed by role id, so if a role id appears on two enabled rows, only the
                    // later row's pair is kept.
                    fieldPermDatas.put(roleId, Pair.of(roleEntryId, fieldPermData));
                }
                if (MapUtils.isNotEmpty(dataPermMap)) {
                    permDataMaps.put(roleId, Pair.of(roleEntryId, dataPermMap));
                }
            }
        }
        save(dynamicSchemeId, roleIds, permDataMaps, fieldPermDatas, effImmediately);
    }

    /**
     * Runs inside one transaction from TX.required, and any exception propagates after the handle
     * is closed. Organisation, dimension group and data rule rows are rebuilt only when
     * permDataMaps is non-empty, and field rows only when fieldPermDatas is non-empty; a skipped
     * group keeps the rows already stored. roleIds decides which roles are built and in what
     * order, so map keys absent from roleIds are ignored.
     */
    public static void save(long dynamicSchemeId, List<String> roleIds, Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps, Map<String, Pair<Long, Map<String, UserRoleFieldPermInfo>>> fieldPermDatas, boolean effImmediately) {
        TXHandle handle = TX.required();
        Throwable th = null;
        try {
            HisModelController instance = HisModelController.getInstance();
            if (MapUtils.isNotEmpty(permDataMaps)) {
                // Each builder first deletes the scheme's existing rows of its entity. If it then
                // returns no rows, no history change is sent, and the scheme is left with none of
                // that entity.
                DynamicObject[] hrBuDys = saveHrBu(dynamicSchemeId, roleIds, permDataMaps);
                if (hrBuDys.length > 0) {
                    HisVersionParamBo orgHisVersionParamBo = new HisVersionParamBo();
                    orgHisVersionParamBo.setEffImmediately(effImmediately);
                    orgHisVersionParamBo.setEntityNumber("hrcs_dynaschemeorg");
                    orgHisVersionParamBo.setHisDyns(hrBuDys);
                    orgHisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
                    instance.noLineTimeHisVersionChange(orgHisVersionParamBo);
                }
                DynamicObject[] dimDys = saveDimData(dynamicSchemeId, roleIds, permDataMaps);
                if (dimDys.length > 0) {
                    HisVersionParamBo dimGrpHisVersionParamBo = new HisVersionParamBo();
                    dimGrpHisVersionParamBo.setEffImmediately(effImmediately);
                    dimGrpHisVersionParamBo.setEntityNumber("hrcs_dynaschemedimgrp");
                    dimGrpHisVersionParamBo.setHisDyns(dimDys);
                    dimGrpHisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
                    instance.noLineTimeHisVersionChange(dimGrpHisVersionParamBo);
                }
                DynamicObject[] dataRuleDys = saveRoleDataRule(dynamicSchemeId, roleIds, permDataMaps);
                if (dataRuleDys.length > 0) {
                    HisVersionParamBo dataRuleHisVersionParamBo = new HisVersionParamBo();
                    dataRuleHisVersionParamBo.setEffImmediately(effImmediately);
                    dataRuleHisVersionParamBo.setEntityNumber("hrcs_dynaschemedatarule");
                    dataRuleHisVersionParamBo.setHisDyns(dataRuleDys);
                    dataRuleHisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
                    instance.noLineTimeHisVersionChange(dataRuleHisVersionParamBo);
                }
            }
            if (MapUtils.isNotEmpty(fieldPermDatas)) {
                DynamicObject[] fieldPermDys = saveRoleFieldPerm(dynamicSchemeId, roleIds, fieldPermDatas);
                if (fieldPermDys.length > 0) {
                    HisVersionParamBo fieldHisVersionParamBo = new HisVersionParamBo();
                    fieldHisVersionParamBo.setEffImmediately(effImmediately);
                    fieldHisVersionParamBo.setEntityNumber("hrcs_dynaschemefield");
                    fieldHisVersionParamBo.setHisDyns(fieldPermDys);
                    fieldHisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
                    instance.noLineTimeHisVersionChange(fieldHisVersionParamBo);
                }
            }
        } catch (Throwable th3) {
            th = th3;
            throw th3;
        } finally {
            // If the body threw, an exception from closing the handle is attached to the original
            // as suppressed, so the original is the one that surfaces.
            if (handle != null) {
                if (th != null) {
                    try {
                        handle.close();
                    } catch (Throwable th5) {
                        th.addSuppressed(th5);
                    }
                } else {
                    handle.close();
                }
            }
        }
    }

    /**
     * Produces one organisation row per (bucafunc key, org) pair for every role in roleIds that
     * has data permissions. Ids are reserved up front with one genLongIds call sized by the role's
     * total org count. Example: two bucafunc entries with 2 and 3 orgs reserve 5 ids, assigned as
     * idIdx runs from 0 to 4.
     */
    private static DynamicObject[] saveHrBu(long dynamicSchemeId, List<String> roleIds, Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemeorg");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        DynamicObject[] items = roleIds.stream().filter(permDataMaps::containsKey).map(roleId -> {
            Long entryId = permDataMaps.get(roleId).getLeft();
            Map<String, RoleDataPermModel> permDataMap = permDataMaps.get(roleId).getRight();
            // The sum covers all of the role's bucafunc entries. An empty map gives reduce no
            // value, so the role maps to null, and the nonNull filter below drops it.
            Optional<Integer> reduce = permDataMap.values().stream().map(roleDataPermModel -> {
                return roleDataPermModel.getOrgMap().size();
            }).reduce(Integer::sum);
            if (!reduce.isPresent()) {
                return null;
            }
            int hrBuSize = reduce.get().intValue();
            long[] ids = DBServiceHelper.genLongIds("hrcs_dynaschemeorg", hrBuSize);
            int idIdx = 0;
            List<DynamicObject> saveDyColl = new ArrayList<>();
            // Used only for its type; each row below is a new DynamicObject of that type.
            DynamicObject emptyDy = helper.generateEmptyDynamicObject();
            for (Map.Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
                String buCaId = roleDataPermEntry.getKey();
                Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
                for (Map.Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
                    Map<String, Object> orgInfo = orgEntry.getValue();
                    DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
                    dy.set("id", ids[idIdx]);
                    dy.set(ROLE_ENTRY_ID, entryId);
                    dy.set("scheme", dynamicSchemeId);
                    dy.set("role", roleId);
                    // The org id and the bucafunc key are turned into strings and parsed to long,
                    // so a non-numeric value throws NumberFormatException.
                    dy.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
                    dy.set("includesuborg", orgInfo.get("includeSub"));
                    dy.set("bucafunc", Long.parseLong(buCaId));
                    saveDyColl.add(dy);
                    idIdx++;
                }
            }
            return saveDyColl;
        }).filter(Objects::nonNull).flatMap(Collection::stream).toArray(DynamicObject[]::new);
        return items;
    }

    private static DynamicObject[] saveDimData(long dynamicSchemeId, List<String> roleIds, Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemedimgrp");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        // Each role in roleIds that has data permissions contributes the rows from
        // buildDimGrpData, and these are flattened into one array.
        return roleIds.stream().filter(permDataMaps::containsKey).map(roleId -> {
            return buildDimGrpData(dynamicSchemeId, roleId, permDataMaps.get(roleId), helper);
        }).flatMap(Collection::stream).toArray(DynamicObject[]::new);
    }

    /**
     * Builds one data-rule main row per (bucafunc key, app#entity key) pair of each role. Regular
     * rules become "dataruleentry" lines and basic-data rules become "hrcs_rolebdruleentry" lines.
     * A main row with neither kind of line is dropped.
     */
    private static DynamicObject[] saveRoleDataRule(long dynamicSchemeId, List<String> roleIds, Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemedatarule");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        DynamicObject[] items = roleIds.stream().filter(permDataMaps::containsKey).map(roleId -> {
            Long entryId = permDataMaps.get(roleId).getLeft();
            Map<String, RoleDataPermModel> permDataMap = permDataMaps.get(roleId).getRight();
            // Created once per role, so setSysField stamps every main row of that role with the
            // same time.
            Date now = new Date();
            List<DynamicObject> dataRules = new ArrayList<>();
            permDataMap.forEach((buCaFuncId, model) -> {
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
                // A model without data rules adds nothing for its bucafunc key.
                if (appEntity2DataRules == null) {
                    return;
                }
                appEntity2DataRules.forEach((appEntity, dataRuleMainModel) -> {
                    // The key is split on "#" into app and entity type, e.g. "a#b" gives app "a"
                    // and entitytype "b"; a key without "#" makes split[1] throw.
                    String[] split = appEntity.split("#");
                    DynamicObject dataRuleMain = helper.generateEmptyDynamicObject();
                    dataRuleMain.set("scheme", dynamicSchemeId);
                    dataRuleMain.set("role", roleId);
                    dataRuleMain.set(DynaSchemeRoleAssignServiceHelper.ROLE_ENTRY_ID, entryId);
                    dataRuleMain.set("app", split[0]);
                    dataRuleMain.set(DynaSchemeRoleAssignServiceHelper.ENTITYTYPE, split[1]);
                    dataRuleMain.set(DynaSchemeRoleAssignServiceHelper.HRBUCAFUNC, buCaFuncId);
                    RoleMemberAssignSaveService.setSysField(dataRuleMain, now);
                    DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dataRuleMain, "dataruleentry");
                    if (!CollectionUtils.isEmpty(dataRuleMainModel.getDataRuleMap())) {
                        dataRuleMainModel.getDataRuleMap().forEach((key, value) -> {
                            // The "emptyFlag" entry produces no lines. Each other entry gives one
                            // line per permission item, all with that entry's data rule id.
                            // Example: rule 5 with items p1 and p2 gives lines (p1, 5) and (p2,
                            // 5).
                            if (HRStringUtils.equals("emptyFlag", key)) {
                                return;
                            }
                            value.getPermItem().forEach(permItem -> {
                                DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("dataruleentry");
                                dataRuleEntry.set("permitem", permItem);
                                dataRuleEntry.set("datarule", value.getDataRuleId());
                                entryColl.add(dataRuleEntry);
                            });
                        });
                    }
                    DynamicObjectCollection bdEntryColl = helper.generateEmptyEntryCollection(dataRuleMain, "hrcs_rolebdruleentry");
                    if (!CollectionUtils.isEmpty(dataRuleMainModel.getBdDataRuleMap())) {
                        dataRuleMainModel.getBdDataRuleMap().forEach((propKey, bdDataRuleEntryModel) -> {
                            String property = bdDataRuleEntryModel.getProperty();
                            // The same "emptyFlag" skip applies here; each other basic-data entry
                            // yields exactly one line with its property, property entity number
                            // and data rule id.
                            if (HRStringUtils.equals("emptyFlag", propKey)) {
                                return;
                            }
                            DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("hrcs_rolebdruleentry");
                            dataRuleEntry.set("propkey", bdDataRuleEntryModel.getProperty());
                            dataRuleEntry.set("propkey", property);
                            dataRuleEntry.set("propentnum", bdDataRuleEntryModel.getPropertyNum());
                            dataRuleEntry.set("bddatarule", bdDataRuleEntryModel.getDataRuleId());
                            bdEntryColl.add(dataRuleEntry);
                        });
                    }
                    // This return leaves only the current lambda call, so other entity keys and
                    // bucafunc entries are still processed.
                    if (CollectionUtils.isEmpty(bdEntryColl) && CollectionUtils.isEmpty(entryColl)) {
                        return;
                    }
                    dataRules.add(dataRuleMain);
                });
            });
            return dataRules;
        }).flatMap(Collection::stream).toArray(DynamicObject[]::new);
        return items;
    }

    /**
     * Builds one field permission row per "app@entitytype" key of each role. Each row gets one
     * "fieldpermentry" line per field model, with the read and write bans converted by getBlValue.
     * A key with an empty field list still yields a row, with no lines.
     */
    private static DynamicObject[] saveRoleFieldPerm(long dynamicSchemeId, List<String> roleIds, Map<String, Pair<Long, Map<String, UserRoleFieldPermInfo>>> fieldPermInfos) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemefield");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        DynamicObject[] items = roleIds.stream().filter(fieldPermInfos::containsKey).map(roleId -> {
            Long entryId = fieldPermInfos.get(roleId).getLeft();
            Map<String, UserRoleFieldPermInfo> fieldPermInfo = fieldPermInfos.get(roleId).getRight();
            // This object only supplies the type; every row added below is a new object of that
            // type.
            DynamicObject roleFieldPerm = helper.generateEmptyDynamicObject();
            DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
            DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
            Iterator<Map.Entry<String, UserRoleFieldPermInfo>> it = fieldPermInfo.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, UserRoleFieldPermInfo> tempMap = it.next();
                // Index 0 is the app and index 1 the entity type, e.g. "a@b" gives app "a" and
                // entitytype "b"; a key without "@" makes index 1 throw.
                String[] entityTypeInfo = tempMap.getKey().split("@");
                roleFieldPerm = new DynamicObject(roleFieldType);
                roleFieldPerm.set("scheme", dynamicSchemeId);
                roleFieldPerm.set("role", roleId);
                roleFieldPerm.set(DynaSchemeRoleAssignServiceHelper.ROLE_ENTRY_ID, entryId);
                roleFieldPerm.set(DynaSchemeRoleAssignServiceHelper.ENTITYTYPE, entityTypeInfo[1]);
                roleFieldPerm.set("app", entityTypeInfo[0]);
                UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
                List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
                DynamicObjectCollection coll = helper.generateEmptyEntryCollection(roleFieldPerm, "fieldpermentry");
                for (FieldPermModel field : fieldList) {
                    DynamicObject fieldPermEntry = helper.generateEmptyEntryDynamicObject("fieldpermentry");
                    fieldPermEntry.set("fieldname", field.getFiledNum());
                    fieldPermEntry.set("isbanread", HRListFieldPermServiceHelper.getBlValue(field.getIsBanRead()));
                    fieldPermEntry.set("isbanwrite", HRListFieldPermServiceHelper.getBlValue(field.getIsBanWrite()));
                    coll.add(fieldPermEntry);
                }
                roleFieldPerm.set("fieldpermentry", coll);
                roleFieldPerms.add(roleFieldPerm);
            }
            return roleFieldPerms;
        }).flatMap(Collection::stream).toArray(DynamicObject[]::new);
        return items;
    }

    /**
     * Builds one dimension group row per group with a non-empty dim map, using the group's seq as
     * index. Within a group, a dimension is written only when it has values or its limit is not
     * "0"; a row whose dimensions were all skipped is dropped. Example: dim A with no values and
     * limit "0", plus dim B with two values, keeps the row with B's two entries only.
     */
    private static List<DynamicObject> buildDimGrpData(long dynaSchemeId, String roleId, Pair<Long, Map<String, RoleDataPermModel>> permDataMap, HRBaseServiceHelper helper) {
        List<DynamicObject> items = new ArrayList<>();
        Long entryId = permDataMap.getLeft();
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.getRight().entrySet()) {
            RoleDataPermModel roleDataPermModel = entry.getValue();
            String buCaFuncId = entry.getKey();
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            for (Map.Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap.entrySet()) {
                DimGrpModel dimGroup = dimGroupEntry.getValue();
                // A null or empty dim map skips the group entirely.
                TreeMap<String, DimModel> dimMap = dimGroup.getDimMap();
                if (null != dimMap && !dimMap.isEmpty()) {
                    DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
                    DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject, "dimvalentry");
                    dimGrpDynamicObject.set("scheme", dynaSchemeId);
                    dimGrpDynamicObject.set(ROLE_ENTRY_ID, entryId);
                    dimGrpDynamicObject.set("role", roleId);
                    dimGrpDynamicObject.set(HRBUCAFUNC, buCaFuncId);
                    dimGrpDynamicObject.set("index", dimGroup.getSeq());
                    for (Map.Entry<String, DimModel> dim : dimMap.entrySet()) {
                        DimModel dimModel = dim.getValue();
                        if (!CollectionUtils.isEmpty(dimModel.getDimValues()) || !HRStringUtils.equals("0", dimModel.getLimit())) {
                            fillDimGrpEntry(helper, entryColl, dim);
                        }
                    }
                    if (entryColl.size() > 0) {
                        items.add(dimGrpDynamicObject);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Appends one dimension's lines to entryColl. With no values, it adds a single line holding
     * only dimension and isall. Otherwise it adds one line per value, each repeating dimension and
     * isall and adding the value's id, sub-organisation flags, value type, dynamic condition and
     * structure project.
     */
    private static void fillDimGrpEntry(HRBaseServiceHelper helper, DynamicObjectCollection entryColl, Map.Entry<String, DimModel> dim) {
        // This object is used only in the no-value case; the loop creates a new one for each
        // value.
        DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("dimvalentry");
        DimModel dimModel = dim.getValue();
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        if (CollectionUtils.isEmpty(dimValues)) {
            dataRuleEntry.set("dimension", dimModel.getDimId());
            dataRuleEntry.set("isall", dimModel.getLimit());
            entryColl.add(dataRuleEntry);
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : dimValues.entrySet()) {
            dataRuleEntry = helper.generateEmptyEntryDynamicObject("dimvalentry");
            Map<String, Object> value = entry.getValue();
            // A missing dynamicCondition defaults to "0", and an empty string also becomes 0
            // below. Other values must parse as long.
            String dynaCond = (String) value.getOrDefault("dynamicCondition", "0");
            dataRuleEntry.set("dimension", dimModel.getDimId());
            dataRuleEntry.set("isall", dimModel.getLimit());
            dataRuleEntry.set("containssub", value.get("includeSub"));
            dataRuleEntry.set("admincontainssub", value.get("includeSubAdminOrg"));
            dataRuleEntry.set("dimval", value.get("id"));
            // valtype defaults to "1" when the value map has no valueType key.
            dataRuleEntry.set("valtype", value.getOrDefault("valueType", "1"));
            dataRuleEntry.set("dynacond", Long.parseLong(HRStringUtils.isEmpty(dynaCond) ? "0" : dynaCond));
            // The structure project may come as a map holding an "id" or as a plain id, and both
            // are parsed to long. A null value leaves structproject unset.
            Object structProject = value.get("structProject");
            if (Objects.nonNull(structProject)) {
                if (structProject instanceof Map) {
                    dataRuleEntry.set("structproject", Long.parseLong(((Map) structProject).get("id").toString()));
                } else {
                    dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
                }
            }
            entryColl.add(dataRuleEntry);
        }
    }
}
