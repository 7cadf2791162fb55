/*
 * Opens the data-rule log detail form for log 9303. It checks that affected roles of type "dr" go
 * to the data-rule list and those of type "bddr" go to the base-data range list. It also checks
 * that the rule info shows the rule number with no name after it.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * Permission-log detail of a data rule: the affected roles split by kind into two lists.
 */
class PermLogDataRuleDetailPluginTest {

    @BeforeEach
    void data() {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        Host.load("{\"hrcs_permlog\": [{\"id\": 9303, \"number\": \"LOG-3\", \"datarulenumber\": \"DR01\","
                + "  \"influroleentry\": [{\"influrole_influtype\": \"dr\", \"influrole_rolenumber\": \"R01\"},"
                + "    {\"influrole_influtype\": \"bddr\", \"influrole_rolenumber\": \"R02\"},"
                + "    {\"influrole_influtype\": \"dr\", \"influrole_rolenumber\": \"R03\"}]}]}");
    }

    /**
     * Joins the role numbers of a list's rows with "," in row order, for example "R01,R03".
     */
    private static String roles(FormView view, String list) {
        return ((BillList) view.getControl(list)).getRows().stream()
                .map(r -> r.getString("influroleentry.influrole_rolenumber")).collect(Collectors.joining(","));
    }

    @Test
    void dataRuleRolesAndBaseDataRangeRolesGoToTheirOwnListsAndAMissingRuleNameLeavesItBlank() {
        FormView view = FormView.open("hrcs_permlogdataruledetail", Collections.singletonMap("pkId", 9303L));
        assertEquals("R01,R03", roles(view, "billlistaproledatarule"));
        assertEquals("R02", roles(view, "billlistaprolebdscope"));
        // Expects the rule number followed by two spaces with nothing after them, since the log
        // holds no rule name.
        assertEquals("DR01  ", view.getModel().getValue("dataruleinfo"));
    }
}
