// Stand-in for the HR base platform (kd.hr.hbp): copying between data objects.
package kd.hr.hbp.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /**
     * Copies every value of the source into the target by property name, except the primary
     * key; entry rows are copied into new rows of the target's entry.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, true);
    }

    /** As copy(source, target); with ignorePk false the primary key is copied too. */
    public static void copy(DynamicObject source, DynamicObject target, boolean ignorePk) {
        if (source == null || target == null) {
            return;
        }
        DynamicObjectType type = source.getDynamicObjectType();
        String pkName = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        names.addAll(source.values().keySet());
        for (String name : names) {
            if (ignorePk && name.equalsIgnoreCase(pkName)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                if (targetRows == null) {
                    target.set(name, value);
                    continue;
                }
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, targetRows.addNew());
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
