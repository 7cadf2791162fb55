// Stand-in for the host platform (kd.bos): reads a dotted path (bizappid.number, entry.field,
// labelscene.fbasedataid.id) from a row, through references (resolved in the store) and entry rows.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class Paths {
    private Paths() {
    }

    /**
     * All values the path reaches (one per entry row on the way; a single null where nothing is reached).
     * {@code bound} fixes collection paths (e.g. "entry") to one row of theirs.
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        if (row == null) {
            out.add(null);
            return out;
        }
        String lower = path.toLowerCase().trim();
        if (row.values().containsKey(lower)) {
            out.add(row.values().get(lower));
            return out;
        }
        walk(row, lower.split("\\."), 0, "", bound, out);
        if (out.isEmpty()) out.add(null);
        return out;
    }

    public static Object first(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> vs = values(row, path, bound);
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static void walk(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs[i];
        String here = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        if (bound != null && bound.containsKey(here)) {
            DynamicObject item = bound.get(here);
            if (item == null) {
                out.add(null);
            } else if (last) {
                out.add(itemValue(item));
            } else {
                walk(item, segs, i + 1, here, bound, out);
            }
            return;
        }
        if (!last) {
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            if (obj.values().containsKey(rest)) {
                out.add(obj.values().get(rest));
                return;
            }
        }
        Object v = obj.get(seg);
        if (last) {
            if (v instanceof DynamicObjectCollection) {
                if (((DynamicObjectCollection) v).isEmpty()) {
                    out.add(null);
                }
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    out.add(itemValue(item));
                }
            } else {
                out.add(v);
            }
            return;
        }
        if (v instanceof DynamicObject) {
            DynamicObject target = Store.resolve((DynamicObject) v);
            if ("id".equals(segs[i + 1]) && i + 1 == segs.length - 1 && target.get("id") == null) {
                out.add(((DynamicObject) v).getPkValue());
                return;
            }
            walk(target, segs, i + 1, here, bound, out);
        } else if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            if (c.isEmpty()) {
                out.add(null);
                return;
            }
            for (DynamicObject item : c) {
                walk(item, segs, i + 1, here, bound, out);
            }
        } else {
            out.add(null);
        }
    }

    /** A multi-select reference row stands for the row it refers to. */
    private static Object itemValue(DynamicObject item) {
        if (item != null && item.getDynamicObjectType().getProperty("fbasedataid") != null) {
            return item.get("fbasedataid");
        }
        return item;
    }

    /** The first collection a path goes through ("entry" for "entry.field"), or null. */
    public static String collectionPrefix(DynamicObject row, String path) {
        String[] segs = path.toLowerCase().trim().split("\\.");
        DynamicObject obj = row;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            if (obj == null) return null;
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            Object v;
            if (obj.getDynamicObjectType().getProperty(segs[i]) == null && !obj.values().containsKey(segs[i])) {
                return null;
            }
            v = obj.get(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                return i < segs.length - 1 || v instanceof MulBasedataDynamicObjectCollection ? prefix : null;
            }
            obj = v instanceof DynamicObject ? Store.resolve((DynamicObject) v) : null;
        }
        return null;
    }

    /** The rows of the collection at a prefix path (first reach). */
    public static List<DynamicObject> collectionRows(DynamicObject row, String prefix) {
        String[] segs = prefix.split("\\.");
        DynamicObject obj = row;
        for (int i = 0; i < segs.length && obj != null; i++) {
            Object x = obj.get(segs[i]);
            if (i == segs.length - 1) {
                return x instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) x) : Collections.emptyList();
            }
            obj = x instanceof DynamicObject ? Store.resolve((DynamicObject) x) : null;
        }
        return Collections.emptyList();
    }
}
