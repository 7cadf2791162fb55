package kd.hr.hrcs.formplugin.web.ui9;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/**
 * The batch user-role test form hands its rows to the user-role service and shows its answer.
 */
class BatchUserRoleTestPluginTest extends ScreensTestBase {

    @Test
    void removingRolesNobodyHoldsShowsEachMissingUserAndRole() {
        Host.load("{\"hrcs_batchuserroletest\": [{\"id\": 951, \"entryentity\": ["
                + "{\"userid\": 1, \"roleid\": \"R01\", \"orgid\": 100}, {\"userid\": 2, \"roleid\": \"R02\", \"orgid\": 100}]}]}");
        FormView view = FormView.open("hrcs_batchuserroletest", Collections.singletonMap("pkId", 951L));
        view.click("delete", null);
        assertEquals("角色“R01”不存在；用户“2”不存在；角色“R02”不存在", view.getModel().getValue("result"));
    }
}
