/*
 * Drives the lazily loaded org selector for structure 7101 or 7102, each time opened with org 8003
 * already chosen under the key 8003#7101. Children are loaded by an expand click on their parent,
 * so each test expands 8001 and then 8003 before it can reach 8004. Ticks add rows to entryentity,
 * and the chosen names and the size of the list returned on OK are the checked results. The tree
 * search and the list search are separate controls, searchap and entrysearchap.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The lazily loaded org tree selector as ottree.cmd drives it: the tree opens level by level, ticked
 * orgs join the list, the tree search keeps the matches under their parents.
 */
class PermOTLazyTreePluginTest {

    @BeforeEach
    void data() throws IOException {
        Host.reset();
        Host.setUser(1L, 100000L);
        FormView.reset();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/ottree-data.json")), StandardCharsets.UTF_8));
        HostLog.drain();
    }

    private static FormView selector(String struct) {
        Map<String, Object> params = new HashMap<>();
        // Both keys take the structure as their last segment, after 1010 and the group grp1.
        params.put("htmlControlKey", "customhtml#1010#grp1#" + struct);
        params.put("controlId", "customhtml#1010#grp1#" + struct);
        params.put("dimensionNumber", "adminorg");
        params.put("checkValue", JSON.parseObject("{\"dimGroupMap\":{\"grp1\":{\"dimGroup\":\"grp1\",\"dimMap\":{\"adminorg\":"
                + "{\"dimNumber\":\"adminorg\",\"dimValues\":{\"8003#7101\":{\"id\":\"8003\",\"name\":\"HR department\",\"includeSub\":false,\"valueType\":\"1\"}}}}}}}"));
        return FormView.open("hrcs_permottree", params);
    }

    private static List<String> chosen(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(it -> it.getString("name")).collect(Collectors.toList());
    }

    @Test
    void theTreeOpensLevelByLevelAndTickedOrgsJoinTheChosenOnes() {
        FormView view = selector("7101");
        assertEquals(List.of("HR department"), chosen(view));
        TreeView tree = view.getControl("treeview");
        view.click("treeview", "expand 8001");
        TreeNode hr = tree.findNode("8003");
        // Once 8001 is expanded, its child 8003 is loaded and is not a leaf, while 8005 is shown
        // with a text beginning Closed office.
        assertEquals(false, hr.isLeaf());
        assertTrue(tree.findNode("8005").getText().startsWith("Closed office"));
        view.click("treeview", "expand 8003");
        view.click("treeview", "check 8004");
        assertEquals(List.of("HR department", "Payroll team"), chosen(view));
        view.click("searchap", "Payroll");
        // The search for Payroll leaves 8003 as the only child of 8001, the parent through which
        // the match is reached.
        assertEquals(List.of("8003"), tree.findNode("8001").getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        view.click("btnok", null);
        assertEquals(2, ((List<?>) view.getReturnData()).size());
    }

    @Test
    void anOrgUntickedWhileTheChosenListIsFilteredStaysOutOnOk() {
        FormView view = selector("7101");
        view.click("treeview", "expand 8001");
        view.click("treeview", "expand 8003");
        view.click("treeview", "check 8004");
        view.click("entrysearchap", "Payroll");
        // The untick happens while the chosen list is filtered, and OK then returns only the one
        // org left, so the untick reaches the full list and not just the shown rows.
        view.click("treeview", "uncheck 8004");
        view.click("btnok", null);
        assertEquals(1, ((List<?>) view.getReturnData()).size());
    }

    @Test
    void aStructureOutsideTheUsersRangeGivesTheTipAndNoTree() {
        // Structure 7102 is outside the range of user 1, so the selector gives the tip and builds
        // no root.
        FormView view = selector("7102");
        assertTrue(HostLog.drain().stream().anyMatch(s -> s.startsWith("[tip] 您没有当前组织架构的数据范围")));
        assertEquals(0, ((TreeView) view.getControl("treeview")).getRoots().size());
    }
}
