/*
 * Carries the scene and scheme ids, the operation type and the log id for one trigger of an
 * early-warning scheme.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

/**
 * 预警方案触发参数
 */
@ExcludeFromJacocoGeneratedReport
public class WarnExecuteParamBo {

    // 预警场景id
    private Long warnSceneId;

    // 预警方案id
    private Long warnSchemeId;

    // 操作类型，默认为任务计划调度模式
    private String operationType = WarnScheduleOperationType.Task.toString();

    /**
     * Primitive, so it is 0 when the no-argument constructor is used.
     */
    private long earlyWarnLogId;

    /**
     * Keeps the Task default for operationType and leaves every other field unset.
     */
    public WarnExecuteParamBo() {
    }

    /**
     * Replaces the Task default with the given type, even when null is passed.
     */
    public WarnExecuteParamBo(Long warnSceneId, Long warnSchemeId, String operationType, long earlyWarnLogId) {
        this.warnSceneId = warnSceneId;
        this.warnSchemeId = warnSchemeId;
        this.operationType = operationType;
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public Long getWarnSceneId() {
        return warnSceneId;
    }

    public void setWarnSceneId(Long warnSceneId) {
        this.warnSceneId = warnSceneId;
    }

    public Long getWarnSchemeId() {
        return warnSchemeId;
    }

    public void setWarnSchemeId(Long warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }
}
