/*
 * Exercises the function service's two lookups by app number: a flat array of audited functions,
 * and a tree of groups and functions. Rows are loaded into the host and then partly rewritten with
 * SQL before each test. The fixture has one common group, one group scoped to the hrcs app and one
 * scoped to another app, and both tests read it.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

/**
 * The formula functions an app may use, asked for by name: the common groups and the app's own.
 */
class HRCSFunctionServiceTest {

    @BeforeEach
    void data() {
        Host.reset();
        // Only status C counts as audited. F_DRAFT sits in the scoped group but has status A, so
        // the array leaves it out.
        Host.load("{\"bos_devportal_bizapp\": [{\"id\": 3101, \"number\": \"hrcs\"}, {\"id\": 3102, \"number\": \"hspm\"}],"
            + " \"hrcs_functiontype\": [{\"id\": 4101, \"number\": \"COMMON\", \"name\": \"Common\", \"ishrcom\": \"1\"},"
            + "   {\"id\": 4102, \"number\": \"SCOPED\", \"name\": \"Scoped\", \"ishrcom\": \"0\", \"appscope\": [3101]},"
            + "   {\"id\": 4103, \"number\": \"OTHER\", \"name\": \"Other\", \"ishrcom\": \"0\", \"appscope\": [3102]}],"
            + " \"hrcs_function\": [{\"id\": 4201, \"number\": \"F_SUM\", \"uniqueCode\": \"F_SUM\", \"group\": 4101, \"enable\": \"1\", \"status\": \"C\"},"
            + "   {\"id\": 4202, \"number\": \"F_AGE\", \"group\": 4102, \"enable\": \"1\", \"status\": \"C\"},"
            + "   {\"id\": 4203, \"number\": \"F_DRAFT\", \"group\": 4102, \"enable\": \"1\", \"status\": \"A\"},"
            + "   {\"id\": 4204, \"number\": \"F_PAY\", \"group\": 4103, \"enable\": \"1\", \"status\": \"C\"}]}");
        // The SQL rebuilds the group tables. OTHER keeps its scope row but gets no group row back,
        // so only COMMON and SCOPED are groups that the tree can show.
        Host.sql("DELETE FROM t_hrcs_fttypeappscope WHERE fid IN (4102, 4103);\n"
            + "DELETE FROM t_hrcs_functiontype WHERE fid IN (4101, 4102, 4103);\n"
            + "INSERT INTO t_hrcs_fttypeappscope (fid, fbasedataid) VALUES (4102, 3101), (4103, 3102);\n"
            + "INSERT INTO t_hrcs_functiontype (fid, fnumber, fname) VALUES (4101, 'COMMON', 'Common'), (4102, 'SCOPED', 'Scoped');\n");
    }

    @Test
    void anAppGetsTheCommonAndItsOwnAuditedFunctions() {
        DynamicObject[] functions = (DynamicObject[]) Host.call("HRCSFunctionService", "getFunctionArrayByAppNumber", "[\"hrcs\"]");
        // For hrcs the result is F_SUM from the common group, then F_AGE from its own scoped
        // group. F_PAY belongs to the other app's group.
        assertEquals(List.of(4201L, 4202L), Arrays.stream(functions).map(f -> f.getLong("id")).collect(Collectors.toList()));
        DynamicObject[] unknownApp = (DynamicObject[]) Host.call("HRCSFunctionService", "getFunctionArrayByAppNumber", "[\"nosuch\"]");
        // An app number that matches nothing still gets the common group's one audited function.
        assertEquals(1, unknownApp.length);
    }

    @Test
    void treeListsEveryFunctionOfTheGroupsLessTheExcludedOnes() {
        List<?> tree = (List<?>) Host.call("HRCSFunctionService", "getFunctionTreeItemByAppNumber", "[\"hrcs\"]");
        // Five nodes: the two groups and their three functions, the draft included, because the
        // tree lists every function of a group whatever its status.
        assertEquals(5, tree.size());
        List<?> withoutScoped = (List<?>) Host.call("HRCSFunctionService", "getFunctionTreeItemByAppNumber", "[\"hrcs\", [\"SCOPED\"], null]");
        // Excluding SCOPED by number leaves one function node and its group. The function node
        // comes before its group's node.
        assertEquals(List.of("F_SUM", "COMMON"), withoutScoped.stream().map(n -> ((TreeNodeItem) n).getId()).collect(Collectors.toList()));
    }
}
