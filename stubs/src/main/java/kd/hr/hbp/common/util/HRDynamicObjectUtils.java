// Stand-in for the HR base platform (kd.hr.hbp): copies a DynamicObject's values into another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    /**
     * Copies every value of source whose property the target's type also has, the id excepted,
     * so the target keeps its own identity.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if ("id".equals(name) || target.getDataEntityType().getProperties().get(name) == null) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }
}
