// Stand-in for the host platform (kd.bos): a field that can serve as a primary key (long or text).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface PKFieldProp extends IDataEntityProperty {
    void setName(String name);
}
