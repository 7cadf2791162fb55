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
     * Holds only the shared helpers and static methods; no instance is made.
     */
    private ESignDBServiceUtil() {
    }

    /**
     * Writes an operation log (bos_operationlog): which user did what on which form of which app,
     * when.
     */
    public static void writeOpLog(String entityNumber, String appId, String opName, String opDescription) {
        // A new helper is built on each call because the log entity is not among the shared
        // helpers above.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("bizobjid", entityNumber);
        log.set("bizappid", appId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        // The user is taken from the current request context, so a call from a background job logs
        // whichever user that context carries.
        log.set("user", RequestContext.get().getCurrUserId());
        // The time comes from TimeServiceHelper rather than the local clock of this process.
        log.set("opdate", TimeServiceHelper.now());
        // Each call saves one row by itself, so logging many operations means as many saves.
        helper.saveOne(log);
    }
}
