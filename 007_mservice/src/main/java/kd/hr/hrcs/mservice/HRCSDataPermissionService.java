/*
 * Answers data-permission and field-permission questions for a user, an app and a business entity.
 * It first normalises the caller's custom parameters and then hands off to the permission check
 * services and their caching helpers. Most public methods share a preamble: trim the parameter
 * map, stamp a caller marker (and, for data rules, a source marker), convert the project-type
 * structure, and turn the app number into an app id. They return null early when the parameters
 * flag full access or the entity is set to ignore the check. matchDataRule calls getDataRule to
 * get a QFilter, then runs it against the given ids to build a per-id verdict. The overloads
 * taking dimObjIds delegate to the ones without it.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.MatchDataRuleByScriptService;
import kd.hr.hrcs.bussiness.service.perm.check.MultiBdCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HRFieldPermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.EntityPropParser;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.util.LoggerStrUtil;
import kd.hr.hrcs.mservice.api.IHRCSDataPermissionService;

/**
 * CS数据权限服务
 */
public class HRCSDataPermissionService implements IHRCSDataPermissionService {
    /**
     * Shared logger; entry logs record the arguments and successful result logs also record the
     * elapsed milliseconds.
     */
    private static final Log LOGGER = LogFactory.getLog(HRCSDataPermissionService.class);

    /**
     * @param userId      用户id
     * @param appId       应用id
     * @param entityNumber 业务对象标识
     * @param permItemId  权限项id
     * @param qFilters    待过滤的数据
     * @param customParam 自定义参数
     * @return 数据id与是否有权限的映射
     */
    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItemId, QFilter[] qFilters, Map<String, Object> customParam) {
        // Start time feeds the cost_mills value logged just before the map is returned; the early
        // null returns log no cost.
        long startTime = System.currentTimeMillis();
        // All later reads and writes use the map returned by trimming, so the markers below are
        // set after invalid entries are dropped.
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        // These two markers identify the call as a system call from a list source; getDataRule
        // stamps the same values again when it is called below.
        customParam.put("permMserviceCallerKey", "sys");
        customParam.put("permMserviceSourceKey", "list");
        // The project-type conversion runs before logging, so the entry log shows the converted
        // parameters.
        PermCheckService.convertCustomParamStructProjectType(customParam);
        LOGGER.info("HRDataPermService matchDataRule entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},qFilters:{},customParam:{}", userId, appId, entityNumber, permItemId, Arrays.toString(qFilters), customParam);
        // 自定义参数标记全部有权限，直接返回null
        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService matchDataRule result dataPermHasAll is true,return null");
            return null;
        }

        // Resolves the app parameter, which may arrive as an app number, to an app id before any
        // lookup uses it.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Requests for this one permission item skip rule matching and get the same null result as
        // the full-access case.
        if (HRStringUtils.equals("47156aff000000ac", permItemId)) {
            // 该权限项不做数据规则匹配
            return null;
        }
        // Presized for 16 entries; it grows as needed for larger id lists.
        Map<Object, Boolean> matchResult = Maps.newHashMapWithExpectedSize(16);
        // 没有过滤条件，直接返回
        if (ArrayUtils.isEmpty(qFilters)) {
            LOGGER.info("HRDataPermService matchDataRule result qFilters is null,return null");
            return null;
        }

        // Only the first filter is read to collect the candidate ids; any further filters in the
        // array are not consulted here.
        List<Object> idList = HRDataPermServiceHelper.paramQFilterToList(qFilters[0]);
        // Every id starts as permitted, so the ignore-entity and no-rule exits below grant all of
        // them.
        for (Object id : idList) {
            matchResult.put(id, Boolean.TRUE);
        }

        // 1、实体忽略数据权限，返回都有权限
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber)) {
            LOGGER.info("HRDataPermService matchDataRule, ignore entity:{},appId:{}", entityNumber, appId);
            return matchResult;
        }

        // 2、查询权限
        QFilter dataRule = getDataRule(userId, appId, entityNumber, permItemId, customParam);
        // getDataRule repeats the preamble, the full-access check and the ignore-entity check, and
        // also returns null when isLookUp is true; any such null leaves every id permitted here.
        if (Objects.isNull(dataRule)) {
            LOGGER.info("HRDataPermService matchDataRule,getDataRule is null");
            return matchResult;
        }
        // Runs the rule against the candidate ids and returns the primary keys that pass, as
        // strings.
        List<String> pkValueList = HRDataPermServiceHelper.queryUserDataRulePKValues(idList, entityNumber, dataRule);

        // 无数据权限
        for (Map.Entry<Object, Boolean> entry : matchResult.entrySet()) {
            if (!pkValueList.contains(entry.getKey().toString())) {
                entry.setValue(Boolean.FALSE);
            }
        }
        //查询数据id是否存在，不存在也有数据权限
        List<String> existedIdList = HRDataPermServiceHelper.queryExistedDataId(idList, entityNumber);
        for (Map.Entry<Object, Boolean> entry : matchResult.entrySet()) {
            if (!existedIdList.contains(entry.getKey().toString())) {
                entry.setValue(Boolean.TRUE);
            }
        }

        LOGGER.info("HRDataPermService matchDataRule result,cost_mills:{},return:{},pkValueList:{}", System.currentTimeMillis() - startTime, matchResult, pkValueList);
        return matchResult;
    }

    /**
     * 根据权限项获取数据规则，生成脚本用于数据规则校验
     * @param userId      用户ID,默认是当前用户
     * @param appId       应用Id
     * @param entityNum   业务对象编码
     * @param permItemId   权限项编码
     * @param customParam 组件自定义参数集合
     * @return 数据规则脚本
     */
    @Override
    public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId,
                                    Map<String, Object> customParam) {
        // Any exception in the preamble or in script generation is logged and rethrown as a
        // KDException with the system error code, keeping the original message and cause.
        try {
            long startTime = System.currentTimeMillis();
            customParam = PermCheckUtil.trimInvalidParam(customParam);
            customParam.put("permMserviceCallerKey", "sys");
            customParam.put("permMserviceSourceKey", "list");
            PermCheckService.convertCustomParamStructProjectType(customParam);
            LOGGER.info("HRDataPermService getDataRuleScript entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},customParam:{}", userId, appId, entityNum, permItemId, customParam);

            // 自定义参数标记全部有权限，直接返回null
            if (PermCheckService.isCustomParamHasAll(customParam)) {
                LOGGER.info("HRDataPermService getDataRuleScript result dataPermHasAll is true,return null");
                return null;
            }
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // The script-origin marker is added only after the full-access check, so it is set
            // only when a script is actually generated.
            customParam.put("permMserviceIsFromScript", "true");
            // The script is built from the same prepared parameters, including the list source and
            // script-origin markers.
            String resultScript = MatchDataRuleByScriptService.getDataRuleScript(userId, appId, entityNum, permItemId, customParam);
            LOGGER.info("HRDataPermService getDataRuleScript result,cost_mills:{}, return:{}", System.currentTimeMillis() - startTime, resultScript);
            return resultScript;
        } catch (Exception ex) {
            LOGGER.error("HRDataPermService getDataRuleScript_error.", ex);
            throw new KDException(BosErrorCode.systemError, ex.getMessage(), ex);
        }
    }

    /**
     * 与getDataRule相同，dimObjIds不参与计算
     *
     * @param userId
     * @param appId
     * @param entityNumber
     * @param permItemId
     * @param dimObjIds
     * @return 数据规则QFilter
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
        // dimObjIds appears only in this log line; the result is exactly getDataRule with the
        // remaining arguments.
        LOGGER.info("HRDataPermService getDataRuleWithoutDim entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},dimObjIds:{},customParam:{}", userId, appId, entityNumber, permItemId, dimObjIds, customParam);
        return getDataRule(userId, appId, entityNumber, permItemId, customParam);
    }

    /**
     * Same delegation as the overload above, for callers that have no dimension ids.
     */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        LOGGER.info("HRDataPermService getDataRuleWithoutDim entry parameter,userId:{},appId:{},entityNumber:{},permItemId:{},customParam:{}", userId, appId, entityNumber, permItemId, customParam);
        return getDataRule(userId, appId, entityNumber, permItemId, customParam);
    }

    /**
     * 根据权限项获取数据规则
     *
     * @param userId      用户ID,默认是当前用户
     * @param appId       应用Id
     * @param entityNumber   业务对象编码
     * @param permItemId  权限项编码
     * @param customParam 组件自定义参数集合
     * @return 数据规则QFilter
     */
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        // Failures anywhere in the lookup are logged and surfaced as a KDException with the system
        // error code, with the original exception kept as cause.
        try {
            long startTime = System.currentTimeMillis();

            customParam = PermCheckUtil.trimInvalidParam(customParam);
            customParam.put("permMserviceCallerKey", "sys");
            customParam.put("permMserviceSourceKey", "list");
            PermCheckService.convertCustomParamStructProjectType(customParam);
            LOGGER.info("HRDataPermService getDataRule entry parameter check, userId:{},appId:{},entityNumber:{},permItemId:{},customParam:{}", userId, appId, entityNumber, permItemId, customParam);
            // Unlike matchDataRule, the app id is resolved before the full-access check; the order
            // does not change the result, since that check reads only customParam.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 自定义参数标记全部有权限，直接返回null
            if (PermCheckService.isCustomParamHasAll(customParam)) {
                LOGGER.info("HRDataPermService getDataRule result dataPermHasAll is true,return null");
                return null;
            }
            // isLookUp must hold a Boolean when present: true returns null, and a value of another
            // type fails the cast and goes to the catch below.
            if (customParam.get("isLookUp") != null && (boolean) customParam.get("isLookUp")) {
                LOGGER.info("HRDataPermService getDataRule isLookUp is true,return null");
                return null;
            }
            // 1、检查实体是否忽略数据权限
            if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber)) {
                LOGGER.info("HRDataPermService getDataRule ignore entity:{},appId:{}", entityNumber, appId);
                return null;
            }
            // 2、查询权限
            QFilter resultQFilter = PermCheckService.assembleUserPermQFilter(userId, appId, entityNumber, permItemId, customParam);
            LOGGER.info("HRDataPermService getDataRule result,cost_mills:{},return:{},=========== userId:{},appId:{},entityNumber:{},permItemId:{}", System.currentTimeMillis() - startTime, LoggerStrUtil.qFilterToString(resultQFilter), userId, appId, entityNumber, permItemId);
            return resultQFilter;
        } catch (Exception ex) {
            LOGGER.error("HRDataPermService assembleUserPermQFilter_error.", ex);
            throw new KDException(BosErrorCode.systemError, ex.getMessage(), ex);
        }
    }

    /**
     * Builds a data-rule filter for a basedata property of parentEntityNumber, so the filter
     * targets the property's referenced entity rather than the parent's own records.
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, Map<String, Object> customParam) {
        long startTime = System.currentTimeMillis();
        // An empty property key returns null before customParam is trimmed or stamped.
        if(HRStringUtils.isEmpty(propFullKey)){
            LOGGER.info("HRDataPermService getDataRuleForBdProp entry parameter,propFullKey is null, userId:{},appId:{},parentEntityNumber:{},permItemId:{},propFullKey:{},customParam:{}",
                    userId, appId, parentEntityNumber, permItemId, propFullKey, customParam);
            return null;
        }
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        // Only the caller marker is set here; the source marker is added as "f7" once the target
        // entity is resolved.
        customParam.put("permMserviceCallerKey", "sys");
        PermCheckService.convertCustomParamStructProjectType(customParam);
        // 基础资料属性去除多选后缀
        String dealedPropFullKey = EntityPropParser.trimMultiBasedata(propFullKey);
        // 去掉 name和number属性
        dealedPropFullKey = EntityPropParser.trimLastNameAndNumberProperty(dealedPropFullKey);
        //有些属性dataRuleKey和dealedPropFullKey不一致
        String dataRuleKey = EntityPropParser.getDataRuleFieldKey(parentEntityNumber,dealedPropFullKey);
        // dealedPropFullKey and dataRuleKey are both passed on to assembleUserPermFilter4BdProp,
        // while only dataRuleKey is used to resolve the target entity below.
        LOGGER.info("HRDataPermService getDataRuleForBdProp entry parameter,userId:{},appId:{},parentEntityNumber:{},permItemId:{},propFullKey:{},dealedPropFullKey:{},dataRuleKey:{},customParam:{}",
                userId, appId, parentEntityNumber, permItemId, propFullKey, dealedPropFullKey, dataRuleKey, customParam);

        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        if (PermCheckService.isCustomParamHasAll(customParam)) {
            // 批量都有权限就不走后续逻辑了
            LOGGER.info("HRDataPermService getDataRuleForBdProp result dataPermHasAll is true,return null");
            return null;
        }
        // 1、检查实体是否忽略数据权限
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(parentEntityNumber)) {
            LOGGER.info("HRDataPermService getDataRuleForBdProp result ignore entity:{},appId:{}", parentEntityNumber, appId);
            return null;
        }
        // The target entity comes from the property's F7 entity, then from the property type in
        // the dynamic form, and finally falls back to the parent entity when both lookups give an
        // empty result.
        String propEntityNumber = EntityPropParser.getPropF7EntityNumber(parentEntityNumber, dataRuleKey);
        if (HRStringUtils.isEmpty(propEntityNumber)) {
            propEntityNumber = DynamicFormHelper.getPropTypeFromDynamicForm(parentEntityNumber, dataRuleKey);
        }
        if (HRStringUtils.isEmpty(propEntityNumber)) {
            propEntityNumber = parentEntityNumber;
        }
        LOGGER.info("HRDataPermService getDataRuleForBdProp targetEntityNumber={}", propEntityNumber);
        customParam.put("permMserviceSourceKey", "f7");

        // The resolved target entity is passed both as an argument and inside customParam under
        // propEntityNumberKey.
        customParam.put("propEntityNumberKey", propEntityNumber);
        QFilter qFilter = PermCheckService.assembleUserPermFilter4BdProp(userId, appId, parentEntityNumber, propEntityNumber,dataRuleKey, dealedPropFullKey, permItemId, customParam);
        LOGGER.info("HRDataPermService getDataRuleForBdProp result,cost_mills:{},propFullKey:{},return:{}", System.currentTimeMillis() - startTime, propFullKey, LoggerStrUtil.qFilterToString(qFilter));
        return qFilter;
    }

    /**
     * dimObjIds is ignored; the call is the same as the overload without it.
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String parentEntityNumber, String propFullKey, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
        return getDataRuleForBdProp(userId, appId, parentEntityNumber, propFullKey, permItemId, customParam);
    }

    /**
     * 获取字段控制规则
     *
     * @param userId     用户ID,默认是当前用户
     * @param appId      应用Id
     * @param entityNum  业务对象编码，or实体编号
     * @param customParam 组件自定义参数集合
     * @return 字段控制规则
     */
    @Override
    public FieldControlRules getFieldControlRules(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        long startTime = System.currentTimeMillis();
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        // Field rules get only the caller marker and the project-type conversion; no source marker
        // is set.
        PermCheckService.convertCustomParamStructProjectType(customParam);
        LOGGER.info("HRDataPermService getFieldControlRules entry parameter, userId:{},appId:{},entityNumber:{},customParam:{}", userId, appId, entityNum, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 自定义参数标记全部有权限，直接返回null
        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService getFieldControlRules result dataPermHasAll is true,return null");
            return null;
        }
        // 1、检查实体是否忽略字段权限
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityFieldPermWithCache(entityNum)) {
            // The field-permission ignore setting is checked separately from the data-rule ignore
            // setting used above, so an entity can skip one check and not the other.
            LOGGER.info("HRDataPermService getFieldControlRules ignore entity:{},appId:{}", entityNum, appId);
            return null;
        }
        // 2、查询权限
        FieldControlRules fieldControlRules = HRFieldPermServiceHelperWithCache.getFieldControlRulesWithCache(userId, appId, entityNum);
        // The rules are serialized to JSON only for this log line; the object itself is returned.
        LOGGER.info("HRDataPermService getFieldControlRules result,cost_mills:{},return:{}", System.currentTimeMillis() - startTime, SerializationUtils.toJsonString(fieldControlRules));
        return fieldControlRules;
    }

    /**
     * Returns one rule for a specific orgId instead of the full rule set; note that the cache
     * helper takes appId, entityNum, userId and orgId in that order.
     */
    @Override
    public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum, Map<String, Object> customParam) {
        long startTime = System.currentTimeMillis();
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        PermCheckService.convertCustomParamStructProjectType(customParam);
        LOGGER.info("HRDataPermService getFieldControlRule entry parameter, userId:{},appId:{},entityNumber:{},orgId:{},customParam:{}", userId, appId, entityNum, orgId, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 自定义参数标记全部有权限，直接返回null
        if (PermCheckService.isCustomParamHasAll(customParam)) {
            LOGGER.info("HRDataPermService getFieldControlRule result dataPermHasAll is true,return null");
            return null;
        }
        // 1、检查实体是否忽略字段权限
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityFieldPermWithCache(entityNum)) {
            LOGGER.info("HRDataPermService getFieldControlRule result ignore entity:{},appId:{}", entityNum, appId);
            return null;
        }
        // 2、查询权限
        FieldControlRule fieldControlRule = HRFieldPermServiceHelperWithCache.getFieldControlRuleWithCache(appId, entityNum, userId, orgId);
        LOGGER.info("HRDataPermService getFieldControlRule result,cost_mills:{},return:{}", System.currentTimeMillis() - startTime, SerializationUtils.toJsonString(fieldControlRule));
        return fieldControlRule;
    }

    /**
     * Takes no customParam, so there is no full-access shortcut; only the field-permission ignore
     * check can return null early.
     */
    @Override
    public FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getFieldRulesSum entry parameter,userId:{},appId:{},entityNumber:{}", userId, appId, entityNum);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 1、检查实体是否忽略字段权限
        if (HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityFieldPermWithCache(entityNum)) {
            LOGGER.info("HRDataPermService getFieldRulesSum result ignore entity:{},appId:{}", entityNum, appId);
            return null;
        }
        // Rules are read through the lookup that leaves out the main organisation, so no orgId is
        // needed.
        FieldControlRule fieldControlRule = HRFieldPermServiceHelperWithCache.getFieldRulesWithoutMainOrgWithCache(userId, appId, entityNum);
        LOGGER.info("HRDataPermService getFieldRulesSum result,cost_mills:{},return:{}", System.currentTimeMillis() - startTime, SerializationUtils.toJsonString(fieldControlRule));
        return fieldControlRule;
    }

    /**
     * 获取设置了数据范围规则的多选基础资料
     *
     * @param userId      用户ID
     * @param appId       应用ID
     * @param entityNum  业务对象编码
     * @param customParam 组件自定义参数集合
     * @return Set<String> 设置了数据范围规则的多选基础资料属性集合
     */
    @Override
    public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        long startTime = System.currentTimeMillis();
        customParam = PermCheckUtil.trimInvalidParam(customParam);
        customParam.put("permMserviceCallerKey", "sys");
        // The app id is resolved before logging, so the log shows the resolved id. There is no
        // project-type conversion or full-access check, and MultiBdCheckService gets the trimmed
        // map with only the caller marker added.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        LOGGER.info("HRDataPermService getMulBdPropKeysByHasSetDataRule entry parameter, userId:{},appId:{},entityNumber:{},customParam:{}", userId, appId, entityNum, customParam);
        Set<String> multiBdProps = MultiBdCheckService.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
        LOGGER.info("HRDataPermService getMulBdPropKeysByHasSetDataRule result,cost_mills:{},return:{}", System.currentTimeMillis() - startTime, multiBdProps);
        return multiBdProps;
    }

}
