/*
 * Drives PermRoleInitHmpTccService as one branch of a try-confirm-cancel transaction, mostly
 * through TccHost commit and rollback called by class name. Every call passes BRANCH, which names
 * the service and parameter classes, followed by a RoleInitTccParamBO as JSON. That object holds
 * roleNumberKeyMap, which maps role numbers to ids, and dynamicObject, the init record RECORD. The
 * assertions count the rows the branch wrote into the role, scope, org-range and log entities. The
 * last test calls Try and confirm directly to show that logs are written only at confirm.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Loader;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

/** Role initialisation as a try-confirm-cancel branch of a distributed transaction. */
class PermRoleInitHmpTccServiceTest {

    /**
     * BRANCH ends in ", " so the parameter object can be concatenated straight after it inside the
     * argument array.
     */
    private static final String BRANCH = "\"kd.hr.hrcs.bussiness.service.perm.init.roleinit.PermRoleInitHmpTccService\", "
            + "\"kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO\", ";

    /**
     * In RECORD, R_A has edit group 1001 and view groups 1001 and 1002, and R_B has edit group
     * 1003. The data rows give R_A two orgs and give an org to R_Z, a number no roleNumberKeyMap
     * here carries. rolefuncentry is empty so tests can swap it by string replace.
     */
    private static final String RECORD = "{\"$entity\": \"hrcs_perminitrecord\", \"includeSub\": true,"
            + " \"rolebaseentry\": [{\"rbase_number\": \"R_A\", \"rbase_usescope\": 1, \"rbase_openscopeEdit\": [1001],"
            + " \"rbase_openscopeview\": [1001, 1002]}, {\"rbase_number\": \"R_B\", \"rbase_usescope\": 2, \"rbase_openscopeEdit\": [1003]}],"
            + " \"roledataentry\": [{\"rdata_rolenumber\": \"R_A\", \"rdata_bucafunc\": 3001, \"rdata_orgrange\": [100001, 100002]},"
            + " {\"rdata_rolenumber\": \"R_Z\", \"rdata_bucafunc\": 3001, \"rdata_orgrange\": [100001]}], \"rolefuncentry\": []}";

    @BeforeEach
    void data() {
        Host.reset();
        // The perm_param row sets enablepermlog to "1"; the hrcs_permlog counts below run with it
        // on.
        Host.load("{\"perm_param\": [{\"id\": 1, \"number\": \"enablepermlog\", \"value\": \"1\"}],"
                + " \"hrcs_admingroup\": [{\"id\": 1001, \"number\": \"AG1\"}, {\"id\": 1002, \"number\": \"AG2\"}, {\"id\": 1003, \"number\": \"AG3\"}],"
                + " \"hbss_hrbucafunc\": [{\"id\": 3001, \"number\": \"F1\"}],"
                + " \"perm_role\": [{\"id\": 9001, \"number\": \"R_A\"}, {\"id\": 9002, \"number\": \"R_B\"}],"
                + " \"perm_roleperm\": [{\"id\": 9101, \"roleid\": \"9001\"}, {\"id\": 9102, \"roleid\": \"9002\"}]}");
    }

    /**
     * Returns the number of rows of an entity that match a filter string; a null filter counts all
     * rows.
     */
    private static int count(String entity, String filter) {
        return Host.query(entity, "id", filter).size();
    }

    @Test
    void commitWritesTheRolesAndALogPerRole() {
        Host.call("kd.bos.kdtx.host.TccHost", "commit",
                "[" + BRANCH + "{\"roleNumberKeyMap\": {\"R_A\": \"9001\", \"R_B\": \"9002\"}, \"dynamicObject\": " + RECORD + "}]");
        assertEquals(2, count("hrcs_role", null));
        // R_A is assigned to its edit group (modifiable) and its other view group; R_B is open to its edit group
        assertEquals(2, count("hrcs_roleassignscope", "roleid = 9001"));
        assertEquals(1, count("hrcs_roleassignscope", "roleid = 9001 and ismodifiable = true"));
        assertEquals(1, count("hrcs_roleopenscope", "roleid = 9002 and admingroup = 1003"));
        // two organisations of R_A; the range of R_Z, which is not being initialised, is left out
        assertEquals(2, count("hrcs_rolebu", null));
        // Two logs of type 1020, one for each role entry of the init record.
        assertEquals(2, count("hrcs_permlog", "logtype = 1020 and opentitytype = 'hrcs_perminitrecord'"));
        // the log names R_B's admin group
        assertTrue(Host.query("hrcs_permlog", "afteropdata", "role = 9002").get(0).getString("afteropdata")
                .contains("\"adminGroupId\":1003,\"adminGroupNumber\":\"AG3\""));
    }

    @Test
    void aDataRuleRowWithoutOrganisationsLeavesTheOtherRowsSaved() {
        // A data row for R_B with an empty orgrange is put before the others. The two R_A org rows
        // and R_A's function row must still be stored.
        Host.call("kd.bos.kdtx.host.TccHost", "commit", "[" + BRANCH + "{\"roleNumberKeyMap\": {\"R_A\": \"9001\", \"R_B\": \"9002\"},"
                + " \"dynamicObject\": " + RECORD.replace("\"roledataentry\": [",
                "\"roledataentry\": [{\"rdata_rolenumber\": \"R_B\", \"rdata_bucafunc\": 3001, \"rdata_orgrange\": []}, ") + "}]");
        assertEquals(2, count("hrcs_rolebu", "role = 9001"));
        assertEquals(1, count("hrcs_rolebucafunc", "role = 9001 and hrbucafunc = 3001"));
    }

    @Test
    void aRelatedPermissionRowWithoutItemsDoesNotUndoTheInitialisation() {
        // Adds a permission relation whose main item P1 is the item of the new function row for
        // R_A, with an entry that lists an app but no items, and adds a dimension entry for R_A.
        // Both roles must still exist after commit.
        Host.load("{\"bos_devportal_bizapp\": [{\"id\": 11, \"number\": \"hrpi\"}], \"bos_entityobject\": [{\"id\": 21, \"number\": \"hrpi_person\"}],"
                + " \"perm_permitem\": [{\"id\": 31, \"number\": \"P1\"}],"
                + " \"hrcs_permrelat\": [{\"id\": 41, \"bizapp\": 11, \"mainpermitem\": \"P1\", \"entryentity\": [{\"app\": 11}]}]}");
        Host.call("kd.bos.kdtx.host.TccHost", "commit", "[" + BRANCH + "{\"roleNumberKeyMap\": {\"R_A\": \"9001\", \"R_B\": \"9002\"},"
                + " \"dynamicObject\": " + RECORD.replace("\"rolefuncentry\": []", "\"rolefuncentry\": [{\"rfunc_rolenumber\": \"R_A\","
                + " \"rfunc_app\": 11, \"rfunc_entitytype\": 21, \"rfunc_permitem\": 31}], \"roledimentry\": [{\"rdim_rolenumber\": \"R_A\"}]") + "}]");
        assertEquals(2, count("hrcs_role", null));
    }

    @Test
    void cancelRemovesOnlyThisBranchsRoles() {
        Host.call("kd.bos.kdtx.host.TccHost", "commit",
                "[" + BRANCH + "{\"roleNumberKeyMap\": {\"R_A\": \"9001\"}, \"dynamicObject\": " + RECORD + "}]");
        // The rollback names only R_B in its map, so only 9002 and its open scope are deleted.
        // R_A, written by the earlier commit, keeps its role and its two org rows.
        Host.call("kd.bos.kdtx.host.TccHost", "rollback",
                "[" + BRANCH + "{\"roleNumberKeyMap\": {\"R_B\": \"9002\"}, \"dynamicObject\": " + RECORD + "}]");
        assertEquals(1, count("hrcs_role", "id = 9001"));
        assertEquals(0, count("hrcs_role", "id = 9002"));
        assertEquals(0, count("hrcs_roleopenscope", "roleid = 9002"));
        assertEquals(2, count("hrcs_rolebu", "role = 9001"));
    }

    @Test
    void confirmLogsNothingWithoutRoleIds() throws Exception {
        // The parameter carries the record but no role map, and confirm returns null both when the
        // map is null and when it is empty.
        RoleInitTccParamBO bo = new RoleInitTccParamBO();
        bo.setDynamicObject(Loader.row("hrcs_perminitrecord", JSONObject.parseObject(RECORD)));
        PermRoleInitHmpTccService branch = new PermRoleInitHmpTccService();
        assertNull(branch.confirm(bo, null));
        bo.setRoleNumberKeyMap(new HashMap<>());
        assertNull(branch.confirm(bo, null));
        Map<String, String> ids = new HashMap<>();
        ids.put("R_A", "9001");
        bo.setRoleNumberKeyMap(ids);
        // Try writes no log rows; the count is checked before confirm to show that.
        branch.Try(bo);
        assertEquals(0, count("hrcs_permlog", null));
        branch.confirm(bo, null);
        // one log per role entry, also for R_B whose number has no id here
        assertEquals(2, count("hrcs_permlog", null));
    }
}
