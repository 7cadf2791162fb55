package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.common.model.hies.HRHiesVersionResp;

/**
 * Micro-service interface of HRCSHiesVersionService, as other apps call it by name.
 */
public interface IHRCSHiesVersionService {

    /**
     * Takes no caller input and answers with an HRHiesVersionResp.
     */
    HRHiesVersionResp getVersion();
}
