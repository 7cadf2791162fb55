// Stand-in for the host platform (kd.bos): an entity's type, from metadata/entity/<name>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String dbRouteKey = "hr";
    private String mainOrg;
    private String billNo;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            } else {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The entity and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        }
        return all;
    }

    /** A property of the entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        return p != null ? p : getAllFields().get(name);
    }

    private String inheritPath;
    private PermissionControlType permissionControlType = new PermissionControlType();

    /** Comma-separated ids of the templates this entity inherits from (metadata "inheritPath"). */
    public String getInheritPath() { return inheritPath; }

    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }

    public PermissionControlType getPermissionControlType() { return permissionControlType; }

    public void setPermissionControlType(PermissionControlType p) { this.permissionControlType = p; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    @Override
    public String getDBRouteKey() { return dbRouteKey; }

    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }

    public String getMainOrg() { return mainOrg; }

    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }

    public String getBillNo() { return billNo; }

    public void setBillNo(String billNo) { this.billNo = billNo; }
}
