// Stand-in for the host platform (kd.bos): a query entity's property that joins another entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class JoinProperty extends DynamicComplexProperty {
}
