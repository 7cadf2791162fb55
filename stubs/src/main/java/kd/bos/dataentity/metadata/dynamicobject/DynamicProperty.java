// Stand-in for the host platform (kd.bos): a property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A named, typed property of a row type. newDefault gives the set default, else 0L, 0, FALSE or
 * BigDecimal.ZERO for long, int, boolean and BigDecimal types, else null. getValue and setValue
 * cast the entity to DynamicObject and go through its get and set. isEnableNull is fixed at true
 * and isMustInput at false.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String name;
    private Class<?> propertyType = Object.class;
    private int ordinal = -1;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private String alias;
    private boolean dbIgnore;
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        if (propertyType != null) {
            this.propertyType = propertyType;
        }
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this(name, propertyType);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public Class<?> getPropertyType() { return propertyType; }

    public void setPropertyType(Class<?> propertyType) { this.propertyType = propertyType; }

    @Override
    public LocaleString getDisplayName() { return displayName == null ? new LocaleString(name) : displayName; }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    @Override
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    @Override
    public DynamicObjectType getParent() { return parent; }

    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    @Override
    public int getOrdinal() { return ordinal; }

    public void setOrdinal(int ordinal) { this.ordinal = ordinal; }

    @Override
    public boolean isDbIgnore() { return dbIgnore; }

    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }

    public Object getDefaultValue() { return defaultValue; }

    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    /** The value a new row gets for this property. */
    public Object newDefault(DynamicObject owner) {
        if (defaultValue != null) {
            return defaultValue;
        }
        Class<?> t = propertyType;
        if (t == Long.class || t == long.class) return 0L;
        if (t == Integer.class || t == int.class) return 0;
        if (t == Boolean.class || t == boolean.class) return Boolean.FALSE;
        if (t == java.math.BigDecimal.class) return java.math.BigDecimal.ZERO;
        return null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    public void setValueFast(Object dataEntity, Object value) { setValue(dataEntity, value); }

    public boolean isEnableNull() { return true; }

    public boolean isMustInput() { return false; }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() { return name; }
}
