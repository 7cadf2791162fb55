/*
 * Stores and looks up the dynamic form control records of hrcs_dynaformctrl, matched by their
 * entity type id. Writes go through the platform's save and delete operations on that entity, and
 * each single-item method wraps its argument and calls the batch form. Removal first loads the
 * matching records through batchGet and deletes those, so entity types without a record are simply
 * left out of the delete.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSDynamicFormControlService;

/**
 * 动态表单控制服务实现类
 */
public class HRCSDynamicFormControlService implements IHRCSDynamicFormControlService {

    /**
     * 主业务实体编码
     */
    private static final String MAIN_ENTITY = "hrcs_dynaformctrl";

    @Override
    public OperationResult save(DynamicObject item) {
        return OperationServiceHelper.executeOperate("save", MAIN_ENTITY, new DynamicObject[]{item}, OperateOption.create());
    }

    @Override
    public OperationResult batchSave(DynamicObjectCollection items) {
        return OperationServiceHelper.executeOperate("save", MAIN_ENTITY, items.toArray(new DynamicObject[0]), OperateOption.create());
    }

    @Override
    public OperationResult remove(String entityType) {
        return batchRemove(Sets.newHashSet(entityType));
    }

    @Override
    public OperationResult batchRemove(Set<String> entityTypes) {
        return OperationServiceHelper.executeOperate("delete", MAIN_ENTITY, batchGet(entityTypes), OperateOption.create());
    }

    @Override
    public DynamicObject get(String entityType) {
        DynamicObject[] items = batchGet(Sets.newHashSet(entityType));
        // The lookup matches by entity type id: with no record null is returned, and if several
        // match only the first loaded one is returned.
        return items.length > 0 ? items[0] : null;
    }

    @Override
    public DynamicObject[] batchGet(Set<String> entityTypes) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(MAIN_ENTITY);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("entitytype.id", "in", entityTypes)});
    }

    @Override
    public Map<String, DynamicObject> batchGetForMap(Set<String> entityTypes) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(MAIN_ENTITY);
        Map<String, DynamicObject> entityMap = Arrays.stream(serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("entitytype.id", "in", entityTypes)}))
                .collect(Collectors.toMap(it -> it.getString("entitytype.id"), it -> it, (oldValue, newValue) -> oldValue));
        // A three-argument collect into a HashMap gives every requested type a key even when it
        // has no record, mapped to null; Collectors.toMap would throw on those null values.
        return entityTypes.stream().collect(HashMap::new, (map, entity) -> map.put(entity, entityMap.get(entity)), HashMap::putAll);
    }
}
