package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddSrvFactory;

/**
 * E-sign service providers (hrcs_esignsp).
 */
public class ESignSPMgrUtil {

    private ESignSPMgrUtil() {
    }

    /**
     * Whether the provider is the fadada provider (by its number).
     */
    public static boolean isFdd(Long spId) {
        if (spId == null) {
            return false;
        }
        DynamicObject sp = ESignDBServiceUtil.eSignSpService.queryOriginalOne("number", spId);
        return sp != null && FddSrvFactory.SP_NUMBER.equals(sp.getString("number"));
    }
}
