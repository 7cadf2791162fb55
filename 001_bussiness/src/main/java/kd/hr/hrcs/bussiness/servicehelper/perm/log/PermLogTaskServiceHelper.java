/*
 * Moves aged permission logs into the archive entity and purges aged archive rows, one log type at
 * a time. archivePermLog works in passes: it selects up to 1000 of the oldest logs of a type
 * created before that type's cutoff and loads them fully. It copies each into a new archive object
 * that keeps the original id and modify fields, then saves the copies and deletes the originals in
 * one new transaction. deletePermLog removes archive rows older than each type's retention cutoff.
 * Both tasks fall back to 30 and 90 days when a type's configured value is zero or less, and both
 * roll back and rethrow on failure.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 权限日志归档、归档日志清理ServiceHelper工具类
 */
public class PermLogTaskServiceHelper{

    private static final Log LOGGER = LogFactory.getLog(PermLogRoleStatusServiceHelper.class);

    /** 权限日志Helper */
    private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
    /** 权限日志类型Helper */
    private static final HRBaseServiceHelper PERM_LOG_TYPE_HELPER = new HRBaseServiceHelper("hrcs_permlogtype");
    /**权限日志归档HRBaseServiceHelper**/
    private static final HRBaseServiceHelper PERM_LOG_ARCHIVE_HELPER = new HRBaseServiceHelper("hrcs_permlogarchive");

    private static final int DEFAULT_PERM_LOG_ARCHIVE_DAYS = 30;
    private static final int DEFAULT_PERM_LOG_DELETE_DAYS = 90;
    /**
     * The batch size per archive pass. With the cap of 100 passes, one call archives at most
     * 100,000 logs per type.
     */
    private static final int PERM_LOG_ARCHIVE_PER_SIZE = 1000;


    public static void archivePermLog() {
        DynamicObject[] permLogTypes = getAllPermLogType();
        if (permLogTypes == null || permLogTypes.length == 0) {
            return;
        }
        for (DynamicObject permLogType : permLogTypes) {
            archivePermLog(permLogType);
        }

    }

    public static void archivePermLog(DynamicObject permLogType) {
        if (permLogType == null) {
            return;
        }
        // A period of zero or less, for example an unset value, falls back to 30 days.
        int archiveDays = permLogType.getInt("archiveperiod") > 0 ? permLogType.getInt("archiveperiod") : DEFAULT_PERM_LOG_ARCHIVE_DAYS;
        // 按批次归档，限制最大批次数
        int maxLoopCnt = 100;
        // Each pass deletes the logs it archived, so the next query returns the next oldest batch.
        // The loop stops early when a query returns nothing.
        for (int loop = 0; loop < maxLoopCnt; loop++) {
            DynamicObject[] logPageDataIds = PermLogTaskServiceHelper.getPermLogIds(permLogType.getLong("id"), archiveDays);
            if (logPageDataIds == null || logPageDataIds.length == 0) {
                return;
            }
            Set<Long> idSet = Arrays.stream(logPageDataIds).map(row -> row.getLong("id")).collect(Collectors.toSet());
            // A full load is needed because the previous query returned only ids.
            DynamicObject[] permLogPageData = PermLogTaskServiceHelper.getPermLogs(idSet);
            if (permLogPageData == null || permLogPageData.length == 0) {
                return;
            }
            DynamicObject[] permLogArchives = new DynamicObject[permLogPageData.length];
            for (int idx = 0; idx < permLogPageData.length; idx++) {
                permLogArchives[idx] = PERM_LOG_ARCHIVE_HELPER.generateEmptyDynamicObject();
                // After the field copy, id, modifytime and modifier are set explicitly, so the
                // archive row carries the original record's key and last-modified values.
                HRDynamicObjectUtils.copy(permLogPageData[idx], permLogArchives[idx]);
                permLogArchives[idx].set("id", permLogPageData[idx].get("id"));
                permLogArchives[idx].set("modifytime", permLogPageData[idx].get("modifytime"));
                permLogArchives[idx].set("modifier", permLogPageData[idx].get("modifier"));
            }
            // An exception from archive leaves this loop. The remaining passes are skipped, and
            // when called from archivePermLog() the remaining log types are skipped too.
            PermLogTaskServiceHelper.archive(idSet, permLogArchives);
        }
    }

    private static void archive(Set<Long> idSet, DynamicObject[] permLogArchives) {
        // Saving the copies and deleting the originals share one transaction, so on failure both
        // are rolled back and the logs remain in the live entity without a committed archive copy.
        try (TXHandle txHandle = TX.requiresNew("hrmp_hrcs_perm_log_archive")) {
            try {
                PERM_LOG_ARCHIVE_HELPER.save(permLogArchives);
                PERM_LOG_HELPER.deleteByFilter(new QFilter[] {new QFilter("id", "in", idSet)});
            } catch (Throwable exp) {
                txHandle.markRollback();
                LOGGER.error("permLog data archive error");
                LOGGER.error(exp);
                throw exp;
            }
        }
    }

    public static DynamicObject[] getPermLogIds(Long permLogTypeId, int archiveDays) {
        // 参数
        Date createTime = HRDateTimeUtils.addDay(HRDateTimeUtils.dateFormatDate(TimeServiceHelper.now()), -1 * archiveDays + 1);
        QFilter[] qFilters = {new QFilter("logtype.id", "=", permLogTypeId),
                new QFilter("createtime", "<", createTime)};
        // Results are ordered by createtime and limited to 1000 rows, so each pass takes the
        // oldest remaining logs.
        return PERM_LOG_HELPER.query("id", qFilters, "createtime", PERM_LOG_ARCHIVE_PER_SIZE);
    }

    public static DynamicObject[] getPermLogs(Set<Long> permLogIds) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(PERM_LOG_HELPER.getEntityName());
        return BusinessDataReader.load(permLogIds.toArray(), mainEntityType, Boolean.TRUE);
    }

    public static DynamicObject[] getAllPermLogType() {
        // archiveperiod and archiveretaindays supply the per-type day counts for the archive and
        // delete tasks.
        return PERM_LOG_TYPE_HELPER.query("id,number,handlerclass,archiveperiod,archiveretaindays", new QFilter[0]);
    }

    public static void deletePermLog() {
        DynamicObject[] permLogTypes = getAllPermLogType();
        if (permLogTypes == null || permLogTypes.length == 0) {
            return;
        }
        for (DynamicObject permLogType : permLogTypes) {
            deletePermLog(permLogType);
        }
    }

    public static void deletePermLog(DynamicObject permLogType) {
        if (permLogType == null) {
            return;
        }
        // A retention value of zero or less falls back to 90 days. The cutoff below uses the same
        // arithmetic, so 90 days gives 89 days back.
        int deleteDays = permLogType.getInt("archiveretaindays") > 0 ? permLogType.getInt("archiveretaindays") : DEFAULT_PERM_LOG_DELETE_DAYS;
        try (TXHandle txHandle = TX.requiresNew("hrmp_hrcs_perm_log_delete")) {
            try {
                // 参数
                Date createTime = HRDateTimeUtils.addDay(HRDateTimeUtils.dateFormatDate(TimeServiceHelper.now()), -1 * deleteDays + 1);
                QFilter[] qFilters = {new QFilter("logtype.id", "=", permLogType.getLong("id")),
                        new QFilter("createtime", "<", createTime)};
                // Only archive rows are deleted here, never live logs. A failure rolls back, is
                // rethrown, and stops deletePermLog() from handling the remaining types.
                PERM_LOG_ARCHIVE_HELPER.deleteByFilter(qFilters);
            } catch (Throwable exp) {
                txHandle.markRollback();
                LOGGER.error("permLog data archive error");
                LOGGER.error(exp);
                throw exp;
            }
        }
    }



}
