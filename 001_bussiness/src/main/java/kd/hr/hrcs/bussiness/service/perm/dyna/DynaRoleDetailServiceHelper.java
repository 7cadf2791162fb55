/*
 * Builds the per-role permission details of a dynamic permission scheme and writes them into the
 * scheme form's role rows as JSON. loadRoleCustomInfo is the entry point: for each role row it
 * reads the role's property, and for rows marked custom it calls assembleRoleDataPermModelList and
 * getRoleFieldPermInfoFromDatabase. assembleRoleDataPermModelList queries the scheme's org,
 * dimension-group and data-rule records, all filtered by scheme, role row, role and current
 * version. It groups them by business unit and hands them to the private set* methods, which fill
 * nested model maps. The newflag argument is passed down unchanged and empties the org and rule
 * contents and dimension values, keeping only the outer structure.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleDataPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * description: 动态权限方案角色
 *  业务组织-应用-实体信息
 */
@ExcludeFromJacocoGeneratedReport
public class DynaRoleDetailServiceHelper {

    /**
     * 动态权限方案-用户权限分配
     * 业务组织 实体单据 维度组 字段权限
     *
     * @param schemeId
     * @param formView
     */
    public static void loadRoleCustomInfo(long schemeId, IFormView formView) {
        // Only the role entry columns needed below are loaded; the scheme is assumed to exist,
        // since a missing one would fail on the next call.
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        DynamicObject scheme = schemeHelper.queryOne("roleentry,roleentry.role,roleentry.customenable,roleentry.roleremark",
                schemeId);//角色明细列表

        /* 角色权限属性*/
        DynamicObjectCollection roleEntry = scheme.getDynamicObjectCollection("roleentry");
        // Role ids are collected first so all role properties come back in one query instead of
        // one per row.
        Set<String> roleIds = roleEntry.stream().map(it -> it.getString("role.id")).collect(Collectors.toSet());
        HRBaseServiceHelper permRoleHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection roleColl = permRoleHelper.queryOriginalCollection("id,property", new QFilter[]{new QFilter("id", "in", roleIds)});
        // If two rows share an id, the merge function keeps the first value seen.
        Map<String, String> rolePropertyMap =
                roleColl.stream().collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("property"), (newVal, oldVal) -> newVal));

        // The hidden custominfo cells are filled between beginInit and endInit, and the changed
        // flag is cleared afterwards, so that loading does not leave the form marked as edited.
        formView.getModel().beginInit();
        for (int index = 0; index < roleEntry.size(); index++) {
            DynamicObject row = roleEntry.get(index);
            // The role entry row id is used with the scheme id to select the records that belong
            // to this one row, because the same role may appear in more than one row.
            long roleEntryId = row.getLong("id");
            String roleId = row.getString("role.id");
            String customEnable = row.getString("customenable");

            DynaSchemeRoleAssignDetailBean dynaSchemeRoleAssignDetailBean = new DynaSchemeRoleAssignDetailBean();
            dynaSchemeRoleAssignDetailBean.setDynaSchemeId(schemeId);
            dynaSchemeRoleAssignDetailBean.setEntryId(row.getLong("id"));
            dynaSchemeRoleAssignDetailBean.setRoleId(roleId);

            //若是定制角色
            if (HRStringUtils.equals("1", customEnable)) {
                Map<String, RoleDataPermModel> roleDataPermModels = assembleRoleDataPermModelList(schemeId,
                        roleEntryId, roleId, Boolean.FALSE);
                // Null app and entity values mean no app or entity filter is added, so field
                // permissions for every entity of this row are loaded.
                Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase = getRoleFieldPermInfoFromDatabase(schemeId,roleEntryId,
                        null, null, roleId);
                dynaSchemeRoleAssignDetailBean.setDataMap(roleDataPermModels);
                dynaSchemeRoleAssignDetailBean.setFieldDataMap(roleFieldPermInfoFromDatabase);
            }
            //角色权限属性输出
            dynaSchemeRoleAssignDetailBean.setRoleProperty(rolePropertyMap.get(roleId));
            // The raw customenable value is stored as the data property, so a reader of the JSON
            // can tell custom rows from non-custom ones.
            dynaSchemeRoleAssignDetailBean.setDataProperty(customEnable);

            Map<String, String> languageMap = new HashMap<>();
            // The remark is copied language by language into a plain map so LocaleString.fromMap
            // can rebuild it; a null remark yields an empty LocaleString.
            OrmLocaleValue roleRemark = (OrmLocaleValue) row.getLocaleString("roleremark");
            if (null != roleRemark) {
                roleRemark.forEach(languageMap::put);
            }
            dynaSchemeRoleAssignDetailBean.setRemark(LocaleString.fromMap(languageMap));

            String customInfo = SerializationUtils.toJsonString(dynaSchemeRoleAssignDetailBean);
            // The index argument places the JSON in the role entry row with the same position as
            // the row it was built from.
            formView.getModel().setValue("custominfo", customInfo, index);
        }
        formView.getModel().endInit();
        formView.getModel().setDataChanged(false);
        formView.updateView("roleentry");
    }

    /**
     * 加载角色的数据权限
     *
     * @param schemeId
     * @param roleEntryId
     * @param roleId
     * @param newflag
     * @return
     */
    public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(long schemeId,
                                                                               long roleEntryId,
                                                                               String roleId,
                                                                               boolean newflag) {

        // Result keys are business unit ids as strings, each mapped to that unit's orgs, dimension
        // groups and app/entity data rules.
        Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(16);
        //获取角色的业务组织
        Map<Long, List<DynamicObject>> roleBuById = getRoleBuGroupByBu(schemeId, roleEntryId, roleId);
        // An empty key set means the role row has no current org records. Nothing is then added in
        // the loop below, and the result is empty.
        Set<Long> buIdSet = roleBuById.keySet();
        //获取业务组织下的维度组
        DynamicObject[] roleImgGrpDys = getRoleDimgrp(schemeId, roleEntryId, roleId, buIdSet);
        // Dimension groups are indexed by their bucafunc id so each business unit can pick up its
        // own groups in the loop below.
        Map<Long, List<DynamicObject>> roleImgGrpDysGroupByBu = Arrays.stream(roleImgGrpDys).collect(
                Collectors.groupingBy(roleImgGrpDy -> roleImgGrpDy.getLong("bucafunc.id")));
        //根据业务组织 查询对应的业务应用组
        Map<Long, List<String>> appByHrbucafunc = RoleMemberAssignServiceHelper.getAppByHrbucafunc(
                buIdSet);
        Map<Long, DynamicObject[]> roleDataRuleByHrbu = Maps.newHashMapWithExpectedSize(16);
        // One data rule query is run per business unit, limited to the apps that unit maps to, so
        // rules are attached only to units whose apps they belong to.
        appByHrbucafunc.forEach((appByBuKey, appByBuValue) -> {
            DynamicObject[] roleDataRuleDynamic = geDataRuleByApp(schemeId, roleEntryId, appByBuValue, roleId);
            roleDataRuleByHrbu.put(appByBuKey, roleDataRuleDynamic);
        });

        // The final maps are built only for units that have org records. A unit that appears only
        // among dimension groups or app mappings is ignored.
        roleBuById.forEach((buKey, value) -> {
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
            Map<String, DimGrpModel> dimGroupMap = Maps.newHashMapWithExpectedSize(16);
            RoleDataPermModel roleDataPermModel = new RoleDataPermModel();
            setOrgList(buKey, value, roleDataPermModel, newflag);

            //业务组织-维度组信息
            List<DynamicObject> roleImgGrpList = roleImgGrpDysGroupByBu.get(buKey);
            // A unit with no dimension groups still gets an empty dimGroupMap rather than null.
            Optional.ofNullable(roleImgGrpList).ifPresent(roleImgGrps -> roleImgGrps.forEach(roleImgGrp -> {
                DimGrpModel dimGrpModel = new DimGrpModel();
                setDimGroupModel(dimGroupMap, roleImgGrp, dimGrpModel, newflag);
            }));
            roleDataPermModel.setDimGroupMap(dimGroupMap);

            //业务组织-业务应用-实体
            setRoleDataRuleModel(appEntity2DataRules, roleDataRuleByHrbu.getOrDefault(buKey, new DynamicObject[0]), newflag);
            roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
            roleDataPermModelMap.put(buKey.toString(), roleDataPermModel);
        });
        return roleDataPermModelMap;
    }

    /**
     * Turns each data rule record into a RoleDataRuleMainModel keyed by app and entity type.
     * Ordinary rules are keyed by rule id and basedata rules by property key.
     */
    private static void setRoleDataRuleModel(Map<String, RoleDataRuleMainModel> appEntity2DataRules,
                                             DynamicObject[] roleDataRuleDynamic, boolean newflag) {

        Arrays.stream(roleDataRuleDynamic).forEach(roleDataRuleObj -> {
            String entitytype = roleDataRuleObj.getString("entitytype");
            RoleDataRuleMainModel roleDataRuleMainModel = new RoleDataRuleMainModel();
            DynamicObjectCollection roleDataruleEntry = roleDataRuleObj.getDynamicObjectCollection(
                    "dataruleentry");
            DynamicObjectCollection roleBdRuleEntry = roleDataRuleObj.getDynamicObjectCollection(
                    "hrcs_rolebdruleentry");

            Map<String, RoleDataRuleEntryModel> dataRuleMap = Maps.newHashMapWithExpectedSize(
                    roleDataruleEntry.size());
            Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = Maps.newHashMapWithExpectedSize(roleBdRuleEntry.size());

            // Rows of the same data rule are merged. For example, two rows for rule 7 with perm
            // items 11 and 12 become one entry, keyed "7", whose perm item list is [11, 12].
            Map<Long, List<DynamicObject>> dataRule = roleDataruleEntry.stream().collect(
                    Collectors.groupingBy(roleDataGroup -> roleDataGroup.getLong("datarule.id")));
            dataRule.forEach((dataRuleKey, dataRuleValue) -> {
                RoleDataRuleEntryModel roleDataRuleEntryModel = new RoleDataRuleEntryModel();
                roleDataRuleEntryModel.setBusinessObject(entitytype);
                roleDataRuleEntryModel.setDataRuleId(String.valueOf(dataRuleKey));
                roleDataRuleEntryModel.setPermItem(
                        dataRuleValue.stream().map(roleDataRuleEntryDynamic -> roleDataRuleEntryDynamic.getString("permitem.id")).collect(Collectors.toList()));
                dataRuleMap.put(String.valueOf(dataRuleKey), roleDataRuleEntryModel);
            });

            // Basedata rules are keyed by propkey, so a later row with the same property replaces
            // the earlier one.
            roleBdRuleEntry.forEach(roleBdRuleEntryDyn -> {
                RoleBdDataRuleEntryModel roleBdDataRuleEntryModel = new RoleBdDataRuleEntryModel();
                String proKey = roleBdRuleEntryDyn.getString("propkey");
                roleBdDataRuleEntryModel.setBusinessObject(entitytype);
                roleBdDataRuleEntryModel.setDataRuleId(roleBdRuleEntryDyn.getString("bddatarule.id"));
                roleBdDataRuleEntryModel.setProperty(roleBdRuleEntryDyn.getString("propkey"));
                roleBdDataRuleEntryModel.setPropertyNum(roleBdRuleEntryDyn.getString("propentnum"));
                bdDataRuleMap.put(proKey, roleBdDataRuleEntryModel);
            });

            //newflag为true时数据规则置空
            if (newflag) {
                roleDataRuleMainModel.setDataRuleMap(new HashMap<>());
                roleDataRuleMainModel.setBdDataRuleMap(new HashMap<>());
            } else {
                roleDataRuleMainModel.setDataRuleMap(dataRuleMap);
                roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
            }
            
            // The key joins app and entity type with "#". For example, app "100" and entity type
            // "abc" give "100#abc". A second record with the same pair overwrites the first.
            String concat = roleDataRuleObj.getString("app").concat("#").concat(entitytype);
            appEntity2DataRules.put(concat, roleDataRuleMainModel);
        });
    }

    /**
     * Fills one DimGrpModel from a dimension-group record and adds it to dimGroupMap under the
     * group id. Its dimensions are keyed by dimension number in a TreeMap, so they stay in sorted
     * order.
     */
    private static void setDimGroupModel(Map<String, DimGrpModel> dimGroupMap,
                                         DynamicObject roleImgGrp, DimGrpModel dimGrpModel,
                                         boolean newflag) {
        TreeMap<String, DimModel> dimMap = Maps.newTreeMap();
        dimGrpModel.setDimGroup(String.valueOf(roleImgGrp.get("id")));
        dimGrpModel.setSeq(roleImgGrp.getInt("index"));
        //查询维度组的子维度
        DynamicObjectCollection entry = roleImgGrp.getDynamicObjectCollection("dimvalentry");
        // Value rows are grouped by dimension id, so each dimension gets one DimModel holding all
        // of its selected values.
        Map<Long, List<DynamicObject>> collect = entry.stream().collect(
                Collectors.groupingBy(en -> en.getLong("dimension.id")));
        collect.forEach((dimId, dimensionValue) -> {
            // The first row of a group supplies the number used as the dimMap key. Rows of one
            // dimension share a dimension, so they share this number.
            String dimNumber = dimensionValue.get(0).getString("dimension.number");
            DimModel dimModel = new DimModel();
            dimModel.setDimId(dimId.toString());
            dimModel.setDimNumber(dimNumber);
            //查询子维度对应的维度值
            Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(
                    dimensionValue.size());
            dimensionValue.forEach(dimModelVal -> {
                Map<String, Object> dimValMap = Maps.newHashMapWithExpectedSize(16);
                dimModel.setDimNumber(dimModelVal.getString("dimension.number"));
                // With newflag set, the return skips only this value row. The dimension is still
                // added, with an empty value map.
                if (newflag) {
                    return;
                }
                DynamicObject structProject = dimModelVal.getDynamicObject("structproject");
                String dimVal = dimModelVal.getString("dimval");
                RoleDataPermHelper.getDimensionValName(dimModelVal, dimValMap, dimVal);
                dimValMap.put("includeSub", dimModelVal.get("containssub"));
                dimValMap.put("includeSubAdminOrg", dimModelVal.get("admincontainssub"));
                dimValMap.put("dimval", dimVal);
                dimValMap.put("id", dimVal);
                dimValMap.put("valueType", dimModelVal.getString("valtype"));
                dimValMap.put("dynamicCondition", dimModelVal.getString("dynacond.id"));
                // The limit flag is set on every row, so the last row of the dimension decides it:
                // isall true gives "1", otherwise "0".
                dimModel.setLimit(dimModelVal.getBoolean("isall") ? "1" : "0");
                if (null != structProject) {
                    dimValMap.put("structProject", structProject);
                    // The structure project's key is appended so the same value under different
                    // projects does not collide. For example, value "10" with project 5 is stored
                    // as "10#5".
                    dimValues.put(dimVal + "#"
                            + structProject.getPkValue(), dimValMap);
                } else {
                    dimValues.put(dimVal, dimValMap);
                }
            });
            dimModel.setDimValues(dimValues);
            dimMap.put(dimNumber, dimModel);
        });
        dimGrpModel.setDimMap(dimMap);
        dimGroupMap.put(roleImgGrp.getString("id"), dimGrpModel);
    }

    /**
     * Records the business unit on the model and builds its org map, which is keyed by org id and
     * holds id, name and the include-sub-org flag.
     */
    private static void setOrgList(Long buKey, List<DynamicObject> value,
                                   RoleDataPermModel roleDataPermModel,
                                   boolean newflag) {

        Map<String, Map<String, Object>> orgMap = Maps.newHashMapWithExpectedSize(16);
        roleDataPermModel.setHrBuCaFunc(buKey);
        value.forEach(dynamicObject -> {
            Map<String, Object> orgInfoMap = Maps.newHashMapWithExpectedSize(16);
            orgInfoMap.put("id", dynamicObject.getString("org.id"));
            orgInfoMap.put("name", dynamicObject.getString("org.name"));
            orgInfoMap.put("includeSub", dynamicObject.getBoolean("includesuborg"));
            // 业务组织列表 key用的角色那边的id,所以当前key用orgId
            orgMap.put(dynamicObject.getString("org.id"), orgInfoMap);
        });
        //newflag为true时组织信息置空
        if (newflag) {
            // With newflag set, the org rows are still read, but an empty map is stored instead.
            roleDataPermModel.setOrgMap(new HashMap<>());
        } else {
            roleDataPermModel.setOrgMap(orgMap);
        }
    }

    /**
     * 查询角色的业务组织，按业务组织分组
     *
     * @param schemeId
     * @param roleEntryId
     * @param roleId
     * @return
     */
    public static Map<Long, List<DynamicObject>> getRoleBuGroupByBu(long schemeId,
                                                                    long roleEntryId,
                                                                    String roleId) {
        // Reads the role's current-version org records for one scheme row and groups them by
        // business unit id. Units with no rows do not appear as keys.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemeorg");
        DynamicObject[] roleBu = helper.queryOriginalArray(
                "id,org.id,org.name,includesuborg,bucafunc", new QFilter[]{
                        new QFilter("scheme", "=", schemeId),
                        new QFilter("roleentryid", "=", roleEntryId),
                        new QFilter("role", "=", roleId),
                        new QFilter("iscurrentversion", "=", "1")});
        return Arrays.stream(roleBu).collect(Collectors.groupingBy(dy -> dy.getLong("bucafunc")));
    }

    /**
     * 查询角色的维度组信息
     *
     * @param schemeId
     * @param roleEntryId
     * @param roleId
     * @param bucafuncid
     * @return
     */
    public static DynamicObject[] getRoleDimgrp(long schemeId,
                                                long roleEntryId,
                                                String roleId,
                                                Set<Long> bucafuncid) {
        // An empty bucafunc set is passed straight into the "in" filter;
        // assembleRoleDataPermModelList passes the keys of the org query here.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemedimgrp");
        DynamicObject[] roleBu = helper.query(
                "id,index,bucafunc,dimvalentry,dimvalentry.dimension,dimvalentry.isall,dimvalentry.dimval,dimvalentry.containssub,dimvalentry.admincontainssub,"
                        + "dimvalentry.otclassify,dimvalentry.structproject,dimvalentry.valtype,dimvalentry.dynacond",
                new QFilter[]{new QFilter("scheme", "=", schemeId),
                        new QFilter("roleentryid", "=", roleEntryId),
                        new QFilter("role", "=", roleId),
                        new QFilter("bucafunc", "in", bucafuncid),
                        new QFilter("iscurrentversion", "=", "1")});
        return roleBu;
    }

    /**
     * 按业务应用查询角色的数据规则
     *
     * @param appIds
     * @param roleId
     * @return
     */
    public static DynamicObject[] geDataRuleByApp(long schemeId,
                                                  long roleEntryId,
                                                  List<String> appIds,
                                                  String roleId) {
        // Unlike the org query, this query also loads the data rule and basedata rule entries,
        // because setRoleDataRuleModel reads them.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschemedatarule");
        DynamicObject[] roleBu = helper.query(
                "id,app,entitytype,dataruleentry,hrcs_rolebdruleentry,dataruleentry.datarule,dataruleentry.permitem,"
                        + "hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.propentnum",
                new QFilter[]{
                        new QFilter("scheme", "=", schemeId),
                        new QFilter("roleentryid", "=", roleEntryId),
                        new QFilter("app", "in", appIds),
                        new QFilter("role", "=", roleId),
                        new QFilter("iscurrentversion", "=", "1")});
        return roleBu;
    }


    /**
     * 获取角色字段权限的基本信息
     *
     * @param entityNumStr ：实体编码
     * @return Map
     */
    public static Map<String, UserRoleFieldPermInfo> getRoleFieldPermInfoFromDatabase(long schemeId,
                                                                                      long roleEntryId,
                                                                                      String appIdStr,
                                                                                      String entityNumStr,
                                                                                      String roleId) {
        // Returns one UserRoleFieldPermInfo per app and entity pair, each holding a FieldPermModel
        // for every field permission entry of that record.
        Map<String, UserRoleFieldPermInfo> userRoleFieldPermInfoMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper roleFieldHelper = new HRBaseServiceHelper("hrcs_dynaschemefield");
        QFilter qFilter = new QFilter("role", "=", roleId)
                .and(new QFilter("scheme", "=", schemeId))
                .and(new QFilter("roleentryid", "=", roleEntryId))
                .and(new QFilter("iscurrentversion", "=", "1"));
        // Both the entity and the app must be non-empty for the narrower conditions to be added;
        // if only one is given, neither is used.
        if (HRStringUtils.isNotEmpty(entityNumStr) && HRStringUtils.isNotEmpty(appIdStr)) {
            qFilter.and(new QFilter("entitytype", "=", entityNumStr))
                    .and(new QFilter("app", "=", appIdStr));
        }
        DynamicObject[] roleFieldDys = roleFieldHelper.query(
                "id, app,entitytype, fieldpermentry, fieldpermentry.fieldname, fieldpermentry.isbanread, fieldpermentry.isbanwrite",
                new QFilter[]{qFilter});
        // A null result is treated the same as no records, giving an empty map.
        if (Objects.isNull(roleFieldDys)) {
            return userRoleFieldPermInfoMap;
        }
        for (DynamicObject roleFieldDy : roleFieldDys) {
            String appId = roleFieldDy.getString("app.id");
            String entityNum = roleFieldDy.getString("entitytype_id");
            // The key is "appId@entityNum". For example, app 100 and entity "abc" give "100@abc".
            // If two records share the pair, the later record's info replaces the earlier one.
            String key = appId + '@' + entityNum;
            UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
            userRoleFieldPermInfo.setId(roleFieldDy.getLong("id"));
            // Field display names are looked up once per entity. A field not present in this map
            // gets a null name.
            Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
            List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
            DynamicObjectCollection roleFieldEntry = roleFieldDy.getDynamicObjectCollection("fieldpermentry");
            for (DynamicObject userFieldRow : roleFieldEntry) {
                FieldPermModel fieldPermModel = new FieldPermModel();
                // The role id is stored as the role-field id, not the id of the field record.
                fieldPermModel.setRoleFieldId(roleId);
                fieldPermModel.setEntryId(userFieldRow.get("id"));
                String fieldName = userFieldRow.getString("fieldname");
                fieldPermModel.setFiledNum(fieldName);
                fieldPermModel.setEntityNum(entityNum);
                fieldPermModel.setFiledName(fieldMap.get(fieldName));
                fieldPermModel.setIsBanRead(getBlValue(userFieldRow.getString("isbanread")));
                fieldPermModel.setIsBanWrite(getBlValue(userFieldRow.getString("isbanwrite")));
                fieldPermModelList.add(fieldPermModel);
            }
            userRoleFieldPermInfoMap.put(key, userRoleFieldPermInfo);
        }
        return userRoleFieldPermInfoMap;
    }

    /**
     * Normalizes a flag to "1" or "0": "true" and "1" give "1", and "false" and "0" give "0". Any
     * other input, including null, returns null.
     */
    public static String getBlValue(String value) {
        if (HRStringUtils.equals("true", value)) {
            return "1";
        }
        if (HRStringUtils.equals("false", value)) {
            return "0";
        }
        if (HRStringUtils.equals("1", value)) {
            return "1";
        }
        if (HRStringUtils.equals("0", value)) {
            return "0";
        }
        return null;
    }
}
