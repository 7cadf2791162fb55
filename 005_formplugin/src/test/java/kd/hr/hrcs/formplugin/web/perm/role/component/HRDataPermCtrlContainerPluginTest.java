package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.formplugin.web.perm.hradmin.AdminTestBase;

/**
 * The data permission of a business function: the role's objects as a tree, the role's dimension
 * group shown by the dimension-group page (CustomCtrlPlugin), which registers its group with the
 * main page.
 */
class HRDataPermCtrlContainerPluginTest extends AdminTestBase {

    private FormView mainPage;
    private FormView view;

    /**
     * admin.sql is loaded first. The main page carries the role, permission file 21, property "0"
     * and enableTime, and the data permission page is opened under it.
     */
    @BeforeEach
    void open() throws IOException {
        Host.sql(new String(Files.readAllBytes(Paths.get("launch/admin.sql")), StandardCharsets.UTF_8));
        Map<String, Object> main = new HashMap<>();
        main.put("roleId", "R01");
        main.put("permfileId", 21L);
        main.put("property", "0");
        main.put("enableTime", true);
        mainPage = FormView.open("hrcs_userassignroledetail", main);
        Map<String, Object> params = new HashMap<>();
        // mainPageId ties this page to the main page, whose cache PermPageCacheUtil reads.
        params.put("mainPageId", mainPage.getPageId());
        params.put("currentHRbuCaFunc", "1010");
        params.put("roleId", "R01");
        params.put("viewStatus", "0");
        params.put("funcDesc", "Personnel");
        view = FormView.open("hrcs_datapermctrl", params, mainPage);
    }

    @Test
    void theRolesObjectsFormTheTreeAndARuleNeedsAnObject() {
        // On opening, only the role's group 1411 is shown.
        assertEquals("items=[1411]", state(view, "dimgrpcontainer").trim());
        // The role's objects appear in the tree only with showrelate on.
        view.getModel().setValue("showrelate", true);
        assertTrue(state(view, "treeviewap").contains("0PEIU203SX4Y#52#hrpi_person#entity Person"));
        HostLog.drain();
        // Adding a rule with no object chosen in the tree gives a tip.
        view.invokeOperation("add_datarule");
        assertTrue(HostLog.drain().contains("[tip] 请在左侧选择具体的业务对象"));
    }

    @Test
    void aNewDimensionGroupPageRegistersItsGroupWithTheMainPage() {
        // A new group page registers beside 1411, so the main page holds two groups.
        view.click("btnadddimgrp", null);
        Map<String, ?> groups = new PermPageCacheUtil(mainPage, false).getGrpControlMap();
        assertTrue(groups.containsKey("1411"));
        assertEquals(2, groups.size());
    }

    @Test
    void aGroupGetsItsDimensionsControlsAndALevel3AdministratorMayNotTickNotLimited() throws IOException {
        // Employment type (1202) shown as a list of business units; the hrcs parameter limits the
        // dimension ranges; the user's administrator group (HRADM) is of level 3
        Host.load(new String(Files.readAllBytes(Paths.get("launch/dimcard-data.json")), StandardCharsets.UTF_8));
        // Pages are reopened so they are built with the dimension card data loaded above.
        open();
        FormView group = view.embedded("1411");
        // Key format is control#function#group#dimension: function 1010, group 1411, Employment
        // type 1202.
        String notLimited = "cbxnotlimit#1010#1411#1202";
        assertTrue(new PermPageCacheUtil(mainPage, false).getGrpControlMap().get("1411").contains(notLimited));
        HostLog.drain();
        group.getModel().setValue(notLimited, true);
        assertTrue(HostLog.drain().contains("[tip] 您无权选择不限"));
        // The refused tick is reverted to false.
        assertEquals(Boolean.FALSE, group.getModel().getValue(notLimited));
        // with the parameter off it may: the dimension's values are cleared and the field disabled
        Host.load(new String(Files.readAllBytes(Paths.get("launch/dimcard-param-off.json")), StandardCharsets.UTF_8));
        // With the parameter off, the same tick clears the values of 1202 and disables its field.
        group.getModel().setValue(notLimited, true);
        assertEquals("[]", Host.format(group.getModel().getValue("dynbasedata#1010#1411#1202")));
        assertFalse(group.getControl("dynbasedata#1010#1411#1202").isEnable());
    }
}
