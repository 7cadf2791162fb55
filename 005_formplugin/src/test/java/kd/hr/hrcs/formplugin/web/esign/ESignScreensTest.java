/*
 * Tests the corporate seal list and the seal authorisation form against the screen data. The list
 * is opened with the seal management page as its parent; the page's service provider, app and
 * corporate number decide which seals the list shows. The authorisation form is opened two ways:
 * directly with its parameters, or through the list plugin's showESignSealAuth. In each refused
 * case no authorisation record is added.
 */
package kd.hr.hrcs.formplugin.web.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The corporate seal list (in the seal management page) and the seal authorisation form.
 */
class ESignScreensTest extends ScreensTestBase {

    /**
     * The list takes the service provider, app and corporate from its parent page, so these values
     * are set on the page before the list opens.
     */
    private static FormView sealList(String corporateNumber) {
        FormView page = FormView.open("hrcs_esignsealmgr", Collections.emptyMap());
        page.getModel().setValue("esignsp", 101L);
        page.getModel().setValue("curappnumber", "APP01");
        page.getModel().setValue("curcorpnumber", corporateNumber);
        return FormView.open("hrcs_esigncoseallist", Collections.emptyMap(), page);
    }

    @Test
    void theListShowsTheCorporatesSealsAndRefusesToAuthoriseUnusableOnes() {
        FormView list = sealList("LE01");
        BillList bill = list.getControl("billlistap");
        String rows = bill.describeState();
        // For corporate LE01 the list has four seals; the subsidiary seal belongs to another
        // corporate and is left out.
        assertTrue(rows.contains("4 rows") && !rows.contains("subsidiary seal"), rows);
        assertTrue(rows.contains("number=official seal, corporate.number=LE01, sealid=9001, thirdauditstatus=1, enable=1, sealauthnum=1"), rows);
        // Rows 0 to 2 are the pending, rejected and disabled seals, and each gets its own refusal
        // line.
        list.select("billlistap", 0, 1, 2);
        HostLog.drain();
        assertFalse(list.invokeOperation("barsealauth").isSuccess());
        String message = String.join("\n", HostLog.drain());
        assertTrue(message.contains("pending seal：当前印章在FDD还未审核通过") && message.contains("rejected seal：当前印章在FDD审核不通过")
                && message.contains("disabled seal：当前印章未启用"), message);
        // No authorisation form opens when any chosen seal is unusable.
        assertFalse(message.contains("[opened hrcs_esignsealauth"));
    }

    @Test
    void authorisingWithoutAChosenCorporateIsRefused() {
        // With no corporate chosen, the list shows the seals of the application's corporates, but
        // authorising is still refused and opens nothing.
        FormView list = sealList("");
        assertTrue(list.getControl("billlistap").describeState().contains("4 rows"), "the application's corporates");
        list.select("billlistap", 3);
        HostLog.drain();
        assertFalse(list.invokeOperation("barsealauth").isSuccess());
        assertFalse(HostLog.drain().stream().anyMatch(l -> l.startsWith("[opened")));
    }

    @Test
    void theAuthorisationTakesTheCorporateAndRefusesSealsOfTwoCorporates() {
        Map<String, Object> params = new HashMap<>();
        params.put("spId", 101L);
        params.put("corporateNumber", "LE01");
        params.put("appNumber", "APP01");
        // The seal ids are passed as a fastjson array, the form the authorisation form parses.
        params.put("sealIds", com.alibaba.fastjson.JSON.parseArray("[134, 135]"));
        FormView auth = FormView.open("hrcs_esignsealauth", params);
        // The authorising company is looked up from corporate number LE01 and resolves to id 111.
        assertEquals(111L, auth.getModel().getDataEntity().getLong("authcompany.id"));
        assertEquals(auth.getModel().getValue("number"), auth.getModel().getValue("name"));
        HostLog.drain();
        assertFalse(auth.invokeOperation("save").isSuccess());
        List<String> log = HostLog.drain();
        // Seals 134 and 135 belong to two corporates, so saving is refused with the tip that only
        // one corporate may be authorised.
        assertTrue(log.contains("[tip] 只支持选择一个企业授权，请重新选择。"), log.toString());
        // The count stays at the one record already in the screen data.
        assertEquals(1, kd.bos.host.Host.query("hrcs_esignsealauth", "id", null).size());
    }

    @Test
    void aSealStillAuthorisedIsRefusedAndNoRecordIsSaved() {
        // opened by the seal list as it hands over the seal ids (a list of longs)
        FormView list = sealList("LE01");
        ((kd.hr.hrcs.formplugin.web.esign.ESignCOSealListPlugin) list.getPlugins().get(0)).showESignSealAuth(101L, "LE01", "APP01", Arrays.asList(134L));
        FormView auth = FormView.current();
        HostLog.drain();
        assertFalse(auth.invokeOperation("save").isSuccess());
        String log = String.join("\n", HostLog.drain());
        // Seal 134 is already authorised for automatic signing, so the save fails with that seal's
        // name in the message.
        assertTrue(log.contains("印章授权失败 | official seal：当前选择的印章已授权自动签署，无需重复授权。"), log);
        assertEquals(1, kd.bos.host.Host.query("hrcs_esignsealauth", "id", null).size());
    }
}
