/*
 * Edits an administrator group's detail form in EDIT status, opened with the group, its parent and
 * level 3. A blank name, and then a group with unassigned app or file ranges, are each refused
 * with a tip and leave the stored name as it was. Closing the changed form is held back until the
 * confirm is answered Yes. A complete edit of Chengdu saves its name, one permission item and one
 * organisation row per id in the org range, once the save is confirmed.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** An administrator group's permissions: checks before saving, then the save of items and orgs. */
class AdminGroupPermEditTest extends AdminTestBase {

    private static final long CHENGDU = 1500000000000000505L;

    /**
     * JUnit 5 runs the base class's loadData first, so launch/admin.sql is applied on top of the
     * freshly loaded admin-data.json. The path is relative to the working directory.
     */
    @BeforeEach
    void loadApps() throws IOException {
        Host.sql(new String(Files.readAllBytes(Paths.get("launch/admin.sql")), StandardCharsets.UTF_8));
    }

    private FormView open(long group, long parent) {
        Map<String, Object> params = new HashMap<>();
        params.put("adminGroupId", String.valueOf(group));
        params.put("adminGroupParentId", String.valueOf(parent));
        params.put("level", "3");
        params.put("status", "EDIT");
        return FormView.open("hrcs_admingroupdetail", params);
    }

    @Test
    void aGroupWithoutAppsOrFilesIsNotSaved() {
        FormView view = open(SHANGHAI, EAST);
        view.getModel().setValue("name", "");
        view.click("toolbarap", "btn_save");
        assertTrue(HostLog.drain().contains("[tip] 名称不能为空。"));
        view.getModel().setValue("name", "Shanghai office");
        view.click("toolbarap", "btn_save");
        assertTrue(HostLog.drain().contains("[tip] 【应用授权范围】，【权限档案范围】，存在未分配数据，请完善。"));
        // Reads the stored row rather than the model, which shows that neither refused save wrote
        // the typed name.
        assertEquals("Shanghai", Host.query("perm_admingroup", "name", "id = " + SHANGHAI).get(0).getString("name"));
        view.close();
        assertTrue(HostLog.drain().contains("[close cancelled hrcs_admingroupdetail]"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(HostLog.drain().contains("[closed hrcs_admingroupdetail]"));
    }

    @Test
    void theNameItemsAndOrganisationsAreSavedAfterTheConfirm() {
        FormView view = open(CHENGDU, WEST);
        view.getModel().setValue("name", "Chengdu office");
        // "100;101" on entry row 0 holds two ids separated by ";", and the save turns them into
        // the two hrcs_admingrouporg rows checked below.
        view.getModel().setValue("orgrange", "100;101", 0);
        view.click("systree", "check permitem#80513208000000ac@hrpi_person|52");
        view.click("btn_addsys", null);
        view.click("toolbarap", "btn_save");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("Chengdu office", Host.query("perm_admingroup", "name", "id = " + CHENGDU).get(0).getString("name"));
        assertEquals(1, Host.query("perm_admingroupfunperm", "id",
                "usergroup.id = " + CHENGDU + " and entitynum.number = 'hrpi_person'").size());
        assertEquals(2, Host.query("hrcs_admingrouporg", "id", "admingroup.id = " + CHENGDU).size());
    }
}
