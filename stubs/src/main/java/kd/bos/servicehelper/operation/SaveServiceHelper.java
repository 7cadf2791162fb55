// Stand-in for the host platform (kd.bos): writes rows into the store (no operation plug-ins).
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Saves the rows; returns them (with their ids). */
    public static Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        return objs.clone();
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static Object[] save(List<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(List<DynamicObject> objs) {
        Store.save(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        Store.save(objs);
    }
}
