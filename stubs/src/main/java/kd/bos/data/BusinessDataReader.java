// Stand-in for the host platform (kd.bos): reads whole business objects (entries included) by id.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The objects of the type with the given ids; ids not found are left out. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type, Boolean loadReferenceData) {
        // loadReferenceData is ignored here.
        return BusinessDataServiceHelper.load(pkArray, type);
    }
}
