/*
 * Opens the member-role detail of role R01 for permission file 21 as a main page, and the
 * dimension card of key 1010 as its child. It then checks the card's rows and what switching a row
 * writes into the main page's cache through PermPageCacheUtil. Loading launch/dimcard-data.json
 * before the pages open makes an object's control require a dimension, which locks that row on.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.formplugin.web.perm.hradmin.AdminTestBase;

/** The dimension card lists the role's dimensions of a business function; switching one on is kept. */
class HRDimCardEntryPluginTest extends AdminTestBase {

    @Test
    void aDimensionSwitchedOnGoesIntoTheMainPagesDataPermission() {
        FormView mainPage = mainPage();
        FormView card = card(mainPage);
        assertEquals(2, card.getModel().getEntryRowCount("entryentity"));
        // Without the extra data the card shows two dimensions, and row 1 starts switched off.
        assertFalse((Boolean) card.getModel().getValue("enable", 1));

        card.getModel().setValue("enable", true, 1);
        // Switching row 1 on adds dimension 1201 under key 1010 in the main page's assigned
        // dimensions.
        assertTrue(new PermPageCacheUtil(mainPage, false).getAssignedHrBuCaDim().get("1010").containsKey("1201"));
    }

    @Test
    void aDimensionThatAnObjectsControlRequiresIsOnAndMayNotBeSwitchedOff() throws IOException {
        // Person's entity control requires Employment type (1202)
        Host.load(new String(Files.readAllBytes(Paths.get("launch/dimcard-data.json")), StandardCharsets.UTF_8));
        FormView card = card(mainPage());
        assertEquals("emptype", ((DynamicObject) card.getModel().getValue("dimension", 0)).getString("number"));
        assertTrue((Boolean) card.getModel().getValue("mustinput", 0));
        HostLog.drain();
        // Row 0, marked mustinput, refuses to be switched off with a tip and stays on.
        card.getModel().setValue("enable", false, 0);
        assertTrue(HostLog.drain().contains("[tip] 存在业务对象必须按维度控权，不允许关闭。"));
        assertTrue((Boolean) card.getModel().getValue("enable", 0));
        card.getModel().setValue("enable", false, 1); // Organisation may still be switched off afterwards
        assertFalse((Boolean) card.getModel().getValue("enable", 1));
    }

    private static FormView mainPage() {
        Map<String, Object> main = new HashMap<>();
        main.put("roleId", "R01");
        main.put("permfileId", 21L);
        main.put("property", "0");
        main.put("enableTime", true);
        return FormView.open("hrcs_userassignroledetail", main);
    }

    /**
     * The card takes the main page's id as mainPageId and is opened as its child, so the cache
     * read through PermPageCacheUtil on the main page shows the card's switches.
     */
    private static FormView card(FormView mainPage) {
        Map<String, Object> params = new HashMap<>();
        params.put("mainPageId", mainPage.getPageId());
        params.put("currentHRbuCaFunc", "1010");
        params.put("roleId", "R01");
        params.put("viewStatus", "0");
        return FormView.open("hrcs_dimcard", params, mainPage);
    }
}
