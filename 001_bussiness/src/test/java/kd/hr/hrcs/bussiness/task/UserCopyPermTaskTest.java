/*
 * Loads launch/usercopyperm-data.json, runs UserCopyPermTask by name with the source user's plain
 * roles, his custom-range roles and two target permission files, and reads back
 * hrcs_userrolerelat, hrcs_userrole and perm_userrole. The task reports its outcome through
 * reportedCustomData, which the tests read as the page would.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Copying a user's roles to other users' permission files, run by name as the scheduler (and the
 * launcher's task command) runs it, on launch/usercopyperm-data.json: R1 and R2 are plain roles,
 * R3 is held by the source user with his own org range (relation 1600000000001).
 */
class UserCopyPermTaskTest {

    /**
     * Permission files of the two target users; 1200000000009 holds the existing R3 relation and
     * is left out of userRoles.
     */
    private static final long TARGET_1 = 1200000000001L;
    private static final long TARGET_2 = 1200000000002L;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/usercopyperm-data.json")), StandardCharsets.UTF_8));
    }

    @Test
    void targetsGetThePlainRolesWithTheRoleRangesAndTheCustomRoleWithTheSourceRange() {
        // customSourceUserRoleId is JSON mapping each custom role to the source relation whose
        // range it copies, here R3 to 1600000000001.
        AbstractTask task = Host.task("UserCopyPermTask", params("[{\"R3\":1600000000001}]"));

        assertEquals("successNotice", task.reportedCustomData().get("msgType"));
        // Each target gets R1 and R2 with customenable 0 and R3 with 1, and the existing R3
        // relation of 1200000000009 is untouched.
        assertEquals(List.of("1200000000001 R1 0", "1200000000001 R2 0", "1200000000001 R3 1",
                "1200000000002 R1 0", "1200000000002 R2 0", "1200000000002 R3 1", "1200000000009 R3 1"), relations());
        // plain roles take hrcs_rolebu's org (O1), the custom one the source relation's (O2)
        assertEquals(List.of("1200000000001 R1 1400000000001 true", "1200000000001 R2 1400000000001 false",
                "1200000000001 R3 1400000000002 true", "1200000000002 R1 1400000000001 true",
                "1200000000002 R2 1400000000001 false", "1200000000002 R3 1400000000002 true"), userRoles());
        // Two targets times three roles give six perm_userrole rows with source 2.
        assertEquals(6, Host.query("perm_userrole", "id", "source = '2'").size());
    }

    @Test
    void withValidityTimeOnTheRangeRunsFromTheStartOfTheFirstDayToTheEndOfTheLast() throws Exception {
        // With enablevalidatetime on, the 15:30 start moves to midnight of its day and the 08:00
        // end to 23:59:59 of its day.
        Host.load("{\"perm_param\": [{\"id\": 1, \"number\": \"enablevalidatetime\", \"value\": \"true\"}]}");
        Host.task("UserCopyPermTask", params("[]"));
        DynamicObject relation = Host.query("hrcs_userrolerelat", "validstart,validend",
                "permfile = " + TARGET_1 + " and role = 'R1'").get(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2026-03-02 00:00:00", format.format(relation.getDate("validstart")));
        assertEquals("2026-09-30 23:59:59", format.format(relation.getDate("validend")));

        // With the parameter off, a second run leaves target 1's R1 relation without a start time.
        Host.load("{\"perm_param\": [{\"id\": 1, \"number\": \"enablevalidatetime\", \"value\": \"false\"}]}");
        Host.task("UserCopyPermTask", params("[]"));
        assertEquals(1, Host.query("hrcs_userrolerelat", "id",
                "permfile = " + TARGET_1 + " and role = 'R1' and validstart is null").size());
    }

    @Test
    void withoutTheCustomRoleListNothingIsCopiedAndThePageIsTold() {
        // params(null) sets the key to null and the key is then removed; the task reports an error
        // notice with success false, and only the existing relation remains.
        Map<String, Object> params = params(null);
        params.remove("customSourceUserRoleId");
        AbstractTask task = Host.task("UserCopyPermTask", params);

        assertEquals("errorNotice", task.reportedCustomData().get("msgType"));
        assertEquals(Boolean.FALSE, task.reportedCustomData().get("success"));
        assertEquals(List.of("1200000000009 R3 1"), relations());
    }

    /**
     * Source roles R1 and R2, both targets, and a validity range given as epoch milliseconds.
     */
    private static Map<String, Object> params(String customRoles) {
        Map<String, Object> params = new HashMap<>();
        params.put("sourceUserRoleId", List.of("R1", "R2"));
        params.put("customSourceUserRoleId", customRoles);
        params.put("targetUserId", List.of(TARGET_1, TARGET_2));
        params.put("startDate", date("2026-03-02 15:30:00").getTime());
        params.put("endDate", date("2026-09-30 08:00:00").getTime());
        return params;
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * One "permfile role customenable" string per relation, sorted for a stable comparison.
     */
    private static List<String> relations() {
        return Host.query("hrcs_userrolerelat", "permfile,role,customenable", null).stream()
                .map(r -> r.getString("permfile") + " " + r.getString("role") + " " + r.getString("customenable"))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Range rows of the targets only, as "permfile role org includesuborg".
     */
    private static List<String> userRoles() {
        return Host.query("hrcs_userrole", "userrolerealt.permfile,userrolerealt.role,org,includesuborg",
                "userrolerealt.permfile <> 1200000000009").stream()
                .map(r -> r.getString("userrolerealt.permfile") + " " + r.getString("userrolerealt.role") + " "
                        + r.getString("org") + " " + r.getBoolean("includesuborg"))
                .sorted().collect(Collectors.toList());
    }
}
