// Stand-in for the host platform (kd.bos): the one in-memory store of entity rows, by entity number.
// Rows are kept as copies; references are kept by id and resolved to the current row when read.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** How many references deep a read row is resolved. */
    public static final int DEPTH = 4;
    private static final Map<String, LinkedHashMap<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private Store() {
    }

    static String key(Object pk) {
        Object p = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        if (p instanceof Number) return Long.toString(((Number) p).longValue());
        String s = Values.toStr(p);
        if (s != null && s.matches("-?\\d+")) return Long.toString(Long.parseLong(s));
        return s;
    }

    public static synchronized LinkedHashMap<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The store's state, for a transaction scope to return to. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<String, DynamicObject>> copy = new java.util.HashMap<>();
        TABLES.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, LinkedHashMap<String, DynamicObject>>) snapshot);
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The stored row itself (not a copy), or null. */
    public static synchronized DynamicObject raw(String entity, Object pk) {
        if (entity == null || pk == null) return null;
        LinkedHashMap<String, DynamicObject> t = TABLES.get(entity);
        return t == null ? null : t.get(key(pk));
    }

    /** The stored rows themselves (not copies). */
    public static synchronized List<DynamicObject> rawRows(String entity) {
        LinkedHashMap<String, DynamicObject> t = TABLES.get(entity);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }

    /** A reference to a row of an entity by its id: the current row if stored, else a row holding only the id. */
    public static DynamicObject ref(String entity, Object pk) {
        DynamicObject stored = raw(entity, pk);
        if (stored != null) return copy(stored, DEPTH - 1, false);
        DynamicObjectType type = Meta.entityType(entity == null ? "unknown" : entity);
        DynamicObject d = new DynamicObject(type);
        d.set(type.getPrimaryKey(), pk);
        return d;
    }

    /** The stored row a reference points to (not a copy), else the reference itself. */
    public static DynamicObject resolve(DynamicObject ref) {
        if (ref == null) return null;
        DynamicObject stored = raw(ref.getDynamicObjectType().getName(), ref.getPkValue());
        return stored != null ? stored : ref;
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject stored = raw(entity, pk);
        return stored == null ? null : copy(stored, DEPTH, false);
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rawRows(entity)) {
            if (QFilter.test(filters, row)) {
                out.add(copy(row, DEPTH, false));
            }
        }
        return out;
    }

    public static List<DynamicObject> rawMatching(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rawRows(entity)) {
            if (QFilter.test(filters, row)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Saves rows (insert or update by id), giving new rows and entry rows their ids. */
    public static void save(DynamicObject... rows) {
        for (DynamicObject d : rows) {
            if (d == null) continue;
            assignIds(d);
            String entity = d.getDynamicObjectType().getName();
            DynamicObject copy = copy(d, 0, true);
            copy.getDataEntityState().setFromDatabase(true);
            synchronized (Store.class) {
                table(entity).put(key(d.getPkValue()), copy);
            }
            Mirror.saved(copy);
            d.getDataEntityState().setFromDatabase(true);
            d.getDataEntityState().setBizChanged(false);
        }
    }

    public static void assignIds(DynamicObject d) {
        DynamicProperty pkProp = d.getDynamicObjectType().getPrimaryKey();
        Object pk = d.get(pkProp);
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            long id = Ids.next();
            d.set(pkProp, pkProp.getPropertyType() == String.class ? (Object) String.valueOf(id) : (Object) id);
        } else if (pk instanceof Number) {
            Ids.seen(((Number) pk).longValue());
        }
        for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && d.values().containsKey(p.getName().toLowerCase())) {
                DynamicObjectCollection c = (DynamicObjectCollection) d.get(p);
                if (c == null) continue;
                int seq = 1;
                for (DynamicObject row : c) {
                    if (!(p instanceof MulBasedataProp) && row.getDynamicObjectType().getProperty("seq") != null
                            && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        LinkedHashMap<String, DynamicObject> t = TABLES.get(entity);
        if (t == null) return 0;
        int n = 0;
        for (Object pk : pks) {
            if (t.remove(key(pk)) != null) {
                n++;
                Mirror.deleted(entity, pk);
            }
        }
        return n;
    }

    public static synchronized int deleteByFilter(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rawMatching(entity, filters)) {
            pks.add(row.getPkValue());
        }
        return delete(entity, pks);
    }

    /**
     * Copies a row. For the store, references keep only their id; for a reader, references are resolved
     * to the current stored rows, {@code depth} levels deep.
     */
    public static DynamicObject copy(DynamicObject src, int depth, boolean forStore) {
        DynamicObject d = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            d.values().put(e.getKey(), copyValue(e.getValue(), d, depth, forStore));
        }
        d.getDataEntityState().setFromDatabase(src.getDataEntityState().isFromDatabase());
        return d;
    }

    private static Object copyValue(Object v, DynamicObject owner, int depth, boolean forStore) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object pk = ref.getPkValue();
            boolean hasPk = pk != null && !"".equals(pk) && !(pk instanceof Number && ((Number) pk).longValue() == 0L);
            if (forStore) {
                if (!hasPk) return copy(ref, 0, true);
                DynamicObject r = new DynamicObject(ref.getDynamicObjectType());
                r.values().put(ref.getDynamicObjectType().getPrimaryKey().getName().toLowerCase(), pk);
                return r;
            }
            DynamicObject stored = hasPk ? raw(ref.getDynamicObjectType().getName(), pk) : null;
            if (stored != null && depth > 0) return copy(stored, depth - 1, false);
            return copy(ref, Math.max(depth - 1, 0), false);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = v instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                c.add(copy(row, depth, forStore));
            }
            return c;
        }
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue o = new OrmLocaleValue();
            o.putAll((OrmLocaleValue) v);
            return o;
        }
        if (v instanceof LocaleString) {
            LocaleString o = new LocaleString();
            o.putAll((LocaleString) v);
            return o;
        }
        if (v instanceof ILocaleString) {
            return v;
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }
}
