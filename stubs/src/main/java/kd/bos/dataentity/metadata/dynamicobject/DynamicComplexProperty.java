// Stand-in for the host platform (kd.bos): a property holding one referenced row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.host.Meta;

/**
 * A reference property whose new-row default is null. Its type is looked up once from the target
 * entity number through Meta.entityType and then kept. The target falls back to the type's name,
 * and the id field is the property name plus "_id".
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;
    private String targetEntity;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    /** The entity number the reference points to (metadata "target"). */
    public String getTargetEntity() {
        return targetEntity != null ? targetEntity : complexType == null ? null : complexType.getName();
    }

    public void setTargetEntity(String targetEntity) { this.targetEntity = targetEntity; }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && targetEntity != null) {
            complexType = Meta.entityType(targetEntity);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) { this.complexType = complexType; }

    public void setComplexType(kd.bos.dataentity.metadata.IDataEntityType complexType) {
        this.complexType = (DynamicObjectType) complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() { return getComplexType(); }

    public String getRefIdPropName() { return getName() + "_id"; }

    @Override
    public Object newDefault(DynamicObject owner) { return null; }
}
