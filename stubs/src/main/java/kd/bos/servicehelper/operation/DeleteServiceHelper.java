// Stand-in for the host platform (kd.bos): deletes rows from the store (no operation plug-ins).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.deleteByFilter(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), Arrays.asList(pks));
    }

    public static void delete(String entityName, Object[] pks) {
        Store.delete(entityName, Arrays.asList(pks));
    }
}
