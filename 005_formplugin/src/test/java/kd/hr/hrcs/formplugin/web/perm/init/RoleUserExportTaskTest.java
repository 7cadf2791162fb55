/*
 * Runs RoleUserExportTask by name with a roleIds JSON array, then opens the .xlsx it reports under
 * exportUrl through the attachment file service. Each sheet becomes a list of rows with cells
 * joined by "|". The tests check the five sheets' rows for chosen roles with and without members,
 * for an empty choice, and with extension filters on the export. Each test starts from reset host
 * data and its own temporary export directory.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.extpoint.permission.role.IExportRolePermCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

/**
 * The role member export, run by name as the launcher's task command runs it (data of
 * launch/roleexport.cmd): the .xlsx it writes is read back sheet by sheet.
 */
class RoleUserExportTaskTest {

    /**
     * The extension point that plugins are registered on and cleared from; a plugin here returns a
     * QFilter that narrows the exported members.
     */
    private static final String EXT_POINT = "kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask#downloadTemplate";

    /**
     * JUnit makes a new empty directory for each test, so counting .xlsx files in it sees only
     * that test's export.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        // Points the export directory property at the temp directory, which is where the first
        // test expects to find exactly one written file.
        System.setProperty(TemplateExcelWriter.EXPORT_DIR, dir.toString());
        Host.load(new String(Files.readAllBytes(Paths.get("launch/roleexport-data.json")), StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        // System properties and registered plugins are process-wide, so both are cleared or they
        // would leak into later tests.
        HRPluginProxy.unregister(EXT_POINT);
        System.clearProperty(TemplateExcelWriter.EXPORT_DIR);
    }

    @Test
    void exportsTheChosenRolesMembersToAnXlsxFile() throws Exception {
        AbstractTask task = Host.task("RoleUserExportTask", Map.of("roleIds", JSON.parseArray("[\"R1\",\"R2\"]")));
        String url = (String) task.reportedCustomData().get("exportUrl");
        assertTrue(url.endsWith(".xlsx"));
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            assertEquals(1L, files.filter(f -> f.toString().endsWith(".xlsx")).count());
        }
        // read keeps sheets in workbook order, so this list also checks the order of the sheets.
        Map<String, List<String>> sheets = read(url);
        assertEquals(List.of("用户角色", "用户数据范围", "用户数据规则", "用户基础资料数据规则", "用户字段权限"), new ArrayList<>(sheets.keySet()));
        assertEquals(List.of(
                "u1|Lin|O1|Head office|R1|Payroll clerk|2024-01-01|2099-12-31|1",
                "u2|Mo|O2|Branch|R1|Payroll clerk|2024-03-01|2025-02-28|0",
                "u3|Qi|O1|Head office|R2|Recruiter|2024-01-01|2099-12-31|1"), sheets.get("用户角色"));
        assertEquals(List.of(
                "u1|Lin|R1|hrcs|Permission|hrcs_userpermfile|Permission file|modify|Modify||",
                "u1|Lin|R1|hrcs|Permission|hrcs_userpermfile|Permission file|view|View|DR1|Own org only"), sheets.get("用户数据规则"));
        assertEquals(List.of("u1|Lin|R1|hrcs|Permission|hrcs_userpermfile|Permission file|org|Organisation|DR2|Enabled orgs"),
                sheets.get("用户基础资料数据规则"));
        assertEquals(List.of(
                "u1|Lin|R1|hrcs|Permission|hrcs_userpermfile|Permission file|enable|enable|不允许|不允许",
                "u1|Lin|R1|hrcs|Permission|hrcs_userpermfile|Permission file|org|org|允许|不允许"), sheets.get("用户字段权限"));
        // The last reported progress line must start with "100%".
        assertTrue(task.reportedProgress().get(task.reportedProgress().size() - 1).startsWith("100%"));
    }

    @Test
    void eachMemberGetsItsOwnUnitsAndDimensionValuesPerFunction() throws Exception {
        // read replaces any line break inside a cell with a space, so multi-line cells compare as
        // a single line here.
        List<String> range = export("[\"R1\",\"R2\"]").get("用户数据范围");
        assertEquals(List.of(
                // u1: Payroll has a unit but no dimension group of its own (no values)
                "u1|Lin|R1|Payroll clerk|Payroll|O2【Branch】；|Org|",
                "u1|Lin|R1|Payroll clerk|Personnel|O1【Head office】；|Function|ALL",
                "u1|Lin|R1|Payroll clerk|Personnel|O1【Head office】；|Org|O1【Head office】； O2【Branch】；",
                // u2 shares role R1 but has its own units and values, and no unit for Payroll
                "u2|Mo|R1|Payroll clerk|Payroll||Org|",
                "u2|Mo|R1|Payroll clerk|Personnel|O2【Branch】；|Function|",
                "u2|Mo|R1|Payroll clerk|Personnel|O2【Branch】；|Org|O2【Branch】；",
                "u3|Qi|R2|Recruiter|Personnel|O1【Head office】；|Org|ALL"), range);
    }

    @Test
    void aRoleWithoutMembersIsExportedOnlyWhenNoChosenRoleHasMembers() throws Exception {
        // R3 has no members, so when chosen alone it still gets a row in each sheet with the
        // member cells blank. When chosen with R2, which has a member, R3 is left out.
        Map<String, List<String>> alone = export("[\"R3\"]");
        assertEquals(List.of("||||R3|Auditor|||"), alone.get("用户角色"));
        assertEquals(List.of("||R3|Auditor|Personnel||Org|"), alone.get("用户数据范围"));

        List<String> withOthers = export("[\"R2\",\"R3\"]").get("用户角色");
        assertEquals(List.of("u3|Qi|O1|Head office|R2|Recruiter|2024-01-01|2099-12-31|1"), withOthers);
    }

    @Test
    void noRoleChosenWritesTheSheetsWithTheirTitlesOnly() throws Exception {
        // An empty roleIds array leaves every sheet with zero data rows.
        export("[]").values().forEach(rows -> assertEquals(List.of(), rows));
    }

    @Test
    void anExtensionFilterNarrowsTheExportAndAnEmptyOneIsDropped() throws Exception {
        // Both plugins sit on the same point. The first keeps only user u2 and the second returns
        // null, which the export drops instead of applying, so u2's single role row is all that
        // remains.
        HRPluginProxy.register(EXT_POINT, (IExportRolePermCusPlugin) () -> new QFilter("user.number", "=", "u2"));
        HRPluginProxy.register(EXT_POINT, (IExportRolePermCusPlugin) () -> null);
        assertEquals(List.of("u2|Mo|O2|Branch|R1|Payroll clerk|2024-03-01|2025-02-28|0"),
                export("[\"R1\",\"R2\"]").get("用户角色"));
    }

    private Map<String, List<String>> export(String roleIds) throws Exception {
        AbstractTask task = Host.task("RoleUserExportTask", new HashMap<>(Map.of("roleIds", JSON.parseArray(roleIds))));
        return read((String) task.reportedCustomData().get("exportUrl"));
    }

    /** The data rows (after the notice, key and title rows) of each sheet, cells joined by "|". */
    private static Map<String, List<String>> read(String url) throws Exception {
        Map<String, List<String>> sheets = new LinkedHashMap<>();
        DataFormatter fmt = new DataFormatter();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                List<String> rows = new ArrayList<>();
                for (Row row : sheet) {
                    if (row.getRowNum() < 3) {
                        continue;
                    }
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell index, and -1 for a row with no
                    // cells, which then becomes an empty string. A missing cell becomes "" so
                    // later cells keep their column, as in "…|Modify||". DataFormatter returns
                    // each cell's text as the sheet displays it.
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cells.add(row.getCell(c) == null ? "" : fmt.formatCellValue(row.getCell(c)).replace("\n", " "));
                    }
                    rows.add(String.join("|", cells));
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }
}
