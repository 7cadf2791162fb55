package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The e-sign service providers (hrcs_esignsp): the online one is the enabled provider.
 */
public class ESignSPMgrUtil {

    /** the number of the cloud sign provider (the platform's own cloud e-contract service) */
    public static final String FDD_CLOUD = "fddcloud";

    private ESignSPMgrUtil() {
    }

    /**
     * Whether the online provider is the cloud sign service.
     */
    public static boolean onlineSPIsFddCloud() {
        DynamicObject online = new HRBaseServiceHelper("hrcs_esignsp").queryOne("number",
            new QFilter[]{new QFilter("enable", "=", "1")});
        return online != null && FDD_CLOUD.equals(online.getString("number"));
    }
}
