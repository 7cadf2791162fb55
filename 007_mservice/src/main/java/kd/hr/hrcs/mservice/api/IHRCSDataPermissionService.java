/*
 * Declares the data-permission calls for an app, entity and permission item. They cover the row
 * filter built from a user's roles and a script form of the same rule. They also cover a per-row
 * match of given filters, filters for a base-data property of a parent entity, and field read and
 * write control rules.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;

/**
 * Micro-service interface of HRCSDataPermissionService, as other apps call it by name.
 */
public interface IHRCSDataPermissionService {

    /**
     * The tests read the result as a map from row id to whether the user may see that row; ids
     * that match no row come back true.
     */
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId, QFilter[] qFilters, Map<String, Object> customParam);

    String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam);

    /**
     * Overloads with and without dimObjIds, a list of dimension object ids; getDataRuleForBdProp
     * is overloaded the same way.
     */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    /**
     * propFullKey is a dotted property path on the parent entity, such as "adminorg.number" in the
     * tests.
     */
    QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, Map<String, Object> customParam);

    QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    FieldControlRules getFieldControlRules(long userId, String appId, String entityNum, Map<String, Object> customParam);

    /**
     * Unlike getFieldControlRules, this takes an orgId and returns a single rule; getFieldRulesSum
     * takes no customParam.
     */
    FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum, Map<String, Object> customParam);

    FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum);

    Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam);
}
