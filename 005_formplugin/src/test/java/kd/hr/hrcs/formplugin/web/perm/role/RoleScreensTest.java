/*
 * Tests the role form with its function tree, the role base information form and a role's
 * dimension card. The data comes from launch/role-data.json and, where the meta database lacks it,
 * the cloud data of launch/rolefunc.sql. Tree nodes are driven by keys such as HRC1#cloud,
 * 7052#app, an entity key and a permItem key, and are expanded from the cloud down before a node
 * is found or ticked. What a save kept is read back from perm_roleperm or hrcs_roledimension
 * through Host.query.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;

/**
 * A role's function permissions (rolefunc.cmd), with its dimensions (rolefuncdim.cmd), and its base
 * information (rolemodify.cmd).
 */
class RoleScreensTest {

    @BeforeEach
    void data() throws IOException {
        Host.reset();
        Host.setUser(1L, 100000L);
        FormView.reset();
        Host.load(read("launch/role-data.json"));
        // The count runs on the meta route, and the script runs only when no HRC1 cloud row is
        // there, so a second setup against the same meta data does not insert it again.
        Integer clouds = DB.query(DBRoute.meta, "select count(*) from t_meta_bizcloud where fid = 'HRC1'", new Object[0],
                rs -> rs.next() ? rs.getInt(1) : 0);
        if (clouds == 0) {
            Host.sql(read("launch/rolefunc.sql"));
        }
        HostLog.drain();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static FormView open(String formId, String roleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("roleId", roleId);
        params.put("viewStatus", "0");
        return FormView.open(formId, params);
    }

    private static List<String> rolePermEntities(String roleId) {
        // Entity ids are sorted so the equality check does not depend on the order of the query
        // rows.
        return Host.query("perm_roleperm", "roleperm.entity.id", "roleid.id = '" + roleId + "'").stream()
                .map(it -> it.getString("roleperm.entity.id")).sorted().collect(Collectors.toList());
    }

    @Test
    void aPermissionPickedInTheAllFunctionTreeIsSavedOnlyOnceTheUserMayModifyRoles() {
        FormView view = open("hrcs_role", "R01");
        TreeView all = view.getControl("tree_allfunctionperm");
        view.click("tree_allfunctionperm", "expand HRC1#cloud");
        view.click("tree_allfunctionperm", "expand 7052#app");
        view.click("tree_allfunctionperm", "expand ED2|hrpi_empjob@7052#entity");
        // The permission item is looked up after the cloud, app and entity above it have been
        // expanded in that order.
        assertNotNull(all.findNode("hrpi_empjob|47150e89000000ac@7052#permItem"));
        view.click("toolbarap", "modify");
        assertTrue(HostLog.drain().contains("[error] 您没有角色管理“修改”操作的功能权限。"));
        // Before this perm_roleperm row for role RADM on hrcs_rolequery is loaded, modify ends in
        // the error above; with it, the second modify goes through.
        Host.load("{\"perm_roleperm\": [{\"id\": 76, \"roleid\": \"RADM\", \"roleperm\": [{\"bizapp\": 7051, "
                + "\"entity\": \"hrcs_rolequery\", \"permitem\": \"4715a0df000000ac\"}]}]}");
        view.click("toolbarap", "modify");
        // saved with its tree untouched, the role keeps its View on Person
        view.click("toolbarap", "btnsave");
        assertTrue(HostLog.drain().contains("[success] 保存成功"));
        view.click("toolbarap", "modify");
        // The tick is followed by btn_addnode before the save; the saved role then holds empjob
        // beside its person row.
        view.click("tree_allfunctionperm", "check hrpi_empjob|47150e89000000ac@7052#permItem");
        view.click("btn_addnode", null);
        view.click("toolbarap", "btnsave");
        assertTrue(HostLog.drain().contains("[success] 保存成功"));
        assertEquals(List.of("hrpi_empjob", "hrpi_person"), rolePermEntities("R01"));
    }

    @Test
    void aTakenNameIsRefusedAndAFixedRangeWhoseLicenceIsRefusedKeepsNoPlatformRows() {
        FormView view = open("hrcs_modifyrole", "R01");
        // The taken name is refused with a tip, and setting property to 0 on R01 is turned back to
        // 1.
        view.getModel().setValue("name", "Retired role");
        assertTrue(HostLog.drain().contains("[tip] 角色名称已存在"));
        view.getModel().setValue("property", "0");
        assertEquals("1", view.getModel().getValue("property"));
        view.close();

        FormView r03 = open("hrcs_modifyrole", "R03");
        // For R03 the same property change is saved, yet no perm_userrole row is written for the
        // role.
        r03.getModel().setValue("property", "0");
        r03.click("btnok", null);
        assertEquals(0, Host.query("perm_userrole", "id", "role.id = 'R03'").size());
        assertEquals("0", Host.query("hrcs_role", "property", "id = 'R03'").get(0).getString("property"));
    }

    @Test
    void theRoleSaveKeepsTheDimensionsOfItsObjectsEntityControlsOnlyRowDimensionsSwitchedOn() throws IOException {
        Host.load(read("launch/rolefuncdim-data.json"));
        Host.load(read("launch/rolefunc-grant.json"));
        FormView view = open("hrcs_role", "R01");
        view.click("toolbarap", "modify");
        view.click("tree_allfunctionperm", "expand HRC1#cloud");
        view.click("tree_allfunctionperm", "expand 7052#app");
        view.click("tree_allfunctionperm", "expand ED2|hrpi_empjob@7052#entity");
        view.click("tree_allfunctionperm", "check hrpi_empjob|47150e89000000ac@7052#permItem");
        view.click("btn_addnode", null);
        Map<String, Object> params = new HashMap<>();
        // The card is opened on the role page's id and as its child, with the key 1010, so that it
        // works on the dimensions of that page.
        params.put("mainPageId", view.getPageId());
        params.put("currentHRbuCaFunc", "1010");
        params.put("roleId", "R01");
        params.put("viewStatus", "1");
        FormView card = FormView.open("hrcs_dimcard", params, view);
        // Row 3 of the card must be dimension 904 before it is switched on.
        assertEquals(904L, ((kd.bos.dataentity.entity.DynamicObject) card.getModel().getValue("dimension", 3)).getPkValue());
        card.getModel().setValue("enable", true, 3);
        card.close();
        view.click("toolbarap", "btnsave");
        assertTrue(HostLog.drain().contains("[success] 保存成功"));
        // Work place (903) was assigned, but it controls fields, not rows: it is not kept
        List<String> saved = Host.query("hrcs_roledimension", "dimension.number,entry.entitytype,entry.propkey",
                "role.id = 'R01'").stream().map(it -> it.getString("dimension.number") + " "
                + it.getString("entry.entitytype") + "." + it.getString("entry.propkey")).sorted().collect(Collectors.toList());
        assertEquals(List.of("adminorg hrpi_empjob.adminorg", "adminorg hrpi_person.adminorg",
                "position hrpi_person.position"), saved);
    }
}
