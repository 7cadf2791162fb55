package kd.hr.hrcs.bussiness.service.perm.check.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.perm.dyna.IDynaCondParser;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HROrgTeamServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;

/** A role's data range given as a dynamic condition ("the user's own org") is resolved per user. */
class DynaCondConverterTest {

    /** The parser class of the condition "own org": user 1 works in org 102, user 2 in org 104. */
    public static class OwnOrgParser implements IDynaCondParser {
        /**
         * Found through the parserclass field, which holds Class.getName(); for this nested class
         * that name contains "$".
         */
        @Override
        public List<String> parse(Long userId, String propType) {
            // Every user other than 1 gets org 104.
            return userId == 1L ? List.of("102") : List.of("104");
        }
    }

    @BeforeEach
    void data() {
        Host.reset();
        String org = "{\"structproject\": 1010, \"iscurrentversion\": \"1\", ";
        // The entity is given by the number "hrcs_emp" both as the entity object id and in the
        // role permission, so the two match.
        Host.load("{\"bos_devportal_bizapp\": [{\"id\": 1501}], \"bos_entityobject\": [{\"id\": \"hrcs_emp\", \"number\": \"hrcs_emp\"}],"
            + " \"haos_structproject\": [{\"id\": 1010, \"number\": \"ADMIN\", \"enable\": \"1\"}],"
            + " \"haos_adminorghr\": [{\"id\": 101}, {\"id\": 102}, {\"id\": 103}, {\"id\": 104}],"
            + " \"haos_adminorgstructure\": [" + org + "\"orgteam\": 101, \"structlongnumber\": \"01\"},"
            + org + "\"orgteam\": 102, \"parentorgteam\": 101, \"structlongnumber\": \"01!02\"},"
            + org + "\"orgteam\": 103, \"parentorgteam\": 102, \"structlongnumber\": \"01!02!03\"},"
            + org + "\"orgteam\": 104, \"parentorgteam\": 101, \"structlongnumber\": \"01!04\"}],"
            + " \"hrcs_dimension\": [{\"id\": 501, \"number\": \"adminorgteam\", \"datasource\": \"orgteam\"}],"
            + " \"hbss_hrbucafunc\": [{\"id\": 3001, \"app\": 1501}],"
            + " \"hrcs_dynacond\": [{\"id\": 9901, \"number\": \"ownorg\", \"parsertype\": \"1\","
            + "   \"parserclass\": \"" + OwnOrgParser.class.getName() + "\"},"
            + "   {\"id\": 9902, \"number\": \"broken\", \"parsertype\": \"1\", \"parserclass\": \"kd.hr.NoSuchParser\"}],"
            + " \"hrcs_role\": [{\"id\": \"9001\", \"isintersection\": false}],"
            + " \"perm_roleperm\": [{\"roleid\": \"9001\", \"roleperm\": [{\"entity\": \"hrcs_emp\", \"permitem\": 4715, \"bizapp\": 1501}]}],"
            + " \"hrcs_userrolerelat\": [{\"id\": 7001, \"user\": 1, \"role\": \"9001\", \"customenable\": \"0\"},"
            + "   {\"id\": 7002, \"user\": 2, \"role\": \"9001\", \"customenable\": \"0\"}],"
            + " \"hrcs_roledimension\": [{\"role\": \"9001\", \"dimension\": 501, \"bucafunc\": 3001,"
            + "   \"entry\": [{\"app\": 1501, \"entitytype\": \"hrcs_emp\", \"propkey\": \"adminorg\"}]}],"
            // the role's range: the user's own org with its sub-orgs, a condition whose parser is
            // missing, and one that no longer exists
            + " \"hrcs_roledimgrp\": [{\"id\": 8001, \"role\": \"9001\", \"bucafunc\": 3001, \"entry\": ["
            + "   {\"dimension\": 501, \"valtype\": \"2\", \"dynacond\": 9901, \"containssub\": true, \"structproject\": 1010},"
            + "   {\"dimension\": 501, \"valtype\": \"2\", \"dynacond\": 9902, \"structproject\": 1010},"
            + "   {\"dimension\": 501, \"valtype\": \"2\", \"dynacond\": 9903, \"structproject\": 1010}]}]}");
    }

    /**
     * Both users reach role 9001 through their own relations, 7001 and 7002, so only the
     * condition's parser tells them apart.
     */
    private static AuthorizedOrgTeamResult orgsOf(long userId) {
        return HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, "1501", "hrcs_emp", "4715", "adminorg",
            MethodSource.METHOD_LIST.getCode(), null, null);
    }

    @Test
    void eachUserGetsTheOrgsItsConditionGivesIt() {
        AuthorizedOrgTeamResult first = orgsOf(1L);
        assertFalse(first.isHasAllOrgPerm());
        // The condition returns 102, and containssub adds 103. Entries 9902 (parser class not
        // found) and 9903 (no condition row) add nothing and do not turn the result into full
        // permission.
        assertEquals(new HashSet<>(List.of(102L, 103L)), new HashSet<>(first.getHasPermOrgTeams().get(1010L)));
        assertEquals(new HashSet<>(List.of(104L)), new HashSet<>(orgsOf(2L).getHasPermOrgTeams().get(1010L)));
    }

    @Test
    void aConditionWithoutParserStaysForTheFilter() {
        // Condition 9904 has no parser class, so it cannot be resolved to org ids per user.
        Host.load("{\"hrcs_dynacond\": [{\"id\": 9904, \"number\": \"notnull\"}],"
            + " \"hrcs_roledimgrp\": [{\"id\": 8001, \"role\": \"9001\", \"bucafunc\": 3001, \"entry\": ["
            + "   {\"dimension\": 501, \"valtype\": \"2\", \"dynacond\": 9904, \"structproject\": 1010}]}]}");
        Map<Long, QFilter> filters = PermDimDataCheckService.assembleUserDimValueQFilter(1L, "1501", "hrcs_emp",
            UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(1L, "1501", "hrcs_emp", "4715"), new HashMap<>());
        // An unresolved condition ends up in the filter as its operator: "notnull" becomes a "not
        // null" clause.
        assertTrue(filters.get(7001L).toString().contains("not null"), filters.get(7001L).toString());
    }
}
