// Stand-in for the host platform (kd.bos): the type of an entity (main entity or entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() { return "hr"; }
}
