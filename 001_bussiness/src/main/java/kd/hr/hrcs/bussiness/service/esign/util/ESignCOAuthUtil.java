package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Corporate authorisations (hrcs_esigncoauth): corporates (lawentity) that let an e-sign
 * application act for them, with their id at the provider (thirdcompanyid) once authorised.
 */
public class ESignCOAuthUtil {

    private ESignCOAuthUtil() {
    }

    /**
     * The authorisations of the application of the given number at the provider.
     */
    public static DynamicObjectCollection getCOAuthDyns(Long spId, String appNumber) {
        // Both conditions must match: the provider by id and the application by number. Only the
        // selected fields can be read on the returned rows, so a caller that needs another field
        // must add it here.
        return ESignDBServiceUtil.eSignCOAuthService.queryOriginalCollection(
            "id,lawentity.number,thirdcompanyid,authstatus",
            new QFilter[] {new QFilter("esignsp", "=", spId), new QFilter("esignapp.number", "=", appNumber)});
    }

    /**
     * The authorisation of a corporate for an application, or null.
     */
    public static DynamicObject getCOAuthDyn(String corporateNumber, String appNumber) {
        // Loads the whole authorisation, not just selected fields. The corporate and the
        // application are both matched by number, not by id.
        return ESignDBServiceUtil.eSignCOAuthService.loadDynamicObject(new QFilter[] {
            new QFilter("lawentity.number", "=", corporateNumber), new QFilter("esignapp.number", "=", appNumber)});
    }
}
