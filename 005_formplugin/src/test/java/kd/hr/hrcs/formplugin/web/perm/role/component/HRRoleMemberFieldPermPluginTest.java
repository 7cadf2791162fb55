/*
 * Opens the user-role detail page as a main page carrying a role, permission file and property,
 * then opens the member field-permission page as its child, passing the main page's id in
 * mainPageId. The test checks four things: the tree lists the role's objects, clicking an entity
 * node loads that object's saved fields into the grid, pressing choose-field on an app-level node
 * only gives a tip, and setting alerdysetcheckbox narrows the tree.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.perm.hradmin.AdminTestBase;

/** A member's field permissions: the tree of the role's objects and the fields saved for one. */
class HRRoleMemberFieldPermPluginTest extends AdminTestBase {

    @Test
    void theRolesObjectsAreListedAndAnObjectShowsItsSavedFields() {
        Map<String, Object> main = new HashMap<>();
        main.put("roleId", "R01");
        main.put("permfileId", 21L);
        main.put("property", "0");
        main.put("enableTime", true);
        FormView mainPage = FormView.open("hrcs_userassignroledetail", main);
        Map<String, Object> params = new HashMap<>();
        params.put("mainPageId", mainPage.getPageId());
        params.put("userRoleRelateId", 31L);
        params.put("viewStatus", "0");
        // The child is opened with mainPage as its parent, and it also receives that page's id.
        FormView view = FormView.open("hrcs_rolememfieldperm", params, mainPage);
        assertTrue(state(view, "tree_fieldperm_view").contains("0PEIU203SX4Y#52#hrpi_empjob#entity Employment"));

        // Entity node keys end in "#entity" and app nodes end in "#app", so these two clicks reach
        // different kinds of node.
        view.click("tree_fieldperm_view", "0PEIU203SX4Y#52#hrpi_person#entity");
        assertEquals("number", view.getModel().getValue("fieldperm_fieldnum", 0));
        // The log is emptied here so that the check below sees only what the app-node click and
        // the choose-field button produce.
        HostLog.drain();
        view.click("tree_fieldperm_view", "0PEIU203SX4Y#52#app");
        view.click("toolbarap", "baritem_choosefield");
        // With an app node selected there is no single business object, so the button only shows a
        // tip.
        assertTrue(HostLog.drain().contains("[tip] 请在左侧选择具体的业务对象"));

        // hrpi_empjob was listed in the tree above and must be gone once this checkbox is set.
        view.getModel().setValue("alerdysetcheckbox", true);
        assertFalse(state(view, "tree_fieldperm_view").contains("hrpi_empjob"));
    }
}
