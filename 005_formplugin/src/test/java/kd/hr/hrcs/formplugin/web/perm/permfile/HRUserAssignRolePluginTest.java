/*
 * Opens the role assignment form of permission file 21 and picks the second row of the role
 * picker. It then expects a stored relation between role RADM and the file, and a second grid row.
 * A delete with no row selected must raise a tip, and reopening the form with the validity
 * parameter on must still list both roles.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.perm.hradmin.AdminTestBase;

/** A user's roles: a role picked from the role list is assigned to his permission file; listed also with validity on. */
class HRUserAssignRolePluginTest extends AdminTestBase {

    @Test
    void aRolePickedFromTheListIsAssignedAndDeletingNeedsARow() {
        FormView view = FormView.open("hrcs_userassignrole", Collections.singletonMap("permfileId", 21L));
        assertEquals(1, view.getModel().getEntryRowCount("rolelist"));
        view.click("roletoolbar", "baradd");
        FormView roles = FormView.current();
        roles.select("billlistap", 1);
        roles.close();
        assertEquals(1, Host.query("hrcs_userrolerelat", "id", "role.id = 'RADM' and permfile.id = 21").size());
        assertEquals(2, view.getModel().getEntryRowCount("rolelist"));
        // Clears the log so that the check after the delete sees only what that operation wrote.
        HostLog.drain();
        view.invokeOperation("deleteentry");
        assertTrue(HostLog.drain().contains("[tip] 请选择要执行的数据"));
        Host.load("{\"perm_param\": [{\"id\": 81, \"number\": \"enablevalidatetime\", \"value\": \"1\"}]}");
        view = FormView.open("hrcs_userassignrole", Collections.singletonMap("permfileId", 21L));
        assertEquals(2, view.getModel().getEntryRowCount("rolelist"));
    }
}
