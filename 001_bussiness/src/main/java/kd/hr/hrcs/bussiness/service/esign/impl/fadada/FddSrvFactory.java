/*
 * Supplies the platform's implementations of the four required services. The signing-service
 * getters keep the interface defaults, so asking this factory for them throws. SP_NUMBER is the
 * provider number that ServiceRouter.create matches.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;

/**
 * The platform's services, each configured with the application.
 */
public class FddSrvFactory extends BaseESignSrvFactory {

    public static final String SP_NUMBER = "fadada";

    public FddSrvFactory(ESignAppInfo appInfo) {
        super(appInfo);
    }

    /**
     * Every getter builds a new service and a new FddConfig from the same application, so nothing
     * is cached or shared between the services returned.
     */
    private <S extends FddBaseService<FddConfig>> S init(S service) {
        service.setConfig(FddConfig.of(getAppInfo()));
        return service;
    }

    @Override
    public CorporateSealQuery getCorporateSealQuery() {
        return init(new FddCorporateSealQuery());
    }

    @Override
    public DownLoadSignFile getDownLoadSignFile() {
        return init(new FddDownLoadSignFile());
    }

    @Override
    public CallBackEvent getCallBackEvent() {
        return init(new FddCallBackEvent());
    }

    @Override
    public AcrossCorporateAuth getAcrossCorporateAuth() {
        return init(new FddAcrossCorporateAuth());
    }
}
