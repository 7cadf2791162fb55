// Stand-in for the HR base platform (kd.hr.hbp): the root organizations. The administrative tree's root is the
// organization of haos_adminorghr without a parent; the HR (business unit) root is the host's root organization.
package kd.hr.hbp.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgServiceUtil {

    public static long getAdminRootOrgId() {
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorghr").query("id,parent", new QFilter[0]);
        for (DynamicObject org : orgs) {
            if (org.getLong("parent.id") == 0L) {
                return org.getLong("id");
            }
        }
        return RequestContext.ROOT_ORG_ID;
    }

    public static Long getHRRootOrgId() {
        return RequestContext.ROOT_ORG_ID;
    }

    public static Long getBuRootOrgId() {
        return RequestContext.ROOT_ORG_ID;
    }
}
