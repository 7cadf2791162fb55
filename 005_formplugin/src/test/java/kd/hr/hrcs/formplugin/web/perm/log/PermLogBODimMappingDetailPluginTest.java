/*
 * Opens the dimension-mapping log detail form for log 9301 and checks its head and two entry
 * lists. The head shows the number and the entity type's name looked up through bos_entityobject.
 * The user list holds only that log's affected users. In the base-info rows a blank before-value
 * shows as "-", and one cell style is set.
 */
package kd.hr.hrcs.formplugin.web.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * Permission-log detail of a business object's dimension mapping: the log's head and its entry lists.
 */
class PermLogBODimMappingDetailPluginTest {

    @BeforeEach
    void data() {
        Host.reset();
        FormView.reset();
        HostLog.drain();
        // LOG-1 points at entity 9201 and has one base-info row with an empty before-value, plus
        // users U1 and U2. LOG-2 holds U3 only, so a user list not limited to the opened log would
        // show U3.
        Host.load("{\"bos_entityobject\": [{\"id\": 9201, \"number\": \"hrcs_dimension\", \"name\": {\"zh_CN\": \"Dimension\"}}],"
                + "\"hrcs_permlog\": [{\"id\": 9301, \"number\": \"LOG-1\", \"entitytype\": 9201,"
                + "  \"baseinfoentry\": [{\"baseinfo_changefield\": \"a\", \"baseinfo_beforedata\": \"\", \"baseinfo_afterdata\": \"x\"}],"
                + "  \"influuserentry\": [{\"influusernumber\": \"U1\"}, {\"influusernumber\": \"U2\"}]},"
                + " {\"id\": 9302, \"number\": \"LOG-2\", \"influuserentry\": [{\"influusernumber\": \"U3\"}]}]}");
    }

    @Test
    void theLogsHeadAndOnlyItsOwnEntryRowsAreShownWithBlankValuesAsDash() {
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", 9301L);
        params.put("isInfluusernumber", Boolean.TRUE);
        FormView view = FormView.open("hrcs_permlogbodimmapping", params);
        assertEquals("LOG-1", view.getModel().getValue("number"));
        assertEquals("Dimension", view.getModel().getValue("entitytypename"));
        String users = String.valueOf(((BillList) view.getControl("billlistaproleinfluuser")).getRows());
        assertTrue(users.contains("U1") && users.contains("U2") && !users.contains("U3"), users);
        String baseInfo = String.valueOf(((BillList) view.getControl("billlistaprolebaseinfo")).getRows());
        assertTrue(baseInfo.contains("baseinfoentry.baseinfo_beforedata=-"), baseInfo);
        // Exactly one styled cell is expected, for the single base-info row.
        assertEquals(1, ((BillList) view.getControl("billlistaprolebaseinfo")).getCellStyles().size());
    }
}
