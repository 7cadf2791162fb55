package kd.hr.hrcs.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Micro-service interface of HRCSMsgConsumerService, as other apps call it by name.
 */
public interface IHRCSMsgConsumerService {

    /**
     * Both methods take the template record and report the outcome in an HRMServiceResult.
     */
    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);

    HRMServiceResult consumerDyPerm(DynamicObject tplDy);
}
