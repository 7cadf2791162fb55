/*
 * Checks that getVersion reports the old import/export version only when the switch registry holds
 * a row for the one entity the service looks for. The registry starts empty, gets a row for
 * another entity, and then a row for that entity.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.hr.hbp.common.model.hies.HRHiesVersionResp;

/**
 * The import/export version: the old one while a switch-registry row names the entity.
 */
class HRCSHiesVersionServiceTest {

    @Test
    void oldVersionOnlyWhileTheRegistryHasARow() {
        Host.reset();
        assertFalse(((HRHiesVersionResp) Host.call("HRCSHiesVersionService", "getVersion", "[]")).isOldVersion());
        Host.load("{\"hies_switchregistry\": [{\"id\": 1, \"entity\": \"other\", \"optype\": \"import\"}]}");
        // A row naming some other entity does not switch the version.
        assertFalse(((HRHiesVersionResp) Host.call("HRCSHiesVersionService", "getVersion", "[]")).isOldVersion());
        Host.load("{\"hies_switchregistry\": [{\"id\": 2, \"entity\": \"2XBQMQE=8S16\", \"optype\": \"import\"}]}");
        // Only a row with exactly this entity string turns the old version on.
        assertTrue(((HRHiesVersionResp) Host.call("HRCSHiesVersionService", "getVersion", "[]")).isOldVersion());
    }
}
