// Stand-in for the host platform (kd.bos): a property holding rows (entry, multi-select reference).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * A row-collection property whose new-row default is an empty collection of the item type, with
 * the owning row as its parent.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() { return itemType; }

    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }

    @Override
    public Object newDefault(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
