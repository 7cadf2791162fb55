/*
 * Declares the calls that tell which admin orgs, org teams, dimension values and data ranges a
 * user may reach for an app, entity and permission item. It also declares queries in the other
 * direction, from an org, a role or dimension values to the users covered. Most methods begin with
 * userId, appId, entityNumber and permItemId, and propKey names the field checked where one is
 * given. The WithDate variants add a pair of dates and the F7 variants serve selection lists.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;

/**
 * Micro-service interface of HRCSBizDataPermissionService, as other apps call it by name.
 */
public interface IHRCSBizDataPermissionService {

    AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    /**
     * Same arguments as getAuthorizedAdminOrgSet plus two dates, bsedTime and bsledTime, which
     * bound the lookup in time.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgSetWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    /**
     * Takes no propKey; the two flags select enabled orgs and whether the role-to-dimension
     * relations are checked.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, boolean isEnabled, boolean checkDimRelat);

    List<Long> getAllAdminOrgs(Boolean isEnabled);

    /**
     * The Long and String variants answer the same query; they differ only in the type of the ids
     * they return.
     */
    List<Long> getAuthorizedF7RangeLong(long userId, String appId, String entityNumber, String permItemId, String propKey);

    List<String> getAuthorizedF7RangeString(long userId, String appId, String entityNumber, String permItemId, String propKey);

    boolean isIgnoreEntityDataRule(String appId, String entityNumber);

    QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    List<Long> getAuthorizedDataRangeLong(long userId, String appId, String entityNumber, String permItemId);

    AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    /**
     * The org-team calls come in four forms, plain or F7, each with or without the date pair, all
     * returning AuthorizedOrgTeamResult.
     */
    AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber);

    DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber);

    /**
     * Takes no user id; together with getUserDimValue, which pages through users with page and
     * pageSize, it covers the users of a permission item.
     */
    int getUserCount(String appId, String entityNumber, String permItemId);

    Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize);

    /**
     * Looks up by role number and org rather than by user; the tests read the user ids from the
     * "userIds" entry of the response data and expect error code "500" for an unknown role.
     */
    HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId);

    /**
     * propValueMap maps field keys to the values one row would hold; the tests pass an admin org
     * and a skill id.
     */
    boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap);

    Map<String, Object> getUserListByDim(String roleNumber, String appId, String entityNumber, Map<String, List<Object>> dimValList);

    String getOrgTreePermPropCfg(String entityNumber);
}
