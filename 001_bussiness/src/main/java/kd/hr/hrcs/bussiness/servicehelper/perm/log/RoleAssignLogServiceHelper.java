/*
 * Builds one hrcs_permlog entry for a user-role add, delete, modify, copy or initialize operation
 * and appends it to a collection the caller supplies. roleAssignPermLog does nothing when
 * permission logging is off. Otherwise it fills in the number, time and client type, picks the
 * button name and log type from the operation and page source, and lets setOpentitytype set the
 * operating entity and operator. Nothing here saves the entry, and any exception is logged and
 * swallowed, so the caller's collection simply lacks the entry.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 日志 ServiceHelper 对外提供服务
 */
public class RoleAssignLogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignLogServiceHelper.class);

    public static void roleAssignPermLog(String opType, UserRoleAssignParam beforeRoleAssignInfo, UserRoleAssignParam afterRoleAssignInfo, int size, DynamicObjectCollection dynamicObjectCollection){
        try{
            if (!PermCommonUtil.isEnablePermLog()) {
                return;
            }

            HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
            DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
            // The number is the current time to the second followed by size padded to three
            // digits. For example, size 7 adds "007", so two logs made in the same second differ
            // only if their sizes differ.
            String logNumber = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + String.format("%03d", size);
            permLogDy.set("number", logNumber);
            permLogDy.set("operationtime", new Date());
            permLogDy.set("clienttype", "web");

            // 根据opType记录日志
            if(HRStringUtils.equals(opType, "userRoleAdd")){
                // 添加
                String pageSource = afterRoleAssignInfo.getPageSource();
                // 检查来源，添加来源
                if(HRStringUtils.equals("hrcs_userassignrole", pageSource)){
                    // The user-assign page and the role-member page get different log types. A
                    // source other than these two pages or mservice leaves both opbtnname and
                    // logtype unset.
                    permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business"));
                    permLogDy.set("logtype", 2010L);
                }else if(HRStringUtils.equals("hrcs_rolememassign", pageSource)){
                    permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business"));
                    permLogDy.set("logtype", 1050L);
                }else if ("mservice".equals(pageSource)){
                    // 角色人员分配调整接口日志
                    permLogDy.set("logtype", 2090L);
                }
                setOpentitytype(afterRoleAssignInfo, permLogDy);
            }else if(HRStringUtils.equals(opType, "userRoleDelete")){
                // 删除
                String pageSource = beforeRoleAssignInfo.getPageSource();
                // 检查来源，删除来源
                if(HRStringUtils.equals("hrcs_userassignrole", pageSource)){
                    permLogDy.set("opbtnname", ResManager.loadKDString("删除", "PermLogService_4", "hrmp-hrcs-business"));
                    permLogDy.set("logtype", 2030L);
                }else if(HRStringUtils.equals("hrcs_rolememassign", pageSource)){
                    permLogDy.set("opbtnname", ResManager.loadKDString("删除", "PermLogService_4", "hrmp-hrcs-business"));
                    permLogDy.set("logtype", 1060L);
                }else if ("mservice".equals(pageSource)){
                    // 角色人员分配调整接口日志
                    permLogDy.set("logtype", 2095L);
                }
                setOpentitytype(beforeRoleAssignInfo, permLogDy);
            }else if(HRStringUtils.equals(opType, "userRoleModify")){
                // Modify reuses the add button name and log types. Any source other than the two
                // pages, mservice included, sets neither.
                String pageSource = afterRoleAssignInfo.getPageSource();
                // 修改
                if(HRStringUtils.equals("hrcs_userassignrole", pageSource)){
                    permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business"));
                    permLogDy.set("logtype", 2010L);
                }else if(HRStringUtils.equals("hrcs_rolememassign", pageSource)){
                    permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business"));
                    permLogDy.set("logtype", 1050L);
                }
                setOpentitytype(afterRoleAssignInfo, permLogDy);
            }else if(HRStringUtils.equals(opType, "userRoleCopy")){
                // 复制
                permLogDy.set("opbtnname", ResManager.loadKDString("复制", "PermLogService_6", "hrmp-hrcs-business"));
                // Copy and initialize set fixed button names and log types, whatever the page
                // source.
                permLogDy.set("logtype", 2015L);
                setOpentitytype(afterRoleAssignInfo, permLogDy);
            }else if(HRStringUtils.equals(opType, "userRoleInit")){
                // 初始化
                permLogDy.set("opbtnname", ResManager.loadKDString("检测并完成初始化", "PermLogService_7", "hrmp-hrcs-business"));
                permLogDy.set("logtype", 2020L);
                setOpentitytype(afterRoleAssignInfo, permLogDy);
            }

            // Both params are serialized whole, so the log keeps the full before and after states.
            permLogDy.set("beforeopdata", SerializationUtils.toJsonString(beforeRoleAssignInfo));
            permLogDy.set("afteropdata", SerializationUtils.toJsonString(afterRoleAssignInfo));
            // Adding is the last step, so a failure anywhere above leaves the collection
            // unchanged.
            dynamicObjectCollection.add(permLogDy);
        }catch (Exception exception) {
            LOGGER.error("kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper.roleAssignPermLog error", exception);
        }
    }

    private static void setOpentitytype(UserRoleAssignParam roleAssignInfo, DynamicObject permLogDy) {
        // Any source other than mservice is used as an entity number: an empty object of that
        // entity supplies the entity type, and the operator is the current request user. mservice
        // calls have no page entity, so their operator comes from the param's creator id.
        if (!"mservice".equals(roleAssignInfo.getPageSource())) {
            permLogDy.set("opentitytype", (new HRBaseServiceHelper(roleAssignInfo.getPageSource())).generateEmptyDynamicObject().getDataEntityType());
            permLogDy.set("operator", RequestContext.get().getCurrUserId());
        } else {
            permLogDy.set("operator", roleAssignInfo.getCreatorId());
        }
    }
}
