// Stand-in for the host platform (kd.bos): keeps an entity's H2 table in step with the store, so that
// given SQL sees rows written through the ORM. Only for an entity whose metadata has "mirror": true and
// names a "table" that exists in H2; columns are a property's "column", else "f" + its name ("fid" for id); an entry with a
// "table" of its own is mirrored too (its rows' "fid" is the parent's id, "fentryid" the row's).
package kd.bos.host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public final class Mirror {
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();

    private Mirror() {
    }

    /** The columns of an H2 table (lower case), or null if there is no such table. */
    static synchronized Set<String> columns(String table) {
        String t = table.toLowerCase();
        if (COLUMNS.containsKey(t)) return COLUMNS.get(t);
        Set<String> cols = new HashSet<>();
        try (PreparedStatement ps = H2.connection().prepareStatement(
                "select lower(column_name) from information_schema.columns where lower(table_name) = ?")) {
            ps.setString(1, t);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) cols.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Set<String> r = cols.isEmpty() ? null : cols;
        COLUMNS.put(t, r);
        return r;
    }

    static String table(String entity) {
        JSONObject js = Meta.json("entity", entity);
        return js == null || !js.getBooleanValue("mirror") ? null : js.getString("table");
    }

    private static JSONObject propDefs(String entity, String entry) {
        JSONObject js = Meta.json("entity", entity);
        JSONObject props = js == null ? null : js.getJSONObject("properties");
        if (entry != null && props != null) {
            Object e = props.get(entry);
            props = e instanceof JSONObject ? ((JSONObject) e).getJSONObject("properties") : null;
        }
        return props;
    }

    private static String column(JSONObject defs, String prop) {
        Object d = defs == null ? null : defs.get(prop);
        if (d instanceof JSONObject && ((JSONObject) d).getString("column") != null) return ((JSONObject) d).getString("column").toLowerCase();
        return "f" + prop.toLowerCase();
    }

    public static void saved(DynamicObject d) {
        String entity = d.getDynamicObjectType().getName();
        String table = table(entity);
        if (table == null || columns(table) == null) return;
        deleted(entity, d.getPkValue());
        JSONObject defs = propDefs(entity, null);
        insert(table, columns(table), row(d, defs, null));
        for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) continue;
            Object ed = defs == null ? null : defs.get(p.getName());
            String et = ed instanceof JSONObject ? ((JSONObject) ed).getString("table") : null;
            if (et == null || columns(et) == null) continue;
            for (DynamicObject r : (DynamicObjectCollection) d.get(p)) {
                Map<String, Object> vals = row(r, propDefs(entity, p.getName()), null);
                vals.put("fentryid", r.getPkValue());
                vals.put("fid", d.getPkValue());
                insert(et, columns(et), vals);
            }
        }
    }

    private static Map<String, Object> row(DynamicObject d, JSONObject defs, String skip) {
        Map<String, Object> vals = new HashMap<>();
        for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) continue;
            Object v = d.values().get(p.getName().toLowerCase());
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            if (v instanceof ILocaleString) v = ((ILocaleString) v).getLocaleValue();
            if (v instanceof Boolean) v = (Boolean) v ? "1" : "0";
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            vals.put(column(defs, p.getName()), v);
        }
        return vals;
    }

    private static void insert(String table, Set<String> cols, Map<String, Object> vals) {
        List<String> names = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : vals.entrySet()) {
            if (cols.contains(e.getKey())) {
                names.add(e.getKey());
                args.add(e.getValue());
            }
        }
        if (names.isEmpty()) return;
        String sql = "insert into " + table + " (" + String.join(",", names) + ") values ("
                + String.join(",", java.util.Collections.nCopies(names.size(), "?")) + ")";
        exec(sql, args.toArray());
    }

    public static void deleted(String entity, Object pk) {
        String table = table(entity);
        if (table == null || columns(table) == null || !columns(table).contains("fid")) return;
        exec("delete from " + table + " where fid = ?", new Object[]{pk});
        JSONObject defs = propDefs(entity, null);
        if (defs == null) return;
        for (Object d : defs.values()) {
            String et = d instanceof JSONObject ? ((JSONObject) d).getString("table") : null;
            if (et != null && columns(et) != null && columns(et).contains("fid")) exec("delete from " + et + " where fid = ?", new Object[]{pk});
        }
    }

    private static void exec(String sql, Object[] args) {
        Connection c = H2.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }
}
