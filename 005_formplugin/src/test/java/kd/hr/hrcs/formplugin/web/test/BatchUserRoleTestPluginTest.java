/*
 * Seeds the host store with Host.load, opens the batch form by its pkId, clicks delete or assign,
 * and then compares the form's result field and the rows of hrcs_userrolerelat. The first test
 * loads only the form's entries, so delete reports what is missing. The second test also loads
 * users, roles and permission files, assigns the roles, and then deletes them again.
 */
package kd.hr.hrcs.formplugin.web.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The batch user-role test form hands its rows to the user-role service and shows its answer.
 */
class BatchUserRoleTestPluginTest extends ScreensTestBase {

    @Test
    void removingRolesNobodyHoldsShowsEachMissingUserAndRole() {
        // Only the batch form row exists, with no bos_user, perm_role or hrcs_role rows for its
        // entries to resolve against.
        Host.load("{\"hrcs_batchuserroletest\": [{\"id\": 951, \"entryentity\": ["
                + "{\"userid\": 1, \"roleid\": \"R01\", \"orgid\": 100}, {\"userid\": 2, \"roleid\": \"R02\", \"orgid\": 100}]}]}");
        FormView view = FormView.open("hrcs_batchuserroletest", Collections.singletonMap("pkId", 951L));
        view.click("delete", null);
        // The expected text names role R01, user 2 and role R02 in that order, joined by
        // full-width semicolons; user 1 is not named.
        assertEquals("角色“R01”不存在；用户“2”不存在；角色“R02”不存在", view.getModel().getValue("result"));
    }

    @Test
    void usersWithPermissionFilesGetTheRolesAndLoseThemAgain() {
        // Each entry row has a matching enabled user, a role number with a perm_role id (R01 is
        // 9101, R02 is 9102) and an hrcs_role row, and an enabled permission file in org 100, the
        // same org as the entries.
        Host.load("{\"bos_user\": [{\"id\": 1, \"isforbidden\": false}, {\"id\": 2, \"isforbidden\": false}],"
                + " \"perm_role\": [{\"id\": 9101, \"number\": \"R01\", \"enable\": \"1\"}, {\"id\": 9102, \"number\": \"R02\", \"enable\": \"1\"}],"
                + " \"hrcs_role\": [{\"id\": 9101, \"property\": \"0\"}, {\"id\": 9102, \"property\": \"0\"}],"
                + " \"hrcs_userpermfile\": [{\"id\": 9201, \"user\": 1, \"org\": 100, \"permfileenable\": \"1\"},"
                + " {\"id\": 9202, \"user\": 2, \"org\": 100, \"permfileenable\": \"1\"}],"
                + " \"hrcs_batchuserroletest\": [{\"id\": 952, \"entryentity\": ["
                + "{\"userid\": 1, \"roleid\": \"R01\", \"orgid\": 100}, {\"userid\": 2, \"roleid\": \"R02\", \"orgid\": 100}]}]}");
        FormView view = FormView.open("hrcs_batchuserroletest", Collections.singletonMap("pkId", 952L));
        view.click("assign", null);
        assertEquals("user assign role success", view.getModel().getValue("result"));
        // The relations store role ids rather than role numbers, in entry order, so R01 becomes
        // 9101 and R02 becomes 9102.
        assertEquals("[user=1, role=9101, user=2, role=9102]",
            Host.query("hrcs_userrolerelat", "user,role", null).stream().map(r -> "user=" + r.get("user") + ", role=" + r.get("role"))
                .collect(java.util.stream.Collectors.toList()).toString());
        view.click("delete", null);
        assertEquals("delete user role success", view.getModel().getValue("result"));
        // Delete removes both relations and leaves the table empty.
        assertEquals(0, Host.query("hrcs_userrolerelat", "user", null).size());
    }
}
