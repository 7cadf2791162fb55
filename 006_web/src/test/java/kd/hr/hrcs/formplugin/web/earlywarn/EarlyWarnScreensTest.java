/*
 * Works the template, scene, log list, receiver and schedule screens against fixture data read
 * from earlywarn-screens.json. After each step it checks tabs, control data, model values, saved
 * rows and log tips. The receiver tests open hrcs_warnscenereceiver with a scene view as its
 * parent, so what is picked there can be compared with the scene's own entries. Views, host data
 * and the log are static, so setUp resets them and reloads the fixture before each test.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The early-warning object template and scene screens, opened by form id and worked as the
 * launcher does (click, custom control events, set, do).
 */
class EarlyWarnScreensTest {

    /**
     * Canvas answer with one main entity and only the number field selected. This lets a step that
     * reads it be told apart from the template's saved number and name fields.
     */
    private static final String ALL_DATA = "{\"entityNodes\":[{\"entityNumber\":\"hrpi_person\",\"entityAlias\":\"hrpi_person\","
            + "\"type\":\"main\",\"longNumber\":\"0\"}],\"fieldNodes\":[{\"name\":{\"zh_CN\":\"工号\"},\"fieldAlias\":\"hrpi_person.number\","
            + "\"fieldPath\":\"number\",\"entityNumber\":\"hrpi_person\",\"valueType\":\"string\",\"field\":true,\"selected\":true}],"
            + "\"calFields\":[],\"operate\":\"nextStep\"}";

    @BeforeEach
    void setUp() throws IOException {
        Host.reset();
        HostLog.drain();
        // The fixture is read as UTF-8 because it holds Chinese names. If the resource is missing,
        // the stream is null and readAllBytes throws, which fails setUp.
        try (InputStream in = getClass().getResourceAsStream("/earlywarn-screens.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String currentTab(FormView view) {
        // The control under tabap is cast to Tab, so the form must place a Tab under that key or
        // the cast throws.
        return ((Tab) view.getControl("tabap")).getCurrentTab();
    }

    private static String data(FormView view, String key) {
        // String.valueOf turns a missing data property into the text null instead of throwing, so
        // contains checks on it simply fail.
        return String.valueOf(view.getControl(key).getProperties().get("data"));
    }

    @Test
    void templateStepsFillTheCanvasThenTheDataFilterFromTheChosenFields() {
        // Template 5001 already has number and name fields, which the init data lists as selected;
        // the page cache then records initCompleted as 1.
        FormView view = FormView.open("hrcs_warnobjtpl", Collections.singletonMap("pkId", 5001L));
        view.click("nextstep", null);
        assertEquals("definefield", currentTab(view));
        CustomControl canvas = view.getControl("customcontrolap");
        String init = data(view, "customcontrolap");
        assertTrue(init.contains("\"method\":\"init\"") && init.contains("\"selectedFieldKeys\":[\"hrpi_person.number\",\"hrpi_person.name\"]"), init);
        assertEquals("1", view.getPageCache().get("initCompleted"));

        // the canvas answers with its data: only the chosen field is left, and the step moves on
        view.customEvent("customcontrolap", "getAllData", ALL_DATA);
        assertEquals("filterdata", currentTab(view));
        // The filter is rebuilt from the canvas answer, so it offers the number field but not
        // name, even though the saved template had name.
        String filter = String.valueOf(((HRFilter) view.getControl("hrfilterap")).getProperties().get("data"));
        assertTrue(filter.contains("param=hrpi_person.number") && !filter.contains("hrpi_person.name"), filter);
        assertTrue(canvas.getProperties().get("data") != null);
    }

    @Test
    void aTemplateWithoutEntitiesStaysAtTheFieldStep() {
        FormView view = FormView.open("hrcs_warnobjtpl", null);
        view.getModel().setValue("number", "tpl_new");
        view.click("nextstep", null);
        // Drains what opening and the step logged, so the tip check below sees only the output of
        // the event.
        HostLog.drain();
        // With no entity nodes at all, the step is refused with a tip and the tab stays at
        // definefield.
        view.customEvent("customcontrolap", "getAllData", "{\"entityNodes\":[],\"fieldNodes\":[],\"calFields\":[],\"operate\":\"nextStep\"}");
        List<String> log = HostLog.drain();
        assertTrue(log.contains("[tip] 请先添加数据实体。"), log.toString());
        assertEquals("definefield", currentTab(view));
    }

    @Test
    void aSceneKeepsItsTemplateWhileASchemeUsesItsFields() {
        FormView view = FormView.open("hrcs_warnscene", Collections.singletonMap("pkId", 5301L));
        HostLog.drain();
        // Scene 5301's template is used by the scheme 试用期预警, so the change to 5002 is undone. The
        // value stays 5001, and the first log line names that scheme.
        view.getModel().setValue("warnobjtpl", 5002L);
        assertEquals(5001L, ((DynamicObject) view.getModel().getValue("warnobjtpl")).getPkValue());
        assertTrue(HostLog.drain().get(0).contains("预警方案“试用期预警”引用了此预警对象字段"));
        assertFalse(view.getModel().getValue("datafilter").toString().isEmpty());
    }

    @Test
    void aNewSceneTakesItsTemplatesFieldsAndIsSavedWithTheUserAsOwner() {
        FormView view = FormView.open("hrcs_warnscene", null);
        // The main tab stays hidden until a template is chosen; it then shows with that template's
        // fields in the hrwarnscene control.
        assertFalse(view.getControl("maintabap").isVisible());
        view.getModel().setValue("number", "scene_new");
        view.getModel().setValue("name", "新场景");
        view.getModel().setValue("warnobjtpl", 5001L);
        assertTrue(view.getControl("maintabap").isVisible());
        assertTrue(data(view, "hrwarnscene").contains("\"fieldAlias\":\"hrpi_person.name\""));
        assertTrue(view.invokeOperation("save").isSuccess());
        // The test never sets an owner, yet the saved row's owner number is expected to be admin.
        assertEquals("admin", Host.query("hrcs_warnscene", "owner.number", "number = 'scene_new'").get(0).getString("owner.number"));
    }

    @Test
    void theLogListShowsTheNewestRunFirstAndItsLinkOpensThatRunReadOnly() {
        FormView list = FormView.open("hrcs_earlywarn_loglist", null);
        kd.bos.list.BillList bills = list.getControl("billlistap");
        // Row 5502 first means the newest run is listed first. The hyperlink on the scheme name
        // then opens that run as the current view, in VIEW status and captioned with the scheme's
        // name.
        assertEquals(5502L, bills.getRows().get(0).getLong("id"));
        bills.hyperLinkClick(0, "warnscheme.name");
        FormView log = FormView.current();
        assertEquals("hrcs_earlywarn_log", log.getFormId());
        assertEquals(kd.bos.bill.OperationStatus.VIEW, log.getFormShowParameter().getStatus());
        assertEquals("试用期预警", log.getFormShowParameter().getCaption());
    }

    @Test
    void aPickedRelatedPartyBecomesALabelledReceiverAndOkClosesThePage() {
        FormView scene = FormView.open("hrcs_warnscene", Collections.singletonMap("pkId", 5301L));
        // The scene is passed as the parent view, which is what btnok returns to below.
        FormView receivers = FormView.open("hrcs_warnscenereceiver", null, scene);
        assertEquals(2, receivers.getModel().getEntryEntity("entryentity_rc").size());
        // Row 1 of the two related-party rows is 9002, 直接上级. Picking it adds one receiver, and the
        // label counts it.
        receivers.click("entryentity_rc", "1");
        List<kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver> picked =
                kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil.getMessageReceiverByType(receivers, "prerelation");
        assertEquals("9002", picked.get(0).getId());
        assertEquals("直接上级", picked.get(0).getName());
        assertEquals("已选(1)", receivers.getControl("labelap1").getProperties().get("text"));
        receivers.click("btnok", null);
        assertEquals(scene, FormView.current());
    }

    @Test
    void aSearchInTheRelatedPartyTabNarrowsTheGridButNotTheScenesParties() {
        FormView scene = FormView.open("hrcs_warnscene", Collections.singletonMap("pkId", 5301L));
        FormView receivers = FormView.open("hrcs_warnscenereceiver", null, scene);
        receivers.click("tabap", "tabpageap");
        // filling the tab again picks no related party by itself
        assertTrue(kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil.getMessageReceiverByType(receivers, "prerelation").isEmpty());
        // The search text narrows by relation name: 上级 leaves 1 row, an unknown text leaves 0, and
        // an empty search brings back both. The scene's own grid keeps its 2 rows throughout.
        receivers.click("searchap", "上级");
        assertEquals(1, receivers.getModel().getEntryEntity("entryentity_rc").size());
        receivers.click("searchap", "无此关系");
        assertEquals(0, receivers.getModel().getEntryEntity("entryentity_rc").size());
        assertEquals(2, scene.getModel().getEntryEntity("entryentity_rc").size());
        receivers.click("searchap", "");
        assertEquals(2, receivers.getModel().getEntryEntity("entryentity_rc").size());
    }

    @Test
    void anOrgClickedInTheOrgTabBecomesAReceiverAndStaysPickedWhenTheListIsShownAgain() {
        FormView scene = FormView.open("hrcs_warnscene", Collections.singletonMap("pkId", 5301L));
        FormView receivers = FormView.open("hrcs_warnscenereceiver", null, scene);
        receivers.click("tabap", "orgtabpageap");
        // The org tab holds an embedded list over haos_adminorghr, whose row 1 is org 101, 人力资源部.
        FormView orgs = receivers.embedded("orgtabpageap");
        assertEquals("haos_adminorghr", orgs.getEntityId());
        orgs.click("billlistap", "1");
        List<kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver> picked =
                kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil.getMessageReceiverByType(receivers, "org");
        assertEquals("101", picked.get(0).getId());
        assertEquals("人力资源部", picked.get(0).getName());
        assertEquals("已选(1)", receivers.getControl("labelap1").getProperties().get("text"));

        // Leaving the tab and coming back shows the list again, and row 101 is still ticked.
        receivers.click("tabap", "persontabpageap");
        receivers.click("tabap", "orgtabpageap");
        kd.bos.list.BillList again = receivers.embedded("orgtabpageap").getControl("billlistap");
        assertEquals(101L, again.getSelectedRows().get(0).getPrimaryKeyValue());

        // closing the org's label mark drops the receiver and unticks the row
        receivers.getControl("cbwarnorg101");
        assertTrue(kd.hr.hrcs.formplugin.web.earlywarn.utils.ReceiverPageUtil.getMessageReceiverByType(receivers, "org").isEmpty());
        assertTrue(again.getSelectedRows().isEmpty());
        assertEquals("已选(0)", receivers.getControl("labelap1").getProperties().get("text"));
    }

    @Test
    void aScheduleKeepsItsOrgAndTheOrgFilterRowIsPutBackOnSave() {
        // Schedule 6001 loads with org 24, and its org.name row is taken out of the filter.
        // btn_save writes the condition back with org.name, org.number and status all present.
        FormView saved = FormView.open("bos_warnschedule", Collections.singletonMap("pkId", 6001L));
        assertEquals(24L, ((DynamicObject) saved.getModel().getValue("org")).getPkValue());
        assertFalse(String.valueOf(saved.getModel().getValue("filtercondition")).contains("org.name"));
        saved.click("btn_save", null);
        String stored = Host.query("bos_warnschedule", "filtercondition", "id = 6001").get(0).getString("filtercondition");
        assertTrue(stored.contains("\"org.name\"") && stored.contains("\"status\""), stored);
        // the second org row is put back too
        assertTrue(stored.contains("\"org.number\""), stored);

        // a new schedule takes the user's main org (admin's main job is at org 100)
        FormView fresh = FormView.open("bos_warnschedule", null);
        assertEquals(100L, ((DynamicObject) fresh.getModel().getValue("org")).getPkValue());
    }
}
