package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The data services of the e-sign entities.
 */
public class ESignDBServiceUtil {

    /**
     * Corporate seals.
     */
    public static final HRBaseServiceHelper eSignCOSealService = new HRBaseServiceHelper("hrcs_esigncoseal");

    /**
     * Authorisations to sign with a seal without verification.
     */
    public static final HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");

    /**
     * Corporate authorisations (a corporate that lets an e-sign application act for it).
     */
    public static final HRBaseServiceHelper eSignCOAuthService = new HRBaseServiceHelper("hrcs_esigncoauth");

    /**
     * E-sign applications.
     */
    public static final HRBaseServiceHelper eSignAppService = new HRBaseServiceHelper("hrcs_esignapp");

    /**
     * E-sign service providers.
     */
    public static final HRBaseServiceHelper eSignSpService = new HRBaseServiceHelper("hrcs_esignsp");

    /**
     * Legal entities (corporates).
     */
    public static final HRBaseServiceHelper hbssLawentityService = new HRBaseServiceHelper("hbss_lawentity");

    /**
     * The host's operation log.
     */
    public static final HRBaseServiceHelper opLogService = new HRBaseServiceHelper("bos_log_operation");

    private ESignDBServiceUtil() {
    }

    /**
     * Writes an operation log entry: the business object and app it ran in, the operation's name
     * and what came of it, by the current user, now.
     */
    public static void writeOpLog(String entityNumber, String appId, String opName, String opDescription) {
        DynamicObject log = opLogService.generateEmptyDynamicObject();
        log.set("bizobj", entityNumber);
        log.set("bizapp", appId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", TimeServiceHelper.now());
        opLogService.saveOne(log);
    }
}
