/*
 * Tests the label data screens over the PERSON label object. The data from labelhit-data.json is
 * loaded on top of the base screen data. Three screens are covered: the data picker with its paged
 * grid and column filters, the data template download, and the label API test page, which saves
 * label values for a business id and reads them back. The expected names, ages and hire dates
 * follow from the four PERSON rows.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.HostLog;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.formplugin.web.ScreensTestBase;

/**
 * The label data screens of the label object PERSON (Ann 25, Bob 41, Cid 58, Bea 33): the picker
 * with its paged grid, the data template and the label API test page.
 */
class LabelDataScreensTest extends ScreensTestBase {

    /**
     * JUnit runs the superclass's BeforeEach first, so this loads onto a host that has just been
     * reset and filled with the base data.
     */
    @BeforeEach
    void loadLabelData() throws IOException {
        try (InputStream in = LabelDataScreensTest.class.getResourceAsStream("/labelhit-data.json")) {
            Host.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Passes the label object 3101 and, if given, a JSON array of ids already chosen, which the
     * picker leaves out of its grid.
     */
    private static FormView openPicker(String chosenIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("labelobject", "3101");
        if (chosenIds != null) {
            params.put("id", chosenIds);
        }
        return FormView.open("hrcs_lbladddata", params);
    }

    /**
     * Reads the grid's rows in their shown order, one name per row.
     */
    private static List<String> names(FormView view) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            names.add(row.getString("name"));
        }
        return names;
    }

    @Test
    void thePickerLeavesOutTheRowsChosenBeforeQueriesAndHandsBackTheSelection() {
        FormView view = openPicker("[\"2\"]");
        // Id 2 is Bob, chosen before, so he is not offered.
        assertEquals(Arrays.asList("Ann", "Cid", "Bea"), names(view));
        assertTrue(state(view, "flexpanelap2").contains("items=[textfield0, textfield1, daterangefield2]"), "a query field per field");
        // The text "B" would match Bob and Bea, but Bob is left out, so only Bea remains.
        view.getModel().setValue("textfield0", "B");
        view.invokeOperation("query");
        assertEquals(Collections.singletonList("Bea"), names(view));
        view.select("entryentity", 0);
        view.invokeOperation("save");
        // The saved selection comes back as a JSON array of ids; Bea is id 4.
        assertEquals("[\"4\"]", view.getReturnData());
    }

    @Test
    void aQueryNothingMatchesEmptiesTheGridResetBringsAllBackAndNoSelectionHandsBackNothing() {
        FormView view = openPicker(null);
        view.getModel().setValue("textfield0", "Zed");
        view.invokeOperation("query");
        assertTrue(state(view, "entryentity").contains("rowcount=0"));
        view.invokeOperation("reset");
        // Reset clears the query fields as well as reloading all rows.
        assertNull(view.getModel().getValue("textfield0"));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Bea"), names(view));
        view.getModel().setValue("daterangefield2startdate", java.sql.Date.valueOf("2015-01-01"));
        view.getModel().setValue("daterangefield2enddate", java.sql.Date.valueOf("2022-01-01"));
        view.invokeOperation("query");
        // Ann and Bob were hired between 2015-01-01 and 2022-01-01; Cid and Bea were not.
        assertEquals(Arrays.asList("Ann", "Bob"), names(view), "hired within the range");
        view.invokeOperation("reset");
        view.invokeOperation("query");
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Bea"), names(view), "reset clears the range");
        view.invokeOperation("save");
        // Saving with nothing selected hands back an empty JSON array.
        assertEquals("[]", view.getReturnData());
    }

    @Test
    void theGridPagesTheIdsAndItsColumnFiltersGoToTheQuery() {
        FormView view = openPicker(null);
        LabelDataEntryGrid grid = view.getControl("entryentity");
        // With three rows a page, four people make two pages: Ann, Bob and Cid, then Bea.
        grid.setPageRows(3);
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(view));
        grid.setPageIndex(2);
        assertEquals(Collections.singletonList("Bea"), names(view));
        grid.setPageIndex(5);
        // Page 5 is past the last page, so the grid shows page 2.
        assertTrue(state(view, "entryentity").contains("pageindex=2"), "a page past the end shows the last");

        // A page size of 20 puts all four on one page, so the filter results below are not cut off
        // by paging.
        grid.setPageRows(20);
        grid.getGridDataByFilter(Collections.singletonList(column("age", ">=", "40")));
        // Age 40 or more matches Bob (41) and Cid (58); the names are compared as sets because the
        // order is not part of the check.
        assertEquals(new TreeSet<>(Arrays.asList("Bob", "Cid")), new TreeSet<>(names(view)));
        // "like" on a number column compares equal, and text that is no number drops the condition
        grid.getGridDataByFilter(Collections.singletonList(column("age", "like", "%58%")));
        assertEquals(Collections.singletonList("Cid"), names(view));
        grid.getGridDataByFilter(Collections.singletonList(column("age", "like", "%x%")));
        assertEquals(4, names(view).size());
        // on a date column "like" compares the day, and text that is no date drops the condition
        grid.getGridDataByFilter(Collections.singletonList(column("hired", "like", "%2015-07-15%")));
        assertEquals(Collections.singletonList("Bob"), names(view));
        grid.getGridDataByFilter(Collections.singletonList(column("hired", "like", "%July%")));
        assertEquals(4, names(view).size());
    }

    /**
     * Builds one column filter in the shape getGridDataByFilter reads: each key holds a
     * one-element list.
     */
    private static Map<String, List<Object>> column(String field, String compare, Object value) {
        Map<String, List<Object>> column = new HashMap<>();
        column.put("fieldName", Collections.singletonList(field));
        column.put("compareType", Collections.singletonList(compare));
        column.put("value", Collections.singletonList(value));
        return column;
    }

    @Test
    void theTemplateHasAColumnPerFieldAndTheRowsTheQuerySelects() throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("labelobject", "3101");
        FormView view = FormView.open("hrcs_lbldowntemplate", params);
        // The second query field is the age; only Bea's 33 contains a 3, while 25, 41 and 58 do
        // not.
        view.getModel().setValue("textfield1", "3");
        HostLog.drain();
        view.invokeOperation("downtemplate");
        // The download writes its address to the log after the six-character "[url] " prefix,
        // which is cut off here.
        String url = HostLog.drain().stream().filter(l -> l.startsWith("[url] ")).findFirst().orElseThrow().substring(6);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The header has id, a column per field, then the two columns for who labelled the row
            // and when.
            assertEquals("[id, Name, Age, Hired on, Labelled by, Labelled on]", cells(sheet.getRow(0)));
            // Bea has no label yet, so the last two cells are empty.
            assertEquals("[4, Bea, 33, 2023-05-20, , ]", cells(sheet.getRow(1)));
            // The last row index is 1: the header plus Bea's row.
            assertEquals(1, sheet.getLastRowNum(), "only Bea's age has a 3");
        }
    }

    /**
     * Reads each cell as a string, which works because the template writes every cell, the numbers
     * too, as text.
     */
    private static String cells(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(cell -> cells.add(cell.getStringCellValue()));
        return cells.toString();
    }

    @Test
    void theLabelApiPageSavesTheChosenValuesOfTheScenesLabelsAndReadsThemBack() {
        FormView view = FormView.open("hrcs_labelapitest", new HashMap<>());
        // Choosing scene 3211 fills the label entry with the scene's labels, AGE then SKILL.
        view.getModel().setValue("labelscene", 3211L);
        assertEquals("[AGE, SKILL]", labels(view), "the scene's labels in their order");
        // Row 0 is the AGE label; value 3011 is stored for business id 1.
        view.getModel().setValue("labelvalues", Collections.singletonList(3011L), 0);
        view.getModel().setValue("bizid", "1");
        view.click("buttonsavelabel", null);
        assertEquals("{success=true, labels=[]}", view.getModel().getValue("apiresult"));

        view.getModel().setValue("labelobject", 3101L);
        view.getModel().setValue("labeldyn", 3001L);
        view.click("buttonsearchlabel", null);
        String result = (String) view.getModel().getValue("apiresult");
        // Searching by label object and label reads back the value saved above for id 1, named
        // Young.
        assertTrue(result.contains("labelValueName=Young") && result.contains("id=1"), result);

        view.getModel().setValue("labelvaluef7type", "add");
        // In add mode the button opens the label value tree list for the chosen scene.
        view.click("buttonlabelvalue", null);
        FormView picker = FormView.current();
        assertEquals("hrcs_labelvaluetreelistf7", picker.getFormId(), "the scene's business labels are offered");
        assertTrue(state(picker, "billlistap").contains("3 rows"), "one row per label value");
        picker.select("billlistap", 0, 2);
        // Rows 0 and 2 were selected, and the second of them is the SKILL value 3021.
        assertEquals(3021L, ((BillList) picker.getControl("billlistap")).getSelectedRows().get(1).getEntryPrimaryKeyValue());
        picker.close();
        // Closing the picker writes the chosen values, with their labels, as a JSON array into the
        // result field.
        assertEquals("[{\"id\":3012,\"value\":\"Senior\",\"label\":3001},{\"id\":3021,\"value\":\"Java\",\"label\":3002}]",
                view.getModel().getValue("apiresult"), "the chosen values go back");
    }

    @Test
    void withoutReplaceTheLabelsStoredBeforeAreKept() {
        FormView view = FormView.open("hrcs_labelapitest", new HashMap<>());
        view.getModel().setValue("labelscene", 3211L);
        view.getModel().setValue("labelvalues", Collections.singletonList(3011L), 0);
        view.getModel().setValue("bizid", "4");
        view.click("buttonsavelabel", null);
        view.getModel().setValue("labelvalues", Collections.singletonList(3012L), 0);
        // The second save gives id 4 a different AGE value, 3012, without allowing replacement.
        view.click("buttonsavelabel", null);
        // The second save is refused because the stored value would have to be replaced.
        assertTrue(((String) view.getModel().getValue("apiresult")).contains("msg=can not replace some labels"));

        view.getModel().setValue("labelobject", 3101L);
        view.getModel().setValue("labeldyn", 3001L);
        view.click("buttonsearchlabel", null);
        String result = (String) view.getModel().getValue("apiresult");
        // Id 4 still has its first value, and Senior (3012) was not stored.
        assertTrue(result.contains("id=4") && !result.contains("Senior"), result);
    }

    /**
     * Reads the label numbers of the label entry in row order.
     */
    private static String labels(FormView view) {
        List<Object> labels = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("labelentry")) {
            labels.add(row.getDynamicObject("label").getString("number"));
        }
        return labels.toString();
    }

    @Test
    void theLabelApiPageAsksForASceneAndAnIdAndADisabledPolicyRefusesItsLabel() {
        FormView view = FormView.open("hrcs_labelapitest", new HashMap<>());
        HostLog.drain();
        view.click("buttonsavelabel", null);
        // Saving before a scene is chosen only gives a tip.
        assertTrue(HostLog.drain().contains("[tip] please select label scene first."));
        view.getModel().setValue("labelvaluef7type", "add");
        view.click("buttonlabelvalue", null);
        // Adding values also needs a scene first.
        assertTrue(HostLog.drain().contains("[tip] please select label scene first."), "adding values needs a scene");
        view.getModel().setValue("labelscene", 3211L);
        // Row 1 is the SKILL label; with a scene and a value but no business id the save stops at
        // the next check.
        view.getModel().setValue("labelvalues", Collections.singletonList(3021L), 1);
        view.click("buttonsavelabel", null);
        assertTrue(HostLog.drain().contains("[tip] please input business object ID first."));
        view.getModel().setValue("bizid", "3");
        view.click("buttonsavelabel", null);
        // With id 3 given, the save reaches the policy check and fails because the label's policy
        // is not enabled.
        assertEquals("{msg=label policy is not enable., success=false}", view.getModel().getValue("apiresult"));
    }
}
