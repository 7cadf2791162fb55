package kd.hr.hrcs.bussiness.service.perm;

import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;

/**
 * Whether a user may see data of an entity with given property values.
 */
public class DataPermissionService {

    /**
     * Whether the user's data rule on the entity lets through a row holding the property values
     * (field or field path, e.g. "adminorg" or "adminorg.id", -> value); true when nothing restricts
     * the user. A reference field given by its value stands for its id, a multi-select one for the id
     * of the row it refers to.
     */
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> propValueMap) {
        // Tells the permission check it is called as "biz" from a "list".
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        QFilter dataRule = PermCheckService.assembleUserPermQFilter(userId, appId, entityNumber, permItemId, customParam);
        // No rule means nothing restricts the user.
        if (dataRule == null) {
            return true;
        }
        DynamicObject row = new DynamicObject();
        // E.g. "adminorg" -> 101 sets adminorg, adminorg.id and adminorg.fbasedataid.id all to
        // 101, so a rule on a reference id or on a multi-select's id matches; "adminorg.id" is set
        // only as given.
        for (Map.Entry<String, Object> propValue : propValueMap.entrySet()) {
            row.set(propValue.getKey(), propValue.getValue());
            if (!propValue.getKey().endsWith(".id")) {
                row.set(propValue.getKey() + ".id", propValue.getValue());
                row.set(propValue.getKey() + ".fbasedataid.id", propValue.getValue());
            }
        }
        // The rule is tested against this one built row.
        return dataRule.test(row, null);
    }
}
