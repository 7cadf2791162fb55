package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.formplugin.web.perm.hradmin.AdminTestBase;

/** The dimension card lists the role's dimensions of a business function; switching one on is kept. */
class HRDimCardEntryPluginTest extends AdminTestBase {

    @Test
    void aDimensionSwitchedOnGoesIntoTheMainPagesDataPermission() {
        Map<String, Object> main = new HashMap<>();
        main.put("roleId", "R01");
        main.put("permfileId", 21L);
        main.put("property", "0");
        main.put("enableTime", true);
        FormView mainPage = FormView.open("hrcs_userassignroledetail", main);
        Map<String, Object> params = new HashMap<>();
        params.put("mainPageId", mainPage.getPageId());
        params.put("currentHRbuCaFunc", "1010");
        params.put("roleId", "R01");
        params.put("viewStatus", "0");
        FormView card = FormView.open("hrcs_dimcard", params, mainPage);
        assertEquals(2, card.getModel().getEntryRowCount("entryentity"));
        assertFalse((Boolean) card.getModel().getValue("enable", 1));

        card.getModel().setValue("enable", true, 1);
        assertTrue(new PermPageCacheUtil(mainPage, false).getAssignedHrBuCaDim().get("1010").containsKey("1201"));
    }
}
