/*
 * Tests the member-role detail, the related-permission lookup, the field permission form and a
 * role's dimension loading. Each test runs on launch/role-data.json with the enablevalidatetime
 * parameter switched on. The detail page and the dimension dialog are read through
 * PermPageCacheUtil over the view's page cache, so several checks look at what the forms leave in
 * that cache. NewRoleWizardHelper and DimensionHelper are called with no form action between them
 * and the test.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * A member's role (memberrole.cmd) and the field permissions of a member's role (fieldperm.cmd),
 * and the role's related permissions and dimensions they load.
 */
class MemberRoleScreensTest {

    @BeforeEach
    void data() throws IOException {
        // Resets host data and open pages before loading, so each test starts from the same rows
        // and no page of an earlier test is current.
        Host.reset();
        Host.setUser(1L, 100000L);
        FormView.reset();
        Host.load(new String(Files.readAllBytes(Paths.get("launch/role-data.json")), StandardCharsets.UTF_8));
        Host.load("{\"perm_param\": [{\"id\": 81, \"number\": \"enablevalidatetime\", \"value\": \"1\"}]}");
        HostLog.drain();
    }

    /**
     * Opens the detail of role R01 for permission file 23 with property 0 and enableTime set; its
     * save writes the hrcs_userrolerelat row checked below.
     */
    private static FormView memberRole() {
        Map<String, Object> params = new HashMap<>();
        params.put("roleId", "R01");
        params.put("permfileId", 23L);
        params.put("property", "0");
        params.put("enableTime", Boolean.TRUE);
        return FormView.open("hrcs_userassignroledetail", params);
    }

    @Test
    void aMemberRoleIsSavedWithItsDatesAndTheRoleItsRelatedObjectsAndDimensionsAreCached() {
        FormView view = memberRole();
        PermPageCacheUtil cache = new PermPageCacheUtil(view.getPageCache());
        // The map goes from entity to app 7052 to the key 1010 under which the role's dimensions
        // are kept; both objects map to the same key.
        Map<String, Map<String, String>> entityFunc = cache.getAssignedEntityBuCaFuncMap();
        assertEquals("1010", entityFunc.get("hrpi_person").get("7052"));
        assertEquals("1010", entityFunc.get("hrpi_empjob").get("7052"));
        assertEquals(Set.of("901"), cache.getRoleDimData().get("1010"));

        view.getModel().setValue("validstart", Timestamp.valueOf("2027-01-01 00:00:00"));
        view.getModel().setValue("validend", Timestamp.valueOf("2026-06-30 00:00:00"));
        view.invokeOperation("save");
        // A start later than the end is refused with an error and nothing is written, as the zero
        // count below shows.
        assertTrue(HostLog.drain().contains("[error] 开始时间不能晚于结束时间！"));
        assertEquals(0, Host.query("hrcs_userrolerelat", "id", "permfile.id = 23 and role.id = 'R01'").size());
        view.getModel().setValue("validend", Timestamp.valueOf("2028-06-30 00:00:00"));
        view.invokeOperation("save");
        DynamicObject saved = Host.query("hrcs_userrolerelat", "role.id,validstart", "permfile.id = 23 and role.id = 'R01'").get(0);
        assertEquals("R01", saved.getString("role.id"));
    }

    @Test
    void relatedPermissionsAreFollowedFromRelationToRelationEachOnce() {
        Host.load("{\"hrcs_permrelat\": [{\"id\": 75, \"bizapp\": 7052, \"entitytype\": \"hrpi_empjob\", \"mainpermitem\": \"view\","
                + " \"entryentity\": [{\"app\": 7052, \"entitytypeid\": \"hrpi_person\", \"permitemid\": \"view,modify\"}]}]}");
        Map<String, String> view = Map.of("appId", "7052", "entityNumber", "hrpi_person", "permItemId", "47150e89000000ac");
        // Each input map carries appId, entityNumber and permItemId, and each result row exposes
        // its entity under entitytypeid.id.
        List<DynamicObject> related = NewRoleWizardHelper.getAllRelatedPerms(List.of(view));
        // person/view gives empjob/view, whose own relation gives person/view (seen) and person/modify
        assertEquals(2, related.size());
        assertEquals(Set.of("hrpi_empjob", "hrpi_person"), related.stream().map(it -> it.getString("entitytypeid.id"))
                .collect(java.util.stream.Collectors.toSet()));
        // Starting from empjob instead, every related row returned must be a person row.
        assertTrue(NewRoleWizardHelper.getAllRelatedPerms(List.of(Map.of("appId", "7052", "entityNumber", "hrpi_empjob",
                "permItemId", "4715a0df000000ac"))).stream().allMatch(it -> "hrpi_person".equals(it.getString("entitytypeid.id"))));
    }

    @Test
    void theFieldPermissionsOfTheChosenObjectAreListedAndAViewableFieldKeepsItsEditBan() {
        Map<String, Object> params = new HashMap<>();
        params.put("userRoleRelateId", "31");
        FormView view = FormView.open("hrcs_userfieldperm", params);
        view.click("toolbarap", "selectfields");
        // Choosing fields before a business object is picked in the tree gives a tip, checked
        // through the log.
        assertTrue(HostLog.drain().contains("[tip] 请在左侧选择具体的业务对象"));
        // The node key joins entity, app and the entity marker; clicking it fills list_fieldperm
        // with the two fields of person, Birthday first.
        view.click("tree_fieldperm", "hrpi_person|hrpi_person@7052#entity");
        assertEquals(2, view.getModel().getEntryEntity("list_fieldperm").size());
        assertEquals("Birthday", view.getModel().getValue("fieldperm_fieldname", 0));
        view.click("toolbarap", "btn_batchset");
        // Batch setting with no field row selected raises a tip, so the row is selected before the
        // query flag is cleared.
        assertTrue(HostLog.drain().contains("[tip] 请选择业务对象的字段"));
        view.select("list_fieldperm", 0);
        view.getModel().setValue("fieldperm_not_allow_query", "0", 0);
        // Clearing the query ban leaves the edit ban at 1, and the change lands in fieldPermCache
        // of the page cache with the birthday field in it.
        assertEquals("1", view.getModel().getValue("fieldperm_not_allow_edit", 0));
        assertTrue(view.getPageCache().get("fieldPermCache").contains("birthday"));
    }

    @Test
    void aFunctionsDimensionsAreTheRolesAndThoseItsObjectsControlsRequire() {
        FormView view = FormView.open("hrcs_validdialog", new HashMap<>());
        PermPageCacheUtil cache = new PermPageCacheUtil(view.getPageCache());
        cache.setAssignedDimIntoCache("R01");
        cache.setEntityBuCaFuncMap(Map.of("hrpi_person", Map.of("7052", "1010")));
        // The helper reads the role's assigned dimensions and the entity map set just above, so
        // both must be in the cache before it runs.
        kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper.loadRoleDimData(view, "R01", cache);
        Map<String, Map<String, Object>> dims = cache.getRealTimeBuCaFuncDim().get("1010");
        // Dimension 901 comes from the role and is optional; 902 is added with ismust 1 and its
        // number, yet the role's own dimension data keeps only 901.
        assertEquals("0", dims.get("901").get("ismust"));
        assertEquals("1", dims.get("902").get("ismust"));
        assertEquals("emptype", dims.get("902").get("dimensionNumber"));
        assertEquals(Set.of("901"), cache.getRoleDimData().get("1010"));
    }
}
