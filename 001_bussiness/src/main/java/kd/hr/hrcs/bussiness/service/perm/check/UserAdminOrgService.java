package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.common.model.DimValue;

/**
 * Which users of a role may see an admin org: the role in the platform (perm_role) and in HR
 * (hrcs_role), the users assigned to it (hrcs_userrolerelat), and admin-org containment by the
 * long numbers of the admin org structure (haos_adminorgstructure, structure project 1010).
 */
public class UserAdminOrgService {

    /** The admin org structure project. */
    private static final Long ADMIN_STRUCT_ID = 1010L;

    private UserAdminOrgService() {
    }

    /** The enabled platform role of the number; null when there is none. */
    public static DynamicObject getSysRoleDyna(String roleNumber) {
        DynamicObjectCollection roles = new HRBaseServiceHelper("perm_role").queryOriginalCollection("id,number,enable",
            new QFilter[] {new QFilter("number", "=", roleNumber)});
        for (DynamicObject role : roles) {
            // Roles with enable "0" are skipped. Among several with the number, the first other
            // one in query order is returned.
            if (!HRStringUtils.equals("0", role.getString("enable"))) {
                return role;
            }
        }
        return null;
    }

    /** The HR role of the platform role id; null when there is none. */
    public static DynamicObject getHmpRoleDyna(String roleId) {
        DynamicObjectCollection roles = new HRBaseServiceHelper("hrcs_role").queryOriginalCollection("id,isintersection",
            new QFilter[] {new QFilter("id", "=", roleId)});
        // Only the first matching row is used.
        return roles.isEmpty() ? null : roles.get(0);
    }

    /** The user assignments of the role. */
    public static DynamicObjectCollection getUserRoleRelatDynaColl(String roleId) {
        return new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalCollection("id,user.id,customenable",
            new QFilter[] {new QFilter("role", "=", roleId)});
    }

    /** The current long number of each admin org. */
    public static Map<Long, String> getAdminOrgStructLongNumber(List<Long> orgIds) {
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(orgIds.size());
        reAddLongNumber(result, orgIds);
        return result;
    }

    /** Adds the long numbers of the orgs the map does not hold yet. */
    public static void reAddLongNumber(Map<Long, String> longNumberMap, List<Long> orgIds) {
        List<Long> missing = Lists.newArrayList();
        for (Long orgId : orgIds) {
            // Null ids and ids already in the map are skipped. A repeat call queries only new
            // orgs, and none when all are known.
            if (orgId != null && !longNumberMap.containsKey(orgId)) {
                missing.add(orgId);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        // Only the current version in structure project 1010 counts. An org not found there gets
        // no entry.
        DynamicObjectCollection rows = new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalCollection(
            "orgteam.id,structlongnumber", new QFilter[] {new QFilter("orgteam.id", "in", missing),
                new QFilter("structproject.id", "=", ADMIN_STRUCT_ID), new QFilter("iscurrentversion", "=", "1")});
        for (DynamicObject row : rows) {
            longNumberMap.put(row.getLong("orgteam.id"), row.getString("structlongnumber"));
        }
    }

    /**
     * Whether the granted values cover the org: a value for all orgs, the org itself, or an org
     * above it whose value contains subordinates.
     */
    public static boolean isContainAdminOrg(Map<Long, String> longNumberMap, List<DimValue> dimValues, Long orgId) {
        if (dimValues == null) {
            return false;
        }
        // Without the org's long number, only a value for all orgs or the org's own id can match.
        String orgLongNumber = longNumberMap.get(orgId);
        for (DimValue value : dimValues) {
            if (value.isAll() || HRStringUtils.equals(String.valueOf(orgId), value.getDimVal())) {
                return true;
            }
            // A value containing subordinates needs a granted id and the org's long number.
            if (!value.isContainsSub() || HRStringUtils.isEmpty(value.getDimVal()) || orgLongNumber == null) {
                continue;
            }
            // The granted org's long number must already be in the map, or the value is passed
            // over. A non-numeric dimVal throws NumberFormatException.
            String grantedLongNumber = longNumberMap.get(Long.valueOf(value.getDimVal()));
            // The "!" keeps sibling numbers apart. Granted "01!02" covers "01!02" and "01!02!05"
            // but not "01!023".
            if (HRStringUtils.isNotEmpty(grantedLongNumber) && (orgLongNumber.equals(grantedLongNumber)
                || orgLongNumber.startsWith(grantedLongNumber + "!"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The users of the role (by number) whose data range on the entity covers the admin org: the
     * role's users checked on the admin org team dimension alone. The answer holds "userIds"; a role
     * unknown in the platform or in HR, or without dimensions on the entity, fails with its message.
     */
    public static HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber,
        String roleNumber, Long adminOrgId) {
        // The check uses the admin org team dimension only, with the org id as text.
        Map<String, List<Object>> dimValList = Maps.newHashMapWithExpectedSize(1);
        dimValList.put(DimQFilterHandlerFactory.DIM_ADMIN_ORG_TEAM, Lists.newArrayList(String.valueOf(adminOrgId)));
        Map<String, Object> resultData = UserRoleService.getUserListByDims(appId, entityNumber, roleNumber, dimValList);
        // Any code other than success is passed on with its message as a failure.
        if (!HRStringUtils.equals(EnumResponseCode.SUCCESS.getCode(), (String) resultData.get("code"))) {
            return HrApiResponse.fail((String) resultData.get("code"), (String) resultData.get("msg"));
        }
        HrApiResponse<Map<String, Object>> apiResult = new HrApiResponse<>();
        apiResult.setSuccess(true);
        apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
        apiResult.setData(resultData);
        return apiResult;
    }
}
