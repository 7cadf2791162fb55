package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;

/**
 * The services of one e-sign provider, set up for one e-sign application.
 */
public interface ESignSrvFactory {

    CorporateSealQuery getCorporateSealQuery();

    DownLoadSignFile getDownLoadSignFile();

    CallBackEvent getCallBackEvent();

    AcrossCorporateAuth getAcrossCorporateAuth();
}
