/*
 * Keeps user permission-file records (hrcs_userpermfile) aligned with personnel files, keyed by
 * system user plus organization. The message path decodes a message-center payload and fetches
 * change data for its record id. It then loads the personnel file for the embedded dep-emp id,
 * maps that file's person to a system user, and enables or creates one permission file before
 * writing a consume status back. The batch path, genPermFiles, takes a page of personnel files (as
 * returned by the list-based getErmanFiles) and resolves all persons to users in one remote call.
 * It matches each file against that user's existing permission files, saves enable updates and new
 * records, and returns a map of counters; the labor-relation helpers build the type and status id
 * lists used for that paging.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.util.CalculateUtil;

public class PermFileSyncServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(PermFileSyncServiceHelper.class);

    /**
     * Values of permfileenable on a permission file: "0" is disabled and "1" is enabled; only
     * these two strings are compared or written here.
     */
    private static final String PERFILE_STATUS_DISABLE = "0";
    private static final String PERFILE_STATUS_ENABLE = "1";
    /**
     * Only personnel files whose businessstatus equals "1" are synced, on both the message path
     * and the batch path.
     */
    private static final String BUSINESS_STATUS_ENABLE = "1";

    /**
     * 消费消息并同步人员的权限档案，处理结果回写消息中心
     */
    @ExcludeFromJacocoGeneratedReport
    public static HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        //接收消息
        String contentBase64 = tplDy.getString("msgcontent");
        // The payload is a Base64-serialized map and only its recordId entry is read. This runs
        // before the try block, so a decode or cast failure propagates to the caller and no
        // consume status is written back.
        Map<String, Object> msgContent = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(contentBase64);

        LOGGER.info("PermFileSyncServiceHelper-msgInfo:msgNumber:{},msgName:{},recordId:{}", tplDy.get("number"), null == tplDy.get("name") ? "" : tplDy.get("name").toString(), msgContent.get("recordId"));
        // Starts true and is set false only when no personnel file is found or an exception is
        // caught; the finally block reports whatever value it holds, so skipped cases below are
        // reported as successful.
        boolean successFlag = true;
        try {
            Map<String, Object> fourDataMap = getChgInfoByRecordId(msgContent.get("recordId"));
            // An empty map means the change-data request failed or returned no rows; this is
            // treated as nothing to do, not as a failure.
            if (CollectionUtils.isEmpty(fourDataMap)) {
                successFlag = true;
                LOGGER.info("PermFileSyncServiceHelper-consumer-msg:req-fourData-finished-recordId={}", msgContent.get("recordId"));
                return HRMServiceResult.success();
            }
            DynamicObject[] erManFiles = getErmanFiles(fourDataMap);
            // No personnel file for the dep-emp id is the one early exit reported as a failure,
            // both in the returned result and in the message-center status.
            if (null == erManFiles || erManFiles.length == 0) {
                successFlag = false;
                LOGGER.info("PermFileSyncServiceHelper-erManFiles-count-is-null.");
                return HRMServiceResult.fail("consumer-msg-fail:req-getErManFiles-error.");
            }
            LOGGER.info("PermFileSyncServiceHelper-count:{}", erManFiles.length);
            // Only the first returned file is used; with a single dep-emp id in the request at
            // most one file per job is expected.
            DynamicObject erManFile = erManFiles[0];
            // A file whose business status is not "1" is skipped and still reported as success.
            if (!BUSINESS_STATUS_ENABLE.equals(erManFile.getString("businessstatus"))) {
                LOGGER.info("PermFileSyncServiceHelper-erManFiles-status-is:{}", erManFile.getString("businessstatus"));
                return HRMServiceResult.success();
            }
            boolean isNeedSync = chkFileType(erManFile);
            if (!isNeedSync) {
                LOGGER.info("PermFileSyncServiceHelper-erManFiles-chkFileType-result:false");
                return HRMServiceResult.success();
            }
            DynamicObject person = erManFile.getDynamicObject("person");
            //获取用户账号
            Object sysUserId = getSysUserId((Long) person.getPkValue());
            LOGGER.info("PermFileSyncServiceHelper-sysUserId:{}", sysUserId);
            // A person with no bound system user gets no permission file, and the message still
            // counts as successfully consumed.
            if (null != sysUserId) {
                //同步用户档案是否生效
                syncUserPermFile(erManFile, sysUserId, tplDy);
            }
        } catch (Exception exc) {
            successFlag = false;
            LOGGER.error("PermFileSyncServiceHelper-consumer-msg-fail.", exc);
        } finally {
            try {
                String successMsg = ResManager.loadKDString("同步权限档案成功。", "PermFileSyncServiceHelper_0", "hrmp-hrcs-business");
                String failMsg = ResManager.loadKDString("同步权限档案失败。", "PermFileSyncServiceHelper_1", "hrmp-hrcs-business");
                rspConsumerMsg(tplDy, successFlag, successMsg, failMsg);
            } catch (Exception exc) {
                LOGGER.error("PermFileSyncServiceHelper-rsp-consumer-msg-fail.", exc);
            }
        }

        LOGGER.info("PermFileSyncServiceHelper-consumer-msg-finished:msgNumber={}", tplDy.get("number"));
        // Reached after normal completion or a caught exception, so an exception still yields a
        // success result; the failure shows only in the status written to the message center.
        return HRMServiceResult.success();
    }

    /**
     * 根据任职四表ID获取人事档案
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getErmanFiles(Map<String, Object> fourDataMap) {
        // The change data is keyed by table name; the hrpi_depemp entry is itself a map whose boid
        // is the dep-emp id. A missing entry gives an empty array, which consumerSaveMsg treats as
        // failure.
        Map<String, Object> depemp = (Map<String, Object>) fourDataMap.get("hrpi_depemp");
        if (null == depemp) {
            return new DynamicObject[0];
        }
        // The list holds at most one id, boid, and only when the dep-emp map is non-empty; an
        // empty map sends an empty list to the remote call.
        List<Long> depEmpIds = new ArrayList<>(depemp.size());
        if (!CollectionUtils.isEmpty(depemp)) {
            Long depEmpId = (Long) depemp.get("boid");
            depEmpIds.add(depEmpId);
        }
        LOGGER.info("EventPermService-getErmanFileByDepempId-depEmpIds={}", depEmpIds);
        //根据任职四表Id取人事档案
        return (DynamicObject[]) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getErmanFileByDepempId", new Object[]{depEmpIds});
    }

    /**
     * 同步人事档案权限
     */
    @ExcludeFromJacocoGeneratedReport
    public static void syncUserPermFile(DynamicObject erManFile, Object sysUserId, DynamicObject tplDy) {
        // The message's msgaction id loads an action record whose name is substituted for %s in
        // the description text written below.
        HRBaseServiceHelper actionHelper = new HRBaseServiceHelper("hbss_action");
        DynamicObject msgAction = actionHelper.queryOne(tplDy.get("msgaction"));

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject org = (DynamicObject) erManFile.get("org");
        // A permission file is identified by the pair user and org; the same two filters serve the
        // existence check and the load.
        QFilter personBuFilter[] = {new QFilter("user", "=", sysUserId), new QFilter("org", "=", org.getPkValue())};
        boolean existsPermFile = helper.isExists(personBuFilter);
        if (existsPermFile) {
            DynamicObject userPermFile = helper.queryOne("permfileenable,description", personBuFilter);
            // An already enabled file is left untouched, so repeated messages for the same person
            // and org cause no further writes.
            if (PERFILE_STATUS_DISABLE.equals(userPermFile.getString("permfileenable"))) {
                userPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
                userPermFile.set("description", ResManager.loadKDString("由人员的%s自动生效",
                        "PermFileSyncServiceHelper_4", "hrmp-hrcs-business",  msgAction.get("name").toString()));
                helper.updateOne(userPermFile);
            }
        } else {  //若人事档案权限表中无此记录则新增一条，默认生效
            // No record for this user and org yet, so one is created as enabled; the username is
            // copied from the bos_user record with the same id.
            DynamicObject newPermFile = helper.generateEmptyDynamicObject();
            newPermFile.set("user", sysUserId);
            newPermFile.set("org", org.getPkValue());
            newPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
            HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");
            DynamicObject user = bosUserHelper.queryOne("name", sysUserId);
            newPermFile.set("username", user.get("name"));
            newPermFile.set("description", ResManager.loadKDString("由人员的%s自动创建",
                    "PermFileSyncServiceHelper_5", "hrmp-hrcs-business", msgAction.get("name").toString()));
            helper.saveOne(newPermFile);
        }
    }

    /**
     * 根据员工获取系统用户
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getSysUserId(Long personId) {
        // The remote call takes a map from "person" to a list of person ids and returns a map
        // whose "data" entry maps each person id to a map holding the bound "user".
        List<Long> pIds = new ArrayList<>(1);
        pIds.add(personId);
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", pIds);
        LOGGER.info("getSysUserId invoke IHRPIPersonService.getUserIdByPersonInfo,param:{}", idMaps);
        Map<String, Object> sysUserInfos = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        LOGGER.info("getSysUserId invoke IHRPIPersonService.getUserIdByPersonInfo,result:{}", sysUserInfos);
        Map<Long, Map<String, Object>> sysUserInfoMaps = (Map<Long, Map<String, Object>>) sysUserInfos.get("data");
        // Returns null when the response has no data map. If the map exists but lacks this person,
        // null is returned as well.
        if (null != sysUserInfoMaps) {
            Map<String, Object> sysUserInfoMap = sysUserInfoMaps.get(personId);
            // A person missing from the data map, or with no user entry, yields null, which the
            // caller treats as no bound user.
            return null == sysUserInfoMap ? null : sysUserInfoMap.get("user");
        }
        return null;
    }

    /**
     * 检查人事档案的人员和档案类型是否存在
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean chkFileType(DynamicObject erManFile) {
        // Both the person reference and the filetype must be present; either missing means the
        // file is skipped without error.
        boolean isNeedSync = true;
        if (null == erManFile.get("person") || null == erManFile.getDynamicObject("filetype")) {
            LOGGER.info("PermFileSyncServiceHelper-erManFiles-chkFileType-result:false, reason:person or filetype is null");
            isNeedSync = false;
        }
        return isNeedSync;
    }

    /**
     * 根据记录ID获取四表复合数据
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Object> getChgInfoByRecordId(Object recordId) {

        // The response carries a boolean "success", an "errorMsg" on failure, and on success a
        // "data" map with a nested "data" list plus bill fields.
        Map<String, Object> res = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                "getChgInfoByRecordId", new Object[]{recordId});

        LOGGER.info("PermFileSyncServiceHelper.getChgInfoByRecordId recordId:{},result:{}", recordId, res);

        // Unboxing assumes the response and its success entry are non-null; a failure here is
        // caught by consumerSaveMsg and reported as a failed consume.
        boolean reqResult = (boolean) res.get("success");
        Map<String, Object> fourDataMap = new HashMap<>(4);
        if (reqResult) {
            Map<String, Object> data = (Map<String, Object>) res.get("data");
            ArrayList<Map<String, Object>> fourData = (ArrayList<Map<String, Object>>) data.get("data");
            // Only the first row of the list is used. It is the map returned by the service, and
            // billId, billSource and billNo are added into it in place, so the caller sees them
            // beside the table entries.
            if (null != fourData && !fourData.isEmpty() && !CollectionUtils.isEmpty(fourData.get(0))) {
                fourDataMap = fourData.get(0);
                fourDataMap.put("billId", data.get("billId"));
                fourDataMap.put("billSource", data.get("billSource"));
                fourDataMap.put("billNo", data.get("billNo"));
            }
        } else {
            LOGGER.info("PermFileSyncServiceHelper-fourData-error:{}", res.get("errorMsg"));
        }
        // On failure or an empty list this is a new empty map, which consumerSaveMsg checks for
        // first.
        return fourDataMap;
    }

    public static int getErmanFilesCount(List<Long> labreltypeclsList, List<Long> labrelstatusclsList) {

        // Counts personnel files matching the labor-relation type class and status class lists,
        // for callers that page through getErmanFiles below.
        return (int) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "countErmanFilesByTypeclsAndStatuscls",
                new Object[]{labreltypeclsList, labrelstatusclsList});
    }

    public static DynamicObject[] getErmanFiles(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, long id, int top) {
        // id and top are passed through unchanged. The field list covers what genPermFiles reads:
        // name, businessstatus, and the org and person references behind org_id and person_id.
        return (DynamicObject[]) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "listErmanFilesByTypeclsAndStatuscls",
                new Object[]{labreltypeclsList, labrelstatusclsList, "person,org,name,filetype,businessstatus,empentrel.laborreltype,empentrel.laborrelstatus", id, top});
    }

    /**
     * 根据员工信息组装的人事档案，取到赋权用户，生成权限档案
     */
    public static Map<String, Object> genPermFiles(DynamicObject[] ermanFiles) {

        //员工id + userId关系
        Map<Long, Map<String, Object>> personRelSysUserIds = getPersonRelSysUserIdsMap(ermanFiles);
        // When no person maps to a user, nothing is written and every file is reported under
        // chkRelSysUserCount, the only place that counter is non-zero.
        if (CollectionUtils.isEmpty(personRelSysUserIds)) {
            return buildRspMap(0, 0, 0, 0, 0, ermanFiles.length);
        }
        //获取用户
        List<Object> sysUserIds = getSysUserIds(personRelSysUserIds);
        //获取用户name
        Map<Long, Object> sysUserNameMap = getSysUserNameMap(sysUserIds);

        //用户在人事档案权限表中的档案
        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObjectCollection newPermFiles = new DynamicObjectCollection();
        DynamicObjectCollection updPermFiles = new DynamicObjectCollection();
        // A single query loads every existing permission file for all resolved users, across all
        // orgs; the loop then matches in memory on user and org.
        DynamicObject[] existsPermFiles = permHelper.query("id,user,org,permfileenable,description", new QFilter[]{new QFilter("user", "in", sysUserIds)});

        //false计数
        int chkIsNotPassCount = 0;
        //salUser没变组织没变
        int chkUserIdCount = 0;
        //启用的数据生成且已经匹配上
        int chkEnableCount = 0;

        LOGGER.info("SyncPermFilesTask-genPermFiles-personRelSysUserIds:{}", personRelSysUserIds);

        // Each file falls into one outcome: failed check, already bound with a null user
        // reference, re-enabled, already enabled, or queued as new. Files whose user and org
        // already has a file queued for creation in this batch are skipped by buildNewPermFile.
        for (int i = 0; i < ermanFiles.length; i++) {
            DynamicObject currErmanFile = ermanFiles[i];
            LOGGER.info("SyncPermFilesTask-currErmanFile name:{},businessstatus:{},org_id:{},person_id:{}", currErmanFile.getString("name"), currErmanFile.getString("businessstatus"), currErmanFile.getLong("org_id"), currErmanFile.getLong("person_id"));
            // chkData also guarantees a user exists in personRelSysUserIds for this person, so the
            // lookups below do not see a null map.
            boolean isPass = chkData(currErmanFile, personRelSysUserIds);
            if (!isPass) {
                chkIsNotPassCount++;
                continue;
            }
            Long orgId = currErmanFile.getLong("org_id");
            Long personId = currErmanFile.getLong("person_id");
            Map<String, Object> currSysUserIdMap = personRelSysUserIds.get(personId);
            Object currUser = currSysUserIdMap.get("user");//系统用户Id
            Object currUserName = sysUserNameMap.get(currUser);

            // With no existing files for any resolved user, every passing file becomes a candidate
            // new record.
            if (existsPermFiles.length == 0) { //没查到现有任务的情况
                buildNewPermFile(newPermFiles, permHelper, currUser, orgId, currUserName);
            } else {
                // The first existing file matching on user and org decides the outcome and ends
                // the scan. A new record is queued only when the last element is reached with no
                // match. For example, with existing [A/org1 enabled, B/org2 disabled], file B/org2
                // re-enables index 1, while C/org3 reaches index 1 unmatched and is queued as new.
                for (int j = 0; j < existsPermFiles.length; j++) { //查到了现有的档案情况
                    DynamicObject existsPermFile = existsPermFiles[j];
                    //原userid 为空
                    if (null == existsPermFile.get("user.id") && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser)
                            //但是原组织id与新job组织id一致
                            && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                        chkUserIdCount++;
                        break;
                    } else if (PERFILE_STATUS_DISABLE.equals(existsPermFile.getString("permfileenable")) //档案为禁用状态
                            && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser) //userid一致
                            && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) { //组织id一致
                        // The enable is set on the loaded object, so a second file for the same
                        // user and org in this batch hits the enabled branch instead of adding the
                        // record to the update list again.
                        existsPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
                        existsPermFile.set("description", ResManager.loadKDString("由人事档案自动生效", "PermFileSyncServiceHelper_3", "hrmp-hrcs-business"));
                        updPermFiles.add(existsPermFile);
                        break;
                    } else if (ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), currUser) //userid一致
                            && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) { //组织id一致
                        chkEnableCount++;
                        break;
                    } else {
                        if (j == existsPermFiles.length - 1) {
                            buildNewPermFile(newPermFiles, permHelper, currUser, orgId, currUserName);
                        }
                    }

                }
            }
        }
        //执行更新
        permHelper.save(updPermFiles);
        //执行新增
        permHelper.save(newPermFiles);
        return buildRspMap(updPermFiles.size(), newPermFiles.size(), chkIsNotPassCount, chkUserIdCount, chkEnableCount, 0);

    }

    /**
     * A file passes only when its business status is "1", both org_id and person_id are present,
     * and the person maps to a non-null user.
     */
    private static boolean chkData(DynamicObject currErmanFile, Map<Long, Map<String, Object>> personRelSysUserIds) {
        if (!BUSINESS_STATUS_ENABLE.equals(currErmanFile.getString("businessstatus"))) {
            return false;
        }
        Long orgId = currErmanFile.getLong("org_id");
        Long personId = currErmanFile.getLong("person_id");
        if (Objects.isNull(orgId) || Objects.isNull(personId)) {
            return false;
        }
        Map<String, Object> currSysUserIdMap = personRelSysUserIds.get(personId);
        if (Objects.isNull(currSysUserIdMap) || Objects.isNull(currSysUserIdMap.get("user"))) {
            return false;
        }
        return true;

    }

    /**
     * 查询员工Id关联系统用户ID
     */
    private static Map<Long, Map<String, Object>> getPersonRelSysUserIdsMap(DynamicObject[] erManFiles) {
        // Persons without an id are left out of the request; duplicate ids are sent as they are.
        List<Long> pIds = new ArrayList<>(erManFiles.length);
        for (int i = 0; i < erManFiles.length; i++) {
            Long personId = erManFiles[i].getLong("person_id");
            if (Objects.isNull(personId)) {
                continue;
            }
            pIds.add(personId);
        }
        Map<String, List<Long>> personIdMaps = new HashMap<>(1);
        personIdMaps.put("person", pIds);
        Map<String, Map<Long, Map<String, Object>>> personRelSysUserIds = (Map<String, Map<Long, Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{personIdMaps});
        if (!CollectionUtils.isEmpty(personRelSysUserIds)) {
            // The "data" entry is returned as is, keyed by person id with a map holding "user" for
            // each resolved person.
            return personRelSysUserIds.get("data");
        }
        return new HashMap<>(1);
    }

    /**
     * 获取系统用户名称
     * @param sysUserIds 系统用户
     */
    private static Map<Long, Object> getSysUserNameMap(List<Object> sysUserIds) {
        HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] sysUserNames = bosUserHelper.query("name", new QFilter[]{new QFilter("id", "in", sysUserIds)});
        // Keys are bos_user primary keys; users not found in bos_user are simply absent, so their
        // username lookup yields null.
        Map<Long, Object> sysUserNameMap = new HashMap<>(CalculateUtil.getCeilPowerOfTwo(sysUserIds.size()));
        for (int i = 0; i < sysUserNames.length; i++) {
            DynamicObject sysUserName = sysUserNames[i];
            sysUserNameMap.put((Long) sysUserName.getPkValue(), sysUserName.get("name"));
        }
        return sysUserNameMap;
    }

    /**
     * 获取系统用户
     *
     * @param personRelSysUserIds 员工Id绑定系统用户ID对应关系
     */
    private static List<Object> getSysUserIds(Map<Long, Map<String, Object>> personRelSysUserIds) {
        // One value per person entry is added without removing duplicates, so two persons bound to
        // the same user give that id twice in the in-filter.
        List<Object> sysUserIds = new ArrayList<>(personRelSysUserIds.size());
        if (!CollectionUtils.isEmpty(personRelSysUserIds)) {
            personRelSysUserIds.entrySet().forEach(entry -> {
                sysUserIds.add(entry.getValue().get("user"));
            });
        }
        return sysUserIds;
    }


    /**
     * 构建需要新增的权限档案数据
     */
    @ExcludeFromJacocoGeneratedReport
    private static void buildNewPermFile(DynamicObjectCollection newPermFiles, HRBaseServiceHelper permHelper, Object currUser, Long orgId, Object currUserName) {
        // Prevents two new records for the same user and org within one batch by scanning the
        // pending collection linearly on each call.
        boolean flag = true;
        for (int i = 0; i < newPermFiles.size(); i++) {
            if (ObjectUtils.nullSafeEquals(newPermFiles.get(i).get("user"), currUser) &&
                    ObjectUtils.nullSafeEquals(newPermFiles.get(i).get("org"), orgId)) {
                flag = false;
                break;
            }
        }
        if (flag) {
            DynamicObject newPermFile = permHelper.generateEmptyDynamicObject();
            newPermFile.set("user", currUser);
            newPermFile.set("org", orgId);
            newPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
            newPermFile.set("username",currUserName);
            newPermFile.set("description", ResManager.loadKDString("由人事档案自动创建", "PermFileSyncServiceHelper_2", "hrmp-hrcs-business"));
            newPermFiles.add(newPermFile);
        }
    }

    /**
     * Reports the consume result for the message: handleStatus "1" with the success text, or "3"
     * with the failure text, keyed by message-center id, subscription number and business type.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void rspConsumerMsg(DynamicObject tplDy, boolean successFlag, String successMsg, String failMsg) {
        Map<String, Object> consumeMsgMap = new HashMap<>(8);
        consumeMsgMap.put("msgCenterId", tplDy.getLong("msgcenterbo"));
        consumeMsgMap.put("msgSubNo", tplDy.get("msgsubno"));
        consumeMsgMap.put("businessTypeId", tplDy.getLong("msgbusinesstype"));
        consumeMsgMap.put("handleStatus", successFlag ? "1" : "3");
        consumeMsgMap.put("consumeMsg", successFlag ? successMsg : failMsg);
        MsgCenterServiceHelper.updateConsumeMsgInfo(consumeMsgMap);
    }

    private static Map<String, Object> buildRspMap(int updCount, int newCount, int chkIsNotPassCount, int chkUserIdCount, int chkEnableCount, int chkRelSysUserCount) {
        // Six integer counters under fixed keys; callers of genPermFiles read the result through
        // these key names.
        Map<String, Object> rspMap = new HashMap<>(8);
        rspMap.put("updCount", updCount);
        rspMap.put("newCount", newCount);
        rspMap.put("chkIsNotPassCount", chkIsNotPassCount);
        rspMap.put("chkUserIdCount", chkUserIdCount);
        rspMap.put("chkEnableCount", chkEnableCount);
        rspMap.put("chkRelSysUserCount", chkRelSysUserCount);
        return rspMap;
    }

    /**
     * 获取全部已启用的劳动关系类型
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Long> getAllLaborrelTypes() {
        // Reads labor-relation types through the cache with enable "1" and status "C", collecting
        // the id of each cached value.
        List<Long> laborreltype = Lists.newArrayListWithExpectedSize(16);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborreltype", "id",
                new QFilter[]{enableFilter, statusFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> {
                laborreltype.add(labrel.getLong("id"));
            });
        }
        return laborreltype;
    }

    /**
     * 从劳动关系状态反向获取劳动关系类型
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Long> getLaborrelTypesFromStatus(List<Long> labrelstatusclsList) {
        // A set removes duplicates when several statuses share a type; the returned list follows
        // the set's iteration order, not any sort order.
        Set<Long> labrelType = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_laborrelstatus");
        QFilter qFilter = new QFilter("labrelstatuscls", "in", labrelstatusclsList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject[] dynamicObjects = serviceHelper.query("number,name,laborreltype", new QFilter[]{qFilter, enableFilter, statusFilter});
        for (DynamicObject value : dynamicObjects) {
            // laborreltype is a multi-select reference, and each row's fbasedataid_id is the
            // referenced type id added to the set.
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) value.get("laborreltype");
            List<Long> labrelTypeList = collection.stream().map(dy -> {
                return dy.getLong("fbasedataid_id");
            }).collect(Collectors.toList());
            labrelType.addAll(labrelTypeList);
        }
        return Lists.newArrayList(labrelType);
    }
}
