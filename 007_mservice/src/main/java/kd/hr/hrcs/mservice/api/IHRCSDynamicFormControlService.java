/*
 * Declares save, remove and get calls for dynamic form control records, one at a time or in
 * batches, each record addressed by its entity type string.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Micro-service interface of HRCSDynamicFormControlService, as other apps call it by name.
 */
public interface IHRCSDynamicFormControlService {

    OperationResult save(DynamicObject item);

    OperationResult batchSave(DynamicObjectCollection items);

    OperationResult remove(String entityType);

    OperationResult batchRemove(Set<String> entityTypes);

    DynamicObject get(String entityType);

    DynamicObject[] batchGet(Set<String> entityTypes);

    /**
     * Returns the same records as batchGet, but keyed by entity type instead of as an array.
     */
    Map<String, DynamicObject> batchGetForMap(Set<String> entityTypes);
}
