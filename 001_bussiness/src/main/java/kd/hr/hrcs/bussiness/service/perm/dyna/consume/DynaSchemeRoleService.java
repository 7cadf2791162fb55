/*
 * Loads the current-version business units, data rules, dimension values and field permissions
 * tied to the role entries of dynamic permission schemes, and attaches them to each scheme's
 * roles. The public entry point drops schemes that have no roles and gathers role entry ids. It
 * then runs one bulk query per permission entity and turns the rows into SchemeOrg, SchemeRule,
 * SchemeDim and SchemeField models. Four small setters hand those shared lists out to each
 * SceneRoleInfo by matching role id and role entry id. All methods are static; the only state
 * changed is the passed scheme list and its role objects.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.dyna.BdRule;
import kd.hr.hrcs.common.model.perm.dyna.DynDim;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.Field;
import kd.hr.hrcs.common.model.perm.dyna.Rule;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;

/**
 * Stateless holder of static helpers; nothing is cached between calls, so every call queries the
 * four entities again.
 */
@ExcludeFromJacocoGeneratedReport
public class DynaSchemeRoleService {

    private static final Log LOGGER = LogFactory.getLog(DynaSchemeRoleService.class);

    /**
     * Works in place: the caller's list is shrunk and its SceneRoleInfo objects are filled, and
     * nothing is returned. The list must not be null and must support removeIf. Example: schemes A
     * (action "1", entries 10 and 11), B (action "2", entry 12) and C (no roles) leave A and B in
     * the list. The queries use entries {10, 11}, and rows are then attached to the roles of both
     * A and B.
     */
    public static void fillSchemeRoleDataRange(List<DynaScheme> schemeList) {
        // Schemes with a null or empty role list are removed first, so the later loops can iterate
        // getRoleList() without a null check.
        schemeList.removeIf(it -> CollectionUtils.isEmpty(it.getRoleList()));
        // The expected size is only a capacity hint; the set removes duplicate entry ids shared by
        // several roles or schemes.
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(schemeList.size());
        for (DynaScheme scheme : schemeList) {
            if (HRStringUtils.equals(scheme.getAuthAction(), "2")) {
                // schemes with auth action "2" are skipped
                continue;
            }
            for (SceneRoleInfo src : scheme.getRoleList()) {
                entryIdSet.add(src.getRoleEntryId());
            }
        }
        // Returning here skips all four queries and leaves every role untouched.
        if (entryIdSet.size() == 0) {
            return;
        }
        // One helper per entity. Each of the four queries below uses the same pair of filters:
        // current version only, and role entry id in the collected set.
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_dynaschemeorg");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_dynaschemedatarule");
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dynaschemedimgrp");
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_dynaschemefield");
        //业务单元
        DynamicObject[] buDys = buHelper.query("bucafunc,org,includesuborg,roleentryid,role,scheme",
                new QFilter[]{
                new QFilter("iscurrentversion", QCP.equals, "1"),
                new QFilter("roleentryid", QCP.in, entryIdSet)
                });
        //数据权限
        DynamicObject[] ruleDys = ruleHelper.query("scheme,role,app,entitytype,bucafunc,roleentryid,dataruleentry.permitem,dataruleentry.datarule,"
                + "hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.propentnum,hrcs_rolebdruleentry.bddatarule",
                new QFilter[]{
                new QFilter("iscurrentversion", QCP.equals, "1"),
                new QFilter("roleentryid", QCP.in, entryIdSet)
                });
        //维度
        DynamicObject[] dimDys = dimHelper.query("scheme,role,bucafunc,roleentryid,dimvalentry.dimension,dimvalentry.isall,"
                        + "dimvalentry.structproject,dimvalentry.admincontainssub,dimvalentry.containssub,dimvalentry.dimval,dimvalentry.valtype,"
                        + "dimvalentry.dynacond",
                new QFilter[]{
                        new QFilter("iscurrentversion", QCP.equals, "1"),
                        new QFilter("roleentryid", QCP.in, entryIdSet)
                });
        //字段权限
        DynamicObject[] fieldDys = fieldHelper.query("scheme,role,app,entitytype,roleentryid,fieldpermentry.fieldname,"
                        + "fieldpermentry.isbanread,fieldpermentry.isbanwrite",
                new QFilter[]{
                    new QFilter("iscurrentversion", QCP.equals, "1"),
                    new QFilter("roleentryid", QCP.in, entryIdSet)
                });

        // Each list stays null when its query returned no rows. The matching setter then returns
        // early and leaves the role's existing value in place instead of setting an empty list.
        List<SchemeOrg> roleBuLst = null;
        if (buDys != null && buDys.length > 0) {
            roleBuLst = getRoleBu(buDys);
        }
        List<SchemeRule> roleRuleLst = null;
        if (ruleDys != null && ruleDys.length > 0) {
            roleRuleLst = getRoleDataRule(ruleDys);
        }
        List<SchemeDim> roleDimLst = null;
        if (dimDys != null && dimDys.length > 0) {
            roleDimLst = getRoleDim(dimDys);
        }
        List<SchemeField> roleFieldLst = null;
        if (fieldDys != null && fieldDys.length > 0) {
            roleFieldLst = getRoleField(fieldDys);
        }

        // Action "2" schemes are still in the list, so their roles are visited here too; they only
        // receive rows whose entry id was collected from another scheme. Each role scans all four
        // lists linearly, so the cost grows with roles times rows.
        for (DynaScheme sc : schemeList) {
            for (SceneRoleInfo scr : sc.getRoleList()) {
                setRoleBu(scr, roleBuLst);
                setRoleDr(scr, roleRuleLst);
                setRoleDim(scr, roleDimLst);
                setRoleField(scr, roleFieldLst);
            }
        }
    }

    /**
     * Maps each business unit row to a SchemeOrg one to one, in query order. The role id is read
     * as a string so it can be compared with SceneRoleInfo.getRoleId() in setRoleBu.
     */
    private static List<SchemeOrg> getRoleBu(DynamicObject[] buDys) {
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
     * Builds one SchemeRule per data rule row, with two nested lists taken from its entry
     * collections: permission item rules, and base data rules keyed by property.
     */
    private static List<SchemeRule> getRoleDataRule(DynamicObject[] ruleDys) {
        List<SchemeRule> roleRuleLst = Lists.newArrayListWithExpectedSize(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            SchemeRule schemeRule = new SchemeRule();
            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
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
            // When an entry collection has no rows, the matching setter is not called. The list
            // then keeps whatever default SchemeRule gives it rather than an empty list.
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
            // Each base data rule pairs a property key and a property entity number with the id of
            // a referenced data rule.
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
     * Builds one SchemeDim per dimension row. Each dimvalentry row becomes a DynDim with its
     * dimension id, all-values flag, structure project, sub-inclusion flags, raw value string,
     * value type and dynamic condition id.
     */
    private static List<SchemeDim> getRoleDim(DynamicObject[] dimDys) {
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
            // An empty dimvalentry leaves dimList unset on the SchemeDim, the same rule as for the
            // data rule and field entries.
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
     * Builds one SchemeField per field permission row. Unlike the data rule mapping, app and
     * entity type are read through their .id sub-keys here.
     */
    private static List<SchemeField> getRoleField(DynamicObject[] fieldDys) {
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
            if (!fieldEntry.isEmpty()) {
                List<Field> fieldList = Lists.newArrayListWithExpectedSize(fieldEntry.size());
                // Each field row stores its name as the field property, plus separate ban-read and
                // ban-write flags.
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
     * Gives the role every business unit row whose role id matches by string equality and whose
     * role entry id matches by Long.equals. A role with no match gets an empty list, not null.
     * Example: a role with id "R1" and entry 10 takes rows (R1, 10) but not (R1, 11) or (R2, 10).
     */
    private static void setRoleBu(SceneRoleInfo scr, List<SchemeOrg> roleBuLst) {
        if (roleBuLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeOrg> roleBu = roleBuLst.stream()
                                          .filter(it -> HRStringUtils.equals(roleId, it.getRoleId())
                                              && roleEntryId.equals(it.getRoleEntryId()))
                                          .collect(Collectors.toList());
        scr.setRoleBuLst(roleBu);
    }

    /**
     * Same matching rule as setRoleBu, applied to data rule rows; a null list means the query
     * found no rows, and the role is left unchanged.
     */
    private static void setRoleDr(SceneRoleInfo scr, List<SchemeRule> roleRuleLst) {
        if (roleRuleLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeRule> roleDr = roleRuleLst.stream()
                .filter(it -> HRStringUtils.equals(roleId, it.getRoleId())
                        && roleEntryId.equals(it.getRoleEntryId()))
                .collect(Collectors.toList());
        scr.setRoleRuleLst(roleDr);
    }

    /**
     * Same role id and role entry id matching, applied to dimension rows; a null list leaves the
     * role's dimension list as it was.
     */
    private static void setRoleDim(SceneRoleInfo scr, List<SchemeDim> roleDimLst) {
        if (roleDimLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeDim> roleDim = roleDimLst.stream()
                .filter(it -> HRStringUtils.equals(roleId, it.getRoleId())
                        && roleEntryId.equals(it.getRoleEntryId()))
                .collect(Collectors.toList());
        scr.setRoleDimLst(roleDim);
    }

    /**
     * Same matching, applied to field permission rows. Each call collects into a new list, so no
     * two roles share one list instance.
     */
    private static void setRoleField(SceneRoleInfo scr, List<SchemeField> roleFieldLst) {
        if (roleFieldLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeField> roleField = roleFieldLst.stream()
                .filter(it -> HRStringUtils.equals(roleId, it.getRoleId())
                        && roleEntryId.equals(it.getRoleEntryId()))
                .collect(Collectors.toList());
        scr.setRoleFieldLst(roleField);
    }
}
