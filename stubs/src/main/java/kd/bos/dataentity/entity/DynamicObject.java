// Stand-in for the host platform (kd.bos): a data row: a type and values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(IDataEntityType type) {
        this((DynamicObjectType) type);
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set(this.type.getPrimaryKey().getName(), pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() { return type; }

    public DynamicObjectType getDynamicObjectType() { return type; }

    @Override
    public DataEntityState getDataEntityState() { return state; }

    public Object getParent() { return parent; }

    public void setParent(Object parent) { this.parent = parent; }

    @Override
    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }

    /** Raw values, by lower-case property name (for the host stand-in). */
    public Map<String, Object> values() { return values; }

    private static String key(String name) { return name.toLowerCase(); }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = p.newDefault(this);
            if (v != null) {
                values.put(k, v);
            }
            return v;
        }
        if (k.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                Object ref = get(base.getName());
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
        }
        // A name the type lacks gives null here, unlike the platform, which throws for a property
        // the type does not define.
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                set(base, value);
                return;
            }
        }
        if (p == null) {
            // Setting a name the type lacks adds that property to the type here, unlike the
            // platform, which throws instead of growing the type.
            p = Meta.grow(type, name, value);
        }
        set(p, value);
    }

    public void set(int index, Object value) {
        set((DynamicProperty) type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        Object v = Meta.coerce((DynamicProperty) property, value);
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        String k = key(property.getName());
        values.put(k, v);
        state.setBizChanged(true);
        // a reference and its "<name>_id" property stay in step
        if (property instanceof DynamicComplexProperty) {
            DynamicProperty idProp = type.getProperty(property.getName() + "_id");
            if (idProp != null && !(idProp instanceof DynamicComplexProperty)) {
                values.put(k + "_id", v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : Meta.coerce(idProp, 0L));
            }
        } else if (k.endsWith("_id")) {
            DynamicProperty base = type.getProperty(property.getName().substring(0, property.getName().length() - 3));
            if (base instanceof DynamicComplexProperty) {
                values.put(key(base.getName()), Meta.coerce(base, v));
            }
        }
    }

    public String getString(String name) { return Values.toStr(get(name)); }

    public String getString(IDataEntityProperty p) { return getString(p.getName()); }

    public String getString(int index) { return Values.toStr(get(index)); }

    public long getLong(String name) { return Values.toLong(get(name)); }

    public long getLong(IDataEntityProperty p) { return getLong(p.getName()); }

    public long getLong(int index) { return Values.toLong(get(index)); }

    public int getInt(String name) { return (int) Values.toLong(get(name)); }

    public int getInt(IDataEntityProperty p) { return getInt(p.getName()); }

    public int getInt(int index) { return (int) Values.toLong(get(index)); }

    public boolean getBoolean(String name) { return Values.toBool(get(name)); }

    public boolean getBoolean(IDataEntityProperty p) { return getBoolean(p.getName()); }

    public boolean getBoolean(int index) { return Values.toBool(get(index)); }

    public BigDecimal getBigDecimal(String name) { return Values.toDecimal(get(name)); }

    public BigDecimal getBigDecimal(IDataEntityProperty p) { return getBigDecimal(p.getName()); }

    public BigDecimal getBigDecimal(int index) { return Values.toDecimal(get(index)); }

    public Date getDate(String name) { return Values.toDate(get(name)); }

    public Date getDate(IDataEntityProperty p) { return getDate(p.getName()); }

    public Date getDate(int index) { return Values.toDate(get(index)); }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) { return getDynamicObject(p.getName()); }

    public DynamicObject getDynamicObject(int index) { return getDynamicObject(type.getProperties().get(index).getName()); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && name.indexOf('.') < 0) {
            // A collection property the type lacks is created here rather than rejected as on the
            // platform.
            DynamicCollectionProperty p = Meta.growCollection(type, name);
            v = p.newDefault(this);
            values.put(key(name), v);
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        OrmLocaleValue s = new OrmLocaleValue();
        if (v instanceof ILocaleString) {
            s.putAll((ILocaleString) v);
        } else if (v != null) {
            s.setLocaleValue(Values.toStr(v));
        }
        if (name.indexOf('.') < 0 && (v == null || v instanceof String || v instanceof ILocaleString)) {
            values.put(key(name), s);
        }
        return s;
    }

    public OrmLocaleValue getLocaleString(IDataEntityProperty p) { return getLocaleString(p.getName()); }

    public OrmLocaleValue getLocaleString(int index) { return getLocaleString(type.getProperties().get(index).getName()); }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
