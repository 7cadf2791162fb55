/*
 * Turns an application lookup into a provider factory. Each getSrvFactory overload converts its
 * ids to Long and asks for the enabled application of a provider and main corporate.
 * getOnlineSrvFactory asks for a corporate's online application. Both paths end in create, which
 * picks the factory class by provider number.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;

/**
 * Finds the services for an e-sign application: by provider and main corporate, or the online
 * application of a corporate; the provider's number picks the implementation.
 */
public class ServiceRouter {

    private ServiceRouter() {
    }

    public static BaseESignSrvFactory getSrvFactory(Long spId, Long mainCorpId) {
        ESignAppInfo appInfo = ESignAppCfgUtil.getESignAppInfo(spId, mainCorpId);
        // The lookup filters on enable = "1", so a disabled application also ends up here.
        if (appInfo == null) {
            throw new KDBizException("no online e-sign application of provider " + spId + " for corporate " + mainCorpId);
        }
        return create(appInfo);
    }

    public static BaseESignSrvFactory getSrvFactory(Long spId, String mainCorpId) {
        // Long.valueOf throws NumberFormatException on a null or non-numeric id.
        return getSrvFactory(spId, Long.valueOf(mainCorpId));
    }

    public static BaseESignSrvFactory getSrvFactory(String spId, String mainCorpId) {
        return getSrvFactory(Long.valueOf(spId), Long.valueOf(mainCorpId));
    }

    public static BaseESignSrvFactory getOnlineSrvFactory(Long corporateId) {
        // There is no null check because getOnlineAppInfoByCorpId throws when nothing is found.
        return create(ESignAppCfgUtil.getOnlineAppInfoByCorpId(corporateId));
    }

    private static BaseESignSrvFactory create(ESignAppInfo appInfo) {
        if (FddSrvFactory.SP_NUMBER.equals(appInfo.getSpNumber())) {
            return new FddSrvFactory(appInfo);
        }
        throw new KDBizException("unknown e-sign provider " + appInfo.getSpNumber());
    }
}
