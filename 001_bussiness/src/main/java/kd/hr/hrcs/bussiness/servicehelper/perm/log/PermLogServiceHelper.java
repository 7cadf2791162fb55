/*
 * Saves batches of permission log records in a new transaction and then announces their ids
 * through a producer action message. savePermLogs returns without doing anything when logging is
 * off or the batch is null or empty. Otherwise it commits the save, collects the record ids and
 * hands them to publishLogMsg. publishLogMsg builds an action map whose params field carries the
 * id list as a Base64-serialized map. Failures in saving or publishing are caught and only logged,
 * so callers never receive them.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

/**
 * 权限日志服务类
 */
public class PermLogServiceHelper implements HRCSBaseConstants {

    private static final Log LOGGER = LogFactory.getLog(PermLogServiceHelper.class);

    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");
    private static final HRBaseServiceHelper SYS_ROLE_HELPER = new HRBaseServiceHelper("perm_role");
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
    private static final HRBaseServiceHelper PERM_DIMENSION_HELPER = new HRBaseServiceHelper("hrcs_dimension");
    private static final HRBaseServiceHelper ROLE_DIMENSION_HELPER = new HRBaseServiceHelper("hrcs_roledimension");
    private static final HRBaseServiceHelper ROLE_DIMENSION_GRP_HELPER = new HRBaseServiceHelper("hrcs_roledimgrp");
    private static final HRBaseServiceHelper ROLE_BU_HELPER = new HRBaseServiceHelper("hrcs_rolebu");
    private static final HRBaseServiceHelper ROLE_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    private static final HRBaseServiceHelper ROLE_FIELD_HELPER = new HRBaseServiceHelper("hrcs_rolefield");
    private static final HRBaseServiceHelper ROLE_ASSIGN_SCOPE_HELPER = new HRBaseServiceHelper("hrcs_roleassignscope");
    private static final HRBaseServiceHelper ROLE_OPEN_SCOPE_HELPER = new HRBaseServiceHelper("hrcs_roleopenscope");
    
    /** 权限日志消息发布编号 */
    private static final String MSG_BIZ_PERM_LOG_CONFIG = "MP20240403003009";
    /**
     * This action id is sent with every permission log message, together with the publication
     * number above.
     */
    private static final Long MSG_ACTION_PERM_LOG = 1L;

    /**
     * 在新事务中保存权限日志，并发布权限日志消息
     * @param dynamicObjects 权限日志
     */
    public static void savePermLogs(DynamicObjectCollection dynamicObjects) {
        // The outer try also covers publishing, so a failed publish after a committed save is only
        // logged.
        try {
            if (!PermCommonUtil.isEnablePermLog() || Objects.isNull(dynamicObjects) || dynamicObjects.size() <= 0) {
                return;
            }
            // The save runs in its own new transaction. A failure marks it for rollback and
            // rethrows, so the outer catch logs the error and no message is published.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    PERM_LOG_HELPER.save(dynamicObjects);
                    h.commit();
                } catch (Exception ex) {
                    // After a save failure the rollback is marked and the error is rethrown, so
                    // it is logged below and no message is published.
                    h.markRollback();
                    throw ex;
                }
            }
            // Ids are collected only after the commit succeeds, so messages are sent only for
            // records that were saved.
            List<Long> permLogIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            publishLogMsg(permLogIds);
        } catch (Exception ex) {
            LOGGER.error("kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper.savePermLogs-fail", ex);
        }
    }


    /**
     * 发布权限日志消息
     * @param permLogIds 权限日志id
     */
    public static void publishLogMsg(List<Long> permLogIds) {
        // Only the number of ids is logged, not the ids themselves.
        LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper.publishLogMsg.permLogId:{}",
                permLogIds.size());
        Map<String, Object> actionInfo = Maps.newHashMap();
        // The message number is the current time in milliseconds as text, so two messages sent in
        // the same millisecond get the same number.
        actionInfo.put("msgNumber", String.valueOf(System.currentTimeMillis()));
        actionInfo.put("msgTitle", ResManager.loadKDString("权限日志消息", "PermLogServiceHelper_0",
            "hrmp-hrcs-business"));
        actionInfo.put("msgDesc", ResManager.loadKDString("权限日志消息", "PermLogServiceHelper_0",
                "hrmp-hrcs-business"));
        actionInfo.put("actionId", MSG_ACTION_PERM_LOG);
        actionInfo.put("msgTag", "msgTag");
        // The sender is the user of the current request context.
        actionInfo.put("senderId", RequestContext.get().getCurrUserId());
        actionInfo.put("sendTime", new Date());
        actionInfo.put("msgPubNo", MSG_BIZ_PERM_LOG_CONFIG);
        actionInfo.put("params", getLogParams(permLogIds));
        HRProducerServiceHelper.publishAction(actionInfo);
    }
    
    public static DynamicObject getPermLog(long pkId) {
        return PERM_LOG_HELPER.queryOne(pkId);
    }
    
    /**
     * The id list is wrapped under the key permLogId and serialized to a Base64 string, which
     * becomes the message's params value.
     */
    private static String getLogParams(List<Long> permLogIds) {
        Map<String, Object> paramsMap = Maps.newHashMap();
        paramsMap.put("permLogId", permLogIds);
        return SerializationUtils.serializeToBase64(paramsMap);
    }
}
