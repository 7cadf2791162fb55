/*
 * Passes each permission-log message to a new PermLogService and returns its HRMServiceResult
 * unchanged.
 */
package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogService;
import kd.hr.hrcs.mservice.api.IHRCSPermLogService;

public class HRCSPermLogService implements IHRCSPermLogService {

    /**
     * 权限日志专用消息 处理 相关
     */
    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        return new PermLogService().consumerDyPermLog(tplDy);
    }

}
