// Stand-in for the host platform (kd.bos): a property of a data row's type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    boolean isDbIgnore();
}
