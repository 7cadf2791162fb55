/*
 * Exercises the dynamic-form control service through Host.call, which takes a service name, a
 * method name and a JSON array of arguments, against rows loaded into the host before each test.
 * The single test runs as a sequence: it reads a record by entity-type id, saves a record for a
 * second type, reads three ids as a map and then removes the first record. Each step depends on
 * the ones before it.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/**
 * The dynamic-form field control service, called by name: records are found by the id of their
 * entity type.
 */
class HRCSDynamicFormControlServiceTest {

    private static final String SERVICE = "HRCSDynamicFormControlService";

    @BeforeEach
    void data() {
        Host.reset();
        // Entity type 101 has one control record, 501, with a single entry row. Type 102 has none
        // until the save below, and type 103 has none at all.
        Host.load("{\"bos_entityobject\": [{\"id\": 101, \"number\": \"hrcs_demoform\"}, {\"id\": 102, \"number\": \"hrcs_otherform\"}],"
            + " \"hrcs_dynaformctrl\": [{\"id\": 501, \"entitytype\": 101, \"entryentity\": [{\"propkey\": \"org\", \"propname\": \"Org\"}]}]}");
    }

    @Test
    void getSaveAndRemoveByEntityType() {
        DynamicObject found = (DynamicObject) Host.call(SERVICE, "get", "[\"101\"]");
        assertEquals("org", found.getDynamicObjectCollection("entryentity").get(0).getString("propkey"));

        OperationResult saved = (OperationResult) Host.call(SERVICE, "save",
            "[{\"$entity\": \"hrcs_dynaformctrl\", \"entitytype\": 102, \"entryentity\": [{\"propkey\": \"dept\"}]}]");
        assertTrue(saved.isSuccess());
        Map<?, ?> byType = (Map<?, ?>) Host.call(SERVICE, "batchGetForMap", "[[\"101\", \"102\", \"103\"]]");
        // The map keeps a key for every id asked for, so there are three keys, and 103 maps to
        // null rather than being left out.
        assertEquals(3, byType.size());
        assertNull(byType.get("103"));

        Host.call(SERVICE, "remove", "[\"101\"]");
        assertNull(Host.call(SERVICE, "get", "[\"101\"]"));
        // Once 501 is removed, only the record saved for type 102 is left, hence one row.
        assertEquals(1, Host.query("hrcs_dynaformctrl", "id", null).size());
    }
}
