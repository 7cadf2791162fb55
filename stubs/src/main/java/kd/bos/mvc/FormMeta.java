// Stand-in for the host platform (kd.bos): a form's metadata, read from metadata/form/<formId>.json on the class path.
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * {"entity": "...", "kind": "form|bill|base|list|treelist", "plugins": ["fq.Class", ...],
 *  "controls": {"key": "Type" | {"type": "Type", ...properties}}, "columns": ["field", ...],
 *  "tree": {"entity": "...", "parent": "parent", "text": "name"}, "caption": "...",
 *  "pageRows": rows of a list's first page (all when absent),
 *  "lookupList": the list form a lookup of the form's entity opens (its list plug-ins run there)}
 */
public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    private final String formId;
    private final JSONObject json;

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json == null ? new JSONObject() : json;
    }

    /** The form's metadata; an empty one (a plain dynamic form) when there is no file. */
    public static FormMeta get(String formId) {
        return CACHE.computeIfAbsent(formId == null ? "" : formId, id -> new FormMeta(id, read(id)));
    }

    public static boolean exists(String formId) {
        return formId != null && read(formId) != null;
    }

    private static JSONObject read(String formId) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = FormMeta.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/form/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read form metadata " + formId, e);
        }
    }

    public String getFormId() {
        return formId;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getEntity() {
        return json.getString("entity");
    }

    public String getKind() {
        String kind = json.getString("kind");
        return kind == null ? "form" : kind;
    }

    public boolean isList() {
        return "list".equals(getKind()) || "treelist".equals(getKind());
    }

    public String getCaption() {
        return json.getString("caption");
    }

    public List<String> getPlugins() {
        List<String> list = new ArrayList<>();
        JSONArray a = json.getJSONArray("plugins");
        if (a != null) {
            for (Object o : a) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    public List<String> getColumns() {
        List<String> list = new ArrayList<>();
        JSONArray a = json.getJSONArray("columns");
        if (a != null) {
            for (Object o : a) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    public JSONObject getTree() {
        return json.getJSONObject("tree");
    }

    /** key -> properties (always with "type"). */
    public Map<String, Map<String, Object>> getControls() {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (Map.Entry<String, Object> e : c.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) {
                    ((Map<?, ?>) e.getValue()).forEach((k, v) -> props.put(String.valueOf(k), v));
                } else {
                    props.put("type", String.valueOf(e.getValue()));
                }
                map.put(e.getKey().toLowerCase(), props);
            }
        }
        return map;
    }
}
