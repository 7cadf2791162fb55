package kd.hr.hrcs.bussiness.servicehelper.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Label object settings (hrcs_lblobjconfig): the fields shown with label results
 * (displayentryentity).
 */
public class HRLabelObjectConfigServiceHelper {

    private HRLabelObjectConfigServiceHelper() {
    }

    /**
     * The settings of the label object, with its display fields, or null.
     */
    public static DynamicObject getDisplayFields(Long labelObjectId) {
        // The whole settings object is loaded, entries included, so the display-field entry is
        // available.
        return new HRBaseServiceHelper("hrcs_lblobjconfig")
            .loadDynamicObject(new QFilter[] {new QFilter("labelobjectid", "=", labelObjectId)});
    }

    /**
     * The number of an administrative organization, or null.
     */
    public static String getOrgNumber(Long orgId) {
        DynamicObject org = new HRBaseServiceHelper("haos_adminorghr").queryOne("number",
            new QFilter[] {new QFilter("id", "=", orgId)});
        // Null for an unknown organization id.
        return org == null ? null : org.getString("number");
    }
}
