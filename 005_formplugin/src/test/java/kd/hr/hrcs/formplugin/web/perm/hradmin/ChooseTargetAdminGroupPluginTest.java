/*
 * Opens the target-group picker below the HR group and checks how checks spread through its tree.
 * With containsub on, checking EAST also checks SHANGHAI below it, and EAST cannot then be
 * unchecked. Without containsub, checking SHANGHAI also checks its parent EAST but not the source
 * group HR.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/** Choosing target administrator groups below a group: checks follow sub-groups and parents. */
class ChooseTargetAdminGroupPluginTest extends AdminTestBase {

    /**
     * The source group is passed three ways: by id, long number and name.
     */
    private FormView openUnderHr() {
        Map<String, Object> params = new HashMap<>();
        params.put("adminGroupId", String.valueOf(HR));
        params.put("adminGroupLongNumber", "HR");
        params.put("adminGroupName", "HR administrators");
        return FormView.open("hrcs_targetadmingroup", params);
    }

    @Test
    void checkingAGroupWithSubGroupsChecksThemAndItCannotBeUncheckedWhileTheyAre() {
        FormView view = openUnderHr();
        view.getModel().setValue("containsub", true);
        view.click("treeview", "check " + EAST);
        TreeView tree = view.getControl("treeview");
        assertEquals("[" + EAST + ", " + SHANGHAI + "]", String.valueOf(tree.getTreeState().getCheckedNodeIds()));
        // Drains the check's messages first so the next drain holds only what the uncheck
        // produced.
        HostLog.drain();
        view.click("treeview", "uncheck " + EAST);
        assertTrue(HostLog.drain().contains("[tip] 已勾选下级，不允许取消"));
        assertTrue(tree.getTreeState().getCheckedNodeIds().contains(String.valueOf(EAST)));
    }

    @Test
    void checkingASubGroupAlsoChecksItsParentsBelowTheSourceGroup() {
        FormView view = openUnderHr();
        view.click("treeview", "check " + SHANGHAI);
        TreeView tree = view.getControl("treeview");
        assertTrue(tree.getTreeState().getCheckedNodeIds().contains(String.valueOf(EAST)));
        assertTrue(!tree.getTreeState().getCheckedNodeIds().contains(String.valueOf(HR)));
    }
}
