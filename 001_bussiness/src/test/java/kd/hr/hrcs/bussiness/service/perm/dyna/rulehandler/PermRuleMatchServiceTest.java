package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Loader;
import kd.hr.hbp.business.extpoint.permission.dyna.IPermRuleMatchPlugin;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchBO;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hbp.business.service.diff.HRPluginProxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The rule match of dynamic permission schemes (PermRuleMatchService and its five parsers). */
class PermRuleMatchServiceTest {

    /**
     * Ends with a dot so a parser's simple class name can be appended.
     */
    private static final String PKG = "kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler.";

    /**
     * Key under which the extension is registered; the same string as
     * IPermRuleMatchPlugin.class.getName().
     */
    private static final String EXT = "kd.hr.hbp.business.extpoint.permission.dyna.IPermRuleMatchPlugin";

    @BeforeEach
    void data() {
        Host.reset();
        // Only operators with status "C" are loaded. "notin" has status "A", so it is absent even
        // though its parser class exists.
        Host.load("{\"hrcs_dynaruleoperator\": ["
                + op(1, "equals", "EqualsSchemaRuleParser", "C") + "," + op(2, "in", "InSchemaRuleParser", "C") + ","
                + op(3, "containsub", "ContainSubSchemaRuleParser", "C") + "," + op(4, "null", "NullSchemaRuleParser", "C") + ","
                + op(5, "notnull", "NotNullSchemaRuleParser", "C") + "," + op(6, "notin", "InSchemaRuleParser", "A") + "]}");
    }

    private static String op(long id, String number, String parser, String status) {
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"enable\": \"1\", \"status\": \"" + status
                + "\", \"parsertype\": \"1\", \"parserclass\": \"" + PKG + parser + "\"}";
    }

    private static DynamicObject param(long id, String datatype) {
        return Loader.row("hrcs_dynaruleparam", JSONObject.parseObject("{\"id\": " + id + ", \"datatype\": \"" + datatype + "\"}"));
    }

    /**
     * "T01", "T02" in the expression name the conditions by their place in the list. An expression
     * naming a condition that the list lacks is a business error.
     */
    private static String cond(String expr, String... conditions) {
        return "{\"conditionExpressStr\": \"" + expr + "\", \"conditionList\": [" + String.join(",", conditions) + "]}";
    }

    private static String c(String param, String operator, String value, String name) {
        return "{\"param\": \"" + param + "\", \"operators\": \"" + operator + "\", \"value\": \"" + value
                + "\", \"displayParam\": \"" + name + "\"}";
    }

    /**
     * One condition under key 9; the business data is keyed by object id. Params 101, 102 and 103
     * are of data type org, enum and text.
     */
    private static RuleMatchBO bo(String condition, Map<Long, List<Map<String, Object>>> bizData) {
        RuleMatchBO bo = new RuleMatchBO();
        bo.setConditionMap(Collections.singletonMap(9L, condition));
        bo.setBizDataMap(bizData);
        Map<String, DynamicObject> params = new HashMap<>();
        params.put("101", param(101, "org"));
        params.put("102", param(102, "enum"));
        params.put("103", param(103, "text"));
        bo.setRuleParamMap(params);
        return bo;
    }

    /**
     * Row keys are the param ids used in the conditions.
     */
    private static Map<String, Object> row(Object org, Object kind, Object code) {
        Map<String, Object> row = new HashMap<>();
        row.put("101", org);
        row.put("102", kind);
        row.put("103", code);
        return row;
    }

    @Test
    void matchRuleAsAServiceCall() {
        String condition = cond("T01 and T02", c("101", "equals", "5001", "Org"), c("102", "in", "2,3", "Kind"));
        // The condition is itself a JSON string, so it is embedded with JSON.toJSONString to
        // escape its quotes. "$entity" tells which entity each param row is built as.
        String args = "[{\"conditionMap\": {\"9\": " + JSON.toJSONString(condition) + "},"
                + " \"bizDataMap\": {\"7\": [{\"101\": 5001, \"102\": \"1,2\"}], \"8\": [{\"101\": 5002, \"102\": \"3\"}]},"
                + " \"ruleParamMap\": {\"101\": {\"$entity\": \"hrcs_dynaruleparam\", \"id\": 101, \"datatype\": \"org\"},"
                + " \"102\": {\"$entity\": \"hrcs_dynaruleparam\", \"id\": 102, \"datatype\": \"enum\"}}}]";
        @SuppressWarnings("unchecked")
        Map<Long, Map<Long, RuleMatchResponseBO>> result =
                (Map<Long, Map<Long, RuleMatchResponseBO>>) Host.call("PermRuleMatchService", "matchRule", args);
        // Object 7: org 5001 equals 5001, and kind "1,2" meets "2,3" at 2.
        assertTrue(result.get(9L).get(7L).isMatch());
        // Object 8 fails on the org alone: kind 3 is in "2,3", but "and" needs both. The message
        // names the failed condition by its displayParam.
        assertFalse(result.get(9L).get(8L).isMatch());
        assertTrue(result.get(9L).get(8L).getMsg().contains("Org"));
    }

    @Test
    void parsersDecideEachOperator() {
        Map<Long, List<Map<String, Object>>> biz = new HashMap<>();
        // Object 1 has a list of orgs and multi-valued kinds; object 2 has a single org and a null
        // code.
        biz.put(1L, Collections.singletonList(row(Arrays.asList(5001L, 5003L), "1,2", "0101")));
        biz.put(2L, Collections.singletonList(row(5002L, "3", null)));
        PermRuleMatchService service = new PermRuleMatchService();
        // equals matches a list that contains the value (5003), "in" needs only one common item
        // (2), and containsub "01" matches "0101" by its leading part.
        String[][] cases = {
            // operator, param, value, expected for 1, expected for 2
            {"equals", "101", "5003", "true", "false"},
            {"in", "102", "2,9", "true", "false"},
            {"containsub", "103", "01", "true", "false"},
            {"null", "103", "", "false", "true"},
            {"notnull", "103", "", "true", "false"},
        };
        for (String[] k : cases) {
            // The operator doubles as the display name so a failing message names it.
            Map<Long, RuleMatchResponseBO> r = service.matchRule(bo(cond("T01", c(k[1], k[0], k[2], k[0])), biz)).get(9L);
            assertEquals(Boolean.parseBoolean(k[3]), r.get(1L).isMatch(), k[0] + " on 1");
            assertEquals(Boolean.parseBoolean(k[4]), r.get(2L).isMatch(), k[0] + " on 2");
        }
    }

    @Test
    void anEmptyConditionMatchesAndUnknownOperatorsFailQuietly() {
        Map<Long, List<Map<String, Object>>> biz = Collections.singletonMap(1L, Collections.singletonList(row(5001L, "1", "x")));
        PermRuleMatchService service = new PermRuleMatchService();
        // An empty condition string matches every object.
        assertTrue(service.matchRule(bo("", biz)).get(9L).get(1L).isMatch());
        // "notin" is not audited, so it is not loaded: its condition fails and is named in the message
        RuleMatchResponseBO r = service.matchRule(bo(cond("T01 or T02", c("102", "notin", "1", "Kind"),
                c("103", "equals", "y", "Code")), biz)).get(9L).get(1L);
        assertFalse(r.isMatch());
        assertTrue(r.getMsg().contains("Kind") && r.getMsg().contains("Code"));
    }

    @Test
    void aBrokenExpressionIsABusinessError() {
        Map<Long, List<Map<String, Object>>> biz = Collections.singletonMap(1L, Collections.singletonList(row(5001L, "1", "x")));
        PermRuleMatchService service = new PermRuleMatchService();
        assertThrows(KDBizException.class,
                () -> service.matchRule(bo(cond("T01 and T02", c("101", "equals", "5001", "Org")), biz)));
    }

    @Test
    void extensionsAreAndedIn() {
        Map<Long, List<Map<String, Object>>> biz = new HashMap<>();
        biz.put(1L, Collections.singletonList(row(5001L, "1", "x")));
        biz.put(2L, Collections.singletonList(row(5001L, "1", "x")));
        // The extension answers only for object 2, with a false result.
        IPermRuleMatchPlugin ext = bo -> Collections.singletonMap(9L,
                Collections.singletonMap(2L, new RuleMatchResponseBO(false, "blocked")));
        // Registration is global, so it is undone in finally or later tests would run with the
        // extension.
        HRPluginProxy.register(EXT, ext);
        try {
            Map<Long, RuleMatchResponseBO> r = new PermRuleMatchService()
                    .matchRule(bo(cond("T01", c("101", "equals", "5001", "Org")), biz)).get(9L);
            // An object that the extension does not answer for keeps the rule's result.
            assertTrue(r.get(1L).isMatch());
            assertFalse(r.get(2L).isMatch());
            // A failing extension answer replaces the message of the rule match.
            assertEquals("blocked", r.get(2L).getMsg());
        } finally {
            HRPluginProxy.unregister(EXT);
        }
    }
}
