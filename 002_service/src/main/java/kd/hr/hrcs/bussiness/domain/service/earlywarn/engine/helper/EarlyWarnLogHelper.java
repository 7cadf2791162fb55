/*
 * Records the run history of an early-warning execution as a header row plus numbered detail rows.
 * createLog inserts the header in Running state and returns its id. Callers then attach detail
 * rows, either one at a time via saveDetailLog or by collecting createBlankDetailLog results for
 * batchSaveDetailLogs. They finish with endLog, which stamps the final status and end time. Detail
 * sequence numbers come from a distributed cache counter shared by every caller writing under the
 * same account and header id.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.helper;

import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.earlywarn.log.EarlyWarnDetailLog;
import kd.hr.hrcs.common.model.earlywarn.log.EarlyWarnLog;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleStatus;

@ExcludeFromJacocoGeneratedReport
public class EarlyWarnLogHelper {

    /**
     * Entity key used to load and update headers; inserts go through the EarlyWarnLog ORM type
     * instead.
     */
    private static final String WARN_MONITOR_LOG = "hrcs_earlywarn_log"; // 预警监控日志

    /**
     * 创建一条预警执行日志头
     * @param warnSchemeId 预警方案id
     * @param warnSceneId 预警场景id
     * @return 预警日志头id
     */
    public static long createLog(String warnSchemeId, String warnSceneId, WarnScheduleOperationType execType) {
        Long currentUserId = RequestContext.get().getCurrUserId();
        Date now = KDDateUtils.now();
        // The id is generated here rather than by the save, so the caller gets it back to pass
        // into the detail-log and endLog calls.
        long id = DBServiceHelper.genGlobalLongId();
        EarlyWarnLog log = new EarlyWarnLog();
        log.setId(id)
        .setWarnSchemeId(warnSchemeId)
        .setWarnSceneId(warnSceneId)
        .setStartTime(now)
        .setEndTime(now)
        .setExecStatus(WarnScheduleStatus.Running.toString())
        .setExecType(execType.toString())
        .setUserId(currentUserId);

        IDataEntityType type = OrmUtils.getDataEntityType(EarlyWarnLog.class);
        BusinessDataWriter.save(type, new EarlyWarnLog[]{log});
        return id;
    }

    /**
     * 预警执行日志完结
     * @param id 预警日志id
     * @param status 预警日志状态
     */
    public static void endLog(long id, WarnScheduleStatus status) {
        // Loads every field so the update writes back a complete object; a missing or unreadable
        // header makes the call a silent no-op.
        DynamicObject obj = findById(id, null);
        if(null == obj) {
            return;
        }
        // Stores status.getStatus(), whereas createLog stored the enum's toString().
        obj.set("execstatus", status.getStatus());
        obj.set("endtime", KDDateUtils.now());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(WARN_MONITOR_LOG);
        serviceHelper.updateDataOne(obj);
    }

    /**
     * 判断预警监控日志是否存在
     * @param id 预警监控日志id
     * @return 预警监控日志是否存在
     */
    public static boolean existLog(long id) {
        // Only the id field is loaded, which is enough to test presence; a failed load also counts
        // as absent.
        return findById(id, "id") != null;
    }

    /**
     * 根据预警监控日志id查找日志信息
     * @param id 预警监控日志id
     * @param fields 查找字段
     * @return 预警监控日志
     */
    public static DynamicObject findById(long id, String fields) {
        try {
            // A null or blank field list loads the whole object.
            return StringUtils.isNotBlank(fields)
                    ? BusinessDataServiceHelper.loadSingle(id, WARN_MONITOR_LOG, fields)
                    : BusinessDataServiceHelper.loadSingle(id,WARN_MONITOR_LOG);
        } catch (Exception e) {
            // Any load error is reported as null, so callers cannot tell a missing row from a
            // failed read.
            return null;
        }
    }

    /**
     * 创建一个预警监控日志分种类日志空对象
     * @param earlyWarnLogId 预警监控日志id
     * @param execStep 预警执行步骤
     * @param result 预警执行结果信息
     * @return 预警监控日志分种类日志空对象
     */
    public static EarlyWarnDetailLog createBlankDetailLog(long earlyWarnLogId, String execStep, String result) {
        // The new global id becomes the detail entry id, while setId(earlyWarnLogId) ties the row
        // to its header.
        long id = DBServiceHelper.genGlobalLongId();

        // 计数器缓存
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        String accountId = RequestContext.get().getAccountId();
        // The key combines account and header id, so each header has its own counter and its
        // entries are numbered 1, 2, 3 in creation order across nodes; the expiry argument is 8 *
        // 60 * 60 = 28800.
        String cacheKey = accountId + "_EarlyWarnDetailLog:" + earlyWarnLogId;
        Long seq = cache.inc(cacheKey, 8 * 60 * 60);
        // Falls back to 1 when the cache returns no value.
        int seqValue = seq == null ? 1 : seq.intValue();

        EarlyWarnDetailLog log = new EarlyWarnDetailLog();
        log.setId(earlyWarnLogId)
            .setEntryId(id)
            .setSeq(seqValue)
            .setExecStep(execStep)
            .setEnStartTime(KDDateUtils.now())
            .setResult(StringUtils.isNotBlank(result) && result.length() > 720 ? result.substring(0, 710) : result);
        return log;
    }

    /**
     * 保存预警执行日志分种类的某一条日志信息(内部日志使用)
     * @param earlyWarnLogId 预警监控日志id
     * @param execStep 预警执行步骤
     * @param result 预警执行结果信息
     */
    public static void saveDetailLog(long earlyWarnLogId, String execStep, String result) {
        // Each call consumes one sequence number and does its own write; batchSaveDetailLogs
        // writes many entries in one call.
        EarlyWarnDetailLog log = createBlankDetailLog(earlyWarnLogId, execStep, result);
        IDataEntityType type = OrmUtils.getDataEntityType(EarlyWarnDetailLog.class);
        BusinessDataWriter.save(type, new EarlyWarnDetailLog[]{log});
    }

    /**
     * 批量保存预警执行日志分种类日志
     * @param detailLogs 预警执行日志分种类日志
     */
    public static void batchSaveDetailLogs(List<EarlyWarnDetailLog> detailLogs) {
        // An empty list skips the write; a null list is not accepted, since isEmpty is called on
        // it.
        if(detailLogs.isEmpty()) {
            return;
        }
        IDataEntityType type = OrmUtils.getDataEntityType(EarlyWarnDetailLog.class);
        BusinessDataWriter.save(type, detailLogs.toArray(new EarlyWarnDetailLog[detailLogs.size()]));
    }
}
