/*
 * Declares calls that assign roles to users, delete them and copy them, one at a time or in
 * batches. It also reads entity properties and permission fields, and syncs permission files for
 * labor relation status ids.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Micro-service interface of HRCSPermManageService, as other apps call it by name.
 */
public interface IHRCSPermManageService {

    /**
     * Each Triple holds a Long, a String and a Long for one user-role entry to delete.
     */
    HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList);

    HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList);

    /**
     * isCustomData goes with bucaPermData, a map keyed by Long of custom data ranges; validStart
     * and validEnd bound the assignment.
     */
    HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId);

    HrApiResponse deleteUserRole(long userId, String roleNumber);

    Map<String, String> getEntityProps(String entityNumber);

    List<String> getPermConfigFields(String entityNum);

    HrApiResponse syncPermFiles(List<Long> laborrelStatusIds);

    /**
     * Copies roles from one user and org pair to another, bounded by startDate and endDate.
     */
    Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate, Date endDate);
}
