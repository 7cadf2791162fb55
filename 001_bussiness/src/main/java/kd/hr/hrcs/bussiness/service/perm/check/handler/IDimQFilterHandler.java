package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Builds the filter one dimension's granted values put on an entity field; null means no
 * restriction.
 */
public interface IDimQFilterHandler {

    /**
     * customParam is passed to buildQfilterPropKey, which a handler may use to choose the field.
     */
    QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);
}
