/*
 * Turns a change event for a person into dynamic role grants and revocations, and records each
 * outcome as an apply bill. consumerDyPerm decodes the message and resolves the change data and
 * the publisher and message ids. dyPermEvent then finds the enabled scene, loads the bill and the
 * schemes tied to that scene, and runs each scheme's rule for the resolved person. assignScheme
 * and cancelScheme act on the matched schemes: they create or enable perm files, assign roles or
 * extend their validity, and revoke relations. matchScheme follows the same match, assign and
 * cancel path without a message, for given member ids and scheme ids. Across these calls the
 * SchemeInfo objects gather assign and cancel members, and one DynPermModel's ApplyRecord gathers
 * records and user ids, so assignApplyRecord must run after both assignScheme and cancelScheme.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchBO;
import kd.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.dyna.PermDiyDataService;
import kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler.PermRuleMatchService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermFileSyncServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.DepInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.SchemeInfo;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.AssignRecord;
import kd.hr.hrcs.common.model.perm.dyna.CancelRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynPermModel;
import kd.hr.hrcs.common.model.perm.dyna.DynUserDimModel;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;
import kd.hr.hrcs.common.model.perm.dyna.UserRoleRelat2;

/**
 * 事件权限
 */
@ExcludeFromJacocoGeneratedReport
public class EventPermService {

    private static final Log LOGGER = LogFactory.getLog(EventPermService.class);
    /**
     * Helper for the user perm file entity; genePermFieldId queries existing files through it, and
     * getNewUserDy and getNewUserDc build new ones from it.
     */
    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");
    /**
     * Helper for the apply bill entity; assignApplyRecord builds one bill and its assign and
     * cancel entry rows through it, then saves them all.
     */
    private static final HRBaseServiceHelper ASSIGN_APPLY_RECORD_HELPER = new HRBaseServiceHelper("hrcs_permapplybill");
    /**
     * Helper for the dynamic scene entity; getCancelRd loads the cancel scene by id only to read
     * its name for the cancel reason.
     */
    private static final HRBaseServiceHelper DYN_SCENE_HELPER = new HRBaseServiceHelper("hrcs_dynascene");
    /**
     * Shared service that returns the custom data rows of a person and employee for a given data
     * source; every match path calls it before rule matching.
     */
    private static final PermDiyDataService PERM_DIY_DATA_SERVICE = new PermDiyDataService();
    /**
     * Helper for system roles; getDisRole uses it to drop disabled roles from a scheme's role
     * list.
     */
    private static final HRBaseServiceHelper SYS_ROLE_HELPER = new HRBaseServiceHelper("perm_role");

    /**
     * Shared role service used by assignScheme, getCusRoleDRange and the perm file helpers;
     * dyPermEvent, cancelScheme and matchScheme create their own DynaRoleService instances
     * instead.
     */
    private static final DynaRoleService DYNA_ROLE_SERVICE = new DynaRoleService();

    /**
     * Entry point for one subscribed message. It returns fail only when processing throws. An
     * empty change set and a normal finish both return success. The finally block replies to the
     * message center in every case, including the early return, using successFlag as it stands at
     * that moment.
     */
    public HRMServiceResult consumerDyPerm(DynamicObject tplDy) {
        String contentBase64 = tplDy.getString("msgcontent");// 报文
        // The message content is a Base64-serialized map; only its recordId entry is used, to
        // fetch the change data of the record.
        Map<String, Object> msgContent = SerializationUtils.deSerializeFromBase64(contentBase64);
        LOGGER.info("EventPermService-msgInfo:msgNumber:{},msgName:{},recordId:{}",tplDy.get("number"),  null == tplDy.get("name") ? "":tplDy.get("name").toString(), msgContent.get("recordId"));
        boolean successFlag = true;
        try {
            Map<String, Object> personDataMap = PermFileSyncServiceHelper.getChgInfoByRecordId(msgContent.get("recordId"));
            // No change data means there is nothing to grant or revoke. The result is success, and
            // the finally block still sends a success reply.
            if (CollectionUtils.isEmpty(personDataMap)) {
                LOGGER.info("EventPermService-consumer-entryJob:req-fourData-finished-recordId={}", msgContent.get("recordId"));
                return HRMServiceResult.success();
            }
            Object billId = personDataMap.get("billId");
            String billNumber = (String) personDataMap.get("billSource");
            String billNo = (String) personDataMap.get("billNo");
            String msgSubNo = tplDy.getString("msgsubno");
            LOGGER.info("EventPermService-billInfo,billId:{},billNumber:{},billNo:{},msgSubNo:{}", billId, billNumber, billNo, msgSubNo);
            // The publisher id is reached through the subscriber's msgpublisher reference, and the
            // message center id comes from the message number; dyPermEvent uses both to pick the
            // scene and to stamp the apply bills.
            Long publisherId = getPublishId(msgSubNo);
            Long msgCenterId = getMsgCenterId(tplDy.getString("number"));
            // Reduces the change data to a type-key to id map, which PersonService.getMemberInfo
            // uses to resolve the person of each scheme.
            Map<String, Long> personData = getDataMap(personDataMap);
            dyPermEvent(billId, billNumber, publisherId, msgCenterId, personData);
        } catch (Exception ex) {
            // The flag is cleared before the return so that the finally block reports failure to
            // the message center.
            successFlag = false;
            LOGGER.error("EventPermService-consumer-entryJob-fail", ex);
            return HRMServiceResult.fail(ResManager.loadKDString("动态权限处理失败", "EventPermService_1",
                    "hrmp-hrcs-business", new Object[0]));
        } finally {
            // The reply has its own try block, so a failure while replying is only logged and does
            // not replace the result returned from the try or the catch.
            try {
                String successMsg = ResManager.loadKDString("动态权限处理完成", "EventPermService_0",
                        "hrmp-hrcs-business", new Object[0]);
                String failMsg = ResManager.loadKDString("动态权限处理失败", "EventPermService_1",
                        "hrmp-hrcs-business", new Object[0]);
                PermFileSyncServiceHelper.rspConsumerMsg(tplDy, successFlag, successMsg, failMsg);
            } catch (Exception exc) {
                LOGGER.error("EventPermService-rsp-consumer-entryJob-fail.", exc);
            }
        }
        return HRMServiceResult.success();
    }



    /**
     * Builds the id map from the change data sections hrpi_depemp, hrpi_employee and hrpi_person.
     * A missing section leaves its keys out of the map. For example, a person section with boid
     * 100 yields TYPE_PERSON 100, plus TYPE_BOS_USER set to whatever user id getSysUserId returns
     * for 100.
     */
    private static Map<String, Long> getDataMap(Map<String, Object> dataMap) {
        Map<String, Long> data = Maps.newHashMapWithExpectedSize(dataMap.size());
        // debug HRPI_DepEmp
        Map<String, Object> depemp = (Map) dataMap.get("hrpi_depemp");
        if (Objects.nonNull(depemp)) {
            Long depEmpId = (Long) depemp.get("boid");
            String chgMode = (String) depemp.get("chgmode");
            // For any other change mode, including a missing one, the boid is kept as the dep-emp
            // id.
            if (HRStringUtils.equals(chgMode, "2")) {
                // 当前任职是调动，业务人员取调动后的相关信息，业务对象id
                depEmpId = (Long) depemp.get("vid");
            }
            data.put("TYPE_DEPEMP", depEmpId);
            LOGGER.info("EventPermService-getDataMap,depemp:{}", depemp);
        }
        // debug HRPI_EMPLOYEE
        Map<String, Object> employee = (Map) dataMap.get("hrpi_employee");
        if (Objects.nonNull(employee)) {
            Long employeeId = (Long) employee.get("boid");
            data.put("TYPE_EMPLOYEE", employeeId);
            LOGGER.info("EventPermService-getDataMap,employee:{}", employee);
        }
        // debug HRPI_PERSON
        Map<String, Object> person = (Map) dataMap.get("hrpi_person");
        if (Objects.nonNull(person)) {
            Long personId = (Long) person.get("boid");
            data.put("TYPE_PERSON", personId);

            // The system user is looked up from the person id, so TYPE_BOS_USER is only filled
            // when the person section is present.
            Long sysUserId = (Long) PermFileSyncServiceHelper.getSysUserId(personId);
            data.put("TYPE_BOS_USER", sysUserId);
            LOGGER.info("EventPermService-getDataMap,person:{}", person);
        }
        LOGGER.info("EventPermService-getDataMap,data:{}", data);
        return data;
    }

    /**
     * Reads the message center record whose number equals the message template number and returns
     * its id.
     */
    private static Long getMsgCenterId(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject dy = helper.queryOriginalOne("id", new QFilter[]{new QFilter("number", "=", number)});
        return dy.getLong("id");
    }

    /**
     * Finds the subscriber by its number and returns the id of the publisher it references.
     */
    private static Long getPublishId(String msgSubNo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        DynamicObject dy = helper.queryOriginalOne("msgpublisher.id", new QFilter("number", "=", msgSubNo));
        return dy.getLong("msgpublisher.id");
    }

    /**
     * Runs one event end to end. It finds the scene, the bill, the schemes and the data source,
     * matches each scheme for the resolved person, and then assigns, cancels and writes bills.
     * Each lookup that finds nothing ends the method before any role is changed. Assign runs
     * before cancel, and both write into the same model that assignApplyRecord reads last.
     */
    private void dyPermEvent(Object billId, String billNumber, Long publisherId, Long msgCenterId,
                             Map<String, Long> personData) {
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
        // Only an enabled scene of this publisher counts. When none exists the event ends quietly,
        // with no roles changed and no bill written.
        DynamicObject sceneDyn = sceneHelper.queryOne(new QFilter[]{new QFilter("msgpublisher", "=", publisherId),
                new QFilter("enable", "=", "1")});
        if (Objects.isNull(sceneDyn)) {
            LOGGER.info("EventPermService-dealWithDyPermEvent,sceneDyn is null , code return");
            return;
        }
        // The bill number from the change data doubles as the entity name, and the bill id is
        // loaded from that entity.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper(billNumber);
        DynamicObject billDyn = billHelper.queryOne(billId);

        // 获取该事件变动数据，根据条件过滤后可配置动态方案id
        List<SchemeInfo> dynaSchemeList = getDynaScheme(sceneDyn, msgCenterId, publisherId);
        // With no scheme bound to the scene, the method returns before the data source lookup, so
        // an unconfigured source is only logged when a scheme exists.
        if (dynaSchemeList.size() == 0) {
            LOGGER.info("EventPermService no scene match scheme , code return");
            return;
        }
        LOGGER.info("EventPermService getDynaSchemes by scene ={}", dynaSchemeList);

        // 组装字段业务数据
        DynamicObject assignDataSource = getAssignDataSource(billNumber);
        if (assignDataSource == null) {
            LOGGER.error("EventPermService assignDataSource is null ,return ,billNumber:{}", billNumber);
            return;
        }
        // 撤销匹配支持取自定义字段
        DynamicObject cancelDataSource = getAssignDataSource("hrcs_dynadsinittag");
        // 获取符合条件的动态方案，生成赋权、撤权人员信息
        Set<SchemeInfo> matchAssignIdSet = Sets.newHashSetWithExpectedSize(dynaSchemeList.size());
        Set<SchemeInfo> matchCancelIdSet = Sets.newHashSetWithExpectedSize(dynaSchemeList.size());

        String dataSourceName = assignDataSource.getString("entitytype.name");

        LOGGER.info("EventPermService getMemberInfo sceneName={},dataSourceName:{} ", sceneDyn.getString("name"), dataSourceName);
        // The bill is serialized once into a one-element list of field maps, and that list is
        // reused as the bill side of getBizData for every scheme.
        List<Map<String, Object>> billDataMap = DynamicObjectUtil.serializeToListMap(new DynamicObject[]{billDyn});
        PersonInfo personInfo = null;

        // Each scheme runs inside its own try block, so an error in one scheme is logged and the
        // remaining schemes are still matched.
        for (SchemeInfo schemeInfo : dynaSchemeList) {
            try {
                // 根据赋权、撤权方案参数匹配条件构造赋撤权人员
                LOGGER.info("EventPermService start to match SchemeInfo params :{}", schemeInfo.toString());
                // The action "1" assigns only, "2" cancels only and "3" does both. Any other value
                // matches nothing and the scheme is skipped.
                if (HRStringUtils.equals(schemeInfo.getAuthAction(), "1")) { // 赋权Action
                    // Assign scene info exists only when getSchemeLst found an assign entry whose
                    // scene number equals this scene, and it also needs a non-empty person
                    // property to resolve the member.
                    if (schemeInfo.getAssignSceneInfo() != null && !HRStringUtils.isEmpty(schemeInfo.getAssignSceneInfo().getPersonProp())) {
                        //assign  dataSource
                        personInfo = PersonService.getMemberInfo(assignDataSource, schemeInfo.getAssignSceneInfo().getPersonProp(), billDyn, personData);
                        if (personInfo.isEmpty()) {
                            LOGGER.info("EventPermService assignSchemeParam personInfo is null ,continue,original:{},type:{},schemeInfo:{}", personInfo.getOriginal(), personInfo.getType(), schemeInfo.getName());
                            continue;
                        }
                        // Custom rows for the person and employee are fetched, then crossed with
                        // the bill row, so the rule sees bill fields and custom fields together.
                        List<Map<String, Object>> diyData = PERM_DIY_DATA_SERVICE.getDiyData(assignDataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                        List<Map<String, Object>> bizData = getBizData(billDataMap, diyData);
                        assignSchemeParam(assignDataSource, matchAssignIdSet, schemeInfo, bizData, personInfo);
                    } else {
                        LOGGER.info("EventPermService SchemeInfo assignSceneInfo is null ,continue,schemeInfo:{}", schemeInfo.getName());
                    }
                } else if (HRStringUtils.equals(schemeInfo.getAuthAction(), "2")) { // 撤权Action
                    if (schemeInfo.getCancelSceneInfo() != null && !HRStringUtils.isEmpty(schemeInfo.getCancelSceneInfo().getPersonProp())) {
                        // The person is resolved against the bill's data source, while the rule
                        // data below comes from the cancel data source.
                        personInfo = PersonService.getMemberInfo(assignDataSource, schemeInfo.getCancelSceneInfo().getPersonProp(), billDyn, personData);
                        if (personInfo.isEmpty()) {
                            LOGGER.info("EventPermService SchemeInfo personInfo is null ,continue,original:{},type:{},schemeInfo:{}", personInfo.getOriginal(), personInfo.getType(), schemeInfo.getName());
                            continue;
                        }
                        List<Map<String, Object>> diyData = PERM_DIY_DATA_SERVICE.getDiyData(cancelDataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                        cancelSchemeParam(cancelDataSource, matchCancelIdSet, schemeInfo, diyData, personInfo);
                    } else {
                        LOGGER.error("EventPermService SchemeInfo cancelSceneInfo is null ,continue,schemeInfo:{}", schemeInfo.getName());
                    }
                } else if (HRStringUtils.equals(schemeInfo.getAuthAction(), "3")) { // 先赋后撤Action

                    // For action 3 the assign half and the cancel half are independent. An empty
                    // person in one half is only logged, and the other half still runs; diyData is
                    // overwritten between them.
                    List<Map<String, Object>> diyData = null;
                    if (schemeInfo.getAssignSceneInfo() != null && HRStringUtils.isNotEmpty(schemeInfo.getAssignSceneInfo().getPersonProp())) {
                        personInfo = PersonService.getMemberInfo(assignDataSource, schemeInfo.getAssignSceneInfo().getPersonProp(), billDyn, personData);
                        if (personInfo.isEmpty()) {
                            LOGGER.error("EventPermService assignSchemeParam  personInfo is null ,continue,original:{},type:{},schemeInfo:{}", personInfo.getOriginal(), personInfo.getType(), schemeInfo.getName());
                        } else {
                            diyData = PERM_DIY_DATA_SERVICE.getDiyData(assignDataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                            List<Map<String, Object>> bizData = getBizData(billDataMap, diyData);
                            assignSchemeParam(assignDataSource, matchAssignIdSet, schemeInfo, bizData, personInfo);
                        }
                    }
                    // The cancel half runs whatever the assign half decided, so one scheme can end
                    // up in both matched sets for the same event.
                    if (schemeInfo.getCancelSceneInfo() != null && HRStringUtils.isNotEmpty(schemeInfo.getCancelSceneInfo().getPersonProp())) {
                        personInfo = PersonService.getMemberInfo(assignDataSource, schemeInfo.getCancelSceneInfo().getPersonProp(), billDyn, personData);
                        if (personInfo.isEmpty()) {
                            LOGGER.info("EventPermService cancelSchemeParam personInfo is null ,continue,original:{},type:{},schemeInfo:{}", personInfo.getOriginal(), personInfo.getType(), schemeInfo.getName());
                        } else {
                            diyData = PERM_DIY_DATA_SERVICE.getDiyData(cancelDataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                            cancelSchemeParam(cancelDataSource, matchCancelIdSet, schemeInfo, diyData, personInfo);
                        }
                    }
                }
            } catch (Exception exc) {
                LOGGER.error("EventPermService match error", exc);
            }
        }
        // 为赋权动态方案根据自定义值范围匹配是否继承历史
        new DynaRoleService().assignSchemeRoleDataRange(matchAssignIdSet);
        // 赋权，撤权动态方案
        Long schemeId = sceneDyn.getLong("id");
        DynPermModel model = new DynPermModel();
        model.setSceneId(schemeId);
        ApplyRecord applyRecord = new ApplyRecord();
        applyRecord.setSceneId(schemeId);
        applyRecord.setMessageId(msgCenterId);
        applyRecord.setMsgPublisher(publisherId);
        model.setApplyRd(applyRecord);

        // Assign runs before cancel. Both append records and user ids to the same ApplyRecord
        // inside model.
        assignScheme(matchAssignIdSet, model);

        cancelScheme(matchCancelIdSet, model);


        // 写申请单
        assignApplyRecord(model);

    }

    /**
     * Writes one apply bill for each user id in the record's user set. Assign and cancel records
     * are grouped by user id first, so each bill gets only its own user's entries. It returns the
     * ids of the saved bills. The set is empty when there are no records at all or when the save
     * returns nothing.
     */
    private static Set<Long> assignApplyRecord(DynPermModel model) {
        LOGGER.info("EventPermService assignApplyRecord entry model:{}", model);
        ApplyRecord applyRecord = model.getApplyRd();
        // The method exits when both record lists are empty, even if the user set holds ids.
        if (CollectionUtils.isEmpty(applyRecord.getAssignRdList()) && CollectionUtils.isEmpty(
                applyRecord.getCancelRdList())) {
            LOGGER.info("EventPermService assignApplyRecord AssignRdList and CancelRdList is null. Exit");
            return Sets.newHashSet();
        }
        // group by userId
        Map<Long, List<AssignRecord>> assignRdMap = Maps.newHashMapWithExpectedSize(16);
        // Grouping by user id lets the loop below pick each bill's entries with one map lookup
        // instead of scanning both lists.
        for (AssignRecord assignRecord : applyRecord.getAssignRdList()) {
            assignRdMap.computeIfAbsent(assignRecord.getUserId(), key -> new ArrayList<>(16)).add(assignRecord);
        }
        Map<Long, List<CancelRecord>> cancelRdMap = Maps.newHashMapWithExpectedSize(16);
        for (CancelRecord cancelRecord : applyRecord.getCancelRdList()) {
            cancelRdMap.computeIfAbsent(cancelRecord.getUserId(), key -> new ArrayList<>(16)).add(cancelRecord);
        }
        DynamicObjectCollection addColl = new DynamicObjectCollection();
        String authAction = null;
        long lastBillNo = 0L;

        // One bill is written per user in the user set; billno is the current millisecond time,
        // raised past the previous bill's number so bills created in the same millisecond differ.
        for (Long userId : applyRecord.getUserSet()) {
            DynamicObject record = ASSIGN_APPLY_RECORD_HELPER.generateEmptyDynamicObject();
            addColl.add(record);
            // For example, if the clock reads 1000 for three users in a row, their bill numbers
            // become 1000, 1001 and 1002.
            lastBillNo = Math.max(System.currentTimeMillis(), lastBillNo + 1);
            record.set("billno", String.valueOf(lastBillNo));
            record.set("message", applyRecord.getMessageId());
            record.set("msgpublisher", applyRecord.getMsgPublisher());
            record.set("user", userId);
            record.set("scene", applyRecord.getSceneId());
            record.set("auditstatus", "C");
            record.set("billstatus", "C");
            PermInitServiceHelper.setOperatorAndDate(record);
            // The entry collections are generated against this record and set back on it, so the
            // entry rows added below belong to this bill.
            DynamicObjectCollection assignEntryColl = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryCollection(record,
                    "assignentry");
            DynamicObjectCollection cancelEntryColl = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryCollection(record,
                    "cancelentry");

            record.set("assignentry", assignEntryColl);
            record.set("cancelentry", cancelEntryColl);

            List<AssignRecord> assignRecords = assignRdMap.get(userId);
            if (!CollectionUtils.isEmpty(assignRecords)) {
                // A user with only assign entries gets authaction "1".
                authAction = "1";
                // assignRecords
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
            List<CancelRecord> cancelRecords = cancelRdMap.get(userId);
            if (!CollectionUtils.isEmpty(cancelRecords)) {
                // Cancel entries set "2" after the assign block, and the check below turns a user
                // with both kinds into "3".
                authAction = "2";
                // cancelRecords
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
            // For example, two assign records and one cancel record for the same user give "3";
            // one cancel record alone gives "2".
            if (!CollectionUtils.isEmpty(cancelRecords) && !CollectionUtils.isEmpty(assignRecords)) {
                authAction = "3";
            }
            record.set("authaction", authAction);
        }

        // All bills are saved in one call, and their ids are read back from the saved objects.
        Object[] applyDy = ASSIGN_APPLY_RECORD_HELPER.save(addColl);
        if (applyDy != null && applyDy.length != 0) {
            Set<Long> applyIdSet = Sets.newHashSetWithExpectedSize(applyDy.length);
            for (Object obj : applyDy) {
                DynamicObject dy = (DynamicObject) obj;
                applyIdSet.add(dy.getLong("id"));
            }
            return applyIdSet;
        } else {
            return Sets.newHashSet();
        }

    }

    /**
     * Builds the rule input rows. With no custom rows, the bill rows are returned as they are.
     * Otherwise each bill row is merged with each custom row through a Cartesian product, and
     * custom values overwrite bill values on equal keys because they are put second. For example,
     * 1 bill row and 3 custom rows give 3 merged rows, and an empty bill list gives none.
     */
    private static List<Map<String, Object>> getBizData(List<Map<String, Object>> billData,
                                                        List<Map<String, Object>> diyData) {
        if (org.apache.commons.collections.CollectionUtils.isEmpty(diyData)) {
            return billData;
        }
        List<List<Map<String, Object>>> allData = Lists.newArrayListWithExpectedSize(2);
        allData.add(billData);
        allData.add(diyData);
        List<Map<String, Object>> personDataList = Lists.newArrayListWithExpectedSize(2);

        List<List<Map<String, Object>>> cartesianList = Lists.cartesianProduct(allData);
        for (List<Map<String, Object>> cartesian : cartesianList) {
            if (!CollectionUtils.isEmpty(cartesian)) {
                Map<String, Object> rowDataMap = Maps.newHashMapWithExpectedSize(cartesian.size());
                for (Map<String, Object> map : cartesian) {
                    rowDataMap.putAll(map);
                }
                personDataList.add(rowDataMap);
            }
        }
        return personDataList;
    }

    /**
     * Decides whether one person leaves a scheme's roles. If the person fails the rule, they are
     * cancelled and the rule's message is kept as the reason. If they pass and the scheme is
     * cancel-only, they are cancelled only when the scheme has no condition JSON or no conditions
     * in it. For action 3, a person who passes is never cancelled.
     */
    private static void cancelSchemeParam(DynamicObject cancelDataSource, Set<SchemeInfo> matchCancelIdSet, SchemeInfo schemeInfo, List<Map<String, Object>> diyData, PersonInfo personInfo) {
        LOGGER.info("EventPermService cancel Scheme={} start to match", schemeInfo.getName());
        Map<Long, Map<Long, RuleMatchResponseBO>> schemeMatchMap = matchRule(cancelDataSource, schemeInfo, personInfo, diyData);
        Map<Long, RuleMatchResponseBO> ruleMatchResponseBOMap = schemeMatchMap.get(schemeInfo.getId());
        // The response is looked up by the person's original id, because initBusinessData keys the
        // rule data by that id.
        RuleMatchResponseBO ruleMatchResponseBO = ruleMatchResponseBOMap.get(personInfo.getOriginal());
        if (!ruleMatchResponseBO.isMatch()) {
            matchCancelIdSet.add(schemeInfo);
            // The message is stored on the person so that getCancelRd can use it as the cancel
            // reason for that user's relations.
            personInfo.setMatchRuleMsg(ruleMatchResponseBO.getMsg());
            schemeInfo.getCancelMember().add(personInfo);
        // 匹配规则为空才满足收到消息删除
        } else if ("2".equals(schemeInfo.getAuthAction())) {
            if (HRStringUtils.isEmpty(schemeInfo.getJson())) {
                matchCancelIdSet.add(schemeInfo);
                schemeInfo.getCancelMember().add(personInfo);
            } else {
                PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(schemeInfo.getJson(), PermRuleConditionInfo.class);
                List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
                // 条件为空
                if (CollectionUtils.isEmpty(conditionList)) {
                    matchCancelIdSet.add(schemeInfo);
                    schemeInfo.getCancelMember().add(personInfo);
                }
            }
        } else {
            LOGGER.info("EventPermService cancel Scheme={}  match, no cancel", schemeInfo.getName());
        }
        LOGGER.info("EventPermService cancel Scheme={} end to match", schemeInfo.getName());
    }

    /**
     * Adds the scheme and the person to the assign results only when the rule matches. The
     * response maps are keyed by scheme id and then by the person's original id, as in the cancel
     * path.
     */
    private static void assignSchemeParam(DynamicObject assignDataSource, Set<SchemeInfo> matchAssignIdSet, SchemeInfo schemeInfo , List<Map<String, Object>> bizData, PersonInfo personInfo) {
        LOGGER.info("EventPermService assign Scheme={} start to match", schemeInfo.getName());
        Map<Long, Map<Long, RuleMatchResponseBO>> schemeMatchMap = matchRule(assignDataSource, schemeInfo, personInfo, bizData);
        Map<Long, RuleMatchResponseBO> ruleMatchResponseBOMap = schemeMatchMap.get(schemeInfo.getId());
        RuleMatchResponseBO ruleMatchResponseBO = ruleMatchResponseBOMap.get(personInfo.getOriginal());
        if (ruleMatchResponseBO.isMatch()) {
            LOGGER.info("EventPermService assign Scheme={} match", schemeInfo.getName());
            matchAssignIdSet.add(schemeInfo);
            schemeInfo.getAssignMember().add(personInfo);
        } else {
            LOGGER.info("EventPermService assign Scheme={} no match", schemeInfo.getName());
        }
        LOGGER.info("EventPermService assign Scheme={} end to match", schemeInfo.getName());
    }

    /**
     * For each matched cancel scheme, it finds the user-role relations of the cancel members,
     * keeps only those of the scheme's roles and records a cancel entry for each. It then adds the
     * members to the bill user set and cancels the relations. Schemes without roles are skipped.
     * Records are added before cancelUserRole runs.
     */
    public static void cancelScheme(Set<SchemeInfo> matchCancelIdSet, DynPermModel model) {
        if (matchCancelIdSet.size() == 0) {
            LOGGER.info("EventPermService-cancelScheme,matchScSet=0,code return");
            return;
        }
        DynaRoleService dynaRoleService = new DynaRoleService();
        for (SchemeInfo schemeInfo : matchCancelIdSet) {
            LOGGER.info("EventPermService-cancelScheme,get roles:{}", schemeInfo.getRoleList());
            if (CollectionUtils.isEmpty(schemeInfo.getRoleList())) {
                LOGGER.error("EventPermService-cancelScheme,schemeInfo:{} get roles is null",
                        schemeInfo.getName());
                continue;
            }
            // Role ids are compared as strings, matching the type of the relation's role id.
            Set<String> roleSet = schemeInfo.getRoleList().stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet());
            // 找出需要删除的用户权限关系
            Set<UserRoleRelat2> userRoleRelats = dynaRoleService.getPermFileForDel(schemeInfo.getCancelMember(),schemeInfo.isContainManualAssign());
            LOGGER.info("EventPermService-cancelScheme,schemeId:{},schemeName:{},isContainManualAssign:{}, to be selected relatIdList:{}",
                    schemeInfo.getId(), schemeInfo.getName(),schemeInfo.isContainManualAssign(), userRoleRelats);
            // Relations for roles outside this scheme are dropped, so the cancel never touches
            // roles granted by other schemes or sources.
            userRoleRelats.removeIf(it -> !roleSet.contains(it.getRoleId()));
            LOGGER.info("EventPermService-cancelScheme,schemeId:{},schemeName:{}, selected relatIdList:{}",
                    schemeInfo.getId(), schemeInfo.getName(), userRoleRelats);
            setCancelRd(model, schemeInfo, userRoleRelats);
            // Every cancel member joins the bill user set, even one with no relation left after
            // filtering, so a bill with no entries can be written for that user.
            Set<Long> userIds = schemeInfo.getCancelMember().stream().map(PersonInfo::getUserId).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(userIds)){
                model.getApplyRd().getUserSet().addAll(userIds);
            }
            Set<Long> userRoleIdSet = userRoleRelats.stream().map(UserRoleRelat2::getId).collect(Collectors.toSet());
            dynaRoleService.cancelUserRole(userRoleIdSet);
        }

    }

    /**
     * Adds one cancel record to the shared apply record for each relation that is to be removed.
     */
    private static void setCancelRd(DynPermModel model, SchemeInfo schemeInfo,
                                    Set<UserRoleRelat2> userPFSet) {
        for (UserRoleRelat2 userRoleRelat : userPFSet) {
            model.getApplyRd().getCancelRdList().add(getCancelRd(userRoleRelat, schemeInfo));
        }
    }

    /**
     * Builds the cancel record and its reason. A manually assigned relation (assign type "1") gets
     * a fixed reason naming the scheme. Otherwise the reason is the rule message of the cancel
     * member with the same user id, and the last such member wins. Then, if the scheme has no
     * condition JSON or no conditions, the reason is replaced by a "message received" text naming
     * the cancel scene.
     */
    private static CancelRecord getCancelRd(UserRoleRelat2 userRoleRelat, SchemeInfo schemeInfo) {

        Set<PersonInfo> cancelMember = schemeInfo.getCancelMember();
        Long schemeId = schemeInfo.getId();
        CancelRecord cancelRecord = new CancelRecord();
        cancelRecord.setPermFile(userRoleRelat.getFileId());
        cancelRecord.setRoleId(userRoleRelat.getRoleId());
        cancelRecord.setValidEnd(userRoleRelat.getEndDate());
        cancelRecord.setValidStart(userRoleRelat.getStartDate());
        cancelRecord.setSchemeId(schemeId);
        cancelRecord.setUserId(userRoleRelat.getUserId());
        if (HRStringUtils.equals(userRoleRelat.getAssignType(), "1")) {
            String errMsg = String.format(ResManager.loadKDString("不满足:%s动态授权方案，同步删除手工分配的相关角色", "EventPermService_4", "hrmp-hrcs-business", new Object[0]), schemeInfo.getName());
            cancelRecord.setReason(errMsg);
        } else {
            for (PersonInfo personInfo : cancelMember) {
                if (personInfo.getUserId().longValue() == userRoleRelat.getUserId().longValue()) {
                    cancelRecord.setReason(personInfo.getMatchRuleMsg());
                }
            }
        }

        // 无消息场景时（如手工匹配方案）没有撤权场景
        DynamicObject dynamicObject = schemeInfo.getCancelSceneInfo() != null
                ? DYN_SCENE_HELPER.loadSingle(schemeInfo.getCancelSceneInfo().getId()) : null;
        // Without a cancel scene the name is blank, and the reason text is still formatted with
        // it.
        String name = dynamicObject != null ? dynamicObject.getString("name") : "";
        String msg = String.format(ResManager.loadKDString("收到%s的消息，删除相关角色", "EventPermService_5", "hrmp-hrcs-business", new Object[0]), name);
        if (HRStringUtils.isEmpty(schemeInfo.getJson())) {
            cancelRecord.setReason(msg);
        } else {
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(schemeInfo.getJson(), PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            if (CollectionUtils.isEmpty(conditionList)) {
                cancelRecord.setReason(msg);
            }
        }

        return cancelRecord;
    }

    /**
     * Grants the roles of each matched assign scheme. For every member perm file, an existing
     * dynamic relation for the same role, and for custom roles with an identical data range, only
     * has its validity extended. Any other pair becomes a new DynUserDimModel and an assign
     * record. Validity updates are saved first, then new assignments go through assignUserRole. A
     * failure in one scheme is logged and does not undo updates already collected from earlier
     * schemes.
     */
    public static void assignScheme(Set<SchemeInfo> matchScSet, DynPermModel model) {
        if (matchScSet.size() == 0) {
            LOGGER.info("EventPermService-assignScheme,matchScSet=0 code return");
            return;
        }
        List<DynamicObject> updatePfDyLst = Lists.newArrayListWithExpectedSize(16);
        List<DynUserDimModel> userDimModels = Lists.newArrayListWithCapacity(16);
        List<String> assignRole = Lists.newArrayListWithExpectedSize(16);
        // One start date serves all schemes in this call, so every grant and extension in one
        // event starts on the same formatted day.
        Date startDate = PermRoleUtil.formatStartDate(new Date());
        // getCusRoleDRange fills this map with relation id to relation object across all schemes;
        // getRtDyList reads it back to turn matched ids into objects.
        Map<Long, DynamicObject> userRoleRltMap = Maps.newHashMapWithExpectedSize(16);
        for (SchemeInfo schemeInfo : matchScSet) {
            try {
                LOGGER.info("EventPermService-assignScheme,get roles:{}", schemeInfo.getRoleList());
                if (CollectionUtils.isEmpty(schemeInfo.getRoleList())) {
                    LOGGER.info("EventPermService-assignScheme,get roles is null ,schemeInfo", schemeInfo.getName());
                    continue;
                }
                // 获取分配人员对应行政组织的权限档案，未找到时按根组织或行政组织新建
                Set<UserRoleRelat2> userRoleRelats = geneUserPermFile(schemeInfo.getAssignMember());
                LOGGER.info("EventPermService-assignScheme,schemeId:{},schemeName:{}, to be selected relatIdList:{}",
                        schemeInfo.getId(), schemeInfo.getName(), userRoleRelats);
                Set<Long> userPFIdSet = userRoleRelats.stream().map(UserRoleRelat2::getFileId).collect(Collectors.toSet());

                // key:role,value:用户角色关系 list,仅包含系统的角色，不包括自定义数据范围角色
                // 有dataRange的按roleid分配
                Map<String, List<DynamicObject>> assignedRoles = matchRoleDRange(userPFIdSet, schemeInfo.getRoleList());
                // 自定义数据范围角色
                Map<Long, List<SceneRoleInfo>> cusAssignedRoles = getCusRoleDRange(userPFIdSet, schemeInfo.getRoleList(), userRoleRltMap);

                // assignDays was already reduced by one in getSchemeLst. A scheme configured with
                // 3 days therefore has an end date of start plus 2 days, passed through
                // formatEndDate.
                Date endDate = PermRoleUtil.formatEndDate(PermRoleUtil.dateIncreaseByDay(startDate, schemeInfo.getAssignDays()));

                for (SceneRoleInfo role : schemeInfo.getRoleList()) {
                    // endDate 根据赋权天数控制
                    // 系统角色
                    if (HRStringUtils.equals(role.getCustomEnable(), "0")) {
                        for (UserRoleRelat2 userRoleRelat : userRoleRelats) {
                            // 已有该角色和权限档案分配信息 执行更新信息
                            List<DynamicObject> fileDynaObjects = assignedRoles.getOrDefault(role.getRoleId(), Lists.newArrayList());
                            Set<Long> permFileIds = fileDynaObjects.stream().map(dyna -> dyna.getLong("permfile.id")).collect(Collectors.toSet());
                            if (permFileIds.contains(userRoleRelat.getFileId())) {
                                LOGGER.info("EventPermService-assignScheme,the same role :{},schemeInfo:{}", role.getRoleNumber(), schemeInfo.getName());
                                // Only the relations on this member's perm file are extended, not
                                // those of other members holding the same role.
                                fileDynaObjects = fileDynaObjects.stream().filter(dyna -> Objects.equals(dyna.getLong("permfile.id"), userRoleRelat.getFileId())).collect(Collectors.toList());
                                updatePfDyLst.addAll(DYNA_ROLE_SERVICE.getUpdateValidDate(fileDynaObjects, startDate, endDate, schemeInfo.getId(), model, role));
                            } else {
                                // Only system roles are collected into assignRole, and a role id
                                // repeats for each new member, so the org range map built below
                                // covers system roles only.
                                assignRole.add(role.getRoleId());
                                DynUserDimModel dynUserDimModel = new DynUserDimModel();
                                dynUserDimModel.setRoleId(role.getRoleId());
                                dynUserDimModel.setUserId(userRoleRelat.getUserId());
                                dynUserDimModel.setValidStart(startDate);
                                dynUserDimModel.setValidEnd(endDate);
                                dynUserDimModel.setFileId(userRoleRelat.getFileId());
                                dynUserDimModel.setSchemeId(schemeInfo.getId());
                                dynUserDimModel.setCustomEnable(role.getCustomEnable());
                                dynUserDimModel.setRoleEntryId(role.getRoleEntryId());
                                userDimModels.add(dynUserDimModel);
                                model.getApplyRd().getAssignRdList().add(getAssignRd(dynUserDimModel));
                                model.getApplyRd().getUserSet().add(userRoleRelat.getUserId());
                            }
                        }
                    } else  {
                        // 自定义角色
                        // 数据范围一致时 这边就不需要构造 userDimModel 对象 ，只是更改有效期
                        for (UserRoleRelat2 userRoleRelat : userRoleRelats) {
                            // Returns the ids of existing custom relations of this role on this
                            // perm file whose four range lists match the scheme's; an empty set
                            // means a new assignment is needed.
                            Set<Long> userRoleRltIdSet = matchRoleCusDataRange(cusAssignedRoles, userRoleRelat, role);
                            LOGGER.info("EventPermService-assignScheme custom datarange have same data,schemeName:{},roleNumber:{},userRoleRelatIdSet:{}", schemeInfo.getName(), role.getRoleNumber(), userRoleRltIdSet);
                            if (userRoleRltIdSet.size() > 0) {
                                updatePfDyLst.addAll(DYNA_ROLE_SERVICE.getUpdateValidDate(getRtDyList(userRoleRltIdSet, userRoleRltMap), startDate, endDate, schemeInfo.getId(), model, role));
                            } else {
                                DynUserDimModel dynUserDimModel = new DynUserDimModel();
                                dynUserDimModel.setRoleId(role.getRoleId());
                                dynUserDimModel.setUserId(userRoleRelat.getUserId());
                                dynUserDimModel.setValidStart(startDate);
                                dynUserDimModel.setValidEnd(endDate);
                                dynUserDimModel.setFileId(userRoleRelat.getFileId());
                                dynUserDimModel.setSchemeId(schemeInfo.getId());
                                dynUserDimModel.setCustomEnable(role.getCustomEnable());
                                // Custom roles carry their org, rule, dimension and field ranges
                                // into the model, unlike the system branch.
                                dynUserDimModel.setRoleBuLst(role.getRoleBuLst());
                                dynUserDimModel.setRoleRuleLst(role.getRoleRuleLst());
                                dynUserDimModel.setRoleDimLst(role.getRoleDimLst());
                                dynUserDimModel.setRoleFieldLst(role.getRoleFieldLst());
                                dynUserDimModel.setRoleEntryId(role.getRoleEntryId());
                                userDimModels.add(dynUserDimModel);
                                model.getApplyRd().getAssignRdList().add(getAssignRd(dynUserDimModel));
                                model.getApplyRd().getUserSet().add(userRoleRelat.getUserId());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("EventPermService error", ex);
            }
        }
        // Validity extensions are saved even when no new assignment exists.
        if (updatePfDyLst.size() > 0) {
            DYNA_ROLE_SERVICE.updateValidDate(updatePfDyLst);
        }
        // assignUserRole reads the user models and the org range map from the model, so both are
        // set before the call.
        if (userDimModels.size() > 0) {
            model.setRoleOrgRangeMap(DYNA_ROLE_SERVICE.buildRoleOrgMap(assignRole));
            model.setUserDimModels(userDimModels);
            DYNA_ROLE_SERVICE.assignUserRole(model);
        } else {
            LOGGER.info("EventPermService-assignScheme assignUserRole no dynPermModel data ,no dealWith");
        }
    }

    /**
     * Turns matched relation ids back into the relation objects cached by getCusRoleDRange,
     * keeping their order of iteration.
     */
    private static List<DynamicObject> getRtDyList(Set<Long> userRoleRltIdSet, Map<Long, DynamicObject> userRoleRltMap) {
        List<DynamicObject> dys = Lists.newArrayListWithExpectedSize(16);
        for (Long id : userRoleRltIdSet) {
            dys.add(userRoleRltMap.get(id));
        }
        return dys;
    }

    // 自定义值范围匹配，返回数据范围一致的用户角色关系id
    private static Set<Long> matchRoleCusDataRange(Map<Long, List<SceneRoleInfo>> cusAssignedRoles, UserRoleRelat2 userRoleRelat, SceneRoleInfo role) {
        // The result set is filled only with ids above zero, because matchOneRoleDataRg returns 0
        // for a mismatch.
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);

        if (cusAssignedRoles == null || cusAssignedRoles.size() == 0) {
            return Sets.newHashSet();
        }

        // The perm file presence is checked first; the loop below then compares only against
        // ranges from this relation's perm file.
        boolean hasPf = cusAssignedRoles.containsKey(userRoleRelat.getFileId());
        if (!hasPf) {
            return Sets.newHashSet();
        }
        // Each stored range on this perm file is compared with the scheme role, and more than one
        // relation can match.
        for (SceneRoleInfo sc : cusAssignedRoles.get(userRoleRelat.getFileId())) {
            Long result = matchOneRoleDataRg(sc, role);
            if (result > 0) {
                idSet.add(result);
            }
        }
        return idSet;
    }

    // 判断是否与库表的自定义数据范围一致
    private static Long matchOneRoleDataRg(SceneRoleInfo dbRole, SceneRoleInfo dyRole) {
        if (!Objects.equals(dbRole.getRoleId(), dyRole.getRoleId())) {
            return 0L;
        }

        List<SchemeOrg> roleBuLst = dyRole.getRoleBuLst();
        List<SchemeDim> roleDimLst = dyRole.getRoleDimLst();
        List<SchemeRule> roleRuleLst = dyRole.getRoleRuleLst();
        List<SchemeField> roleFieldLst = dyRole.getRoleFieldLst();

        List<SchemeOrg> dbRoleBuLst = dbRole.getRoleBuLst();
        List<SchemeDim> dbRoleDimLst = dbRole.getRoleDimLst();
        List<SchemeRule> dbRoleRuleLst = dbRole.getRoleRuleLst();
        List<SchemeField> dbRoleFieldLst = dbRole.getRoleFieldLst();

        boolean roleBuResult = compareRoleBu(roleBuLst, dbRoleBuLst);
        boolean roleDimResult = compareRoleDim(roleDimLst, dbRoleDimLst);
        boolean roleRuleResult = compareRoleRule(roleRuleLst, dbRoleRuleLst);
        boolean roleFieldResult = compareRoleField(roleFieldLst, dbRoleFieldLst);

        if (roleBuResult && roleDimResult && roleRuleResult && roleFieldResult) {
            return dbRole.getUserrolerealtId();
        }
        return 0L;
    }

    /**
     * Two field lists are equal here when their sizes match and each scheme field finds a stored
     * field for which hasEquals holds.
     */
    private static boolean compareRoleField(List<SchemeField> roleFieldLst, List<SchemeField> targetRoleFieldLst) {
        if (roleFieldLst.size() != targetRoleFieldLst.size()) {
            return false;
        }

        for (SchemeField schemeField : roleFieldLst) {
            if (targetRoleFieldLst.stream().noneMatch(schemeField::hasEquals)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The same size-then-membership test as for fields, applied to rule ranges through hasEquals.
     */
    private static boolean compareRoleRule(List<SchemeRule> roleRuleLst, List<SchemeRule> targetRoleRuleLst) {
        if (roleRuleLst.size() != targetRoleRuleLst.size()) {
            return false;
        }

        for (SchemeRule schemeRule : roleRuleLst) {
            if (targetRoleRuleLst.stream().noneMatch(schemeRule::hasEquals)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same size-then-membership test, applied to dimension ranges.
     */
    private static boolean compareRoleDim(List<SchemeDim> roleDimLst, List<SchemeDim> targetRoleDimLst) {
        if (roleDimLst.size() != targetRoleDimLst.size()) {
            return false;
        }

        for (SchemeDim schemeDim : roleDimLst) {
            if (targetRoleDimLst.stream().noneMatch(schemeDim::hasEquals)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The same size-then-membership test, applied to org ranges.
     */
    private static boolean compareRoleBu(List<SchemeOrg> roleBuLst, List<SchemeOrg> targetRoleBuLst) {
        if (roleBuLst.size() != targetRoleBuLst.size()) {
            return false;
        }

        for (SchemeOrg schemeOrg : roleBuLst) {
            if (targetRoleBuLst.stream().noneMatch(schemeOrg::hasEquals) ) {
                return false;
            }
        }
        return true;
    }

    // 获取自定义数据范围角色的relatid
    private static Map<Long, List<SceneRoleInfo>> getCusRoleDRange(Set<Long> userPFIdSet, List<SceneRoleInfo> roleList, Map<Long, DynamicObject> userRoleRltMap) {
        // role+PFID
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] dys = relHelper.query("id,role.id,user.id,validstart,validend,scheme,createtime,customenable,permfile",
                new QFilter[]{new QFilter("role", "in", roleList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet())),
                        new QFilter("permfile", "in", userPFIdSet),
                        new QFilter("assigntype", "=", "2"),
                        new QFilter("customenable", "=", "1")});
        if (dys == null || dys.length == 0) {
            return Maps.newHashMap();
        }

        for (DynamicObject dy : dys) {
            userRoleRltMap.put(dy.getLong("id"), dy);
        }

        return DYNA_ROLE_SERVICE.getRoleDataRange(Lists.newArrayList(dys));
    }

    /**
     * Copies the user, file, role, scheme and validity from the new assignment into an assign
     * record; the deal way is always "1".
     */
    private static AssignRecord getAssignRd(DynUserDimModel dynUserDimModel) {
        AssignRecord assignRecord = new AssignRecord();
        assignRecord.setUserId(dynUserDimModel.getUserId());
        assignRecord.setPermFile(dynUserDimModel.getFileId());
        assignRecord.setDealWay("1");
        assignRecord.setValidEnd(dynUserDimModel.getValidEnd());
        assignRecord.setValidStart(dynUserDimModel.getValidStart());
        assignRecord.setSchemeId(dynUserDimModel.getSchemeId());
        assignRecord.setRoleId(dynUserDimModel.getRoleId());

        return assignRecord;
    }

    /**
     * Loads the dynamic (assigntype "2") plain-role (customenable "0") relations of the scheme's
     * roles on the given perm files and groups them by role id string. assignScheme then checks
     * each group for the member's perm file id.
     */
    private static Map<String, List<DynamicObject>> matchRoleDRange(Set<Long> userPFIdSet, List<SceneRoleInfo> roleIdList) {
        // role,PFid
        Map<String, List<DynamicObject>> PFMap = Maps.newHashMapWithExpectedSize(16);
        //userrolerealt
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] dys = relHelper.query("id,role.id,user.id,permfile.id,validstart,validend,scheme,createtime,customenable",
                new QFilter[]{new QFilter("role", "in", roleIdList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet())),
                        new QFilter("permfile", "in", userPFIdSet),
                        new QFilter("assigntype", "=", "2"),
                        new QFilter("customenable", "=", "0")});
        if (dys == null || dys.length == 0) {
            return Maps.newHashMap();
        }
        for (DynamicObject dy : dys) {
            PFMap.computeIfAbsent(dy.getString("role.id"), key -> new ArrayList<>(16)).add(dy);
        }
        return PFMap;
    }

    /**
     * Loads the names of all assign members' users in one query, then gets or creates perm files
     * for each person. The returned relations carry the user and file ids that assignScheme uses.
     */
    private static Set<UserRoleRelat2> geneUserPermFile(Set<PersonInfo> personInfoSet) {
        Set<Long> userIdSet = personInfoSet.stream().map(PersonInfo::getUserId).collect(Collectors.toSet());
        Set<UserRoleRelat2> permFileSet = Sets.newHashSetWithExpectedSize(personInfoSet.size());
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] userDys = userHelper.queryOriginalArray("id,name", new QFilter[]{new QFilter("id", "in", userIdSet)});
        Map<Long, String> userMap = Maps.newHashMapWithExpectedSize(userDys.length);
        for (DynamicObject dy : userDys) {
            userMap.put(dy.getLong("id"), dy.getString("name"));
        }
        personInfoSet.forEach(it -> permFileSet.addAll(genePermFieldId(it, userMap)));
        return permFileSet;
    }

    /**
     * Returns saved perm files for one person in one of three ways. With no file and no
     * department, a new file on the root business unit is created. With files but no department,
     * the enabled files are saved, or, if none is enabled, all files are enabled and saved. With
     * departments, each file on one of the person's business units is enabled if needed and saved,
     * and new files are created for the remaining units. For example, units A and B with files on
     * A and C save A, ignore C and create a file for B.
     */
    private static Set<UserRoleRelat2> genePermFieldId(PersonInfo personInfo, Map<Long, String> userMap) {
        List<DynamicObject> addColl = Lists.newArrayListWithExpectedSize(16);
        QFilter[] personFilter = new QFilter[]{new QFilter("user", "=", personInfo.getUserId())};
        Set<UserRoleRelat2> permFileSet = Sets.newHashSetWithExpectedSize(16);
        DynamicObject[] permFileDys = PERM_FILE_HELPER.query("id,user,org,permfileenable,username,description", personFilter);

        Set<DepInfo> depSet = personInfo.getDepSet();
        // 未创建事前工作组织默认
        if (HRArrayUtils.isEmpty(permFileDys) && CollectionUtils.isEmpty(depSet)) {
            addColl.add(getNewUserDy(personInfo.getUserId(), userMap.get(personInfo.getUserId())));
            LOGGER.info("EventPermService genePermFieldId not ermanfile & not permfile,add root org permfile.userId:{}", personInfo.getUserId());
            if (addColl.size() > 0) {
                permFileSet.addAll(DYNA_ROLE_SERVICE.savePFile(addColl));
            }
        } else if (CollectionUtils.isEmpty(depSet)) {
            // 创建了权限档案但未关联
            List<DynamicObject> enablePfLst = Arrays.stream(permFileDys).filter(it -> HRStringUtils.equals("1", it.getString("permfileenable"))).collect(Collectors.toList());
            // 没有启用的需要更新成启用，不需要新增
            if (CollectionUtils.isEmpty(enablePfLst)) {
                List<DynamicObject> disPfLst = Arrays.stream(permFileDys).collect(Collectors.toList());
                disPfLst.forEach(it -> it.set("permfileenable", "1"));
                permFileSet.addAll(DYNA_ROLE_SERVICE.savePFile(disPfLst));
                LOGGER.info("EventPermService genePermFieldId not ermanfile, enable existed permfiles size:{},userId:{}", disPfLst.size(), personInfo.getUserId());
            } else {
                permFileSet.addAll(DYNA_ROLE_SERVICE.savePFile(enablePfLst));
            }
        } else {
            Set<Long> buSet = depSet.stream().map(DepInfo::getBuId).collect(Collectors.toSet());
            // person//可能有多个部门
            for (DynamicObject dy : permFileDys) {
                Long org = dy.getLong("org.id");
                String status = dy.getString("permfileenable");
                // remove is true only the first time a unit is seen, so a second file on the same
                // org is not saved. Units that remain in the set are those with no file yet.
                if (buSet.remove(org)) {
                    if (!HRStringUtils.equals("1", status)) {
                        dy.set("permfileenable", "1");
                    }
                    permFileSet.addAll(DYNA_ROLE_SERVICE.savePFile(Lists.newArrayList(dy)));
                }
            }
            // 剩下id有新增,直接新增
            if (buSet.size() > 0) {
                DynamicObjectCollection coll = getNewUserDc(personInfo.getUserId(), userMap.get(personInfo.getUserId()), buSet);
                permFileSet.addAll(DYNA_ROLE_SERVICE.savePFile(new ArrayList<>(coll)));
                LOGGER.info("EventPermService genePermFieldId have ermanfile ,create new permfiles size:{}.userId:{}.", coll.size(), personInfo.getUserId());
            }
        }
        return permFileSet;
    }

    /**
     * Creates an enabled perm file on the root business unit with a generated id and a localized
     * description; it is saved later by savePFile.
     */
    private static DynamicObject getNewUserDy(Long sysUserId, String userName) {
        DynamicObject newPermFile = PERM_FILE_HELPER.generateEmptyDynamicObject();
        newPermFile.set("user", sysUserId);
        newPermFile.set("id", RoleMemberAssignServiceHelper.genLongId("hrcs_userpermfile"));
        newPermFile.set("org", OrgServiceUtil.getBuRootOrgId());
        newPermFile.set("permfileenable", "1");
        newPermFile.set("username", userName);
        newPermFile.set("description", ResManager.loadKDString("由动态授权自动创建", "EventPermService_3", "hrmp-hrcs-business", new Object[]{userName}));
        return newPermFile;
    }

    /**
     * Generates all ids in one batch sized to the unit set and hands them out in iteration order,
     * one enabled file per unit; no description is set on these files.
     */
    private static DynamicObjectCollection getNewUserDc(Long sysUserId, String userName, Set<Long> buSet) {
        long[] ids = RoleMemberAssignServiceHelper.genLongIds("hrcs_userpermfile", buSet.size());
        int index = 0;
        DynamicObjectCollection addColl = new DynamicObjectCollection();
        for (Long bu : buSet) {
            DynamicObject newPermFile = PERM_FILE_HELPER.generateEmptyDynamicObject();
            newPermFile.set("user", sysUserId);
            newPermFile.set("org", bu);
            newPermFile.set("id", ids[index]);
            newPermFile.set("permfileenable", "1");
            newPermFile.set("username", userName);
            addColl.add(newPermFile);
            index++;
        }
        return addColl;
    }

    /**
     * Sends a one-scheme, one-person request to the rule service: the condition map holds scheme
     * id to condition JSON, and the business data holds original id to rows. The result is keyed
     * first by scheme id and then by original id. The data source is only logged here.
     */
    private static Map<Long, Map<Long, RuleMatchResponseBO>> matchRule(DynamicObject dataSource, SchemeInfo schemeInfo, PersonInfo personInfo, List<Map<String, Object>> dataMap) {
        RuleMatchBO ruleMatchBO = new RuleMatchBO();
        // 字段业务数据construct
        ruleMatchBO.setConditionMap(getSchemeParam(schemeInfo));
        ruleMatchBO.setBizDataMap(initBusinessData(dataMap, personInfo));
        LOGGER.info("EventPermService-matchRule params,conditionMap:{} ,dataSource is null ({})", ruleMatchBO.getConditionMap(), (dataSource == null));
        Map<Long, Map<Long, RuleMatchResponseBO>> matchRuleResultMap = new PermRuleMatchService().matchRule(ruleMatchBO);
        LOGGER.info("EventPermService-matchRule result,matchRuleResultMap:{},come from schemeInfo:{} ", matchRuleResultMap, schemeInfo.getName());
        return matchRuleResultMap;
    }

    private static Map<Long, List<Map<String, Object>>> initBusinessData(List<Map<String, Object>> dataMap, PersonInfo personInfo) {
        Map<Long, List<Map<String, Object>>> dataParam = Maps.newHashMapWithExpectedSize(2);
        dataParam.put(personInfo.getOriginal(), dataMap);
        return dataParam;
    }

    private static Map<Long, String> getSchemeParam(SchemeInfo schemeInfo) {
        Map<Long, String> paramsMap = Maps.newHashMapWithExpectedSize(2);
        paramsMap.put(schemeInfo.getId(), schemeInfo.getJson());
        return paramsMap;
    }

    private static DynamicObject getAssignDataSource(String billNumber) {
        HRBaseServiceHelper sourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        return sourceHelper.loadDynamicObject(new QFilter[]{new QFilter("entitytype.number", "=", billNumber),
                new QFilter("enable", "=", "1")});
    }

    /**
     * Turns loaded scheme objects into SchemeInfo. Scene info is set only from entries whose scene
     * number equals sceneNumber. Disabled roles are removed from the role list, and a scheme is
     * kept only when an entry matched. When sceneNumber is empty, as on the matchScheme path,
     * every scheme is kept without scene info.
     */
    private static List<SchemeInfo> getSchemeLst(DynamicObject[] schemeDynArr, Long msgCenterId,
                                                 Long publisherId, String sceneNumber) {
        List<SchemeInfo> schemeList = Lists.newArrayListWithExpectedSize(16);
        boolean isAdd = false;
        for (DynamicObject dyn : schemeDynArr) {
            DynamicObjectCollection assignSceneColl = dyn.getDynamicObjectCollection("assignsceneentry");
            List<SceneRoleInfo> roleList = Lists.newArrayListWithExpectedSize(16);
            SchemeInfo schemeInfo = new SchemeInfo();
            schemeInfo.setId(dyn.getLong("id"));
            schemeInfo.setJson(dyn.getString("condition"));
            schemeInfo.setAuthAction(dyn.getString("authaction"));
            schemeInfo.setContainManualAssign(dyn.getBoolean("containmanualassign"));
            int assignDays = dyn.getInt("assigndays");
            // assignDays is lowered by one when it is at least one, so 5 becomes 4, 1 becomes 0
            // and 0 stays 0; assignScheme adds this count to the start date.
            if (assignDays >= 1) {
                assignDays--;
            }
            schemeInfo.setAssignDays(assignDays);
            schemeInfo.setName(dyn.getString("name"));
            schemeInfo.setPublisherId(publisherId);
            schemeInfo.setMsgCenterId(msgCenterId);

            for (DynamicObject entryDyn : assignSceneColl) {
                String entrySceneNumber = entryDyn.getString("assignscene.number");
                String personProp = entryDyn.getString("apersonprop");
                Long id = entryDyn.getLong("assignscene.id");
                // If several entries name the same scene, the last one read sets the scene info.
                if (HRStringUtils.isNotEmpty(sceneNumber) && HRStringUtils.equals(sceneNumber, entrySceneNumber)) {
                    SceneInfo sceneInfo = new SceneInfo(true, personProp, entrySceneNumber, id);
                    schemeInfo.setAssignSceneInfo(sceneInfo);
                    isAdd = true;
                }
            }
            DynamicObjectCollection cancelSceneColl = dyn.getDynamicObjectCollection("cancelsceneentry");
            for (DynamicObject entryDyn : cancelSceneColl) {
                String entrySceneNumber = entryDyn.getString("cancelscene.number");
                String personProp = entryDyn.getString("cpersonprop");
                Long id = entryDyn.getLong("cancelscene.id");
                if (HRStringUtils.isNotEmpty(sceneNumber) && HRStringUtils.equals(sceneNumber, entrySceneNumber)) {
                    SceneInfo sceneInfo = new SceneInfo(false, personProp, entrySceneNumber, id);
                    schemeInfo.setCancelSceneInfo(sceneInfo);
                    isAdd = true;
                }
            }
            DynamicObjectCollection roleColl = dyn.getDynamicObjectCollection("roleentry");
            for (DynamicObject entryDyn : roleColl) {
                String roleNum = entryDyn.getString("role.number");
                String roleId = entryDyn.getString("role.id");
                String customEnable = entryDyn.getString("customenable");
                Long roleEntryId = entryDyn.getLong("id");
                SceneRoleInfo sceneRoleInfo = new SceneRoleInfo(roleNum, customEnable, roleId);
                sceneRoleInfo.setRoleEntryId(roleEntryId);
                roleList.add(sceneRoleInfo);
            }
            // The role list is set only when entries exist, and after disabled roles are removed
            // it may be empty, which makes assignScheme and cancelScheme skip the scheme.
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(roleList)) {
                Set<String> roleIdSet = roleList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet());
                Set<String> disRoleSet = getDisRole(roleIdSet);
                roleList.removeIf(it -> disRoleSet.contains(it.getRoleId()));
                schemeInfo.setRoleList(roleList);
            }
            // isAdd is reset here because it is declared outside the loop and would otherwise
            // carry into the next scheme.
            if (isAdd) {
                schemeList.add(schemeInfo);
                isAdd = false;
            }
            // 消息场景为空 , 直接添加即可
            if (HRStringUtils.isEmpty(sceneNumber)) {
                schemeList.add(schemeInfo);
            }
        }
        return schemeList;
    }

    // 获取赋权/撤权动态权限方案
    private List<SchemeInfo> getDynaScheme(DynamicObject sceneDyn, Long msgCenterId,
                                           Long publisherId) {
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(2);
        String sceneNumber = sceneDyn.getString("number");
        QFilter aFilter = new QFilter("assignsceneentry.assignscene.number", "=", sceneNumber);
        QFilter bFilter = new QFilter("cancelsceneentry.cancelscene.number", "=", sceneNumber);
        QFilter version = new QFilter("iscurrentversion", "=", "1");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        // Assign and cancel entries are joined with or, so a scheme linked to the scene on either
        // side is found; the other filters are added to the same list.
        QFilter filter = aFilter.or(bFilter);
        filterList.add(version);
        filterList.add(filter);
        filterList.add(enable);
        filterList.add(status);
        DynamicObjectCollection schemeVidColl = schemeHelper.queryOriginalCollection("sourcevid", HRPermCommonUtil.listToQFilters(
                filterList));

        Set<Long> schemeVidSet = schemeVidColl.stream().map(dyna -> dyna.getLong("sourcevid")).collect(Collectors.toSet());

        DynamicObject[] schemeDynArr = schemeHelper.query(
                "id,name,assigndays,containmanualassign,authaction,condition,assignsceneentry.assignscene,assignsceneentry.apersonprop,"
                        + "cancelsceneentry.cancelscene,cancelsceneentry.cpersonprop,roleentry.role,roleentry.customenable",
                new QFilter[]{new QFilter("id", "in", schemeVidSet)});
        return getSchemeLst(schemeDynArr, msgCenterId, publisherId, sceneNumber);
    }

    /**
     * Returns the ids of the roles in the set whose enable flag is "0", so getSchemeLst can drop
     * them.
     */
    private static Set<String> getDisRole(Set<String> roleIdSet) {
        DynamicObject[] dys = SYS_ROLE_HELPER.queryOriginalArray("id,enable",
                new QFilter[]{new QFilter("id", "in", roleIdSet), new QFilter("enable", "=", "0")});
        return Arrays.stream(dys).map(it -> it.getString("id")).collect(Collectors.toSet());
    }

    /**
     * Runs the match, assign, cancel and record steps without a message, for the given member ids,
     * member type and scheme ids. Rule data comes only from the custom rows of the fixed
     * hrcs_dynadsinittag source, with no bill row. It returns the ids of the apply bills saved.
     */
    public static Set<Long> matchScheme(Set<Long> memberIdSet, String memberType, Set<Long> schemeSet) {
        Set<SchemeInfo> matchAssignIdSet = Sets.newHashSetWithExpectedSize(schemeSet.size());
        Set<SchemeInfo> matchCancelIdSet = Sets.newHashSetWithExpectedSize(schemeSet.size());

        // Each member id is resolved to a PersonInfo for the given member type, and persons that
        // resolve empty are skipped in the loop below.
        Set<PersonInfo> personInfoSet = getPersonBizBu(memberIdSet, memberType);
        DynamicObject dataSource = getAssignDataSource("hrcs_dynadsinittag");

        List<SchemeInfo> schemeInfoList = initScheme(schemeSet);
        for (SchemeInfo sc : schemeInfoList) {
            try {
                LOGGER.info("EventPermService matchScheme params :{}", sc.toString());
                for (PersonInfo personInfo : personInfoSet) {
                    LOGGER.info("EventPermService matchScheme personInfo ", personInfo);
                    if (personInfo.isEmpty()) {
                        LOGGER.info("EventPermService matchScheme personInfo is null original:{}, continue", personInfo.getOriginal());
                        continue;
                    }
                    if (HRStringUtils.equals(sc.getAuthAction(), "1")) { // 赋权Action
                        List<Map<String, Object>> diyData = PERM_DIY_DATA_SERVICE.getDiyData(dataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                        assignSchemeParam(dataSource, matchAssignIdSet, sc, diyData, personInfo);
                    } else if (HRStringUtils.equals(sc.getAuthAction(), "2")) {// 撤权Action
                        List<Map<String, Object>> diyData = PERM_DIY_DATA_SERVICE.getDiyData(dataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                        cancelSchemeParam(dataSource, matchCancelIdSet, sc, diyData, personInfo);
                    } else if (HRStringUtils.equals(sc.getAuthAction(), "3")) {// 先赋后撤Action
                        // For action 3 the same custom rows feed both halves, and
                        // cancelSchemeParam cancels only persons who fail the rule.
                        List<Map<String, Object>> diyData = null;
                        diyData = PERM_DIY_DATA_SERVICE.getDiyData(dataSource, personInfo.getPersonId(), personInfo.getEmployeeId());
                        assignSchemeParam(dataSource, matchAssignIdSet, sc, diyData, personInfo);
                        cancelSchemeParam(dataSource, matchCancelIdSet, sc, diyData, personInfo);
                    }
                }
            } catch (Exception exc) {
                LOGGER.error(exc);
            }
        }

        // 为赋权动态方案根据自定义值范围匹配是否继承历史
        new DynaRoleService().assignSchemeRoleDataRange(matchAssignIdSet);
        // 赋权，撤权动态方案
        DynPermModel model = new DynPermModel();
        // Scene, message and publisher ids are 0L on this path; setSceneId is called twice with
        // the same value.
        model.setApplyRd(new ApplyRecord());
        model.setSceneId(0L);
        model.getApplyRd().setMessageId(0L);
        model.getApplyRd().setMsgPublisher(0L);
        model.setSceneId(0L);
        assignScheme(matchAssignIdSet, model);
        cancelScheme(matchCancelIdSet, model);
        return assignApplyRecord(model);
    }

    /**
     * Loads schemes like getDynaScheme, but selects them by the given ids instead of a scene,
     * again through their sourcevid. A null scene number is passed on, so every loaded scheme is
     * kept and has no scene info.
     */
    private static List<SchemeInfo> initScheme(Set<Long> schemeSet) {
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(2);
        QFilter idQFilter = new QFilter("id", "in", schemeSet);
        QFilter version = new QFilter("iscurrentversion", "=", "1");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        filterList.add(version);
        filterList.add(idQFilter);
        filterList.add(enable);
        filterList.add(status);
        DynamicObjectCollection schemeVidColl = schemeHelper.queryOriginalCollection("sourcevid", HRPermCommonUtil.listToQFilters(
                filterList));

        Set<Long> schemeVidSet = schemeVidColl.stream().map(dyna -> dyna.getLong(
                "sourcevid")).collect(Collectors.toSet());

        DynamicObject[] schemeDynArr = schemeHelper.query(
                "id,name,containmanualassign,assigndays,authaction,condition,assignsceneentry.assignscene,assignsceneentry"
                        + ".apersonprop,"
                        + "cancelsceneentry.cancelscene,cancelsceneentry.cpersonprop,roleentry.role,roleentry.customenable",
                new QFilter[]{new QFilter("id", "in", schemeVidSet)});
        return getSchemeLst(schemeDynArr, 0L, 0L, null);
    }

    /**
     * Builds one PersonInfo per member id through PersonService.getPersonInfo with the given
     * member type; the result is a set, so equal PersonInfo objects collapse into one.
     */
    private static Set<PersonInfo> getPersonBizBu(Set<Long> memberIdSet, String memberType) {
        Set<PersonInfo> personInfoSet = Sets.newHashSetWithExpectedSize(memberIdSet.size());
        for (Long pId : memberIdSet) {
            personInfoSet.add(PersonService.getPersonInfo(pId, memberType));
        }
        LOGGER.info("EventPermService matchScheme getPerson result :{}", personInfoSet);
        return personInfoSet;
    }

}
