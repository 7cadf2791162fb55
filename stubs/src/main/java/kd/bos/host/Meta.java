// Stand-in for the host platform (kd.bos): loads metadata/<kind>/<name>.json from the class path
// and builds entity types; a type without metadata grows as properties are set.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> JSONS = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    private Meta() {
    }

    /** metadata/<kind>/<name>.json from the class path, or null. */
    public static JSONObject json(String kind, String name) {
        Object o = JSONS.computeIfAbsent(kind + "/" + name, k -> {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Meta.class.getClassLoader();
            // An entity's metadata may be shipped in parts by several modules (fields where the
            // entity is kept, operations where its op plug-ins are): every copy on the class path is
            // merged into the first one.
            try {
                JSONObject merged = null;
                java.util.Enumeration<java.net.URL> urls = cl.getResources("metadata/" + k + ".json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject one = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
                        merged = merged == null ? one : merge(merged, one);
                    }
                    if (!k.startsWith("entity/")) break;
                }
                return merged == null ? NONE : merged;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata/" + k + ".json", e);
            }
        });
        return o == NONE ? null : (JSONObject) o;
    }

    /** Adds what {@code extra} has and {@code base} lacks: objects merge key by key, lists gain the missing items. */
    private static JSONObject merge(JSONObject base, JSONObject extra) {
        for (Map.Entry<String, Object> e : extra.entrySet()) {
            Object mine = base.get(e.getKey());
            if (mine == null) {
                base.put(e.getKey(), e.getValue());
            } else if (mine instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) mine, (JSONObject) e.getValue());
            } else if (mine instanceof JSONArray && e.getValue() instanceof JSONArray) {
                for (Object item : (JSONArray) e.getValue()) {
                    if (!((JSONArray) mine).contains(item)) ((JSONArray) mine).add(item);
                }
            }
        }
        return base;
    }

    public static boolean hasEntity(String entityNumber) {
        return json("entity", entityNumber) != null;
    }

    /** The type of an entity: from its metadata, or an empty type that grows. */
    public static MainEntityType entityType(String entityNumber) {
        if (entityNumber == null) return null;
        MainEntityType t = TYPES.get(entityNumber);
        if (t != null) return t;
        synchronized (TYPES) {
            t = TYPES.get(entityNumber);
            if (t == null) {
                JSONObject js = json("entity", entityNumber);
                JSONObject q = js == null ? null : js.getJSONObject("query");
                t = q != null ? new kd.bos.entity.QueryEntityType(entityNumber)
                        : js != null && "basedata".equals(js.getString("kind")) ? new kd.bos.entity.BasedataEntityType(entityNumber)
                        : new MainEntityType(entityNumber);
                TYPES.put(entityNumber, t);
                build(t, js);
                if (q != null) query((kd.bos.entity.QueryEntityType) t, q);
                if (t instanceof kd.bos.entity.BasedataEntityType && js.getString("nameProperty") != null) {
                    ((kd.bos.entity.BasedataEntityType) t).setNameProperty(js.getString("nameProperty"));
                }
            }
            return t;
        }
    }

    private static void build(MainEntityType t, JSONObject js) {
        LongProp id = new LongProp();
        id.setName("id");
        if (js == null) {
            t.addProperty(id);
            return;
        }
        if (js.getString("table") != null) t.setAlias(js.getString("table"));
        if (js.getString("caption") != null) t.setDisplayName(new LocaleString(js.getString("caption")));
        if (js.getString("app") != null) t.setAppId(js.getString("app"));
        if (js.getString("dbroute") != null) t.setDBRouteKey(js.getString("dbroute"));
        if (js.getString("mainOrg") != null) t.setMainOrg(js.getString("mainOrg"));
        if (js.getString("billNo") != null) t.setBillNo(js.getString("billNo"));
        if (js.getString("inheritPath") != null) t.setInheritPath(js.getString("inheritPath"));
        if (js.getJSONObject("permission") != null) {
            t.setPermissionControlType(js.getJSONObject("permission").toJavaObject(kd.bos.entity.PermissionControlType.class));
        }
        String pk = js.getString("pk");
        if (pk != null) {
            id.setName(pk);
            t.setPrimaryKey(pk);
        }
        if ("string".equalsIgnoreCase(js.getString("pkType"))) {
            // a text primary key (the platform's string ids, e.g. perm_role)
            VarcharProp textId = new VarcharProp();
            textId.setName(pk != null ? pk : "id");
            t.addProperty(textId);
        } else {
            t.addProperty(id);
        }
        addProps(t, js.getJSONObject("properties"));
    }

    private static void query(kd.bos.entity.QueryEntityType t, JSONObject q) {
        t.setEntityName(q.getString("main"));
        JSONArray joins = q.getJSONArray("joins");
        if (joins != null) {
            for (Object o : joins) {
                JSONObject j = (JSONObject) o;
                t.getJoinEntitys().add(new kd.bos.entity.list.JoinEntity(j.getString("entity"), j.getString("alias")));
            }
        }
        JSONArray fields = q.getJSONArray("fields");
        if (fields != null) {
            for (Object o : fields) {
                JSONObject f = (JSONObject) o;
                t.getSelectFields().add(new kd.bos.entity.mulentities.QuerySelectField(f.getString("alias"), f.getString("caption")));
            }
        }
    }

    private static void addProps(DynamicObjectType t, JSONObject props) {
        if (props == null) return;
        for (Map.Entry<String, Object> e : props.entrySet()) {
            JSONObject def = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : def.getString("type");
            DynamicProperty p = make(e.getKey(), kind == null ? "text" : kind, def);
            if (def.containsKey("caption")) p.setDisplayName(new LocaleString(def.getString("caption")));
            p.setAlias(def.containsKey("column") ? def.getString("column") : "f" + e.getKey());
            if (def.getBooleanValue("mustInput")) {
                if (p instanceof FieldProp) ((FieldProp) p).setMustInput(true);
                if (p instanceof BasedataProp) ((BasedataProp) p).setMustInput(true);
                if (p instanceof MulBasedataProp) ((MulBasedataProp) p).setMustInput(true);
            }
            if (def.containsKey("default")) p.setDefaultValue(coerce(p, def.get("default")));
            if (p instanceof OrgProp && def.getString("orgFunc") != null) ((OrgProp) p).setOrgFunc(def.getString("orgFunc"));
            t.addProperty(p);
        }
    }

    private static DynamicProperty make(String name, String kind, JSONObject def) {
        DynamicProperty p;
        switch (kind.toLowerCase()) {
            case "text": case "string": p = new TextProp(); break;
            case "varchar": p = new VarcharProp(); break;
            case "textarea": p = new TextAreaProp(); break;
            case "multilang": case "mulilang": p = new MuliLangTextProp(); break;
            case "long": p = new LongProp(); break;
            case "bigint": p = new BigIntProp(); break;
            case "int": case "integer": p = new IntegerProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "time": p = new TimeProp(); break;
            case "boolean": case "checkbox": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": case "mulcombo": {
                ComboProp c = "combo".equalsIgnoreCase(kind) ? new ComboProp() : new MulComboProp();
                Object items = def.get("items");
                if (items instanceof JSONObject) {
                    ((JSONObject) items).forEach((v, n) -> c.getComboItems().add(new ValueMapItem("", v, new LocaleString(String.valueOf(n)))));
                } else if (items instanceof JSONArray) {
                    for (Object o : (JSONArray) items) {
                        JSONObject it = (JSONObject) o;
                        c.getComboItems().add(new ValueMapItem("", it.getString("value"), new LocaleString(it.getString("name"))));
                    }
                }
                p = c;
                break;
            }
            case "basedata": case "org": case "user": {
                BasedataProp b = "org".equalsIgnoreCase(kind) ? new OrgProp() : new BasedataProp();
                b.setTargetEntity(def.getString("target") != null ? def.getString("target")
                        : "org".equalsIgnoreCase(kind) ? "bos_org" : "user".equalsIgnoreCase(kind) ? "bos_user" : name);
                p = b;
                break;
            }
            case "mulbasedata": {
                MulBasedataProp m = new MulBasedataProp();
                String target = def.getString("target") != null ? def.getString("target") : name;
                m.setBaseEntityId(target);
                m.setItemType(mulBasedataItemType(name, target));
                p = m;
                break;
            }
            case "entry": case "subentry": {
                EntryProp ep = "entry".equalsIgnoreCase(kind) ? new EntryProp() : new SubEntryProp();
                EntryType it = new EntryType(name);
                LongProp id = new LongProp();
                id.setName("id");
                it.addProperty(id);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                it.addProperty(seq);
                addProps(it, def.getJSONObject("properties"));
                ep.setItemType(it);
                p = ep;
                break;
            }
            default: p = new FieldProp(); p.setPropertyType(Object.class);
        }
        p.setName(name);
        return p;
    }

    /** The row type of a multi-select reference: "pkid" and "fbasedataid" (the referenced row). */
    public static DynamicObjectType mulBasedataItemType(String name, String target) {
        EntityType it = new EntityType(name);
        LongProp pk = new LongProp();
        pk.setName("pkid");
        it.addProperty(pk);
        it.setPrimaryKey("pkid");
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setTargetEntity(target);
        it.addProperty(ref);
        return it;
    }

    /** Adds a property to a type that has none of that name, its kind taken from the value. */
    public static synchronized DynamicProperty grow(DynamicObjectType type, String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) return p;
        if (value instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataProp m = new MulBasedataProp();
            DynamicObjectType it = ((DynamicObjectCollection) value).getDynamicObjectType();
            m.setItemType(it);
            DynamicProperty ref = it.getProperty("fbasedataid");
            if (ref instanceof DynamicComplexProperty) m.setBaseEntityId(((DynamicComplexProperty) ref).getTargetEntity());
            p = m;
        } else if (value instanceof DynamicObjectCollection) {
            EntryProp ep = new EntryProp();
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            ep.setItemType(c.isEmpty() && c.getDynamicObjectType().getName().equals("row") ? new EntryType(name) : c.getDynamicObjectType());
            p = ep;
        } else if (value instanceof DynamicObject) {
            BasedataProp b = new BasedataProp();
            b.setComplexType(((DynamicObject) value).getDynamicObjectType());
            b.setTargetEntity(((DynamicObject) value).getDynamicObjectType().getName());
            p = b;
        } else if (value instanceof Collection && !((Collection<?>) value).isEmpty()
                && ((Collection<?>) value).iterator().next() instanceof Map) {
            EntryProp ep = new EntryProp();
            EntryType it = new EntryType(name);
            it.setParent(type);
            ep.setItemType(it);
            p = ep;
        } else if (value instanceof ILocaleString || (value instanceof Map && !((Map<?, ?>) value).isEmpty()
                && ((Map<?, ?>) value).keySet().stream().allMatch(k -> String.valueOf(k).matches("[a-z]{2}_[A-Z]{2}|GLang")))) {
            p = new MuliLangTextProp();
        } else if (value instanceof String) {
            p = new TextProp();
        } else if (value instanceof Long) {
            p = new LongProp();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            p = new IntegerProp();
        } else if (value instanceof Number) {
            p = new DecimalProp();
        } else if (value instanceof Boolean) {
            p = new BooleanProp();
        } else if (value instanceof Date) {
            p = new DateTimeProp();
        } else {
            p = new DynamicSimpleProperty(name, Object.class);
        }
        p.setName(name);
        type.addProperty(p);
        return p;
    }

    public static synchronized DynamicCollectionProperty growCollection(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) return (DynamicCollectionProperty) p;
        EntryProp ep = new EntryProp();
        ep.setName(name);
        EntryType it = new EntryType(name);
        it.setParent(type);
        ep.setItemType(it);
        type.addProperty(ep);
        return ep;
    }

    /** The value as the property keeps it (ids become referenced rows, texts become numbers or dates...). */
    public static Object coerce(DynamicProperty p, Object v) {
        if (p == null) return v;
        if (p instanceof DynamicComplexProperty) {
            if (v == null || v instanceof DynamicObject) return v;
            if (v instanceof Map) {
                Object id = ((Map<?, ?>) v).get("id");
                return coerce(p, id);
            }
            if (Values.toStr(v).trim().isEmpty() || (v instanceof Number && ((Number) v).longValue() == 0L)) return null;
            String target = ((DynamicComplexProperty) p).getTargetEntity();
            return Store.ref(target, v);
        }
        if (p instanceof MulBasedataProp) {
            MulBasedataProp m = (MulBasedataProp) p;
            if (v instanceof MulBasedataDynamicObjectCollection) return v;
            // a multi-select field set to null is left empty, as on the host
            Collection<?> items = v == null ? java.util.Collections.emptyList() : v instanceof Collection ? (Collection<?>) v
                    : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : java.util.Collections.singletonList(v);
            if (v instanceof DynamicObjectCollection && !items.isEmpty()
                    && ((DynamicObject) items.iterator().next()).getDynamicObjectType().getProperty("fbasedataid") != null) {
                return new MulBasedataDynamicObjectCollection(m.getItemType(), null, (DynamicObjectCollection) v);
            }
            MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(m.getItemType(), null);
            for (Object o : items) {
                DynamicObject row = new DynamicObject(m.getItemType());
                row.set("fbasedataid", o);
                c.add(row);
            }
            return c;
        }
        if (p instanceof DynamicCollectionProperty) {
            if (v instanceof DynamicObjectCollection || v == null) return v;
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            DynamicObjectCollection c = new DynamicObjectCollection(cp.getItemType(), null);
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    if (o instanceof DynamicObject) {
                        c.add((DynamicObject) o);
                    } else if (o instanceof Map) {
                        DynamicObject row = new DynamicObject(cp.getItemType());
                        ((Map<?, ?>) o).forEach((k, x) -> row.set(String.valueOf(k), x));
                        c.add(row);
                    }
                }
            }
            return c;
        }
        if (v == null) return null;
        if (p instanceof MuliLangTextProp) {
            if (v instanceof OrmLocaleValue) return v;
            if (v instanceof Map) {
                OrmLocaleValue o = new OrmLocaleValue();
                ((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), x == null ? null : String.valueOf(x)));
                return o;
            }
            return new OrmLocaleValue(Values.toStr(v));
        }
        Class<?> t = p.getPropertyType();
        if (t == String.class) return v instanceof String ? v : Values.toStr(v);
        if (t == Long.class) return v instanceof Long ? v : blank(v) ? 0L : Values.toLong(v);
        if (t == Integer.class) return v instanceof Integer ? v : blank(v) ? 0 : (int) Values.toLong(v);
        if (t == java.math.BigDecimal.class) return blank(v) ? java.math.BigDecimal.ZERO : Values.toDecimal(v);
        if (t == Boolean.class) return v instanceof Boolean ? v : Values.toBool(v);
        if (t == Date.class) return v instanceof Date && !(v instanceof java.sql.Timestamp) ? v : blank(v) ? null : Values.toDate(v);
        return v;
    }

    private static boolean blank(Object v) {
        return v instanceof String && ((String) v).trim().isEmpty();
    }
}
