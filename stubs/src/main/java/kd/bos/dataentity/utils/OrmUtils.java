// Stand-in for the host platform (kd.bos): ORM helpers for plain classes marked as stored entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /**
     * The type of a plain class marked with {@link DataEntityTypeAttribute}: named after the class,
     * its alias the table it is stored in.
     */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        DataEntityTypeAttribute attr = cls.getAnnotation(DataEntityTypeAttribute.class);
        if (attr == null) {
            throw new IllegalArgumentException(cls.getName() + " is not marked as a stored entity");
        }
        DynamicObjectType type = new DynamicObjectType(attr.name().isEmpty() ? cls.getSimpleName() : attr.name());
        type.setAlias(attr.tableName());
        return type;
    }
}
