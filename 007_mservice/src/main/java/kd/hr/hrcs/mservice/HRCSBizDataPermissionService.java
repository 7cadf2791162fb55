/*
 * Exposes the data-permission queries that business services call, each one a thin wrapper around
 * a permission helper. Most methods first convert the incoming appId with
 * PermCommonUtil.getAppIdFromSuspectedAppNum. The admin-org and struct-project queries then stamp
 * the customParam map with a caller key of "biz" and a source key of "list" or "f7". The matching
 * MethodSource code picks between list-style and F7 selector behaviour in the helpers. The
 * admin-org variants also let OrgTeamStructProjectServiceHelper adjust the parameters before the
 * query runs. The user-oriented queries (getUserCount, getUserDimValue) combine role-permission
 * rows with user-role relations to find the users affected.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.DataPermissionService;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HROrgTeamServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRUserStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.mservice.api.IHRCSBizDataPermissionService;

/**
 * 提供给业务省微服务调用
 */
public class HRCSBizDataPermissionService implements IHRCSBizDataPermissionService {

    /**
     * Most methods log their entry parameters here, and many also log the elapsed milliseconds and
     * the returned value, which is the main trace of what the helpers computed.
     */
    private static final Log LOGGER = LogFactory.getLog(HRCSBizDataPermissionService.class);

    /**
     * One shared instance, created when the class loads. No method stores per-call data in fields,
     * so every caller of getInstance uses this same object.
     */
    private static final HRCSBizDataPermissionService INSTANCE = new HRCSBizDataPermissionService();

    /**
     * Returns the shared instance as the interface type, so callers depend only on
     * IHRCSBizDataPermissionService.
     */
    public static IHRCSBizDataPermissionService getInstance(){
        return INSTANCE;
    }

    /**
     * 获取有权限的管理范围集合（主键）
     * 
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @param permItemId
     *            权限项编码
     * @param propKey
     *            主属性名称，管理范围权限校验时的主属性
     * @return 返回有权限的管理范围主键id列表
     */
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber,
        String permItemId, String propKey) {
        // Passes a fresh empty map so that getUserAdminOrgs can add its caller and source keys
        // without touching any map owned by the caller.
        return this.getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获取用户有日期有效性权限的管理范围集合（主键）
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNumber 实体编码
     * @param permItemId 权限项编码
     * @param propKey 主属性名称，管理范围权限校验时的主属性
     * @param bsedTime 权限时段开始日期
     * @param bsledTime 权限时段结束日期
     * @return 返回有权限的管理范围主键id列表
     */
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgSetWithDate(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        // The two dates travel to the helpers only through these map keys. getUserAdminOrgs adds
        // its own keys with different names, so these values are not overwritten.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        // Same list-mode path as getAuthorizedAdminOrgSet; the only difference is the period
        // bounds now present in customParam.
        return this.getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    /**
     * 获取用户有F7权限的唯一管理范围及子范围
     * 
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @param permItemId
     *            权限项编码
     * @return 用户有唯一权限的管理范围主键id列表
     */
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber,
        String permItemId, String propKey) {
        // F7 counterpart of getAuthorizedAdminOrgSet. It goes through getUserAdminOrgsF7, which
        // tags the request with source "f7" and MethodSource.METHOD_F7.
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获取用户有日期有效性的F7权限的唯一管理范围及子范围
     * @param userId    用户id
     * @param appId 应用id
     * @param entityNumber 实体编码
     * @param permItemId 权限项编码
     * @param propKey 主属性名称，管理范围权限校验时的主属性
     * @param bsedTime 权限时段开始日期
     * @param bsledTime 权限时段结束日期
     * @return 用户有唯一权限的管理范围主键id列表
     */
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7WithDate(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        // The keys are the same as in getAuthorizedAdminOrgSetWithDate, so list and F7 date
        // queries pass their bounds the same way.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        // Dates are carried only inside customParam, not as separate arguments to the F7 path.
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    /**
     * 获取有权限的管理范围集合
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体号
     * @param permItemId
     *            权限项id
     * @param propKey
     *            主属性名称，管理范围权限校验时的主属性
     * @return 返回有权限的管理范围主键id列表和子范围信息的经过处理的对象
     */
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entityNumber,
        String permItemId, String propKey) {
        // List-mode query that also returns sub-range information. getUserAdminOrgsWithSub calls
        // getAuthorizedAdminOrgArraysWithSubInfo instead of getAuthorizedAdminOrgs.
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获取用户有F7权限的唯一管理范围及子范围
     *
     * @param userId     用户id
     * @param appId      应用id
     * @param entityNumber     主实体表单号
     * @param permItemId     操作标识
     * @param propKey  业务对象主属性，管理范围权限校验时的主属性
     * @return
     */
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber,
        String permItemId, String propKey) {
        // F7 variant of the with-sub query; the empty map is populated by
        // getUserAdminOrgsF7WithSub.
        return getUserAdminOrgsF7WithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));

    }

    @Deprecated
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId,
        String entityNumber, String permItemId, boolean isEnabled, boolean checkDimRelat) {

        // Neither isEnabled nor checkDimRelat is forwarded. The call passes propKey as null and
        // otherwise behaves like getAuthorizedAdminOrgSet.
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgs");
        return this.getUserAdminOrgs(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    public AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, boolean isEnabled) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgs");
        // Same delegation as the six-argument overload: isEnabled is not forwarded and propKey is
        // null.
        return this.getUserAdminOrgs(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }


    /**
     * 获取用户有F7权限的唯一管理范围及子范围
     *
     * @param userId
     * @param appId       应用
     * @param entityNumber      主实体表单号
     * @param permItemId      操作标识
     * @param propKey   业务对象主属性，这个参数是判断管理范围是否有权限的校验属性，校验方法为管理范围与该属性是是否存在交集
     * @param isEnabled   是否只查询有效的数据，true-是，false-否。
     * @param checkDimRelat
     * @return
     */
    @Deprecated
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, boolean isEnabled, boolean checkDimRelat) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsF7");
        // isEnabled and checkDimRelat are not forwarded; the propKey given by the caller is kept.
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, boolean isEnabled) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsF7");
        // Behaves the same as getAuthorizedAdminOrgsF7 with five arguments; isEnabled has no
        // effect on the call.
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }


    /**
     * 获取有权限的管理范围集合
     *
     * @param userId
     * @param appId     应用ID
     * @param entityNumber     实体号
     * @param permItemId     权限项id
     * @param checkDimRelat
     * @return
     */
    @Deprecated
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entityNumber,
        String permItemId, boolean checkDimRelat) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsWithSubInfo");
        // propKey is passed as null and checkDimRelat is not forwarded, so this matches
        // getAuthorizedAdminOrgsWithSub called with a null propKey.
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获取有权限的管理范围集合
     *
     * @param userId
     * @param appId     应用ID
     * @param entityNumber     实体号
     * @param permItemId     权限项id
     * @return
     */
    @Deprecated
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entityNumber,
        String permItemId) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsWithSubInfo");
        // Same delegation as the overload above, with propKey null.
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获取用户有F7权限的唯一管理范围及子范围
     *
     * @param userId
     * @param appId   应用ID
     * @param entityNumber  实体号
     * @param permItemId  权限项id
     * @param propKey 业务对象主属性，这个参数是判断管理范围是否有权限的校验属性，校验方法为管理范围与该属性是是否存在交集
     * @param checkDimRelat
     * @return
     */
    @Deprecated
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, boolean checkDimRelat) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsF7WithSubInfo");
        // checkDimRelat is not forwarded; otherwise identical to the five-argument
        // getAuthorizedAdminOrgsF7WithSubInfo.
        return getUserAdminOrgsF7WithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获取人员虚拟分类维度所有的管理范围
     * 
     * @param isEnabled
     *            是否只返回有效管理范围
     * @return 返回所有管理范围id列表
     */
    @Deprecated
    @Override
    public List<Long> getAllAdminOrgs(Boolean isEnabled) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAllAdminOrgs");
        // The flag is handed straight to HRBizPermServiceHelper.getAllAdminOrgs, without appId
        // conversion or any user filtering.
        LOGGER.info("HRDataPermService getAllAdminOrgs entry parameter, isEnabled:{}", isEnabled);
        return HRBizPermServiceHelper.getAllAdminOrgs(isEnabled);
    }

    /**
     * 获取F7参照当前有权限的数据范围
     * 
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @param permItemId
     *            权限项编码
     * @param propKey
     *            主属性名称
     * @return 当前用户有权限的F7参照范围（long型）
     */
    @Deprecated
    @Override
    public List<Long> getAuthorizedF7RangeLong(long userId, String appId, String entityNumber, String permItemId,
        String propKey) {
        // Start time for the cost_mills value logged with the result.
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedF7RangeLong");
        LOGGER.info(
            "HRDataPermService getAuthorizedF7RangeLong entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}",
            userId, appId, entityNumber, permItemId, propKey);
        // Converts the incoming value, which may be an app number, into the app id the helper
        // expects.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        List<Long> pkLongList = Lists.newArrayListWithExpectedSize(16);
        List<Object> pkObjectList = HRBizPermServiceHelper.getAuthorizedF7Range(userId, appId, entityNumber,
            permItemId, propKey);
        // Each element is cast to Long. A range made of non-Long keys would raise
        // ClassCastException here, so the String variant below suits entities with string primary
        // keys.
        for (Object pkObject : pkObjectList) {
            pkLongList.add((Long)pkObject);
        }
        LOGGER.info("HRDataPermService getAuthorizedF7RangeLong result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), pkLongList);
        return pkLongList;
    }

    /**
     * 获取F7参照当前有权限的数据范围
     * 
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @param permItemId
     *            权限项编码
     * @param propKey
     *            主属性名称
     * @return 当前用户有权限的F7参照范围（String型）
     */
    @Deprecated
    @Override
    public List<String> getAuthorizedF7RangeString(long userId, String appId, String entityNumber, String permItemId,
        String propKey) {
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedF7RangeString");
        LOGGER.info(
            "HRDataPermService getAuthorizedF7RangeString entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}",
            userId, appId, entityNumber, permItemId, propKey);
        // Same conversion as the Long variant, ahead of the same F7 range query.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        List<String> pkStringList = Lists.newArrayListWithExpectedSize(16);
        List<Object> pkObjectList = HRBizPermServiceHelper.getAuthorizedF7Range(userId, appId, entityNumber,
            permItemId, propKey);
        for (Object pkObject : pkObjectList) {
            // Each key is cast to String; a Long element would make this cast fail.
            pkStringList.add((String)pkObject);
        }
        LOGGER.info("HRDataPermService getAuthorizedF7RangeLong result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), pkStringList);
        return pkStringList;
    }

    /**
     * 判断实体是否忽略过滤数据权限
     * 
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @return 当前实体是否配置了不过滤数据权限，true：不过滤，false：过滤
     */
    @Deprecated
    @Override
    public boolean isIgnoreEntityDataRule(String appId, String entityNumber) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: isIgnoreEntityDataRule");
        LOGGER.info("HRDataPermService isIgnoreEntityDataRule entry parameter, appId:{},entityNumber:{}", appId,
            entityNumber);
        // The answer comes from a cached helper that is given only entityNumber.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber);
    }

    /**
     * 根据业务实体、实体权限项，自动获取用户的实体过滤条件
     * 
     * @param userId
     *            用户的id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @param permItemId
     *            权限项编码
     * @param customParam
     *            自定义参数
     * @return 用户实体范围的值
     */
    @Deprecated
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getDataRule");
        LOGGER.info("HRDataPermService hr_getDataRule entry parameter, userId={},appId={},entityNumber={},permItemId={}",
            userId, appId, entityNumber, permItemId);

        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // A null customParam skips this check. If isLookUp is present and Boolean true, no filter
        // is built; a non-Boolean value under that key would fail the cast.
        if (Objects.nonNull(customParam)) {
            // 根据自定义参数 控制是否按有权限的数据范围控制过滤
            if (customParam.get("isLookUp") != null && (Boolean)customParam.get("isLookUp")) {
                LOGGER.info("hr_getDataRule isLookUp no control");
                // A null return means the caller applies no data-permission restriction for this
                // lookup.
                return null;
            }
        }

        // Builds the filter for the user's entry data rule on the given entity and permission
        // item.
        QFilter dataRuleQFilter = HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(userId, appId, entityNumber,
            permItemId);
        LOGGER.info("HRDataPermService hr_getDataRule result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), dataRuleQFilter);
        return dataRuleQFilter;
    }

    /**
     * 根据实体bos,返回用户有权限的主实体数据范围
     *
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体编码
     * @param permItemId
     *            权限项编码
     * @return 用户有权限的数据范围主键id列表
     */
    @Deprecated
    @Override
    public List<Long> getAuthorizedDataRangeLong(long userId, String appId, String entityNumber, String permItemId) {
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedDataRangeLong");
        LOGGER.info(
            "HRDataPermService getAuthorizedDataRangeLong entry parameter, userId={},appId={},entityNumber={},permItemId={}",
            userId, appId, entityNumber, permItemId);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Only the source key is set. Unlike the admin-org paths, no "biz" caller key is added
        // here.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        customParam.put("permMserviceSourceKey", "list");
        // The returned filter is used as given in the query below, so whatever rows it admits
        // become the result.
        QFilter userDataRuleQFilter = PermCheckService.assembleUserPermQFilter(userId, appId, entityNumber, permItemId,
            customParam);
        LOGGER.info(" HRDataPermService getAuthorizedDataRangeLong qfilter result:{}", userDataRuleQFilter);
        // Queries the business entity itself, selecting only the id column, and keeps every row
        // matched by the permission filter.
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] dynamicObjects = userDataRuleHelper.queryOriginalArray("id", new QFilter[] {userDataRuleQFilter});
        // Turns each row's id into a Long and keeps the order the query returned.
        List<Long> resultList = Arrays.stream(dynamicObjects)
            .map(dym -> dym.getLong("id"))
            .collect(Collectors.toList());
        LOGGER.info(" HRDataPermService getAuthorizedDataRangeLong result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), resultList);
        return resultList;
    }

    /**
     * 获取有权限的组织团队维度集合
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param propKey      组织团队主属性名称
     * @return 返回有权限的组织团队集合
     */

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAuthorizedOrgTeams entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId, entityNumber, permItemId, propKey);
        // Normalised before the helper call so that list and F7 variants resolve the same
        // application.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // List source code and null dates; the date-aware variant below differs only by passing
        // the two bounds.
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(), null, null);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeams result,cost_mills:{},return:{}",
            System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * 获取F7类表单选择组织团队字段查询范围
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param propKey      组织团队主属性名称
     * @return 返回有权限的组织团队集合
     */

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7 entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId, entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Only the MethodSource code differs from getAuthorizedOrgTeams, switching the helper to
        // F7 selection behaviour.
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), null, null);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7 result,cost_mills:{},return:{}",
            System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * 获取有日期有效性权限的组织团队维度集合
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param propKey      组织团队主属性名称
     * @param bsedTime     权限时段开始日期
     * @param bsledTime    权限时段结束日期
     * @return 返回有权限的组织团队集合
     */

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsWithDate entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},bsedTime:{},bsledTime:{}", userId, appId, entityNumber, permItemId, propKey, bsedTime, bsledTime);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Unlike the admin-org date queries, the bounds go to the helper as direct arguments, not
        // through a customParam map.
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(), bsedTime, bsledTime);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsWithDate result,cost_mills:{},return:{}",
            System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * 获取有日期有效性F7类表单选择组织团队字段查询范围
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param propKey      组织团队主属性名称
     * @param bsedTime     权限时段开始日期
     * @param bsledTime    权限时段结束日期
     * @return 返回有权限的组织团队集合
     */

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7WithDate entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},bsedTime:{},bsledTime:{}", userId, appId, entityNumber, permItemId, propKey, bsedTime, bsledTime);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // F7 source combined with the period bounds, the fourth combination of the same helper
        // call.
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), bsedTime, bsledTime);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7WithDate result,cost_mills:{},return:{}",
            System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * 返回实体对应维度的的权限值范围
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param dimNumber    维度编号
     * @return 返回有权限的范围
     */

    @Override
    public DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getEntityDimValue entry parameter, userId:{},appId:{},entityNumber:{},dimNumber:{}", userId, appId, entityNumber, dimNumber);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The dimension is resolved from its number to an id first, because the helper works with
        // the id.
        Long dimId = DimService.getDimIdByNumber(dimNumber);
        // Returns the user's permitted value range for that dimension on the entity and permission
        // item.
        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(userId, appId, entityNumber, permItemId, dimId);
        LOGGER.info("HRDataPermService getEntityDimValue result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);
        return result;
    }

    /**
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param dimNumber    维度编号
     * @return 返回有权限的范围和对应的权限值范围的子范围
     */

    @Override
    public DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getEntityDimValueWithSub entry parameter, userId:{},appId:{},entityNumber:{},dimNumber:{}", userId, appId, entityNumber, dimNumber);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Same number-to-id resolution as getEntityDimValue, followed by the with-sub helper.
        Long dimId = DimService.getDimIdByNumber(dimNumber);
        DimValueResultWithSub result = HRBizPermServiceHelper.getEntityDimValueWithSub(userId, appId, entityNumber, permItemId, dimId);
        LOGGER.info("HRDataPermService getEntityDimValueWithSub result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);
        return result;
    }

    /**
     * Shared list-mode worker behind the admin-org set queries, including the date-aware and
     * deprecated ones, and behind getUserDimValue for the adminorgteam dimension.
     */
    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Map<String, Object> customParam) {

        long start = System.currentTimeMillis();
        // nullGuard lets callers pass null. The keys below are written into whatever map it
        // returns, and the later steps read that map.
        customParam = PermCheckUtil.nullGuard(customParam);
        // Marks the request as coming from the business-side service; this key is the same in
        // every admin-org and struct-project worker.
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");

        LOGGER.info(
            "HRDataPermService getUserAdminOrgs entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        // Normalised after the entry log, so the log shows the value as received.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 管理范围入参（orgscope、组织团队、结构项目）计算业务场景兼容处理
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey,MethodSource.METHOD_LIST.getCode());
        LOGGER.info(
            "HRDataPermService getUserAdminOrgs after resetStructProjectParam,customParam:{}",
            customParam);
        // Runs only after resetStructProjectParam, so the helper sees the adjusted customParam.
        // Moving this call earlier would skip that adjustment.
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(
            userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(),
            customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgs result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);

        return result;
    }

    /**
     * F7 twin of getUserAdminOrgs: same steps, with source "f7" and MethodSource.METHOD_F7 in both
     * the reset call and the query.
     */
    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Map<String, Object> customParam) {

        long start = System.currentTimeMillis();

        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        // The source key must agree with the MethodSource code passed below, since both describe
        // the same F7 request.
        customParam.put("permMserviceSourceKey", "f7");
        LOGGER.info(
            "HRDataPermService getUserAdminOrgsF7 entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 管理范围入参（orgscope、组织团队、结构项目）计算业务场景兼容处理
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey,MethodSource.METHOD_F7.getCode());
        LOGGER.info(
            "HRDataPermService getUserAdminOrgsF7 after resetStructProjectParam,customParam:{}",
            customParam);
        // Receives the map after resetStructProjectParam has run with the F7 code.
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber,
            permItemId, propKey, MethodSource.METHOD_F7.getCode(),customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);

        return result;
    }

    /**
     * 获取有权限的管理范围集合
     *
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体号
     * @param permItemId
     *            权限项id
     * @param propKey
     *            主属性名称，管理范围权限校验时的主属性
     * @param customParam
     *            自定义参数，扩展参数
     * @return
     */
    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Map<String, Object> customParam) {

        long start = System.currentTimeMillis();

        // Same null handling and tagging as getUserAdminOrgs. The entry log here leaves out
        // customParam, which is logged only after the reset.
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        LOGGER.info(
            "HRDataPermService getUserAdminOrgsWithSub entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}",
            userId, appId, entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 管理范围入参（orgscope、组织团队、结构项目）计算业务场景兼容处理
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey,MethodSource.METHOD_LIST.getCode());
        LOGGER.info(
            "HRDataPermService getUserAdminOrgsWithSub after resetStructProjectParam,customParam:{}",
            customParam);
        // Uses the with-sub helper, which returns permitted orgs together with sub-range details.
        AuthorizedOrgResultWithSub result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgArraysWithSubInfo(userId, appId,
             entityNumber,  permItemId,  propKey,MethodSource.METHOD_LIST.getCode(),
            customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);

        return result;
    }


    /**
     * 获取用户有F7权限的唯一管理范围及子范围
     *
     * @param userId     用户id
     * @param appId      应用id
     * @param entityNumber     主实体表单号
     * @param permItemId     操作标识
     * @param propKey  业务对象主属性，管理范围权限校验时的主属性
     * @param customParam
     *            自定义参数，扩展参数
     * @return
     */
    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Map<String, Object> customParam) {

        long start = System.currentTimeMillis();

        // Tags the request as a business F7 call before the struct-project reset reads the map.
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "f7");
        LOGGER.info(
            "HRDataPermService getUserAdminOrgsF7WithSub entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}",
            userId, appId, entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 管理范围入参（orgscope、组织团队、结构项目）计算业务场景兼容处理
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey,MethodSource.METHOD_F7.getCode());
        LOGGER.info(
            "HRDataPermService getUserAdminOrgsF7WithSub after resetStructProjectParam,customParam:{}",
            customParam);

        // F7 code in both the reset and this query, keeping them consistent.
        AuthorizedOrgResultWithSub result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgArraysWithSubInfo(userId, appId,
            entityNumber,  permItemId,  propKey,MethodSource.METHOD_F7.getCode(),
            customParam);

        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);

        return result;

    }

    /**
     * 获取有权限的结构项目集合
     * @param userId
     *            用户id
     * @param appId
     *            应用id
     * @param entityNumber
     *            实体号
     * @param permItemId
     *            权限项id
     * @param propKey
     *            主属性名称，管理范围权限校验时的主属性
     * @param customParam
     *            自定义参数，扩展参数
     * @return
     */
    public AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Map<String, Object> customParam) {

        long start = System.currentTimeMillis();

        // Struct-project queries tag the map the same way, but skip resetStructProjectParam and go
        // straight to the struct-project helper.
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        LOGGER.info(
            "HRDataPermService getUserStructProjects entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // List-mode calculation of the user's permitted struct projects, with customParam passed
        // unchanged after tagging.
        AuthorizedStructResult result = HRUserStructProjectServiceHelper.calUserStructProjects(userId, appId,
            entityNumber, permItemId, propKey,MethodSource.METHOD_LIST.getCode(),  customParam);
        LOGGER.info("HRDataPermService getUserStructProjects result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);
        return result;
    }

    /**
     * F7 counterpart of getUserStructProjects; only the source key and MethodSource code change.
     */
    public AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, Map<String, Object> customParam) {

        long start = System.currentTimeMillis();

        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "f7");
        LOGGER.info(
            "HRDataPermService getUserStructProjectsF7 entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

        // The F7 code tells the helper to compute the selector range instead of the list range.
        AuthorizedStructResult result = HRUserStructProjectServiceHelper.calUserStructProjects(userId, appId,
            entityNumber, permItemId, propKey,MethodSource.METHOD_F7.getCode(),  customParam);
        LOGGER.info("HRDataPermService getUserStructProjectsF7 result,cost_mills:{},return:{}",
            (System.currentTimeMillis() - start), result);
        return result;
    }

    /**
     * Counts users whose roles grant the given permission item on the entity. appId is used as
     * received, without the app-number conversion most other methods apply.
     */
    @Override
    public int getUserCount(String appId, String entityNumber, String permItemId) {
        // First data set: the ids of every role whose permission detail matches the app, entity
        // and permission item, read from the permission route.
        try (
                DataSet permDataSet = DB.queryDataSet(
                        "kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getUserCount#perm"
                        , DBRoute.permission
                        , "select froleid from t_perm_rolepermdetial where fbizappid=? and fentitytypeid=? and fpermitemid=?"
                        , new Object[]{appId, entityNumber, permItemId})
        ) {
            // Second data set: every user-role relation from the hmp route, read without a filter,
            // so the join below does the narrowing.
            try (
                    DataSet userRoleSet = DB.queryDataSet(
                            "kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getUserCount#userRole"
                            , DBRoute.of("hmp")
                            , "select fuserid,froleid from t_hrcs_userrolerelat"
                    )
            ) {
                // Inner join on role id, keeping only fuserid, then counted with true passed as
                // the second argument. Example: one user holding two matching roles yields two
                // joined rows before the count.
                return userRoleSet.join(permDataSet)
                        .on("froleid", "froleid")
                        .select(new String[]{"fuserid"})
                        .finish()
                        .count("fuserid", true);
            }
        }
    }

    /**
     * 分页返回用户及对应维度范围
     *
     * @param appId        应用id
     * @param entityNumber 实体号
     * @param permItemId   权限项id
     * @param dimNumber    维度编号（值域：orgscope业务范围、组织团队、结构项目）
     * @param page         页码
     * @param pageSize     每页大小
     */
    @Override
    public Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize) {

        // The converted appId is used in the role-permission filter and in every per-user call
        // below.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Resolved up front; the adminorgteam branch returns before it uses this id, and only the
        // general branch does.
        Long dimId = DimService.getDimIdByNumber(dimNumber);

        // Finds the roles that grant this permission item on this entity in this application, as a
        // set of role id strings.
        HRBaseServiceHelper permServiceHelper = new HRBaseServiceHelper("perm_roleperm");
        Set<String> roleIdSet = permServiceHelper
            .queryOriginalCollection("roleid.id",
                new QFilter[]{new QFilter("roleperm.bizapp.id", "=", appId),
                    new QFilter("roleperm.entity.id", "=", entityNumber),
                    new QFilter("roleperm.permitem.id", "=", permItemId)
            })
            .stream().map(it -> it.getString("roleid.id")).collect(Collectors.toSet());

        // Filled from one page of distinct users holding any of those roles.
        Set<Long> userIdSet = new HashSet<>(16);

        // Pages are 1-based: offset is (page - 1) * pageSize, ordered by user.id. Example: page 3
        // with pageSize 20 starts at offset 40 and returns up to 20 distinct users.
        try (DataSet ds = ORM.create()
                .queryDataSet("kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getDimValue#userRoleRelat", "hrcs_userrolerelat", "user.id",
                        new QFilter[] {new QFilter("role.id", "in", roleIdSet)}, "user.id",
                        (page - 1) * pageSize,
                        pageSize,
                        WithDistinctable.get())) {
            // Duplicate user ids are removed by the distinct query and again by the set.
            while (ds.hasNext()) {
                userIdSet.add(ds.next().getLong("user.id"));
            }
        }

        // An empty page, for example page beyond the last or no role granting the item, returns an
        // empty map without further queries.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // 管理组织特殊处理
        if (HRStringUtils.equals(dimNumber, "adminorgteam")) {
            // Stays empty unless an entity-control entry supplies a property key for the
            // adminorgteam dimension.
            String propKey = "";
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(16);
            // Restricts the entity-control configuration to the requested entity.
            qFilters.add(new QFilter("entitytype", "=", entityNumber));

            // Each configuration row holds entries that pair a dimension with its property key and
            // auth range.
            HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
            DynamicObject[] dyns = entityCtrlHelper.query("entryentity.dimension,entryentity.propkey,entryentity.authrange",
                HRPermCommonUtil.listToQFilters(qFilters));
            // 获取组织属性propKey
            for (DynamicObject dyn : dyns) {
                // The break below leaves only this entry collection. When several rows hold a
                // matching entry, the propKey from the last such row is kept.
                DynamicObjectCollection entryColl = dyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : entryColl) {
                    String dimensionNumber = dy.getString("dimension.number");
                    String authRange = dy.getString("authrange");
                    // Only adminorgteam entries whose auth range is "1" or "3" supply the property
                    // key.
                    if (Objects.equals(dimensionNumber, "adminorgteam") && (HRStringUtils.equals(authRange, "1") || HRStringUtils.equals(authRange, "3"))) {
                        propKey = dy.getString("propkey");
                        break;
                    }
                }
            }
            // Keyed by user id; each value is either full access or the user's permitted org ids
            // as strings.
            Map<Long, DimValueResult> resultMap = Maps.newHashMapWithExpectedSize(16);
            for (Long userId : userIdSet) {
                // Without a configured property key, every user on the page is reported as having
                // full access.
                if (HRStringUtils.isEmpty(propKey)) {
                    resultMap.put(userId, new DimValueResult(true));
                } else {
                    // Runs the list-mode admin-org query with an empty customParam for each user,
                    // once per user on the page.
                    AuthorizedOrgResult orgResult = this.getAuthorizedAdminOrgSet(userId, appId, entityNumber, permItemId, propKey);
                    // Full org permission maps to DimValueResult(true); otherwise the explicit org
                    // list is returned.
                    if (orgResult.isHasAllOrgPerm()) {
                        resultMap.put(userId, new DimValueResult(true));
                    } else {
                        List<Long> orgIds = orgResult.getHasPermOrgs();
                        // DimValueResult holds string values, so each Long org id is converted.
                        // Example: orgs 101 and 205 become {"101", "205"}.
                        Set<String> orgIdStrs = Sets.newHashSetWithExpectedSize(orgIds.size());
                        for (Long orgId : orgIds) {
                            orgIdStrs.add(orgId.toString());
                        }
                        resultMap.put(userId, new DimValueResult(false, orgIdStrs));
                    }
                }
            }
            return resultMap;
        }

        // Loads the intersection setting of each role found above, needed when building each
        // user's role info.
        DynamicObject[] roles =
            new HRBaseServiceHelper("hrcs_role").queryOriginalArray("id,isintersection",
                new QFilter[]{new QFilter("id", "in", roleIdSet)});
        // Maps role id to its isintersection value. The merge function keeps the first value if an
        // id appears twice, so toMap never throws on duplicates.
        Map<String, String> roleIntersectionMap =
            Arrays.stream(roles)
                .collect(Collectors.toMap(role -> role.getString("id"),
                    role -> role.getString("isintersection"),
                    (oldValue, newValue) -> oldValue));
        // Sized to the page so each user's entry fits without resizing.
        Map<Long, DimValueResult> resultMap = Maps.newHashMapWithExpectedSize(userIdSet.size());
        for (Long userId : userIdSet) {

            // Queries the user's relations to the matching roles separately for each user on the
            // page.
            HRBaseServiceHelper userRoleServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // Each relation row becomes a UserRoleInfo carrying the relation id, role, user,
            // custom-enable flag and role intersection setting.
            List<UserRoleInfo> userRoleInfoList =
                userRoleServiceHelper.queryOriginalCollection("id,role.id,user.id,customenable", new QFilter[]{
                        new QFilter("user.id", "in", Sets.newHashSet(userId)),
                        new QFilter("role.id", "in", roleIdSet)
                    }).stream().map(userRoleRelat -> {
                        UserRoleInfo userRoleInfo = new UserRoleInfo();
                        userRoleInfo.setRelatId(userRoleRelat.getLong("id"));
                        userRoleInfo.setRoleId(userRoleRelat.getString("role.id"));
                        userRoleInfo.setUserId(userRoleRelat.getLong("user.id"));
                        userRoleInfo.setCustomenable(userRoleRelat.getBoolean("customenable"));
                        // Looked up by role id string; a role missing from the map gets a null
                        // intersection value.
                        userRoleInfo.setIntersection(roleIntersectionMap.get(userRoleInfo.getRoleId()));
                        return userRoleInfo;
                    }).collect(Collectors.toList());

            // Computes this user's dimension value from the assembled role list and the resolved
            // dimension id.
            Map<Long, DimValueResult> singleUserresultMap = HRBizPermServiceHelper.getEntityDimValue(userId, userRoleInfoList, appId, entityNumber, dimId);

            // Merges the single-user map into the page result; a repeated key would overwrite the
            // earlier entry.
            resultMap.putAll(singleUserresultMap);
        }
        return resultMap;
    }

    /**
     * @param appId         应用
     * @param entityNumber  实体
     * @param roleNumber    角色
     * @param adminOrgId    配置的管理范围
     * @return 使用微服务调用 BIZ返回用户ID集合
     */
    @Override
    public HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId) {
        // Any exception from the conversion or the lookup is turned into a failed response, so
        // callers always get an HrApiResponse instead of an exception.
        try {
            LOGGER.info("HRDataPermService getUserListByAdminOrg entry parameter, appId:{},entityNumber:{},roleNumber:{},adminOrgId:{}", appId, entityNumber, roleNumber, adminOrgId);
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // The admin-org lookup for the given role returns its answer as a raw HrApiResponse,
            // which is passed back unchanged.
            HrApiResponse apiResult = UserAdminOrgService.getUserListByAdminOrg(appId, entityNumber, roleNumber, adminOrgId);

            LOGGER.info("HRDataPermService getUserListByAdminOrg result success:{},message:{},data:{}",
                apiResult.isSuccess(), apiResult.getErrorMessage(), apiResult.getData());
            return apiResult;
        } catch (Exception ex) {
            // Logs the stack trace and returns FAIL with the exception's message as the error
            // text.
            LOGGER.error("microService getUserListByAdminOrg error.", ex);
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), ex.getMessage());
        }
    }

    /**
     * 获取用户指定特征属性的数据
     *
     * @param userId        用户id
     * @param appId         应用id
     * @param entityNumber  实体号
     * @param permItemId    权限项id
     * @param propValueMap  特征属性集
     * @return true:有，false：没有
     */
    @Override
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap) {
        long start = System.currentTimeMillis();
        // propValueMap must be non-null, because toString is called on it for this log before the
        // check runs.
        LOGGER.info("HRDataPermService getEntityDimValueWithSub entry parameter, userId:{},appId:{},entityNumber:{},propValueMap:{}", userId, appId, entityNumber, propValueMap.toString());
        // Creates a new DataPermissionService for each call and returns its verdict unchanged.
        boolean result = new DataPermissionService().hasDataPermByPropValues(userId, appId, entityNumber, permItemId, propValueMap);
        LOGGER.info("HRDataPermService getEntityDimValueWithSub result,cost_mills:{},return:{}",(System.currentTimeMillis() - start), result);
        return result;
    }
    /**
     * 微服务系统维度、自定义维度范围返回用户
     *
     * @param roleNumber  角色
     * @param appId       应用
     * @param entityNumber  实体
     * @param dimValList  维度范围
     * @return
     */
    @Override
    public Map<String, Object> getUserListByDim(String roleNumber, String appId, String entityNumber, Map<String, List<Object>> dimValList) {

        // On any exception the result falls back to a map holding "code" and "msg", so callers
        // should read those keys to spot a failure.
        try {
            LOGGER.info("HRCSPermManageService getUserListByDim entry parameter, roleNumber:{},appId:{},entityNumber:{},dimValList:{}", roleNumber, appId, entityNumber, dimValList);
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // Normalised appId plus the role and dimension values are handed to UserRoleService,
            // and its result map is returned as is.
            Map<String, Object> resultData = UserRoleService.getUserListByDims(appId, entityNumber, roleNumber, dimValList);
            LOGGER.info("HRCSPermManageService getUserListByDim result data:{}", resultData);
            return resultData;
        } catch (Exception ex) {
            LOGGER.error("HRDataPermService microService getUserListByDim error.", ex);
            // Holds only the failure code and the exception message; no user list is included.
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            resultData.put("msg", ex.getMessage());
            return resultData;
        }
    }

    /**
     * Reads the org-tree permission property key configured for an entity.
     */
    @Override
    public String getOrgTreePermPropCfg(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgtreepermpropcfg");
        // queryOriginalOne selects one configuration row whose entity type id matches
        // entityNumber.
        DynamicObject dynamicObject = helper.queryOriginalOne("propkey", new QFilter("entitytype.id", "=", entityNumber));
        // No configuration row for the entity leads to a null return, which callers must handle.
        if (dynamicObject == null) {
            LOGGER.info("getOrgTreePermPropCfg entityNumber:{},not exist", entityNumber);
            return null;
        }
        String propKey = dynamicObject.getString("propkey");
        LOGGER.info("getOrgTreePermPropCfg entityNumber:{},propKey:{}", entityNumber, propKey);
        return propKey;
    }

}
