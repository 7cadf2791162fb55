/*
 * Tests the organization strategy tree list form and two static helpers of its plugin that collect
 * organization ids below given roots. Clicking a tree node filters the strategy list by the node's
 * whole subtree, found through long numbers. When the include-child box is off, the list is
 * filtered by the node and its direct children instead. The search box focuses a matching node and
 * filters the list, or shows a tip when nothing matches. The last test adds an organization whose
 * long number R!B!R repeats a segment and checks that a search by name still focuses it.
 */
package kd.hr.hrcs.formplugin.web.managestrategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The organization strategy tree list: a node shows the strategies of the organizations under it.
 */
class ManageStrategyTreeListPluginTest extends ScreensTestBase {

    /**
     * Returns the list control's text description; the assertions search it for row counts and org
     * numbers.
     */
    private static String list(FormView view) {
        return view.getControl("billlistap").describeState();
    }

    @Test
    void aNodeListsItsSubtreeOrOnlyItsDirectChildrenAndTheFilterOpensBesideTheButton() {
        FormView view = FormView.open("hrcs_orgstrategy", Collections.emptyMap());
        view.click("treeview", "11");
        String subtree = list(view);
        // Node 11 with sub-orgs included: R!A!C lies below it, R!B lies outside.
        assertTrue(subtree.contains("2 rows") && subtree.contains("R!A!C") && !subtree.contains("R!B"), subtree);
        view.click("treeview", "10");
        // With the box off, node 10 lists only itself and its direct children, so R!B shows and
        // the grandchild R!A!C does not.
        view.getModel().setValue("chkincludechild", false);
        String children = list(view);
        assertTrue(children.contains("2 rows") && children.contains("orgteam.number=R!B") && !children.contains("R!A!C"), children);
        view.click("btntreefilter", null);
        // The tree filter button opens the filter form as the current view.
        assertEquals("hbp_orgtreefiter", FormView.current().getFormShowParameter().getFormId());
    }

    @Test
    void theSubtreeFollowsTheLongNumbersAndDirectChildrenTheParent() {
        // Sorting before comparing makes the checks independent of the order in which the helper
        // returns ids.
        List<Long> subtree = ManageStrategyTreeListPlugin.getSubOrgIdIncludeGrand(Collections.singletonList(11L), true);
        // The root 11 is included together with its descendant 13.
        assertEquals(Arrays.asList(11L, 13L), subtree.stream().sorted().collect(java.util.stream.Collectors.toList()));
        List<Long> children = ManageStrategyTreeListPlugin.getSubAdminOrgListNotIncludeGrand(Collections.singletonList(10L), true);
        // Root 10 plus its direct children 11 and 12; the grandchild 13 is left out.
        assertEquals(Arrays.asList(10L, 11L, 12L), children.stream().sorted().collect(java.util.stream.Collectors.toList()));
        // An empty root list gives an empty result.
        assertTrue(ManageStrategyTreeListPlugin.getSubOrgIdIncludeGrand(Collections.emptyList(), true).isEmpty());
    }

    @Test
    void theTreeSearchFocusesAMatchingOrganizationOrSaysNoneWasFound() {
        FormView view = FormView.open("hrcs_orgstrategy", Collections.emptyMap());
        view.click("searchap", "C");
        assertTrue(view.getControl("treeview").describeState().contains("focus=13"));
        String found = list(view);
        // The focused node 13 is R!A!C, and only its strategy row is listed.
        assertTrue(found.contains("1 rows") && found.contains("R!A!C"), found);
        kd.bos.mvc.HostLog.drain();
        view.click("searchap", "Nowhere");
        assertTrue(kd.bos.mvc.HostLog.drain().contains("[tip] 已完成搜索，没有找到搜索项。"));
    }

    @Test
    void theTreeSearchFocusesANodeWhoseLastSegmentRepeatsAnEarlierOne() {
        // Node 14 sits under 12 (R!B), and the last segment R of its long number repeats the
        // first; the struct row makes it the current version in structure project 1010.
        kd.bos.host.Host.load("{\"haos_adminorghr\": [{\"id\": 14, \"number\": \"R!B!R\", \"name\": \"Rose\", \"enable\": \"1\","
                + " \"initstatus\": \"2\", \"datastatus\": \"1\", \"parent\": 12}],"
                + " \"haos_adminorgstruct\": [{\"adminorg\": 14, \"structlongnumber\": \"R!B!R\", \"iscurrentversion\": \"1\","
                + " \"enable\": \"1\", \"structproject\": 1010, \"parentorg\": 12}]}");
        FormView view = FormView.open("hrcs_orgstrategy", Collections.emptyMap());
        view.click("searchap", "Rose");
        assertTrue(view.getControl("treeview").describeState().contains("focus=14"));
    }
}
