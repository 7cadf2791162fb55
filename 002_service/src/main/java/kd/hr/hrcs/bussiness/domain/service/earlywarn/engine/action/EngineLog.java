/*
 * Wraps the log of one early-warning run. It holds the scheme and scene ids plus the id of a
 * master log entry, and passes detail entries to EarlyWarnLogHelper under that id. A detail entry
 * can be written at once with logRecord. It can also be buffered with logBatch and written later,
 * together with the others, by batchSaveLogs, which then empties the buffer. endRecord closes the
 * master entry with a status. The master id is either supplied by the caller or comes from a log
 * that the three-argument factory creates.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.helper.EarlyWarnLogHelper;
import kd.hr.hrcs.common.model.earlywarn.log.EarlyWarnDetailLog;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleStatus;

/**
 * 引擎日志封装
 *
 */
@ExcludeFromJacocoGeneratedReport
public class EngineLog {

    private String warnSchemeId;

    private String warnSceneId;

    private long earlyWarnLogId;

    /**
     * Detail entries that logBatch has built but no save has written yet; it starts as an empty
     * list, so logBatch can add to it straight away.
     */
    private List<EarlyWarnDetailLog> detailLogs = new ArrayList<>();

    /**
     * Reuses an existing master log id, so no new master entry is created.
     */
    public static EngineLog getInstance(long earlyWarnLogId, String warnSchemeId, String warnSceneId, WarnScheduleOperationType operationType) {
        return new EngineLog(warnSchemeId, warnSceneId, earlyWarnLogId);
    }

    public static EngineLog getInstance(String warnSchemeId, String warnSceneId, WarnScheduleOperationType operationType) {
        // The master entry is created first, so every detail entry logged through this instance
        // carries its id.
        long earlyWarnLogId = EarlyWarnLogHelper.createLog(warnSchemeId,warnSceneId,operationType);
        return new EngineLog(warnSchemeId, warnSceneId, earlyWarnLogId);
    }

    public EngineLog(String warnSchemeId, String warnSceneId, long earlyWarnLogId) {
        this.warnSchemeId = warnSchemeId;
        this.warnSceneId = warnSceneId;
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public String getWarnSchemeId() {
        return warnSchemeId;
    }

    public void setWarnSchemeId(String warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public List<EarlyWarnDetailLog> getDetailLogs() {
        return detailLogs;
    }

    public void setDetailLogs(List<EarlyWarnDetailLog> detailLogs) {
        this.detailLogs = detailLogs;
    }

    public String getWarnSceneId() {
        return warnSceneId;
    }

    public void setWarnSceneId(String warnSceneId) {
        this.warnSceneId = warnSceneId;
    }

    /**
     * 记录日志
     * @param execStep
     * @param result
     */
    public void logRecord(String execStep, String result){
        // Persists the entry straight away, unlike logBatch.
        EarlyWarnLogHelper.saveDetailLog(earlyWarnLogId, execStep, result);
    }

    /**
     * 批量生成日志对象
     * @param execStep
     * @param result
     */
    public void logBatch(String execStep, String result){
        // Only builds the entry in memory; nothing is stored until batchSaveLogs runs.
        EarlyWarnDetailLog log = EarlyWarnLogHelper.createBlankDetailLog(earlyWarnLogId, execStep, result);
        detailLogs.add(log);
    }

    /**
     * 批量保存日志
     */
    public void batchSaveLogs(){
        EarlyWarnLogHelper.batchSaveDetailLogs(detailLogs);
        // Clearing after the save keeps a later call from storing the same entries twice; if the
        // save throws, the entries stay buffered.
        detailLogs.clear();
    }

    /**
     * 结束日志
     * @param status
     */
    public void endRecord(WarnScheduleStatus status){
        // Buffered entries are not written here, so call batchSaveLogs first if logBatch was used.
        EarlyWarnLogHelper.endLog(earlyWarnLogId, status);
    }



}
