/*
 * Drives the batch authorisation form opened at level 2 below the HR group. Saving with no target
 * is refused with a tip. WEST is then checked in the target-group picker and a permission item is
 * added from the system tree. After the save is confirmed, the permission table holds one row for
 * WEST and hrcs_rolequery.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** Batch authorisation: the chosen permission items go to every chosen target group. */
class AdminGroupBatchAuthPluginTest extends AdminTestBase {

    @Test
    void permissionItemsGoToEachTargetGroupAndSavingNeedsTargets() {
        Map<String, Object> params = new HashMap<>();
        params.put("adminGroupParentId", String.valueOf(HR));
        params.put("level", "2");
        params.put("type", "batchAuth");
        FormView view = FormView.open("hrcs_admingroupbatchauth", params);
        view.invokeOperation("save");
        assertTrue(HostLog.drain().contains("[tip] 请先选择目标管理员分组"));

        // Clicking the target field opens the picker as the current view. Checking WEST and saving
        // writes the chosen groups' names back joined by ";", here WEST and Chengdu below it.
        view.click("targetadmingroup", null);
        FormView targets = FormView.current();
        targets.click("treeview", "check " + WEST);
        targets.invokeOperation("save");
        targets.close();
        assertEquals("West region;Chengdu", view.getModel().getValue("targetadmingroup"));

        view.click("systree", "check permitem#80513208000000ac@hrcs_rolequery|51");
        view.click("btn_addsys", null);
        view.invokeOperation("save");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, Host.query("perm_admingroupfunperm", "id",
                "usergroup.id = " + WEST + " and entitynum.number = 'hrcs_rolequery'").size());
    }
}
