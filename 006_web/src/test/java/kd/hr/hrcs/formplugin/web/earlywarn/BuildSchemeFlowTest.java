/*
 * Drives the object template, scene and scheme screens in order against the host data loaded in
 * setUp, then runs EarlyWarningTask with the saved ids and checks the run log and the stored
 * messages. Each screen passes on what the next one needs: the saved template is picked into the
 * scene, the scene into the scheme, and the scene and scheme ids go into the task parameters.
 * Host, view and log state is static, so setUp clears it before each test.
 */
package kd.hr.hrcs.formplugin.web.earlywarn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The screens build an object template, a scene and a scheme (as 006_web/launch/buildscheme.cmd
 * does); then 002_service's EarlyWarningTask runs the scheme and sends its messages.
 */
class BuildSchemeFlowTest {

    /**
     * Field node for the template canvas with four slots: display name, alias suffix after
     * hrpi_person., field path and value type. For example ("工号","number","number","string") gives
     * fieldAlias hrpi_person.number.
     */
    private static final String FIELD = "{\"name\":{\"zh_CN\":\"%s\"},\"fieldAlias\":\"hrpi_person.%s\",\"fieldPath\":\"%s\","
            + "\"entityNumber\":\"hrpi_person\",\"valueType\":\"%s\",\"field\":true,\"selected\":true}";

    @BeforeEach
    void setUp() {
        // Host, FormView and HostLog hold static state, so all three are reset or drained here.
        // This keeps one test's data, open views and log lines out of the next test.
        Host.reset();
        FormView.reset();
        HostLog.drain();
        // Three persons, two of them on probation and tied to users 11 and 12. These two users
        // become the scheme's fixed receivers below, and the probation pair is what the final
        // assertions count.
        Host.load("{\"bos_user\":[{\"id\":1,\"number\":\"admin\",\"name\":\"管理员\"},{\"id\":11,\"number\":\"hr01\",\"name\":\"张敏\"},"
                + "{\"id\":12,\"number\":\"hr02\",\"name\":\"李强\"}],"
                + "\"bos_entityobject\":[{\"id\":901,\"number\":\"hrpi_person\",\"name\":\"人员\"}],"
                + "\"hrpi_person\":[{\"id\":3001,\"number\":\"E001\",\"name\":\"王芳\",\"status\":\"probation\",\"user\":11},"
                + "{\"id\":3002,\"number\":\"E002\",\"name\":\"赵磊\",\"status\":\"regular\"},"
                + "{\"id\":3003,\"number\":\"E003\",\"name\":\"陈静\",\"status\":\"probation\",\"user\":12}]}");
    }

    /** A lookup: the field's list opens, its first row is picked and handed back. */
    private static void pickFirst(FormView view, String field) {
        // Relies on the click leaving the lookup list as the current view; closing that list after
        // selecting row 0 hands the row back to the field.
        view.click(field, null);
        FormView list = FormView.current();
        list.select(null, 0);
        list.close();
    }

    @Test
    void theScreensBuildASchemeThatTheTaskRunsAndSendsToItsReceivers() {
        FormView tpl = FormView.open("hrcs_warnobjtpl", null);
        tpl.getModel().setValue("number", "tpl_probation");
        tpl.getModel().setValue("name", "试用期人员");
        tpl.getModel().setValue("description", "试用期人员对象");
        // Moves to the field step first. The getAllData answer that follows gives the canvas one
        // main entity, hrpi_person, and three fields, including status, which the later conditions
        // refer to.
        tpl.click("nextstep", null);
        tpl.customEvent("customcontrolap", "getAllData", "{\"entityNodes\":[{\"entityNumber\":\"hrpi_person\",\"entityAlias\":\"hrpi_person\","
                + "\"type\":\"main\",\"longNumber\":\"0\"}],\"fieldNodes\":[" + String.format(FIELD, "工号", "number", "number", "string") + ","
                + String.format(FIELD, "姓名", "name", "name", "string") + "," + String.format(FIELD, "用工状态", "status", "status", "string")
                + "],\"calFields\":[],\"operate\":\"nextStep\"}");
        // the preview job is keyed by the template's multi-language name
        tpl.invokeOperation("previewdata");
        // The preview opens as its own view and is closed, so the template is current again before
        // it is saved.
        assertEquals("hbp_datapreview", FormView.current().getFormId());
        FormView.current().close();
        assertTrue(tpl.invokeOperation("save").isSuccess());
        tpl.close();

        FormView scene = FormView.open("hrcs_warnscene", null);
        scene.getModel().setValue("number", "scene_probation");
        scene.getModel().setValue("name", "试用期预警");
        pickFirst(scene, "warnobjtpl");
        scene.getModel().setValue("description", "试用期员工");
        scene.click("nextstep", null);
        // Declares status as the scene's common condition under the key c_status. The scheme's
        // base condition below uses the same key with the value probation.
        scene.getModel().setValue("commoncondition", "[{\"ruleValue\":\"hrpi_person.status\",\"ruleValueUnique\":\"c_status\","
                + "\"name\":{\"zh_CN\":\"用工状态\"},\"description\":{\"zh_CN\":\"用工状态\"},\"operator\":\"EQUAL\",\"valueType\":\"string\"}]");
        assertTrue(scene.invokeOperation("save").isSuccess());
        // Read before closing because the task below takes the scene id as a parameter.
        Object sceneId = scene.getModel().getDataEntity().getPkValue();
        scene.close();

        FormView scheme = FormView.open("hrcs_warnscheme", null);
        scheme.getModel().setValue("number", "scheme_probation");
        scheme.getModel().setValue("name", "试用期员工提醒");
        pickFirst(scheme, "warnscene");
        scheme.getModel().setValue("basecondition", "{\"baseConditionBos\":[{\"ruleValue\":\"hrpi_person.status\",\"ruleValueUnique\":\"c_status\","
                + "\"name\":{\"zh_CN\":\"用工状态\"},\"operator\":\"EQUAL\",\"selectValue\":\"probation\",\"valueType\":\"string\","
                + "\"complexType\":\"normal\",\"controlType\":\"TextField\"}],\"logicExpressList\":[{\"name\":\"T01\"}],\"logicExpressStr\":\"T01\"}");
        scheme.getModel().setValue("repeatperiod", "0");
        // One fixed-receiver row per user; the two rows are why two messages are expected at the
        // end.
        for (long user : new long[] {11L, 12L}) {
            scheme.getModel().setValue("rcfixuser", user, scheme.getModel().createNewEntryRow("rcfixentryentity"));
        }
        scheme.click("maintabap", "warnmsgtab");
        scheme.click("channeltab", "msgcenter");
        // With persons 3001 and 3003 on probation, the bracketed count in the title is expected to
        // become 2 and the name list to become 王芳、陈静.
        scheme.customEvent("msgtitle", "returnMsgTitleText", "试用期提醒：共[预警总数]人");
        scheme.customEvent("msgmain", "returnMsgMainText", "[接收人姓名]，以下员工仍在试用期：[姓名]");
        scheme.customEvent("msgcontent", "returnMsgContentText", "人力资源部");
        // Saving takes two steps: the toolbar click, then the main table's answer with opKey save
        // and its single 工号 column row. The scheme row is checked only after both steps.
        scheme.click("bar_save", null);
        scheme.customEvent("maintable", "getAllMainTableData", "{\"successed\":true,\"opKey\":\"save\",\"dataSource\":["
                + "{\"titleline\":\"工号\",\"dataline\":\"工号 | 人员\",\"seqrule\":\"1\"}]}");
        Object schemeId = scheme.getModel().getDataEntity().getPkValue();
        assertEquals(1, Host.query("hrcs_warnscheme", "id", "number = 'scheme_probation'").size());

        Map<String, Object> params = new HashMap<>();
        // The scheme id goes in as a string, while the scene id is passed as it was read from the
        // model.
        params.put("warnSchemeId", String.valueOf(schemeId));
        params.put("warnSceneId", sceneId);
        Host.task("EarlyWarningTask", params);

        assertEquals(1, Host.query("hrcs_earlywarn_log", "execstatus", "execstatus = '1'").size());
        DynamicObjectCollection sent = Host.query("msg_message", "title,receivers,content", null);
        assertEquals(2, sent.size());
        for (DynamicObject msg : sent) {
            // Both receivers get the same text: 2 of the 3 persons have status probation, and E003
            // appears as a table cell built from the 工号 column.
            assertEquals("试用期提醒：共2人", msg.getString("title"));
            assertTrue(msg.getString("content").contains("以下员工仍在试用期：王芳、陈静")
                    && msg.getString("content").contains("<td>E003</td>"), msg.getString("content"));
        }
    }
}
