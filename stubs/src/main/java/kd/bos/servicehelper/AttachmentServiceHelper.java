// Stand-in for the host platform (kd.bos): attachments of a record, kept in memory by
// form id, record id and attachment field; the files themselves are in the file service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }

    /** Adds an attachment (name and file-service url) to a record. */
    public static void addAttachment(String formId, Object pkId, String attachKey, String name, String url) {
        Map<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("url", url);
        ATTACHMENTS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>()).add(info);
    }

    /** The record's attachments as maps with "name" and "url"; empty when it has none. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = ATTACHMENTS.get(key(formId, pkId, attachKey));
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
