/*
 * Tests the first group of dynamic-permission screens on the base data of DynaTestBase: scenes and
 * their publisher lookup, rule parameter enums, the user-scheme match, conditions and their
 * dimensions, apply bills and the role-assign detail. Each test opens a form by id, acts on it,
 * and checks HostLog messages, control state, or rows read back with Host.query.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The dynamic-permission screens, opened by form id on the launcher's data.
 */
class DynaPermScreensTest extends DynaTestBase {

    @Test
    void sceneLookupOffersEnabledSourcesPublishersWithoutAScene() {
        FormView scene = open("hrcs_dynascene");
        // The publisher lookup opens as the current view, and its list is checked for which
        // publishers it offers.
        scene.click("msgpublisher", null);
        String list = state(FormView.current(), "billlistap");
        assertTrue(list.contains("PUB_LEAVE"), list);
        // PUB_HIRE already has a scene, PUB_MOVE's source is disabled
        assertFalse(list.contains("PUB_HIRE") || list.contains("PUB_MOVE"), list);
    }

    @Test
    void aSecondSceneOnTheSamePublisherIsRefused() {
        FormView scene = open("hrcs_dynascene");
        scene.getModel().setValue("number", "SC_HIRE2");
        // Publisher 7101 already has the stored scene, so save is refused and the scene count
        // stays at one.
        scene.getModel().setValue("msgpublisher", 7101L);
        scene.invokeOperation("save");
        assertTrue(shown(HostLog.drain(), "[tip] 一个订阅事件只能有一个场景"));
        assertEquals(1, Host.query("hrcs_dynascene", "id", null).size());
    }

    @Test
    void sceneLookupWithoutAnEnabledSourceTellsTheUser() {
        // Disabling sources 7201 and 7202 leaves no source enabled, so the lookup only shows a
        // tip.
        Host.op("hrcs_dynadatasource", "disable", new Object[] {7201L, 7202L}, null);
        HostLog.drain();
        open("hrcs_dynascene").click("msgpublisher", null);
        assertTrue(shown(HostLog.drain(), "[tip] 没有启用状态的动态授权数据源"));
    }

    @Test
    void sceneListShowsTheScenes() {
        String list = state(open("hrcs_dynascene_list"), "billlistap");
        assertTrue(list.contains("SC_HIRE") && list.contains("Hire published"), list);
    }

    @Test
    void ruleParamEnumRowsAreLockedAndDuplicatesRefusedOnSave() {
        FormView param = open("hrcs_dynaruleparam", "pkId", 7401L);
        assertTrue(state(param, "value").contains("enable[0]=false"), state(param, "value"));
        // Enum row 0 is locked; setting row 1 to A repeats a value, so save names A, while C is
        // accepted.
        param.getModel().setValue("value", "A", 1);
        param.click("bar_save", null);
        assertTrue(shown(HostLog.drain(), "[tip] 以下枚举存在相同的枚举值：A"));
        param.getModel().setValue("value", "C", 1);
        param.click("bar_save", null);
        assertTrue(shown(HostLog.drain(), "[operation save] success"));
    }

    @Test
    void userSchemeMatchAsksForMembersAndSchemesAndRunsBeforeShowingResults() {
        FormView match = open("hrcs_dynauserschemematch");
        // Viewing results before any run gives a tip, and running with neither users nor schemes
        // gives an error naming both; both messages land in one drained log.
        match.click("btn_viewresult", null);
        match.click("btn_execute", null);
        List<String> log = HostLog.drain();
        assertTrue(shown(log, "[tip] 请先执行再查看执行记录"), log.toString());
        assertTrue(shown(log, "[error] 未选择用户,未选择方案,请先选择再执行"), log.toString());
        // Multi-select fields are set with arrays of ids.
        match.getModel().setValue("user", new Object[] {7601L, 7602L});
        match.getModel().setValue("scheme", new Object[] {7501L});
        match.click("btn_execute", null);
        // After a run that reports zero bills, viewing results opens the apply bill entity.
        match.click("btn_viewresult", null);
        log = HostLog.drain();
        assertTrue(shown(log, "[success] 执行生成0条申请单"), log.toString());
        assertEquals("hrcs_permapplybill", FormView.current().getEntityId());
    }

    @Test
    void conditionListOpensTheDimensionsOfOneSelectedCondition() {
        FormView list = open("hrcs_dynacond_list");
        // Two rows selected: bar_showdim needs exactly one.
        list.select("billlistap", 0, 1);
        list.click("bar_showdim", null);
        assertTrue(shown(HostLog.drain(), "[tip] 请选择一条记录"));
        list.select("billlistap", 1);
        list.click("bar_showdim", null);
        FormView dims = FormView.current();
        assertEquals("hrcs_showapplydim", dims.getFormId());
        String rows = state(dims, "billlistap");
        // the team condition's class 7801: only dimensions of that team type
        assertTrue(rows.contains("D_PROJ") && !rows.contains("D_ORG") && !rows.contains("D_POS"), rows);
        // The dimension list's filter container is bound to the dimension entity.
        assertTrue(state(dims, "filtercontainerap").contains("billFormId=hrcs_dimension"));
    }

    @Test
    void conditionScopeAndParserTypeSwitchTheirFieldsAndSaveAddsTheNumberPrefix() {
        FormView cond = open("hrcs_dynacond");
        assertTrue(state(cond, "applytype").contains("hidden"));
        // Scope 2 sets the apply type to basedata, and parser type 2 shows the service class field
        // while hiding the parser class field.
        cond.getModel().setValue("applyscope", "2");
        cond.getModel().setValue("parsertype", "2");
        assertEquals("basedata", cond.getModel().getValue("applytype"));
        assertFalse(state(cond, "mserviceclass").contains("hidden"));
        assertTrue(state(cond, "parserclass").contains("hidden"));
        cond.getModel().setValue("number", "GRADE");
        assertFalse(cond.invokeOperation("save").isSuccess()); // base-data type, app and class are now must-input
        cond.getModel().setValue("applybdtype", java.util.Arrays.asList("hbjm_jobgrade"));
        cond.getModel().setValue("mserviceapp", 7802L);
        cond.getModel().setValue("mserviceclass", "x.GradeService");
        cond.invokeOperation("save");
        // The saved number GRADE is stored with the DYNA_COND_ prefix.
        assertEquals(1, Host.query("hrcs_dynacond", "id", "number = 'DYNA_COND_GRADE'").size());
    }

    @Test
    void applyBillNumberLinkOpensItsDetailWithOnlyTheFilledRecordTab() {
        FormView list = open("hrcs_permapplybill_list");
        // Clicking row 0's billno cell opens that bill's detail form.
        list.click("billlistap", "0 billno");
        FormView detail = FormView.current();
        assertEquals("hrcs_permapplybilldetail", detail.getFormId());
        assertEquals("AB-001", detail.getModel().getValue("billno"));
        assertTrue(state(detail, "billlistapassignrecord").contains("SCH1"));
        // Only the assign record tab has rows, so the cancel record tab is hidden.
        assertTrue(state(detail, "tabcancelrecord").contains("hidden"));
        assertFalse(state(detail, "tabassignrecord").contains("hidden"));
    }

    @Test
    void roleAssignDetailHidesTheRangesOfARoleWithoutDataRangeOnly() {
        // Role property "0" (no data range) hides both the dimension group tab and the flex panel.
        FormView detail = open("hrcs_dynaroleassigndetail", "dynaSchemeBean", "{\"roleProperty\":\"0\",\"roleId\":\"r1\"}");
        assertTrue(state(detail, "dimgrptab").contains("hidden"));
        assertTrue(state(detail, "flexpanelap1").contains("hidden"));
        // a role with a data range starts with its ranges shown (data property "1")
        detail = open("hrcs_dynaroleassigndetail", "dynaSchemeBean", "{\"roleProperty\":\"1\",\"roleId\":\"r1\"}");
        assertFalse(state(detail, "flexpanelap1").contains("hidden"));
    }
}
