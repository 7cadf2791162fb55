// Stand-in for the message centre (outside server): keeps every message it is sent, in order,
// with an id of its own, so that a run or a test can read back what was delivered: in memory
// (getSentMessages) and as rows of the store's entity msg_message (id, title, content, receivers,
// notifytype, type, source, sender, tag, contenturl), which `query msg_message` prints.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Meta;
import kd.bos.host.Store;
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
                keep(info);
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

    private static void keep(MessageInfo info) {
        DynamicObject row = new DynamicObject(Meta.entityType("msg_message"));
        row.set("id", info.getId());
        row.set("title", text(info.getMessageTitle()));
        row.set("content", text(info.getMessageContent()));
        StringBuilder receivers = new StringBuilder();
        for (Long userId : info.getUserIds()) {
            receivers.append(receivers.length() == 0 ? "" : ",").append(userId);
        }
        row.set("receivers", receivers.toString());
        row.set("notifytype", info.getNotifyType());
        row.set("type", info.getType());
        row.set("source", info.getSource());
        row.set("sender", info.getSenderId());
        row.set("tag", text(info.getMessageTag()));
        row.set("contenturl", info.getContentUrl());
        Store.save(row);
    }

    private static String text(LocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    /** The messages taken so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentMessages() {
        SENT.clear();
        Store.table("msg_message").clear();
    }
}
