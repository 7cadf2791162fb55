// Stand-in for the host platform (kd.bos): the type of a DynamicObject: its name and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Meta;

/**
 * A row type holding its name and an ordered, case-insensitive property list. addProperty sets
 * each property's parent and gives it the next ordinal, which is the list size at that moment.
 * getPrimaryKey looks up the key name ("id" unless changed); if that is absent, it calls Meta.grow
 * with a 0L default and reads the list again. clone gives a copy with its own cloned properties
 * reparented to it, and their ordinals are kept.
 */
public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String extendName;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String primaryKeyName = "id";

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public String getExtendName() { return extendName == null ? name : extendName; }

    public void setExtendName(String extendName) { this.extendName = extendName; }

    @Override
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    @Override
    public LocaleString getDisplayName() { return displayName == null ? new LocaleString(name) : displayName; }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    @Override
    public DynamicObjectType getParent() { return parent; }

    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    public DynamicProperty getProperty(int index) {
        return (DynamicProperty) properties.get(index);
    }

    public void addProperty(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        p.setParent(this);
        p.setOrdinal(properties.size());
        properties.add(p);
    }

    public void registerProperty(DynamicProperty p) { addProperty(p); }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        addProperty(p);
        return p;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty p) {
        addProperty(p);
        return p;
    }

    @Override
    public DynamicSimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get(primaryKeyName);
        if (p == null) {
            Meta.grow(this, primaryKeyName, 0L);
            p = properties.get(primaryKeyName);
        }
        return (DynamicSimpleProperty) p;
    }

    public void setPrimaryKey(String primaryKeyName) { this.primaryKeyName = primaryKeyName; }

    public String getPrimaryKeyName() { return primaryKeyName; }

    @Override
    public DynamicObject createInstance() { return new DynamicObject(this); }

    public boolean isQueryObj() { return false; }

    /** A copy with its own property list (properties copied), to change for one form. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = (DynamicProperty) ((DynamicProperty) p).clone();
            c.setParent(t);
            t.properties.add(c);
        }
        return t;
    }

    @Override
    public String toString() { return name; }
}
