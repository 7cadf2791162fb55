/*
 * Drives the dimension-value tree selector for dimension 902 in group grp1, each time opened with
 * the two values of CHECK_VALUE already chosen. Tree clicks and the two search boxes go through
 * FormView.click. The chosen values are read back from the name column of entryentity, and OK is
 * judged by the size of the returned list.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The dimension-value tree selector as dimtree.cmd drives it: ticks add values, unticks remove
 * them except the values the tree no longer has, the list can be searched, OK hands the values back.
 */
class PermCommonTreePluginTest {

    /**
     * The checked values nest as group, then dimension number, then value id; 3009 is absent from
     * the tree data, so it is the value that survives an untick.
     */
    private static final String CHECK_VALUE = "{\"hrBuCaFunc\":1010,\"dimGroupMap\":{\"grp1\":{\"dimGroup\":\"grp1\",\"dimMap\":"
            + "{\"emptype\":{\"dimId\":\"902\",\"dimNumber\":\"emptype\",\"dimValues\":{"
            + "\"3002\":{\"id\":\"3002\",\"name\":\"Full-time\",\"number\":\"LR0101\",\"includeSub\":\"false\"},"
            + "\"3009\":{\"id\":\"3009\",\"name\":\"Seasonal\",\"number\":\"LR09\",\"includeSub\":\"false\"}}}}}}}";

    @BeforeEach
    void data() throws IOException {
        Host.reset();
        FormView.reset();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/dimtree-data.json")), StandardCharsets.UTF_8));
        HostLog.drain();
    }

    private static FormView selector() {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "hbss_laborreltype");
        params.put("identify", "common");
        params.put("dimId", "902");
        // controlId repeats the dimension id and group of CHECK_VALUE in the form dim#id#group.
        params.put("controlId", "dim#902#grp1");
        params.put("dimensionNumber", "emptype");
        params.put("checkValue", JSON.parseObject(CHECK_VALUE));
        return FormView.open("hrcs_permcommontree", params);
    }

    private static List<String> chosen(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(it -> it.getString("name")).collect(Collectors.toList());
    }

    @Test
    void ticksAndUnticksChangeTheChosenValuesButAValueMissingFromTheTreeStays() {
        FormView view = selector();
        assertEquals(List.of("Full-time", "Seasonal"), chosen(view));
        view.click("treeview", "check 3001");
        view.click("treeview", "uncheck 3002");
        view.click("treeview", "uncheck 3009");
        // Formal (3001) is appended after the kept rows, and Seasonal is still there despite its
        // untick.
        assertEquals(List.of("Seasonal", "Formal"), chosen(view));
        assertEquals(true, view.getModel().getValue("haschildren", 1));
        // The list search narrows only the shown rows: OK still returns both chosen values.
        view.click("searchap1", "Form");
        assertEquals(List.of("Formal"), chosen(view));
        view.click("btnok", null);
        assertEquals(2, ((List<?>) view.getReturnData()).size());
    }

    @Test
    void theTreeSearchKeepsTheMatchesWithTheirAncestorsAndDisabledRowsAreLeftOut() {
        FormView view = selector();
        // A search for Part keeps 3001 as the only root, as the ancestor of the match; a search
        // for Retired leaves no roots, since that row is disabled.
        view.click("searchap", "Part");
        kd.bos.form.control.TreeView tree = view.getControl("treeview");
        assertEquals(List.of("3001"), tree.getRoots().stream().map(it -> it.getId()).collect(Collectors.toList()));
        view.click("searchap", "Retired");
        assertEquals(0, tree.getRoots().size());
    }
}
