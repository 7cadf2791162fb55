/*
 * Exercises the permission-log service's consumerSaveMsg by name. Each message wraps a
 * Base64-serialized map whose permLogId list names log rows. Each of those logs is passed to
 * doHandler on the handler class named by its log type. RecordingHandler records what reaches it,
 * and status reads back the handle status of the consumption row written for the message-centre
 * entry.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;

/**
 * The permission-log consumer, called by name with a message-centre message: each log named in
 * the message goes to its type's handler class, and the consumption is reported back.
 */
class HRCSPermLogServiceTest {

    /** A log type's handler, as the log types name them by class. */
    public static class RecordingHandler {
        /**
         * The list is static so the entries survive whatever instance the service makes from the
         * class name. It is cleared before each test so tests do not see each other's entries.
         */
        static final List<String> HANDLED = new ArrayList<>();

        public void doHandler(DynamicObject permLog) {
            // Entries are recorded in call order, and the first test checks that order against the
            // order of the ids in the message.
            HANDLED.add(permLog.getString("number"));
        }
    }

    @BeforeEach
    void data() {
        Host.reset();
        RecordingHandler.HANDLED.clear();
        // Both logs share type T, whose handler class is this test's RecordingHandler.
        Host.load("{\"hrcs_permlogtype\": [{\"id\": 6001, \"number\": \"T\", \"handlerclass\": \"" + RecordingHandler.class.getName() + "\"}],"
            + " \"hrcs_permlog\": [{\"id\": 6101, \"number\": \"L1\", \"logtype\": 6001}, {\"id\": 6102, \"number\": \"L2\", \"logtype\": 6001}],"
            + " \"hrcs_msgcenter\": [{\"id\": 6201, \"number\": \"M1\"}, {\"id\": 6202, \"number\": \"M2\"}]}");
    }

    /**
     * Builds the JSON argument array holding one message row tied to a message-centre entry by id.
     * The content goes in without escaping, which is fine for Base64 text because it never holds a
     * quote or a backslash.
     */
    private static String message(long msgCenterId, String content) {
        return "[{\"$entity\": \"hrcs_msgprobo\", \"msgcenterbo\": " + msgCenterId + ", \"msgsubno\": \"SUB_LOG\","
            + " \"msgbusinesstype\": 1, \"msgcontent\": \"" + content + "\"}]";
    }

    private static String status(String msgNumber) {
        // Takes the first consumption row of the message, found by its number. The tests check 1
        // for handled and 3 for failed.
        return Host.query("hrcs_msgconsume", "handlestatus", "msgcenter.number = '" + msgNumber + "'").get(0).getString("handlestatus");
    }

    @Test
    void eachLogGoesToItsHandlerAndTheMessageIsHandled() {
        Map<String, Object> content = new HashMap<>();
        // The ids are longs, the same type as the log ids loaded above.
        content.put("permLogId", new ArrayList<>(Arrays.asList(6101L, 6102L)));
        Host.call("HRCSPermLogService", "consumerSaveMsg", message(6201, SerializationUtils.serializeToBase64(content)));
        assertEquals(List.of("L1", "L2"), RecordingHandler.HANDLED);
        assertEquals("1", status("M1"));
    }

    @Test
    void unreadableMessageIsReportedFailed() {
        // Content that is not Base64 reaches no handler, yet a consumption row is still written,
        // with status 3.
        Host.call("HRCSPermLogService", "consumerSaveMsg", message(6202, "not base64"));
        assertEquals(List.of(), RecordingHandler.HANDLED);
        assertEquals("3", status("M2"));
    }
}
