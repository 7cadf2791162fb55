/*
 * Checks which admin org teams user 1 may see for permission item 4715 on hrcs_emp in app 1501,
 * against a fixture held by Host. The fixture has an org tree under struct project 1010 (101 is
 * the root, 102 and 104 sit under it, and 103 sits under 102), plus two roles that both grant the
 * item. Role 9001 grants a range of 102 with its sub-orgs. Role 9002's relation 7002 has
 * customenable "1" and carries the user's own range of 104 alone. The tests call
 * calAuthorizedOrgTeamsResult or assembleUserDimValueQFilter and compare the org ids returned
 * against the ones these ranges imply.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HROrgTeamServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.UserRoleInfo;

/** Which admin orgs a user may see through the data ranges of its roles. */
class PermDimDataCheckServiceTest {

    @BeforeEach
    void data() {
        // Host.reset drops every row the previous test loaded, so each test starts from this
        // fixture alone; a test's own Host.load afterwards adds rows on top of it.
        Host.reset();
        // org is a shared JSON prefix that is left open, so each structure row appends its own
        // fields and closing brace; every row is the current version in project 1010.
        String org = "{\"structproject\": 1010, \"iscurrentversion\": \"1\", ";
        Host.load("{\"bos_devportal_bizapp\": [{\"id\": 1501}], \"bos_entityobject\": [{\"id\": 601, \"number\": \"hrcs_emp\"}],"
            + " \"haos_structproject\": [{\"id\": 1010, \"number\": \"ADMIN\", \"enable\": \"1\"}],"
            + " \"haos_adminorghr\": [{\"id\": 101}, {\"id\": 102}, {\"id\": 103}, {\"id\": 104}],"
            + " \"haos_adminorgstructure\": [" + org + "\"orgteam\": 101, \"structlongnumber\": \"01\"},"
            + org + "\"orgteam\": 102, \"parentorgteam\": 101, \"structlongnumber\": \"01!02\"},"
            + org + "\"orgteam\": 103, \"parentorgteam\": 102, \"structlongnumber\": \"01!02!03\"},"
            + org + "\"orgteam\": 104, \"parentorgteam\": 101, \"structlongnumber\": \"01!04\"}],"
            + " \"hrcs_dimension\": [{\"id\": 501, \"number\": \"adminorgteam\", \"datasource\": \"orgteam\"}],"
            + " \"hbss_hrbucafunc\": [{\"id\": 3001, \"app\": 1501}],"
            + " \"hrcs_role\": [{\"id\": \"9001\", \"isintersection\": false}, {\"id\": \"9002\", \"isintersection\": false}],"
            + " \"perm_roleperm\": [{\"roleid\": \"9001\", \"roleperm\": [{\"entity\": 601, \"permitem\": 4715, \"bizapp\": 1501}]},"
            + " {\"roleid\": \"9002\", \"roleperm\": [{\"entity\": 601, \"permitem\": 4715, \"bizapp\": 1501}]}],"
            + " \"hrcs_userrolerelat\": [{\"id\": 7001, \"user\": 1, \"role\": \"9001\", \"customenable\": \"0\"},"
            + " {\"id\": 7002, \"user\": 1, \"role\": \"9002\", \"customenable\": \"1\"}],"
            + " \"hrcs_roledimension\": [{\"role\": \"9001\", \"dimension\": 501, \"bucafunc\": 3001,"
            + " \"entry\": [{\"app\": 1501, \"entitytype\": \"hrcs_emp\", \"propkey\": \"adminorg\"}]},"
            + " {\"role\": \"9002\", \"dimension\": 501, \"bucafunc\": 3001,"
            + " \"entry\": [{\"app\": 1501, \"entitytype\": \"hrcs_emp\", \"propkey\": \"adminorg\"}]}],"
            // role 9001 grants org 102 with its sub-orgs
            + " \"hrcs_roledimgrp\": [{\"id\": 8001, \"role\": \"9001\", \"bucafunc\": 3001,"
            + " \"entry\": [{\"dimension\": 501, \"dimval\": \"102\", \"containssub\": true, \"structproject\": 1010}]}],"
            // the user's own range on role 9002 (custom, no intersection): org 104 alone
            + " \"hrcs_userroledimgrp\": [{\"id\": 8002, \"userrolerelat\": 7002, \"bucafunc\": 3001,"
            + " \"entry\": [{\"dimension\": 501, \"dimval\": \"104\", \"containssub\": false, \"structproject\": 1010}]}]}");
    }

    @Test
    void orgTeamsOfTheUserAreTheUnionOfItsRolesRanges() {
        // Expected result: 102 is granted directly, and 103 comes in because its long number
        // "01!02!03" lies under "01!02" and the range has containssub true. 104 comes from the
        // custom range on relation 7002, and the root 101 is not granted. The result is keyed by
        // struct project id, hence get(1010L).
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(1L, "1501", "hrcs_emp",
            "4715", "adminorg", MethodSource.METHOD_LIST.getCode(), null, null);
        assertEquals(false, result.isHasAllOrgPerm());
        assertEquals(new HashSet<>(List.of(102L, 103L, 104L)), new HashSet<>(result.getHasPermOrgTeams().get(1010L)));
    }

    @Test
    void aSiblingWhoseLongNumberStartsWithTheGrantedOnesIsNoSubOrg() {
        // Org 105 hangs under 101 with long number "01!020", which begins with "01!02" as text but
        // is not under 102 in the tree. The expected set leaves 105 out, so sub-org matching must
        // treat the "!" separator as a boundary rather than compare plain prefixes.
        Host.load("{\"haos_adminorghr\": [{\"id\": 105}], \"haos_adminorgstructure\": [{\"structproject\": 1010,"
            + " \"iscurrentversion\": \"1\", \"orgteam\": 105, \"parentorgteam\": 101, \"structlongnumber\": \"01!020\"}]}");
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(1L, "1501", "hrcs_emp",
            "4715", "adminorg", MethodSource.METHOD_LIST.getCode(), null, null);
        assertEquals(new HashSet<>(List.of(102L, 103L, 104L)), new HashSet<>(result.getHasPermOrgTeams().get(1010L)));
    }

    @Test
    void listFilterPerRelationHoldsTheGrantedOrgs() {
        // The roles are read through the cached helper for the same user, app, entity and
        // permission item, and are then passed to assembleUserDimValueQFilter.
        List<UserRoleInfo> roles = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(1L, "1501", "hrcs_emp", "4715");
        // The filters come back keyed by user-role relation id, so both relations 7001 and 7002
        // get an entry; the trailing map argument starts empty.
        Map<Long, QFilter> filters = PermDimDataCheckService.assembleUserDimValueQFilter(1L, "1501", "hrcs_emp", roles,
            new HashMap<>());
        assertEquals(2, filters.size());
        // 7001's filter must name 103, which shows its range was widened to sub-orgs; the second
        // argument prints the whole filter if the check fails.
        assertTrue(filters.get(7001L).toString().contains("103"), filters.get(7001L).toString());
        assertTrue(filters.get(7002L).toString().contains("104"), filters.get(7002L).toString());
    }

    @Test
    void aUserWithoutRolesIsNotRestricted() {
        // User 2 has no hrcs_userrolerelat rows, and the expected answer is all-org permission,
        // not an empty set.
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(2L, "1501", "hrcs_emp",
            "4715", "adminorg", MethodSource.METHOD_LIST.getCode(), null, null);
        assertTrue(result.isHasAllOrgPerm());
    }
}
