// Stand-in for the message centre (outside server): keeps every message it is sent, in order,
// with an id of its own, so that a run or a test can read back what was delivered.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong IDS = new AtomicLong(1000L);

    /**
     * Takes each message that has a title and at least one receiver; answers
     * {success, description, data: {successMsgIds, failMsgCount}}.
     */
    public static Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        List<Long> successIds = new ArrayList<>();
        int failed = 0;
        if (messageInfos != null) {
            for (MessageInfo info : messageInfos) {
                if (info == null || info.getMessageTitle() == null || info.getUserIds() == null || info.getUserIds().isEmpty()) {
                    failed++;
                    continue;
                }
                long id = IDS.incrementAndGet();
                info.setId(id);
                SENT.add(info);
                successIds.add(id);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("successMsgIds", successIds);
        data.put("failMsgCount", failed);
        Map<String, Object> result = new HashMap<>();
        result.put("success", failed == 0);
        result.put("description", failed == 0 ? "" : failed + " message(s) without title or receivers");
        result.put("data", data);
        return result;
    }

    public static Long sendMessage(MessageInfo messageInfo) {
        Map<String, Object> result = batchSendMessages(Collections.singletonList(messageInfo));
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) ((Map<String, Object>) result.get("data")).get("successMsgIds");
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The messages taken so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentMessages() {
        SENT.clear();
    }
}
