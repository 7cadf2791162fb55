/*
 * Loads launch/strategy-data.json into the host and runs StrategyDataFixTask by name with type
 * adminorg, expecting organizations 13 and 14 to get BU_A in their strategy entries.
 */
package kd.hr.hrcs.bussiness.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The strategy data fix task, run by name as the scheduler (and the launcher's task command) runs it.
 */
class StrategyDataFixTaskTest {

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        // The path is relative, so the test must run from the directory that holds launch.
        Host.load(new String(Files.readAllBytes(Paths.get("launch/strategy-data.json")), StandardCharsets.UTF_8));
    }

    @Test
    void organizationsWithoutHrBuAreRecomputedFromTheirParent() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "adminorg");
        Host.task("StrategyDataFixTask", params);
        // Reuses the ids and the entryHrBu reader of StrategyApiServiceHelperTest; 13 and 14 are C
        // and D there.
        assertEquals(StrategyApiServiceHelperTest.BU_A, StrategyApiServiceHelperTest.entryHrBu("hrcs_orgstrategy", 13L));
        assertEquals(StrategyApiServiceHelperTest.BU_A, StrategyApiServiceHelperTest.entryHrBu("hrcs_empstrategy", 14L));
    }
}
