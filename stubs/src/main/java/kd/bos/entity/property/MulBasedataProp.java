// Stand-in for the host platform (kd.bos): a multi-select reference; its rows hold "fbasedataid" (and "pkid").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private boolean mustInput;

    public MulBasedataProp() {
        setPropertyType(MulBasedataDynamicObjectCollection.class);
    }

    public String getBaseEntityId() { return baseEntityId; }

    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    /** The type of the referenced entity. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty ref = getItemType() == null ? null : getItemType().getProperty("fbasedataid");
        if (ref instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) ref).getComplexType();
        }
        return kd.bos.host.Meta.entityType(baseEntityId);
    }

    /** The name of the reference inside each row. */
    public String getRefPropName() { return "fbasedataid"; }

    @Override
    public boolean isMustInput() { return mustInput; }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    @Override
    public Object newDefault(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
