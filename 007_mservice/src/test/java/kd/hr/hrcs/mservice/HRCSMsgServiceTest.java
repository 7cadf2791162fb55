package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

/**
 * The message-centre service, called by name as other apps do: publishers and subscribers
 * register, messages come in, subscribers report how they consumed them.
 */
class HRCSMsgServiceTest {

    private static final String SERVICE = "IHRCSMsgService";

    private long sub1;
    private long sub2;

    @BeforeEach
    void data() {
        Host.reset();
        Host.load("{\"hrcs_msgaction\": [{\"id\": 5101, \"number\": \"EMP_CHANGE\"}],"
            + " \"hrcs_msgapi\": [{\"id\": 5201, \"entity\": \"hrcs_demoemp\", \"fields\": \"number,dept\"}],"
            + " \"hrcs_demoemp\": [{\"id\": 5301, \"number\": \"E1\", \"dept\": \"Sales\"}, {\"id\": 5302, \"number\": \"E2\", \"dept\": \"HR\"}]}");
        assertEquals("PUB", Host.call(SERVICE, "saveMsgPublisher", "[{\"number\": \"PUB\", \"name\": \"P\", \"actionId\": 5101}, false]"));
        List<?> ids = (List<?>) Host.call(SERVICE, "saveMsgSubscriberList", "[[{\"msgSubNo\": \"S1\", \"msgPublisherNo\": \"PUB\","
            + " \"consumerService\": \"IHRCSMsgConsumerService\", \"consumerMethod\": \"consumerDyPerm\"}, {\"msgSubNo\": \"S2\", \"msgPublisherNo\": \"PUB\"}]]");
        sub1 = (Long) ids.get(0);
        sub2 = (Long) ids.get(1);
    }

    @Test
    void publishersAndSubscribersRegister() {
        Map<?, ?> info = (Map<?, ?>) Host.call(SERVICE, "getSimplePubAndSubInfo", "[\"PUB\"]");
        assertEquals(2, ((List<?>) info.get("subscribers")).size());
        assertEquals("EMP_CHANGE", ((Map<?, ?>) Host.call(SERVICE, "getSimpleActionInfo", "[\"PUB\"]")).get("actionNumber"));
        assertEquals("consumerDyPerm", ((List<Map<?, ?>>) Host.call(SERVICE, "getAPIInfoByMsgSubNo", "[\"S1\"]")).get(0).get("method"));
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "saveMsgPublisher", "[{\"number\": \"PUB\"}, false]"));
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "saveMsgPublisher", "[{\"number\": \"NEW\"}, true]"));
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "saveMsgSubscriberList", "[[{\"msgSubNo\": \"S3\", \"msgPublisherNo\": \"NONE\"}]]"));
    }

    @Test
    void consumptionSetsTheMessageStatusAndOrdersItsGroup() {
        long first = (Long) Host.call(SERVICE, "sendMsgToMsgCenter",
            "[{\"$entity\": \"hrcs_msgcenter\", \"number\": \"M1\", \"groupnum\": \"G\", \"createtime\": \"2026-12-01 10:00:00\"}]");
        long second = (Long) Host.call(SERVICE, "sendMsgToMsgCenter",
            "[{\"$entity\": \"hrcs_msgcenter\", \"number\": \"M2\", \"groupnum\": \"G\", \"createtime\": \"2026-12-01 11:00:00\"}]");
        assertTrue((Boolean) Host.call(SERVICE, "validateMsgIsDuplicate", "[[\"number = 'M1'\"]]"));
        assertFalse((Boolean) Host.call(SERVICE, "checkGroupStrategy", "[\"G\", \"2026-12-01 11:00:00\", " + sub1 + "]"));

        Host.call(SERVICE, "consumeMsgToMsgCenter", "[" + first + ", {\"" + sub1 + "\": true, \"" + sub2 + "\": true}, {}]");
        assertTrue((Boolean) Host.call(SERVICE, "checkGroupStrategy", "[\"G\", \"2026-12-01 11:00:00\", " + sub1 + "]"));
        Host.call(SERVICE, "consumeMsgToMsgCenter", "[" + second + ", {\"" + sub1 + "\": true, \"" + sub2 + "\": false}, {\"" + sub2 + "\": \"down\"}]");
        assertEquals("1", Host.query("hrcs_msgcenter", "status", "number = 'M1'").get(0).getString("status"));
        assertEquals("3", Host.query("hrcs_msgcenter", "status", "number = 'M2'").get(0).getString("status"));
        assertEquals("down", Host.query("hrcs_msgconsume", "consumemsg", "msgsubno = 'S2' and handlestatus = '3'").get(0).getString("consumemsg"));
    }

    @Test
    void subscribersReadDataThroughTheirApi() {
        assertEquals(List.of(Map.of("number", "E1", "dept", "Sales")),
            Host.call(SERVICE, "getDataBySub", "[5201, \"dept = 'Sales'\", \"number asc\"]"));
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "getDataBySub", "[9999, null, null]"));
    }
}
