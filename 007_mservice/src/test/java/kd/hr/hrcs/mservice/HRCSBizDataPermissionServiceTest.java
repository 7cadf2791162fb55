/*
 * Calls HRCSBizDataPermissionService by name through Host and checks its results on the sample
 * data. Each test starts from a freshly loaded sample with an empty dimension cache. The tests
 * check the admin orgs and data ranges the users get, which property values pass, the users a role
 * covers for an org, and the errors raised for unknown role or dimension numbers.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;

/**
 * The business apps' data-permission service, called by name on the sample of
 * examples/dataperm-data.json (user 11: org 102 with sub-orgs; user 12: org 104 and skill 701; user
 * 13: no role).
 */
class HRCSBizDataPermissionServiceTest {

    /**
     * The service name Host.call resolves; each call passes its arguments as a JSON array in
     * parameter order.
     */
    private static final String SERVICE = "HRCSBizDataPermissionService";

    @BeforeEach
    void data() throws IOException {
        // Host is reset and the cache cleared before loading, so data and cached dimension lookups
        // from an earlier test cannot change this one's results.
        Host.reset();
        DimServiceWithCache.clearCache();
        // the launcher keys entity objects by their number; this part's metadata alone gives them long ids
        Host.load(Files.readString(Path.of("examples/dataperm-data.json"))
            .replace("\"id\": \"hrcs_permtestbill\"", "\"id\": 601").replace("\"entity\": \"hrcs_permtestbill\"", "\"entity\": 601"));
    }

    @Test
    void adminOrgsAndBillsFollowTheRolesRanges() {
        AuthorizedOrgResult sales = (AuthorizedOrgResult) Host.call(SERVICE, "getAuthorizedAdminOrgSet",
            "[11, \"1501\", \"hrcs_permtestbill\", \"4715\", \"adminorg\"]");
        assertFalse(sales.isHasAllOrgPerm());
        // Org 102 comes with its sub-org 103, so the list holds both, in that order.
        assertEquals(List.of(102L, 103L), sales.getHasPermOrgs());
        // User 13 holds no role and is expected to get all orgs.
        assertTrue(((AuthorizedOrgResult) Host.call(SERVICE, "getAuthorizedAdminOrgSet",
            "[13, \"1501\", \"hrcs_permtestbill\", \"4715\", \"adminorg\"]")).isHasAllOrgPerm());
        // User 12's data range is bill 802.
        assertEquals(List.of(802L), Host.call(SERVICE, "getAuthorizedDataRangeLong", "[12, \"1501\", \"hrcs_permtestbill\", \"4715\"]"));
        // Both values must fall in the role's ranges: org 104 with skill 701 passes, and the same
        // org with skill 702 fails.
        assertTrue((Boolean) Host.call(SERVICE, "hasDataPermByPropValues",
            "[12, \"1501\", \"hrcs_permtestbill\", \"4715\", {\"adminorg\": 104, \"skills\": 701}]"));
        assertFalse((Boolean) Host.call(SERVICE, "hasDataPermByPropValues",
            "[12, \"1501\", \"hrcs_permtestbill\", \"4715\", {\"adminorg\": 104, \"skills\": 702}]"));
    }

    @Test
    void usersOfARoleCoveringAnOrgAndTheErrorsOfWrongNumbers() {
        HrApiResponse<Map<String, Object>> covered = (HrApiResponse<Map<String, Object>>) Host.call(SERVICE,
            "getUserListByAdminOrg", "[\"hrtest\", \"hrcs_permtestbill\", \"R_SALES\", 103]");
        // Org 103 lies under 102, which R_SALES covers, so the only user returned is 11.
        assertEquals(List.of(11L), covered.getData().get("userIds"));
        // 01!020 is a sibling of org 102 (01!02), not one of its sub-orgs
        Host.load("{\"haos_adminorgstructure\": [{\"structproject\": 1010, \"iscurrentversion\": \"1\", \"orgteam\": 105,"
            + " \"parentorgteam\": 101, \"structlongnumber\": \"01!020\"}]}");
        HrApiResponse<Map<String, Object>> sibling = (HrApiResponse<Map<String, Object>>) Host.call(SERVICE,
            "getUserListByAdminOrg", "[\"hrtest\", \"hrcs_permtestbill\", \"R_SALES\", 105]");
        // A covered user is expected to yield an empty list, not an error, when the org is outside
        // the role's range.
        assertEquals(List.of(), sibling.getData().get("userIds"));
        HrApiResponse<?> unknown = (HrApiResponse<?>) Host.call(SERVICE, "getUserListByAdminOrg",
            "[\"hrtest\", \"hrcs_permtestbill\", \"R_NONE\", 103]");
        // An unknown role number is reported in the response, with code "500", not thrown.
        assertEquals("500", unknown.getCode());
        assertEquals("role number:R_NONE not exist in bos or disabled.", unknown.getErrorMessage());
        // A dimension number the entity does not use throws instead of returning an empty result.
        assertThrows(KDBizException.class, () -> Host.call(SERVICE, "getEntityDimValue",
            "[12, \"1501\", \"hrcs_permtestbill\", \"4715\", \"nodim\"]"));
    }
}
