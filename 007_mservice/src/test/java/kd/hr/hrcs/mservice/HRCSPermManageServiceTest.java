/*
 * Exercises deleteUserRole by name on one fixture. The first call gives a user id and a role
 * number that both fail to resolve, and the second gives ones that do. After each call the test
 * checks the platform's assignment rows and HR's relation rows together with the rows that depend
 * on them.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * The permission-management service, called by name: taking a role from a user removes the
 * platform's and HR's assignment rows; an unknown user or role is reported, nothing removed.
 */
class HRCSPermManageServiceTest {

    private static final String SERVICE = "HRCSPermManageService";

    @Test
    void deleteUserRoleRemovesTheAssignmentOrReportsWhatIsMissing() {
        Host.reset();
        // User 1 holds role R1 on the platform side and through HR relation 21, which HR row 31
        // points at. User 2 holds the role only on the platform side.
        Host.load("{\"bos_user\": [{\"id\": 1, \"number\": \"u1\"}, {\"id\": 2, \"number\": \"u2\"}],"
            + " \"perm_role\": [{\"id\": \"R1\", \"number\": \"ROLE\"}],"
            + " \"perm_userrole\": [{\"id\": 11, \"user\": 1, \"role\": \"R1\"}, {\"id\": 12, \"user\": 2, \"role\": \"R1\"}],"
            + " \"hrcs_userrolerelat\": [{\"id\": 21, \"user\": 1, \"role\": \"R1\", \"customenable\": \"0\"}],"
            + " \"hrcs_userrole\": [{\"id\": 31, \"userrolerealt\": 21}]}");

        HrApiResponse missing = (HrApiResponse) Host.call(SERVICE, "deleteUserRole", "[9, \"NONE\"]");
        assertEquals("500", missing.getCode());
        // Both missing parts are reported in one message, joined by a full-width semicolon, under
        // code 500, and no row is removed.
        assertEquals("用户不存在；角色不存在", missing.getErrorMessage());
        assertEquals(2, Host.query("perm_userrole", "id", null).size());

        HrApiResponse done = (HrApiResponse) Host.call(SERVICE, "deleteUserRole", "[1, \"ROLE\"]");
        assertTrue(done.isSuccess());
        assertEquals("delete user role success", done.getErrorMessage());
        // Only user 1's assignment goes. User 2's row 12 for the same role stays.
        assertEquals(12L, Host.query("perm_userrole", "id", null).get(0).getLong("id"));
        assertEquals(1, Host.query("perm_userrole", "id", null).size());
        // The HR relation row and the row pointing at it are removed as well.
        assertTrue(Host.query("hrcs_userrolerelat", "id", null).isEmpty());
        assertTrue(Host.query("hrcs_userrole", "id", null).isEmpty());
    }
}
