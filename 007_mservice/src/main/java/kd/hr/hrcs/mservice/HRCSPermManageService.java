/*
 * Exposes the permission-management service by forwarding each call, with its arguments unchanged,
 * to UserRoleService and returning that result as-is. The role assignment and deletion methods
 * build a new UserRoleService for each call. The entity-property, permission-field, file-sync and
 * role-copy methods call static methods on UserRoleService instead. The class keeps no fields, so
 * its methods need no particular call order.
 */
package kd.hr.hrcs.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.mservice.api.IHRCSPermManageService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限管理服务
 *
 */
public class HRCSPermManageService implements IHRCSPermManageService {

  @Override
  public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
    // A fresh UserRoleService is created here and in the other instance-style methods, so no
    // instance is shared between calls through this class.
    return new UserRoleService().batchDeleteUserRole(userRoleList);
  }

  @Override
  public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> permList) {
    return new UserRoleService().batchUserAssignRole(permList);
  }

  @Override
  public HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData,
      Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
    // Arguments pass through in the order received, including the map of data-permission
    // parameters keyed by Long and the creator id.
    return new UserRoleService().userAssignRole(userId,roleNumber,validStart, validEnd, isCustomData,bucaPermData,creatorId);
  }

  @Override
  public HrApiResponse deleteUserRole(long userId, String roleNumber) {
    return new UserRoleService().deleteUserRole(userId, roleNumber);
  }

  @Override
  public Map<String, String> getEntityProps(String entityNumber) {
    return UserRoleService.getEntityProps(entityNumber);
  }

  @Override
  public List<String> getPermConfigFields(String entityNum) {
    return UserRoleService.getPermConfigFields(entityNum);
  }

  @Override
  public HrApiResponse syncPermFiles(List<Long> laborrelStatusIds) {
    return UserRoleService.syncPermFiles(laborrelStatusIds);
  }

  @Override
  public Map<String, Object> copyUserRole(long fromUserId, long fromOrgId,
      long toUserId, long toOrgId, Date startDate,
      Date endDate) {
    // The returned map comes straight from UserRoleService, and this method adds no checks of its
    // own on the user, org or date arguments.
    return UserRoleService.copyUserRole(fromUserId, fromOrgId,
        toUserId, toOrgId, startDate, endDate);
  }
}
