package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.session.SystemPropertyUtils;

/**
 * Where the billing (charge) service of e-contracts is.
 */
public class EcontractChargeServiceHelper {

    /**
     * Tenant setting holding the billing service's base URL.
     */
    public static final String CHARGE_DOMAIN_KEY = "kd.hr.hrcs.chargeapi.domain";

    private EcontractChargeServiceHelper() {
    }

    /**
     * The billing service's base URL, without a trailing "/".
     */
    public static String getChargeDoman() {
        String domain = SystemPropertyUtils.getProptyByTenant(CHARGE_DOMAIN_KEY, RequestContext.get().getTenantId());
        if (domain == null || domain.isEmpty()) {
            // An unset or empty setting throws KDBizException rather than yielding a relative URL.
            throw new KDBizException("the billing service is not set up (" + CHARGE_DOMAIN_KEY + ")");
        }
        // Only one trailing slash is removed, so "a.b/" becomes "a.b" and paths starting with "/"
        // can be appended. "a.b//" still ends in one slash.
        return domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
    }
}
