package kd.hr.hrcs.bussiness.service.perm.check.handler;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Picks the filter handler of a dimension: org-team dimensions expand the
 * granted orgs through the org structure; every other dimension filters on its values.
 */
public class DimQFilterHandlerFactory {

    /** Number of the admin org team dimension. */
    public static final String DIM_ADMIN_ORG_TEAM = "adminorgteam";

    /** Type (data source) of org-team dimensions. */
    public static final String TYPE_ORG_TEAM = "orgteam";

    /**
     * Static factory only; no instances.
     */
    private DimQFilterHandlerFactory() {
    }

    public static IDimQFilterHandler getHandler(String dimensionNumber, String dimensionType, String dimensionShowType) {
        // The same test is used in HRBaseOrgServiceHelper.getRoleOrgTeamDim; the two must stay in
        // step. dimensionShowType does not affect the choice.
        if (HRStringUtils.equals(DIM_ADMIN_ORG_TEAM, dimensionNumber)
            || HRStringUtils.equals(TYPE_ORG_TEAM, dimensionType)) {
            return new OrgTeamDimHandler();
        }
        // A new handler is returned on every call; the default steps are used unchanged.
        return new AbstractDimQFilterHandler() {
        };
    }
}
