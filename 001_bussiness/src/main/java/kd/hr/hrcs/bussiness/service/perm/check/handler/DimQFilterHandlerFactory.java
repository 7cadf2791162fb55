package kd.hr.hrcs.bussiness.service.perm.check.handler;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Picks the filter handler of a dimension: org-team dimensions (shown as an org tree) expand the
 * granted orgs through the org structure; every other dimension filters on its values.
 */
public class DimQFilterHandlerFactory {

    /** Number of the admin org team dimension. */
    public static final String DIM_ADMIN_ORG_TEAM = "adminorgteam";

    /** Show type of dimensions chosen from an org team tree. */
    public static final String SHOW_TYPE_ORG_TEAM = "orgteam";

    private DimQFilterHandlerFactory() {
    }

    public static IDimQFilterHandler getHandler(String dimensionNumber, String dimensionType, String dimensionShowType) {
        if (HRStringUtils.equals(DIM_ADMIN_ORG_TEAM, dimensionNumber)
            || HRStringUtils.equals(SHOW_TYPE_ORG_TEAM, dimensionShowType)) {
            return new OrgTeamDimHandler();
        }
        return new AbstractDimQFilterHandler() {
        };
    }
}
