package kd.hr.hrcs.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Micro-service interface of HRCSPermLogService, as other apps call it by name.
 */
public interface IHRCSPermLogService {

    /**
     * Takes a template record and answers with an HRMServiceResult.
     */
    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);
}
