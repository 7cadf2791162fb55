/*
 * Calls HRCSDataPermissionService by name through Host on the same sample, reloaded with an empty
 * dimension cache for each test. The tests check per-row matches, the script and filter forms of
 * the rule and the cases that skip the rule. They also check field control, where a field stays
 * banned only when every role bans it.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.host.Host;
import kd.bos.permission.api.FieldControlRule;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;

/**
 * The data-permission service, called by name on the sample of examples/dataperm-data.json: user 11
 * holds a role ranging over admin org 102 with its sub-orgs, user 12 one over org 104 and skill 701,
 * user 13 no role.
 */
class HRCSDataPermissionServiceTest {

    private static final String SERVICE = "HRCSDataPermissionService";

    @BeforeEach
    void data() throws IOException {
        Host.reset();
        // Clearing the dimension cache keeps lookups cached by an earlier test from answering this
        // one.
        DimServiceWithCache.clearCache();
        // the launcher keys entity objects by their number; this part's metadata alone gives them long ids
        Host.load(Files.readString(Path.of("examples/dataperm-data.json"))
            .replace("\"id\": \"hrcs_permtestbill\"", "\"id\": 601").replace("\"entity\": \"hrcs_permtestbill\"", "\"entity\": 601"));
    }

    @Test
    void eachUserSeesTheBillsOfItsRolesRangesAndUnknownIdsPass() {
        Map<?, ?> seen = (Map<?, ?>) Host.call(SERVICE, "matchDataRule",
            "[11, \"hrtest\", \"hrcs_permtestbill\", \"4715\", [\"id in (801, 802, 999)\"], {}]");
        // Bill 801 lies in user 11's org range and 802 does not; 999 matches no row and is
        // reported as allowed.
        assertEquals("{801=true, 802=false, 999=true}", byId(seen));
        seen = (Map<?, ?>) Host.call(SERVICE, "matchDataRule",
            "[12, \"1501\", \"hrcs_permtestbill\", \"4715\", [\"id in (801, 802, 803)\"], {}]");
        assertEquals("{801=false, 802=true, 803=false}", byId(seen));
        // The org bound and the skill bound of user 12's role are joined by AND, with the
        // multi-value skill field reached through fbasedataid.
        assertEquals("adminorg.id in [104] AND (skills.fbasedataid.id in [701])", Host.call(SERVICE,
            "getDataRuleScript", "[12, \"1501\", \"hrcs_permtestbill\", \"4715\", {}]"));
        // A user without a role gets no filter at all.
        assertNull(Host.call(SERVICE, "getDataRule", "[13, \"1501\", \"hrcs_permtestbill\", \"4715\", {}]"));
        // For the adminorg property the filter is on the org ids themselves: 102 and its sub-org
        // 103.
        assertEquals("id in [102,103]", String.valueOf(Host.call(SERVICE, "getDataRuleForBdProp",
            "[11, \"1501\", \"hrcs_permtestbill\", \"adminorg.number\", \"4715\", {}]")));
    }

    /**
     * The map's key type may vary, so keys are turned into strings and sorted. The text form then
     * has a fixed order, for example "{801=true, 802=false, 999=true}".
     */
    private static String byId(Map<?, ?> seen) {
        Map<String, Object> sorted = new TreeMap<>();
        seen.forEach((id, allowed) -> sorted.put(String.valueOf(id), allowed));
        return sorted.toString();
    }

    @Test
    void exemptionsAndCallerMarksSkipTheRuleAndATextLookUpFlagFails() {
        // A call for haos_adminorghr returns no filter.
        assertNull(Host.call(SERVICE, "getDataRule", "[11, \"1501\", \"haos_adminorghr\", \"4715\", {}]"));
        // The caller's dataPermHasAll mark, given as the string "true", also yields no filter.
        assertNull(Host.call(SERVICE, "getDataRule",
            "[11, \"1501\", \"hrcs_permtestbill\", \"4715\", {\"dataPermHasAll\": \"true\"}]"));
        // An empty property path returns no filter instead of failing.
        assertNull(Host.call(SERVICE, "getDataRuleForBdProp", "[11, \"1501\", \"hrcs_permtestbill\", \"\", \"4715\", {}]"));
        // isLookUp is given as "yes", text that is not a boolean, and the call is expected to
        // throw.
        assertThrows(KDException.class, () -> Host.call(SERVICE, "getDataRule",
            "[11, \"1501\", \"hrcs_permtestbill\", \"4715\", {\"isLookUp\": \"yes\"}]"));
    }

    @Test
    void aFieldStaysBannedOnlyWhereEveryRoleBansIt() {
        // Org id 0 is passed; user 12's role is expected to ban reading salary.
        FieldControlRule plant = (FieldControlRule) Host.call(SERVICE, "getFieldControlRule",
            "[12, 0, \"1501\", \"hrcs_permtestbill\", {}]");
        assertEquals(Set.of("salary"), plant.getCanNotReadFields());
        FieldControlRule sales = (FieldControlRule) Host.call(SERVICE, "getFieldRulesSum", "[11, \"1501\", \"hrcs_permtestbill\"]");
        // User 11 may read every field, but salary stays banned for writing.
        assertEquals(Set.of(), sales.getCanNotReadFields());
        assertEquals(Set.of("salary"), sales.getCanNotWriteFields());
        // Skills is the multi-valued base-data property on which user 12's role sets a data rule.
        assertEquals(Set.of("skills"), Host.call(SERVICE, "getMulBdPropKeysByHasSetDataRule",
            "[12, \"1501\", \"hrcs_permtestbill\", {}]"));
    }
}
