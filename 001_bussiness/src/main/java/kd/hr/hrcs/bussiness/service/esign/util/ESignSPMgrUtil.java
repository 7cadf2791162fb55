package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddSrvFactory;

/**
 * E-sign service providers (hrcs_esignsp).
 */
public class ESignSPMgrUtil {

    private ESignSPMgrUtil() {
    }

    /**
     * Whether the provider is the one served by the fadada implementation.
     */
    public static boolean isFdd(Long spId) {
        DynamicObject sp = ESignDBServiceUtil.eSignSpService.queryOne("number",
            new QFilter[] {new QFilter("id", "=", spId)});
        return sp != null && FddSrvFactory.SP_NUMBER.equals(sp.getString("number"));
    }
}
