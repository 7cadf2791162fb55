/*
 * Builds and saves permission apply bills for roles that are dynamically assigned or revoked while
 * a permission message is consumed. Callers fill an ApplyRecord first: the two add methods append
 * assign records and register their user in the record's user set, while buildCancelRecord only
 * turns a user-role relation into a cancel record that the caller must add. saveApplyRecord then
 * groups every assign and cancel record by user id and builds one hrcs_permapplybill bill per user
 * in the user set, with assign and cancel entry rows. It saves all the bills in one call and
 * returns their ids.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.consume;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.UserRoleRelat;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.AssignRecord;
import kd.hr.hrcs.common.model.perm.dyna.CancelRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;

/**
 * 动授、动撤授权申请单数据操作服务类
 * @Description 动权消息消费者处理申请单的类
 */
@ExcludeFromJacocoGeneratedReport
public class DynaApplyRecordService {

    private static final Log LOGGER = LogFactory.getLog(DynaApplyRecordService.class);

    /**
     * Shared helper bound to the apply bill entity; it creates the empty bills and entry rows and
     * saves them.
     */
    private static final HRBaseServiceHelper ASSIGN_APPLY_RECORD_HELPER = new HRBaseServiceHelper("hrcs_permapplybill");

    /**
     * Copies perm file, role, validity window, user and cancel reason from the relation and stamps
     * the scheme id; no description is set here, and the record is not added to any ApplyRecord or
     * user set.
     */
    public static CancelRecord buildCancelRecord(UserRoleRelat userRoleRelat, DynaScheme schemeInfo) {
        Long schemeId = schemeInfo.getId();
        CancelRecord cancelRecord = new CancelRecord();
        cancelRecord.setPermFile(userRoleRelat.getPermFileId());
        cancelRecord.setRoleId(userRoleRelat.getRoleId());
        cancelRecord.setValidEnd(userRoleRelat.getValidEnd());
        cancelRecord.setValidStart(userRoleRelat.getValidStart());
        cancelRecord.setSchemeId(schemeId);
        cancelRecord.setUserId(userRoleRelat.getUserId());
        cancelRecord.setReason(userRoleRelat.getCancelReason());
        return cancelRecord;
    }

    /**
     * Emits one assign record per relation row to be updated, taking perm file, user and validity
     * dates from the row and role and role entry id from roleInfo; an empty list adds nothing.
     */
    public static void addUpdatedRelatRoleToApplyRecord(ApplyRecord applyRecord, List<DynamicObject> needUpdateRelatDynas,
        Long schemeId, SceneRoleInfo roleInfo, PermFile permFile) {
        if (CollectionUtils.isEmpty(needUpdateRelatDynas)) {
            return;
        }
        for (DynamicObject relatDyna : needUpdateRelatDynas) {
            AssignRecord assignRecord = new AssignRecord();
            assignRecord.setPermFile(relatDyna.getLong("permfile.id"));
            assignRecord.setSchemeId(schemeId);
            assignRecord.setRoleEntryId(roleInfo.getRoleEntryId());
            assignRecord.setValidStart(relatDyna.getDate("validstart"));
            assignRecord.setValidEnd(relatDyna.getDate("validend"));
            // In this file deal way "2" is used for updated relations and "1" for newly added
            // ones.
            assignRecord.setDealWay("2");
            assignRecord.setUserId(relatDyna.getLong("user.id"));
            assignRecord.setRoleId(roleInfo.getRoleId());
            assignRecord.setFileChangeType(permFile.getChangeType());
            applyRecord.getAssignRdList().add(assignRecord);
            applyRecord.getUserSet().add(relatDyna.getLong("user.id"));
        }
    }

    /**
     * Appends one assign record for a new role grant; the user comes from permFile, while perm
     * file id, validity, scheme and role come from assignParam.
     */
    public static void addAddedRelatRoleToApplyRecord(ApplyRecord applyRecord, UserRoleAssignParam assignParam,
        PermFile permFile) {
        AssignRecord assignRecord = new AssignRecord();
        assignRecord.setUserId(permFile.getUserId());
        assignRecord.setPermFile(assignParam.getPermFileId());
        assignRecord.setDealWay("1");
        assignRecord.setValidEnd(assignParam.getValidEnd());
        assignRecord.setValidStart(assignParam.getValidStart());
        assignRecord.setSchemeId(assignParam.getSchemeId());
        assignRecord.setRoleId(assignParam.getRoleId());
        assignRecord.setFileChangeType(permFile.getChangeType());
        applyRecord.getAssignRdList().add(assignRecord);
        applyRecord.getUserSet().add(permFile.getUserId());
    }

    /**
     * Bills are created only for users in the user set, so a user whose records are not registered
     * there gets no bill.
     */
    public static Set<Long> saveApplyRecord(ApplyRecord applyRecord) {
        // 未生成任何授权、撤权记录
        LOGGER.info("DynaPermMsgConsumer saveApplyRecord entry model:{}", applyRecord);
        // With nothing to grant or revoke the method returns an empty set and saves nothing.
        if (CollectionUtils.isEmpty(applyRecord.getAssignRdList()) && CollectionUtils.isEmpty(applyRecord.getCancelRdList())) {
            LOGGER.info("DynaPermMsgConsumer saveApplyRecord AssignRdList and CancelRdList is null. Exit");
            return Sets.newHashSet();
        }
        // Groups records by user so each bill can pull its own rows; two assign records for user 7
        // end up as one list of two under key 7.
        Map<Long, List<AssignRecord>> assignRdMap = Maps.newHashMapWithExpectedSize(16);
        for (AssignRecord assignRecord : applyRecord.getAssignRdList()) {
            assignRdMap.computeIfAbsent(assignRecord.getUserId(),key -> new ArrayList<>(16)).add(assignRecord);
        }
        Map<Long, List<CancelRecord>> cancelRdMap = Maps.newHashMapWithExpectedSize(16);
        for (CancelRecord cancelRecord : applyRecord.getCancelRdList()) {
            cancelRdMap.computeIfAbsent(cancelRecord.getUserId(), key -> new ArrayList<>(16)).add(cancelRecord);
        }
        DynamicObjectCollection addColl = new DynamicObjectCollection();
        // 授权、回收类型
        String authAction = null;
        long lastBillNo = 0L;
        // Each pass builds one bill, and every bill goes into addColl, which is saved after the
        // loop.
        for (Long userId : applyRecord.getUserSet()) {
            DynamicObject record = ASSIGN_APPLY_RECORD_HELPER.generateEmptyDynamicObject();
            addColl.add(record);
            // billno is the current time in milliseconds, raised past the previous bill's number
            // so bills built within the same millisecond in this loop get distinct bill numbers.
            lastBillNo = Math.max(System.currentTimeMillis(), lastBillNo + 1);
            record.set("billno", String.valueOf(lastBillNo));
            record.set("message", applyRecord.getMessageId());
            record.set("msgpublisher", applyRecord.getMsgPublisher());
            record.set("user", userId);
            record.set("scene", applyRecord.getSceneId());
            record.set("auditstatus", "C");
            record.set("billstatus", "C");
            PermInitServiceHelper.setOperatorAndDate(record);
            // Both entry collections are set on the bill before any rows are added to them, so the
            // rows below are added to the collections already set on the bill.
            DynamicObjectCollection assignEntryColl = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryCollection(record, "assignentry");
            DynamicObjectCollection cancelEntryColl = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryCollection(record, "cancelentry");
            record.set("assignentry",assignEntryColl);
            record.set("cancelentry",cancelEntryColl);
            List<AssignRecord> assignRecords = assignRdMap.get(userId);
            // authAction records which kinds of rows the bill has: "1" for assign only, "2" for
            // cancel only, "3" for both. For a user with two assign rows and one cancel row it
            // goes "1", then "2", then "3".
            if(!CollectionUtils.isEmpty(assignRecords)){
                authAction = "1";
                for (AssignRecord assignRecord : assignRecords) {
                    DynamicObject entryDyna = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryDynamicObject("assignentry");
                    entryDyna.set("assign_permfile", assignRecord.getPermFile());
                    entryDyna.set("assign_role", assignRecord.getRoleId());
                    entryDyna.set("assign_scheme", assignRecord.getSchemeId());
                    entryDyna.set("assign_validstart", assignRecord.getValidStart());
                    entryDyna.set("assign_validend", assignRecord.getValidEnd());
                    entryDyna.set("assign_dealway", assignRecord.getDealWay());
                    entryDyna.set("assign_filechangetype", assignRecord.getFileChangeType());
                    assignEntryColl.add(entryDyna);
                }
            }
            // The cancel description comes from the CancelRecord, but buildCancelRecord does not
            // fill it.
            List<CancelRecord> cancelRecords = cancelRdMap.get(userId);
            if(!CollectionUtils.isEmpty(cancelRecords)){
                authAction = "2";
                for (CancelRecord cancelRecord : cancelRecords) {
                    DynamicObject entryDyna = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryDynamicObject("cancelentry");
                    entryDyna.set("cancel_permfile", cancelRecord.getPermFile());
                    entryDyna.set("cancel_role", cancelRecord.getRoleId());
                    entryDyna.set("cancel_scheme", cancelRecord.getSchemeId());
                    entryDyna.set("cancel_desc", cancelRecord.getDesc());
                    entryDyna.set("cancel_reason", cancelRecord.getReason());
                    cancelEntryColl.add(entryDyna);
                }
            }
            // Runs after both blocks, so a bill holding both kinds of rows ends with "3" rather
            // than the "2" set by the cancel block.
            if(!CollectionUtils.isEmpty(cancelRecords) && !CollectionUtils.isEmpty(assignRecords)){
                authAction = "3";
            }
            record.set("authaction",authAction);
        }
        // One save call writes every bill; a null or empty result yields an empty id set.
        Object[] applyDy = ASSIGN_APPLY_RECORD_HELPER.save(addColl);
        if (applyDy == null || applyDy.length == 0) {
            return Sets.newHashSet();
        }
        Set<Long> applyIdSet = Sets.newHashSetWithExpectedSize(applyDy.length);
        // Each returned object is cast to DynamicObject and its "id" is collected, so the set
        // holds one id per saved bill.
        for (Object obj : applyDy) {
            DynamicObject dy = (DynamicObject) obj;
            applyIdSet.add(dy.getLong("id"));
        }
        return applyIdSet;
    }
}
