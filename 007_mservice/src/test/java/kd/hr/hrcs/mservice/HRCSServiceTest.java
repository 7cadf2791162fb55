/*
 * Exercises four parts of the HRCS service by name on one fixture: the message-centre demo
 * consumer, the task-centre demo, the custom variable and the prompts tied to a page control. A
 * prompt rule links a page and a control key to a prompt. Only an enabled rule pointing at an
 * enabled prompt yields that prompt. The text comes from per-locale content rows when langtype is
 * 1, and from the prompt's own language field when it is 2.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * The HRCS service called by name: the message-centre and task-centre demo consumers, the custom
 * variable and the prompts bound to a page's controls.
 */
class HRCSServiceTest {

    private static final String SERVICE = "HRCSService";

    @BeforeEach
    void data() {
        Host.reset();
        // P-LEAVE keeps its text in content rows per language, and P-SALARY in its own language
        // field. P-OLD is disabled, and so is the only rule on the reason control, so neither
        // yields a prompt.
        Host.load("{\"bos_devportal_bizcloud\": [{\"id\": 2001, \"number\": \"HRMP\"}],"
            + " \"bos_devportal_bizapp\": [{\"id\": 3001, \"number\": \"hrcs\"}],"
            + " \"inte_language\": [{\"id\": 11, \"number\": \"zh_CN\"}, {\"id\": 12, \"number\": \"en_US\"}],"
            + " \"hrcs_prompt\": [{\"id\": 801, \"number\": \"P-LEAVE\", \"enable\": \"1\", \"langtype\": \"1\", \"selectcontent\": \"0\"},"
            + "   {\"id\": 802, \"number\": \"P-SALARY\", \"enable\": \"1\", \"langtype\": \"2\", \"selectcontent\": \"0\","
            + "    \"promptlangcontent\": {\"zh_CN\": \"Paid on the 10th\"}},"
            + "   {\"id\": 803, \"number\": \"P-OLD\", \"enable\": \"0\", \"langtype\": \"2\", \"promptlangcontent\": {\"zh_CN\": \"old\"}}],"
            + " \"hrcs_promptcontent\": [{\"id\": 901, \"prompt\": 801, \"locale\": 12, \"promptcontent\": \"<p>Hello ①#{name}#</p>\"},"
            + "   {\"id\": 902, \"prompt\": 801, \"locale\": 11, \"promptcontent\": \"<p>Dear ①#{name}#, see ③#{\\\"no\\\":\\\"P-SALARY\\\",\\\"name\\\":\\\"Salary\\\"}#</p>\"}],"
            + " \"hrcs_promptrule\": [{\"id\": 701, \"page\": \"leave\", \"controlkey\": \"days\", \"prompt\": 801, \"enable\": \"1\"},"
            + "   {\"id\": 702, \"page\": \"leave\", \"controlkey\": \"days\", \"prompt\": 802, \"enable\": \"1\"},"
            + "   {\"id\": 703, \"page\": \"leave\", \"controlkey\": \"days\", \"prompt\": 803, \"enable\": \"1\"},"
            + "   {\"id\": 704, \"page\": \"leave\", \"controlkey\": \"reason\", \"prompt\": 802, \"enable\": \"0\"}]}");
    }

    @Test
    void messageCentreDemoSavesACopyAndAnswersHandled() {
        // The demo consumer stores the message with its number and subscriber number, and answers
        // success with handle status 1.
        HRMServiceResult result = (HRMServiceResult) Host.call(SERVICE, "test",
            "[{\"$entity\": \"hrcs_msgcentertest\", \"number\": \"MSG-1\", \"msgsubno\": \"SUB-9\"}]");
        assertEquals("success", result.getReturnCode());
        assertEquals("1", ((MsgCenterResult) result.getReturnData()).getHandleStatus());
        assertEquals("SUB-9", Host.query("hrcs_msgcentertest", "number,msgsubno", "number = 'MSG-1'").get(0).getString("msgsubno"));
    }

    @Test
    void taskCentreDemoSavesThreeChainedTasks() {
        // The app and cloud ids are passed as strings, and the saved tasks resolve the app to its
        // number, hrcs.
        Host.call(SERVICE, "testTask", "[{\"$entity\": \"hrcs_msg\", \"number\": \"T-\", \"msgsubno\": \"SUB\", \"msgapp\": \"3001\", \"msgcloud\": \"2001\"}]");
        List<DynamicObject> tasks = Host.query("hrcs_taskdemo", "number,bizappid.number,parent.fbasedataid.number", "number = 'T-2'");
        assertEquals(2, tasks.size());
        assertEquals("hrcs", tasks.get(0).getString("bizappid.number"));
        // All three tasks carry the message number T- as their batch number.
        assertEquals(3, Host.query("hrcs_taskdemo", "id", "batchno = 'T-'").size());
    }

    @Test
    void customVariableOnlyForTypeOne() {
        // Type 1 gives a fixed date string. Any other value, null included, gives an empty string.
        assertEquals("2021-12-29", Host.call(SERVICE, "testDiyVar", "[\"1\"]"));
        assertEquals("", Host.call(SERVICE, "testDiyVar", "[null]"));
    }

    @Test
    void promptsOfAControlFromEnabledRulesInTheCurrentLanguage() {
        // promptServiceHelper returns the stored texts raw, with markup and placeholders kept, in
        // the zh_CN language. P-LEAVE's content row comes first and P-SALARY's text second.
        List<?> raw = (List<?>) Host.call(SERVICE, "promptServiceHelper", "[\"leave\", \"days\"]");
        assertEquals(2, raw.size());
        assertTrue(raw.get(0).toString().startsWith("<p>Dear ①#{name}#"));
        // queryPromptForString strips the markup and fills the placeholders. The ① placeholder
        // takes the name field of the row passed in, and the ③ placeholder takes the name inside
        // its own JSON.
        assertEquals(List.of("Dear Ann, see Salary", "Paid on the 10th"),
            Host.call(SERVICE, "queryPromptForString", "[\"leave\", \"days\", {\"$entity\": \"leave\", \"name\": \"Ann\"}]"));
        // The reason control has only a disabled rule, so it gives an empty list.
        assertEquals(List.of(), Host.call(SERVICE, "promptServiceHelper", "[\"leave\", \"reason\"]"));
        // getContentAndHtml reads a prompt by id. For an unknown id, isExists is false and the
        // content is an empty string.
        Map<?, ?> html = (Map<?, ?>) Host.call(SERVICE, "getContentAndHtml", "[802]");
        assertEquals("Paid on the 10th", html.get("content"));
        assertFalse((Boolean) Host.call(SERVICE, "isExists", "[999]"));
        assertEquals("", Host.call(SERVICE, "getContent", "[999]"));
    }
}
