/*
 * Handles permission-log messages and writes role-change permission logs. consumerDyPermLog
 * decodes a message's Base64 content into a map, loads the listed hrcs_permlog records, and runs
 * each record's log-type handler class by reflection. It then reports success or failure to the
 * message center through rspConsumerMsg. initPermLog, used separately, builds and saves one log
 * record for a role add, delete, modify or copy, storing before and after snapshots as JSON.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

public class PermLogService implements HRCSBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(PermLogService.class);

    /**
     * Log type ids written to the logtype field by initPermLog, one per role operation.
     */
    public static final long LOG_TYPE_NEW = 1010L;
    public static final long LOG_TYPE_COPY = 1015L;
    public static final long LOG_TYPE_MODIFY = 1025L;
    public static final long LOG_TYPE_DELETE = 1030L;
    /**
     * Shared helpers created once at class load and used by the instance methods.
     */
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
    private static final HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    public HRMServiceResult consumerDyPermLog(DynamicObject msgDy) {
        LOGGER.info("PermLogService-msgInfo:msgDy:{}", msgDy);
        // Starts true and is cleared only by an exception in the try block, so a log list that
        // loads and runs without throwing counts as success.
        boolean successFlag = true;
        try {
            String contentBase64 = msgDy.getString("msgcontent");
            Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);
            // The message map must hold the log ids under "permLogId" as a list of Long; a missing
            // key makes toArray throw, which the catch turns into a failure report.
            List<Long> permLogIds = (List<Long>) msgContent.get("permLogId");
            LOGGER.info("PermLogService-msgInfo:permLogId:{}", permLogIds);
            DynamicObject[] dynamicObjects = PERM_LOG_HELPER.loadDynamicObjectArray(permLogIds.toArray());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The handler class name is read through the record's log type, so each type of
                // log runs its own handler.
                String handlerClass = dynamicObject.getString("logtype.handlerclass");
                // A handler exception comes back as IllegalStateException and ends the loop, so
                // later logs in the same message are not processed; reflection setup errors only
                // log and the loop goes on.
                invoke(handlerClass, "doHandler", dynamicObject);
            }
        } catch (Exception ex) {
            successFlag = false;
            LOGGER.error("PermLogService-consumer-entryJob-fail", ex);
        } finally {
            // The reply is sent in finally so the message center hears back on both success and
            // failure; an error while replying is logged and not rethrown.
            try {
                String successMsg = ResManager.loadKDString("权限日志处理完成", "PermLogService_0", "hrmp-hrcs-business", new Object[0]);
                String failMsg = ResManager.loadKDString("权限日志处理失败", "PermLogService_1", "hrmp-hrcs-business", new Object[0]);
                rspConsumerMsg(msgDy, successFlag, successMsg, failMsg);
            } catch (Exception exc) {
                LOGGER.error("PermLogService-rsp-consumer-entryJob-fail.", exc);
            }
        }
        // The service result is success even when processing failed; the outcome reaches the
        // message center only through the handle status sent above.
        return HRMServiceResult.success();
    }

    /**
     * Loads the class by name, creates it with its no-argument constructor, and calls its public
     * method of the given name that takes one DynamicObject. Lookup and access errors are logged
     * and give null.
     */
    private Object invoke(String clazzName, String methodName, DynamicObject params) {
        try {
            Class<?> clazz = Class.forName(clazzName);
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod(methodName, DynamicObject.class);
            return method.invoke(instance, params);

        } catch (ClassNotFoundException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.ClassNotFoundException:", e);
        } catch (InstantiationException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.InstantiationException:", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.IllegalAccessException:", e);
        } catch (NoSuchMethodException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.NoSuchMethodException:", e);
        } catch (SecurityException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.SecurityException:", e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.IllegalArgumentException:", e);
        } catch (InvocationTargetException e) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.PermLogService.invoke.InvocationTargetException:", e);
            // Only an exception thrown by the handler itself is rethrown, unwrapped from
            // InvocationTargetException, so the consumer marks the message as failed.
            throw new IllegalStateException("PermLogService invoke failed: " + clazzName + "." + methodName, e.getCause());
        }
        return null;
    }

    public static void rspConsumerMsg(DynamicObject msgDy, boolean successFlag, String successMsg, String failMsg) {
        Map<String, Object> consumeMsgMap = new HashMap<>(8);
        consumeMsgMap.put("msgCenterId", msgDy.getLong("msgcenterbo"));
        consumeMsgMap.put("msgSubNo", msgDy.get("msgsubno"));
        consumeMsgMap.put("businessTypeId", msgDy.getLong("msgbusinesstype"));
        // Handle status "1" is sent on success and "3" on failure, with the matching localized
        // message.
        consumeMsgMap.put("handleStatus", successFlag ? "1" : "3");
        consumeMsgMap.put("consumeMsg", successFlag ? successMsg : failMsg);
        MsgCenterServiceHelper.updateConsumeMsgInfo(consumeMsgMap);
    }

    /**
     * 保存新增角色、删除角色、编辑角色、复制角色的权限日志
     *
     * @param opType                  操作类型：add表示新增，del表示删除，modify表示编辑，copy表示复制
     * @param beforeRoleInfoLogModel  操作前对象
     * @param roleInfoLogModel        操作后对象
     * @param roleId                  操作对象的id
     */
    public static void initPermLog(String opType, RoleInfoLogModel beforeRoleInfoLogModel, RoleInfoLogModel roleInfoLogModel, String roleId){
        // Builds exactly one log record per call and saves it through the same batch save used for
        // entity-authorization logs.
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();

        // 初始化权限日志DynamicObject
        DynamicObject permLogDy = logHelper.generateEmptyDynamicObject();
        // The suffix is always "001", so two calls in the same second produce the same number.
        permLogDy.set("number", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")+"001");
        permLogDy.set("operator", RequestContext.get().getCurrUserId());
        permLogDy.set("operationtime", new Date());
        permLogDy.set("role",roleId);
        permLogDy.set("description", "");
        permLogDy.set("clienttype", "web");

        // An opType other than add, del, modify or copy matches no branch and leaves the entity
        // type, button name and log type unset.
        if(HRStringUtils.equals(opType, "add")){
            permLogDy.set("opentitytype", "hrcs_newrole");
            permLogDy.set("opbtnname", ResManager.loadKDString("新增", "PermLogService_3", "hrmp-hrcs-business", new Object[0]));
            permLogDy.set("logtype", LOG_TYPE_NEW);
        }else if(HRStringUtils.equals(opType, "del")){
            permLogDy.set("opentitytype", "hrcs_role");
            permLogDy.set("opbtnname", ResManager.loadKDString("删除", "PermLogService_4", "hrmp-hrcs-business", new Object[0]));
            permLogDy.set("logtype", LOG_TYPE_DELETE);
        }else if(HRStringUtils.equals(opType, "modify")){
            permLogDy.set("opentitytype", "hrcs_modifyrole");
            permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business", new Object[0]));
            permLogDy.set("logtype", LOG_TYPE_MODIFY);
        }else if(HRStringUtils.equals(opType, "copy")){
            // Copy reuses the modify form and label and is told apart only by LOG_TYPE_COPY.
            permLogDy.set("opentitytype", "hrcs_modifyrole");
            permLogDy.set("opbtnname", ResManager.loadKDString("修改", "PermLogService_5", "hrmp-hrcs-business", new Object[0]));
            permLogDy.set("logtype", LOG_TYPE_COPY);
        }
        // Before and after snapshots are stored as JSON built by the platform serializer, unlike
        // the fastjson output used for entity-authorization logs.
        permLogDy.set("beforeopdata", SerializationUtils.toJsonString(beforeRoleInfoLogModel));
        permLogDy.set("afteropdata", SerializationUtils.toJsonString(roleInfoLogModel));

        dynamicObjectCollection.add(permLogDy);
        PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
    }
}
