/*
 * Tests a role's member grid, its validity dialog and its member detail against the relations in
 * hrcs_userrolerelat loaded from launch/role-data.json. Tests run as user 1 unless one sets
 * another. Each test opens the member list with viewStatus 1 and drives the add button and its
 * pickers through FormView.current. The outcome is judged by the sorted permission file ids of
 * role R01, read back from the host.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * The role member screens as role.cmd drives them: the member list of a role (its paged grid, adding
 * permission files, deleting), the validity dialog for new members and the member detail.
 */
class RoleMemberScreensTest {

    @BeforeEach
    void data() throws IOException {
        Host.reset();
        Host.setUser(1L, 100000L);
        FormView.reset();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/role-data.json")), StandardCharsets.UTF_8));
        HostLog.drain();
    }

    private static FormView members(String roleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("roleId", roleId);
        params.put("viewStatus", "1");
        return FormView.open("hrcs_rolememassign", params);
    }

    private static List<String> memberFiles() {
        // Duplicates are kept in the sorted list, so a file added twice shows as two equal ids.
        return Host.query("hrcs_userrolerelat", "permfile.id", "role.id = 'R01'").stream()
                .map(it -> it.getString("permfile.id")).sorted().collect(Collectors.toList());
    }

    @Test
    void membersArePagedFromTheRelationsAndPickedFilesAreAddedAfterTheRepeatConfirm() {
        FormView view = members("R01");
        assertEquals(2, view.getModel().getEntryEntity("memberentry").size());
        view.click("advcontoolbarap", "add");
        FormView list = FormView.current();
        // Rows 1 and 2 of the picker are files 22 and 23: 23 is added at once, while 22, already a
        // member, waits for the repeatAdd confirm.
        list.select(null, 1, 2);
        list.close();
        assertEquals(List.of("21", "22", "23"), memberFiles());
        assertTrue(HostLog.drain().stream().anyMatch(s -> s.startsWith("[confirm repeatAdd]") && s.contains("Han Meimei")));
        // Answering Yes adds file 22 a second time, giving four grid rows.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("21", "22", "22", "23"), memberFiles());
        assertEquals(4, view.getModel().getEntryEntity("memberentry").size());

        view.select("memberentry", 3);
        // Deleting row 3 removes one of the two relations of file 22, as the list after it shows.
        view.invokeOperation("deleteentry");
        assertEquals(List.of("21", "22", "23"), memberFiles());
    }

    @Test
    void aDisabledRoleTakesNoMembersAndUsersWithoutTheAssignPermissionAreRefused() {
        members("R02").click("advcontoolbarap", "add");
        assertTrue(HostLog.drain().contains("[tip] 该角色为禁用状态，不允许修改角色"));
        // Pages of the first user are dropped before switching to user 11, whose add is refused
        // with an error; neither attempt adds a member.
        FormView.reset();
        Host.setUser(11L, 100L);
        members("R01").click("advcontoolbarap", "add");
        assertTrue(HostLog.drain().stream().anyMatch(s -> s.startsWith("[error]")));
        assertEquals(List.of("21", "22"), memberFiles());
    }

    @Test
    void withValidityPeriodsNewMembersGetTheirDatesAndARowWithoutAnEndSavesNothing() {
        Host.load("{\"perm_param\": [{\"id\": 81, \"number\": \"enablevalidatetime\", \"value\": \"1\"}]}");
        members("R01").click("advcontoolbarap", "add");
        FormView list = FormView.current();
        list.select(null, 3);
        list.close();
        FormView validity = FormView.current();
        assertEquals("hrcs_batchsetvalidity", validity.getFormId());
        // Row 3 of the picker is file 24; with no end date the save writes no relation, so the
        // files stay 21 and 22.
        validity.getModel().setValue("validend", null, 0);
        validity.invokeOperation("save");
        assertEquals(List.of("21", "22"), memberFiles());
        validity.getModel().setValue("validend", java.sql.Timestamp.valueOf("2027-06-30 00:00:00"), 0);
        validity.invokeOperation("save");
        DynamicObject added = Host.query("hrcs_userrolerelat", "validend", "permfile.id = 24").get(0);
        assertEquals("2027-06-30", new java.text.SimpleDateFormat("yyyy-MM-dd").format(added.getDate("validend")));
    }

    @Test
    void theMemberDetailRefusesAnEndBeforeTheStartAndReplacesTheRelationOnSave() {
        Host.load("{\"perm_param\": [{\"id\": 81, \"number\": \"enablevalidatetime\", \"value\": \"1\"}]}");
        FormView view = members("R01");
        view.select("memberentry", 0);
        view.invokeOperation("donothing_setup");
        FormView detail = FormView.current();
        assertEquals("hrcs_rolememassigndetail", detail.getFormId());
        // An end before the start is refused and relation 31 stays; a valid end removes row 31
        // while the file list is unchanged, so the relation is replaced by a new row for the same
        // file.
        detail.getModel().setValue("validend", java.sql.Timestamp.valueOf("2025-12-31 00:00:00"), 0);
        detail.invokeOperation("save");
        assertTrue(HostLog.drain().contains("[error] 开始时间不能晚于结束时间"));
        assertEquals(1, Host.query("hrcs_userrolerelat", "id", "id = 31").size());
        detail.getModel().setValue("validend", java.sql.Timestamp.valueOf("2027-12-31 00:00:00"), 0);
        detail.invokeOperation("save");
        assertEquals(0, Host.query("hrcs_userrolerelat", "id", "id = 31").size());
        assertEquals(List.of("21", "22"), memberFiles());
    }
}
