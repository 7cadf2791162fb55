/*
 * Tests the second group of dynamic-permission screens on the data of DynaTestBase.
 * dynaparam-data.json is loaded before each test, and dynaparam-grant.json is loaded inside a test
 * at the point where a permission check should start to pass. Screens are opened by form id,
 * either directly or as children of a parent whose page cache they use. They are driven through
 * model values, clicks, row selections and operations. Results are read from HostLog messages,
 * control state, return data and stored rows fetched by Host.query. Most tests first hit a refusal
 * (a missing permission, an empty field, an item still in use) and then check the completed case.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeServiceHelper;

/**
 * The second half of the dynamic-permission screens (launch/dynaparam.cmd): rule parameters and their scene
 * settings, data sources and their lookups, formulas, properties, the scheme admin range and the
 * dynamic role assignments, on dyna-data.json plus dynaparam-data.json.
 */
class DynaParamScreensTest extends DynaTestBase {

    @BeforeEach
    void loadMore() throws IOException {
        load("/dynaparam-data.json");
        HostLog.drain();
    }

    /**
     * Reads a classpath JSON resource as UTF-8 text and loads it into the host; the stream is
     * closed by try-with-resources.
     */
    private static void load(String resource) throws IOException {
        try (InputStream in = DynaParamScreensTest.class.getResourceAsStream(resource)) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Opens formId as a child of parent, with parameters given as alternating key and value; each
     * key must be a String, and an odd-length kv fails on its last key with
     * ArrayIndexOutOfBoundsException.
     */
    private static FormView child(FormView parent, String formId, Object... kv) {
        Map<String, Object> params = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        return FormView.open(formId, params, parent);
    }

    /** A data source opened from its list (the edit form reads its parent's page cache). */
    private static FormView editSource(int row) {
        // Runs modify on the selected row so the edit form opens from the list; FormView.current()
        // is then that form.
        FormView list = open("hrcs_dynadatasource_list");
        list.select("billlistap", row);
        list.invokeOperation("modify");
        return FormView.current();
    }

    /**
     * Formats the matching rows as text, so assertions can search it for field=value pairs such as
     * enable=0.
     */
    private static String rows(String entity, String fields, String filter) {
        return Host.format(Host.query(entity, fields, filter));
    }

    @Test
    void ruleParamListHidesSetApplyOfRelatedParamsAndOpensTheSceneSettings() {
        FormView list = open("hrcs_dynaruleparam_list");
        for (DynamicObject row : ((BillList) list.getControl("billlistap")).getRows()) {
            // the related parameter's row has no "set apply" button
            assertEquals("P_RELGRADE".equals(row.getString("number")) ? "" : "setapply", row.getString("operatecolumn"));
        }
        // Row 4 is the parameter whose scene settings open; its detail form holds two scene
        // assignments.
        list.select("billlistap", 4);
        list.invokeOperation("setapply");
        FormView detail = FormView.current();
        assertEquals("hrcs_ruleparamapplydetail", detail.getFormId());
        assertEquals(2, detail.getModel().getEntryEntity("assignentryentity").size());
        // the cancel fetch type starts at "1": opening asks nothing
        assertFalse(shown(HostLog.drain(), "[confirm changequerytypecancel]"));
        // The check-apply button on the list opens the apply list form.
        list.click("bar_checkapplylist", null);
        assertEquals("hrcs_ruleparamapplylist", FormView.current().getFormId());
    }

    @Test
    void sceneSettingsNeedThePermissionAndWriteTheCancelSourceBack() throws IOException {
        // Opened before the grant is loaded, so the first save fails the function permission
        // check.
        FormView detail = open("hrcs_ruleparamapplydetail", "ruleParamId", 7403L);
        detail.invokeOperation("save");
        assertTrue(shown(HostLog.drain(), "[error] 您没有规则参数项“设置适用场景”操作的功能权限。"));
        // Loading the grant mid-test takes effect on the next save of the form that is already
        // open.
        load("/dynaparam-grant.json");
        detail.getModel().setValue("sourcefieldkey_cancel", "level");
        detail.getModel().setValue("sourcefieldname_cancel", "Level");
        assertTrue(detail.invokeOperation("save").isSuccess());
        // The chosen cancel source key is written into the parameter entries of data source 7205.
        assertTrue(rows("hrcs_dynadatasource", "paramentry.param_propkey", "id = 7205").contains("level"));
    }

    @Test
    void sceneSettingsRefuseAnIncompleteSource() throws IOException {
        load("/dynaparam-grant.json");
        FormView detail = open("hrcs_ruleparamapplydetail", "ruleParamId", 7403L);
        // An empty key leaves the cancel source incomplete, so save stops with a message naming
        // that section.
        detail.getModel().setValue("sourcefieldkey_cancel", "");
        detail.invokeOperation("save");
        assertTrue(shown(HostLog.drain(), "[message] 存在未录入的数据，请完善【取消数据来源】。"));
    }

    @Test
    void applyListNeedsThePermissionToRefreshAndFiltersByName() throws IOException {
        FormView list = open("hrcs_ruleparamapplylist");
        // The four scene rows load when the form opens without the permission; only refresh is
        // checked against it.
        assertEquals(4, list.getModel().getEntryEntity("entryentity").size());
        list.invokeOperation("refresh");
        assertTrue(shown(HostLog.drain(), "[error] 您没有规则参数项“查看适用场景”操作的功能权限。"));
        load("/dynaparam-grant.json");
        // Searching "Gra" keeps the two rows whose parameter name contains it.
        list.click("searchap", "Gra");
        assertEquals(2, list.getModel().getEntryEntity("entryentity").size());
        // Clicking the name cell of row 0 opens that row's rule parameter, 7403.
        list.click("entryentity", "0 ruleparamname");
        assertEquals(7403L, ((DynamicObject) FormView.current().getModel().getValue("ruleparam")).getPkValue());
    }

    @Test
    void dataSourceListRefusesMultiEnableAndDisablingOrDeletingAUsedSource() {
        FormView list = open("hrcs_dynadatasource_list");
        // With two rows selected, enable is refused because it takes one record at a time.
        list.select("billlistap", 0, 1);
        list.invokeOperation("enable");
        assertTrue(shown(HostLog.drain(), "[tip] 请选择一条记录进行启用。"));
        list.select("billlistap", 0);
        list.invokeOperation("disable");
        // Row 0's source is used by an enabled scene, so it can be neither disabled nor deleted.
        assertTrue(shown(HostLog.drain(), "[tip] 关联授权场景是启用状态，不允许禁用当前数据源"));
        list.invokeOperation("delete");
        // Delete asks for confirmation; after Yes the summary reports one failure and row 7201
        // stays stored.
        list.answerConfirm(MessageBoxResult.Yes);
        assertTrue(shown(HostLog.drain(), "[confirm] 共操作1条数据，删除成功0条，失败1条。"));
        assertEquals(1, Host.query("hrcs_dynadatasource", "id", "id = 7201").size());
    }

    @Test
    void dataSourceSaveTakesThePanelIntoItsParametersAndDisablesTheEventsOtherSources() {
        // The source edited here is 7202, as the stored row checked after save shows.
        FormView ds = editSource(1);
        // With no person entry yet, save stops at the person-information check.
        ds.click("bar_save", null);
        assertTrue(shown(HostLog.drain(), "[tip] 人员信息不能为空。"));
        ds.click("newentry", null);
        // A new person entry defaults its person class to "2".
        assertEquals("2", ds.getModel().getValue("personclass", 0));
        // a new person item opens as a 900x600 dialog
        ds.click("personnameitem", "new");
        FormView item = FormView.current();
        assertEquals("hrcs_dynapersonitem", item.getFormId());
        assertEquals(ShowType.Modal, item.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("900px", item.getFormShowParameter().getOpenStyle().getInlineStyleCss().getWidth());
        item.close();
        // The add-parameter panel opens a lookup; selecting row 0 and closing it adds that
        // parameter to the source's entries.
        ds.click("addruleparampanelap", null);
        FormView lookup = FormView.current();
        lookup.select("billlistap", 0);
        lookup.close();
        ds.click("entryentity", "0");
        // Query type 1 with data source 2 and query source 7903 lets the source-field button list
        // 7903's fields, grade among them.
        ds.getModel().setValue("querytype", "1");
        ds.getModel().setValue("datasource", "2");
        ds.getModel().setValue("querysource", 7903L);
        ds.click("sourcefield", null);
        FormView fields = FormView.current();
        assertTrue(state(fields, "billlistap").contains("id=grade|Grade"));
        // Row 1 of the field list is grade, which save then stores as the parameter's prop key.
        fields.select("billlistap", 1);
        fields.close();
        assertTrue(ds.invokeOperation("save").isSuccess());
        assertTrue(rows("hrcs_dynadatasource", "paramentry.param_propkey", "id = 7202").contains("grade"));
        // Saving this source leaves source 7204 disabled.
        assertTrue(rows("hrcs_dynadatasource", "enable", "id = 7204").contains("enable=0"));
    }

    @Test
    void fieldChooserListsTheGivenFieldsByKeyAndName() {
        // fieldParam is a JSON array of fieldKey and fieldName pairs; each pair becomes a row
        // whose id is key|name.
        FormView chooser = open("hrcs_chooseapifield", "fieldParam",
            "[{\"fieldKey\":\"level\",\"fieldName\":\"Level\"},{\"fieldKey\":\"grade\",\"fieldName\":\"Grade\"}]");
        String list = state(chooser, "billlistap");
        assertTrue(list.contains("2 rows") && list.contains("id=level|Level, fieldid=level, fieldnametext=Level"), list);
    }

    @Test
    void formulaIsCheckedBeforeSaveAndItsErrorReachesTheParent() {
        FormView parent = editSource(1);
        // Opened as a child of the data source edit form, so it can record its page id and its
        // errors in that form's page cache.
        FormView formula = child(parent, "hrcs_dynaformula", "ruleParamId", 7404L, "msgpublisher", 7102L);
        // The result item is "id" followed by the rule parameter id, 7404 here.
        assertEquals("id7404", formula.getModel().getValue("resultitem"));
        assertEquals(formula.getPageId(), parent.getPageCache().get("formulaPageId"));
        // An open bracket fails the save, and the error text is put in the parent's cache under
        // formulaErrorMsg.
        formula.getModel().setValue("originalexp", "(1+2");
        assertFalse(formula.invokeOperation("save").isSuccess());
        assertEquals("The formula leaves a bracket open.", parent.getPageCache().get("formulaErrorMsg"));
        formula.getModel().setValue("originalexp", "(1+2)*3");
        assertTrue(formula.invokeOperation("save").isSuccess());
        // A valid expression saves and is copied to executeexp unchanged.
        assertEquals("(1+2)*3", formula.getModel().getValue("executeexp"));
        DynamicObject saved = Host.query("hrcs_dynaformula", "id,boid", "originalexp = '(1+2)*3'").get(0);
        // The saved formula's boid equals its own id.
        assertEquals(saved.getLong("id"), saved.getLong("boid"));
    }

    @Test
    void propertyFormsRefuseKeysAndNamesTheDataSourceAlreadyHas() {
        // Row 2's source already has key level and name Level, so the first btnok below is refused
        // on both.
        FormView parent = editSource(2);
        FormView prop = child(parent, "hrcs_dynaproprulerel");
        // Without a rule parameter, the property lookup only shows a tip.
        prop.click("propname", null);
        assertTrue(shown(HostLog.drain(), "[tip] 请先选择规则参数"));
        prop.getModel().setValue("ruleparam", 7405L);
        // the property lookup lists the fields of the source's entity (here the rule parameter's own)
        parent.getModel().setValue("entitytype", "hrcs_dynaruleparam");
        prop.click("propname", null);
        FormView fields = FormView.current();
        fields.select("billlistap", 0);
        // Picking row 0 fills propnumber with that field's key, number.
        fields.close();
        assertEquals("number", prop.getModel().getValue("propnumber"));
        prop.getModel().setValue("propnumber", "level");
        prop.getModel().setValue("propname", "Level");
        prop.click("btnok", null);
        assertTrue(shown(HostLog.drain(), "[tip] “属性编码已存在；属性名称已存在”。"));
        prop.getModel().setValue("propnumber", "band");
        prop.getModel().setValue("propname", "Band");
        prop.click("btnok", null);
        List<String> log = HostLog.drain();
        // With a new key and name, the form closes and returns data whose type is prop.
        assertTrue(shown(log, "[closed hrcs_dynaproprulerel] returned {") && log.toString().contains("type=prop"), log.toString());

        // The custom-property variant checks six required fields together and names all of them in
        // one tip.
        FormView cust = child(parent, "hrcs_dynaproprulerelcust");
        cust.click("btnok", null);
        log = HostLog.drain();
        assertTrue(shown(log, "[tip] “请填写“规则参数、属性编码、属性名称、应用、微服务、方法”"), log.toString());
    }

    @Test
    void publishEventSourceKeepsStoredReturnFieldsAndNeedsOneToSave() {
        // Stored publisher source 7902 opens with level as its first return field and two
        // parameter entries.
        FormView pds = open("hrcs_dynapublisherds", "pkId", 7902L);
        assertEquals("level", pds.getModel().getValue("apifieldkey", 0));
        assertEquals(2, pds.getModel().getEntryEntity("paramentry").size());
        FormView fresh = open("hrcs_dynapublisherds");
        // Classify "1" needs a publish event before the entity type can be picked.
        fresh.getModel().setValue("sourceclassify", "1");
        fresh.click("entitytype", null);
        assertTrue(shown(HostLog.drain(), "[tip] 请先选择发布事件"));
        fresh.getModel().setValue("sourceclassify", "2");
        // With classify "2", picking API source 7961 fills two parameter rows from it.
        fresh.getModel().setValue("apisource", 7961L);
        assertEquals(2, fresh.getModel().getEntryEntity("paramentry").size());
        // Save still fails because no row has a field source set.
        fresh.invokeOperation("save");
        assertTrue(shown(HostLog.drain(), "[tip] 未设置字段来源"));
    }

    @Test
    void adminRangeStartsFromTheSchemesRangeAndSavesTheTickedGroups() throws IOException {
        // Scheme 7501's range starts with one entry and group 7992 ticked.
        FormView range = open("hrcs_setopenrange", "authSchemeId", 7501L);
        assertEquals(1, range.getModel().getEntryEntity("entryentity").size());
        assertEquals(List.of("7992"), ((kd.bos.form.control.TreeView) range.getControl("treeview")).getTreeState().getCheckedNodeIds());
        // A search with no match only shows a tip.
        range.click("searchap", "Nowhere");
        assertTrue(shown(HostLog.drain(), "[tip] 找不到对应查询结果。"));
        // Ticking 7993 adds a second group; save fails the admin-range permission, and after the
        // grant it stores two range rows for the scheme.
        range.click("treeview", "check 7993");
        range.invokeOperation("save");
        assertTrue(shown(HostLog.drain(), "[tip] 无“动态授权方案”的“设置管理员范围”权限，请联系管理员。"));
        load("/dynaparam-grant.json");
        assertTrue(range.invokeOperation("save").isSuccess());
        assertEquals(2, Host.query("hrcs_dynaschemerange", "id", "scheme = 7501").size());
    }

    @Test
    void roleAssignmentsShowViewableSchemesOnlyAndCancelAfterConfirming() throws IOException {
        FormView list = open("hrcs_userrolerelat_list");
        // Only the two rows of viewable schemes are listed, and SCH1 is not among them.
        String rows = state(list, "billlistap");
        assertTrue(rows.contains("2 rows") && !rows.contains("SCH1"), rows);
        // With nothing selected, a tip; with a row selected, the permission error; after the grant
        // and a Yes to the confirmation, record 7981 is deleted.
        list.invokeOperation("cancelassign");
        assertTrue(shown(HostLog.drain(), "[tip] 请选择需要取消的分配记录。"));
        list.select("billlistap", 0);
        list.invokeOperation("cancelassign");
        assertTrue(shown(HostLog.drain(), "[error] 您没有角色管理“分配”操作的功能权限。"));
        load("/dynaparam-grant.json");
        list.invokeOperation("cancelassign");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, Host.query("hrcs_userrolerelat", "id", "id = 7981").size());
        // After the delete, row 0's scheme number link opens scheme SCH2.
        list.click("billlistap", "0 scheme_number");
        assertEquals("SCH2", FormView.current().getModel().getValue("number"));
    }

    @Test
    void aSchemeOfASiblingGroupWhoseNumberStartsLikeTheAdminsGroupIsNotOperational() {
        // Adds sibling group 7989 (long number ROOT.AG_HRX) and scheme 7503 in it; the expected
        // set stays 7502 alone, so 7503 is not counted.
        Host.load("{\"perm_admingroup\": [{\"id\": 7989, \"number\": \"AG_HRX\", \"name\": \"HRX admins\", \"parent\": 7994,"
            + " \"longnumber\": \"ROOT.AG_HRX\", \"level\": 2}], \"hrcs_dynascheme\": [{\"id\": 7503, \"boid\": 7503,"
            + " \"number\": \"SCH3\", \"name\": \"Sibling\", \"admingroup\": 7989}]}");
        assertEquals(Set.of(7502L), DynaAuthSchemeServiceHelper.queryOperationalSchemes());
    }

    /**
     * Builds the dynaSchemeBean JSON for the role-assign edit form: role id, role property, a data
     * property fixed at "0", and an entry id.
     */
    private static String bean(String roleId, String roleProperty, long entryId) {
        return "{\"roleId\":\"" + roleId + "\",\"roleProperty\":\"" + roleProperty + "\",\"dataProperty\":\"0\",\"entryId\":" + entryId + "}";
    }

    @Test
    void roleAssignmentInASchemeNeedsTheUnitsOrganisationsForDataAndCopiesThemFromTheRole() {
        FormView detail = open("hrcs_dynaroleassigndetail");
        FormView fixed = child(detail, "hrcs_dynaroleassignedit", "dynaSchemeBean", bean("R_DYNA1", "1", 5));
        // a role without a data range: data assignment is fixed on
        assertEquals("1", fixed.getModel().getValue("dataproperty"));
        // Option 0 of the data-property radio is disabled, so data assignment cannot be turned
        // off.
        assertTrue(state(fixed, "dataproperty").contains("enable[0]=false"));
        fixed.close();
        FormView edit = child(detail, "hrcs_dynaroleassignedit", "dynaSchemeBean", bean("R_DYNA2", "1", 6));
        // With data on, save names the missing HR business unit range; copy fills the ranges from
        // the role, and save then closes the form, returning an orgMap keyed by 7990.
        edit.getModel().setValue("dataproperty", "1");
        edit.invokeOperation("save");
        assertTrue(shown(HostLog.drain(), "[error] 以下组织范围或业务数据范围未配置，请检查：HR business unit"));
        edit.click("copy", null);
        edit.invokeOperation("save");
        String log = HostLog.drain().toString();
        assertTrue(log.contains("[closed hrcs_dynaroleassignedit] returned") && log.contains("\"orgMap\":{\"7990\""), log);
    }

    @Test
    void dimValueSelectorStartsFromTheGroupsValuesAndReturnsThePickedOnes() {
        FormView detail = open("hrcs_dynaroleassigndetail");
        // The pageId "rolepage" given here is what the selector receives as its mainPageId.
        FormView edit = child(detail, "hrcs_dynaroleassignedit", "dynaSchemeBean", bean("R_DYNA2", "1", 6), "pageId", "rolepage");
        edit.click("copy", null);
        // The key follows customhtml#func#group#dimension, here 7986, 7987 and dimension 7903, the
        // same ids passed as currentHRbuCaFunc, dimensionGroup and dimId.
        String key = "customhtml#7986#7987#7903";
        Map<String, Object> control = Map.of("dimShowType", "list", "entityNumber", "hbpm_position", "dimId", "7903",
            "dimensionNumber", "D_POS", "htmlControlKey", key);
        // dynamicConditionIds lists candidate conditions joined by #; the first one offered, 7701,
        // is preselected.
        FormView selector = child(edit, "hrcs_dimvalueselector", "caption", "Position", "mainPageId", "rolepage",
            "currentHRbuCaFunc", "7986", "dimensionGroup", "7987", "originalKey", key, "entityNumber", "hbpm_position",
            "dynamicConditionIds", "7701#7702#7703", "viewStatus", "0", "controlMap", new java.util.HashMap<>(Map.of(key, control)));
        assertEquals("7701", selector.getModel().getValue("dynacond"));
        // the disabled condition 7703 is not offered
        assertTrue(state(selector, "dynacond").contains("items=[7701=Everyone, 7702=Teams]"), state(selector, "dynacond"));
        // After copy, the selector starts with the group's value 7988.
        assertTrue(String.valueOf(selector.getModel().getValue("basedataid")).contains("7988"));
        selector.click("basedataid", null);
        FormView lookup = FormView.current();
        // Picking two lookup rows adds 7977; OK then returns the condition together with both ids.
        lookup.select("billlistap", 0, 1);
        lookup.close();
        selector.click("btnok", null);
        String log = HostLog.drain().toString();
        assertTrue(log.contains("dynacond=7701") && log.contains("id=7977") && log.contains("id=7988"), log);
    }

    @Test
    void aSceneOrParameterThatASchemeConditionUsesCannotBeRemoved() {
        // SCH2's condition uses Grade (7403) on the hire scene (7301)
        FormView detail = open("hrcs_ruleparamapplydetail", "ruleParamId", 7403L);
        // Row 0 is hire scene 7301, which SCH2's condition uses, so removing the row is refused.
        detail.select("assignentryentity", 0);
        assertEquals(7301L, ((DynamicObject) detail.getModel().getValue("scene", 0)).getPkValue());
        detail.invokeOperation("deleteassignentry");
        assertTrue(shown(HostLog.drain(), "[message] 当前场景已被动态授权方案引用，不允许删除"));
        // Row 0 of the source list is the source holding parameter 7403.
        FormView ds = editSource(0);
        // it opens with its first parameter's settings (Grade, from the published entity)
        assertEquals("1", ds.getModel().getValue("datasource"));
        ds.click("entryentity", "0");
        assertEquals(7403L, ((DynamicObject) ds.getModel().getValue("ruleparamshow", 0)).getPkValue());
        // Removing the parameter is refused, and both parameter entries stay.
        ds.click("deleteruleparam", null);
        assertTrue(shown(HostLog.drain(), "[tip] 规则参数项已被方案引用，不允许删除"));
        assertEquals(2, ds.getModel().getEntryEntity("paramentry").size());
    }
}
