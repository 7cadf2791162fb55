package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddSrvFactory;

/**
 * E-sign service providers (hrcs_esignsp); the online one is the enabled provider.
 */
public class ESignSPMgrUtil {

    /** the number of the cloud sign provider (the platform's own cloud e-contract service) */
    public static final String FDD_CLOUD = "fddcloud";

    private ESignSPMgrUtil() {
    }

    /**
     * Whether the provider is the one served by the fadada implementation.
     */
    public static boolean isFdd(Long spId) {
        // Only the number is selected, because the comparison needs nothing else. An unknown id
        // finds no row and gives false.
        DynamicObject sp = ESignDBServiceUtil.eSignSpService.queryOne("number",
            new QFilter[] {new QFilter("id", "=", spId)});
        // The constant comes first, so a provider without a number also gives false.
        return sp != null && FddSrvFactory.SP_NUMBER.equals(sp.getString("number"));
    }

    /**
     * Whether the online provider is the cloud sign service.
     */
    public static boolean onlineSPIsFddCloud() {
        // With no enabled provider the result is false; the providers are matched by the "enable"
        // flag "1".
        DynamicObject online = ESignDBServiceUtil.eSignSpService.queryOne("number",
            new QFilter[] {new QFilter("enable", "=", "1")});
        return online != null && FDD_CLOUD.equals(online.getString("number"));
    }
}
