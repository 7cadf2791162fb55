/*
 * Turns a list of member role assignments into a workbook of five sheets, always in this order:
 * user roles, data ranges, data rules, base-data rules and field permissions.
 * getTemplateExcelWriter flattens each member into rows and passes every sheet to addSheet.
 * addSheet lays out the three header rows with the writer's cell helpers and shared styles, then
 * writes the data from row index 3. dimValue, numberName and date each turn a nested or typed
 * value into the text of one cell. Progress is reported at 90 and then 100 out of 100, and the
 * caller writes out the returned writer.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Builds the user permission workbook from the members' role assignments: one sheet each for the
 * user roles, the data ranges (business units and dimension values per business function), the
 * data rules, the base-data rules and the field permissions. Every sheet has a notice row, a
 * hidden row of field keys and a title row; the data rows follow.
 */
public class PermSheetHelper {

    /**
     * Resource project under which every text of this class is looked up through ResManager.
     */
    private static final String PROJECT = "hrmp-hrcs-formplugin";

    /**
     * Only static helpers are offered, so the class has no instances.
     */
    private PermSheetHelper() {
    }

    /**
     * The writer with the user permission sheets; with fillData false only their titles (an empty
     * template).
     */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress,
                                                             List<MemberRoleSheet> memberRoleSheetList, boolean fillData) {
        // Reports 90 done out of a width of 100, which the task base turns into 90 percent before
        // any sheet is built.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("生成中", "PermSheetHelper_63", PROJECT, new Object[0]), 100L, 90L));
        TemplateExcelWriter writer = new TemplateExcelWriter();
        // With fillData false, the empty list leaves every sheet below with only its notice, key
        // and title rows, which gives a blank template.
        List<MemberRoleSheet> members = fillData ? memberRoleSheetList : new ArrayList<>();

        // Builds one row per member, in list order, with nine cells that match the nine keys
        // below; a missing start or end date becomes an empty cell.
        List<String[]> roleRows = members.stream().map(m -> new String[]{m.getMemberNumber(), m.getMemberName(),
                m.getOrgNumber(), m.getOrgName(), m.getRoleNumber(), m.getRoleName(), date(m.getValidStart()),
                date(m.getValidEnd()), m.getCustomEnable()}).collect(Collectors.toList());
        addSheet(writer, ResManager.loadKDString("用户角色", "PermSheetHelper_64", PROJECT, new Object[0]),
                new String[]{"userNumber", "userName", "orgNumber", "orgName", "roleNumber", "roleName", "validStart", "validEnd", "customEnable"},
                new String[]{"用户编码", "用户姓名", "权限档案组织编码", "权限档案组织名称", "角色编码", "角色名称", "生效日期", "失效日期", "允许自定义"},
                roleRows);

        List<String[]> rangeRows = new ArrayList<>();
        for (MemberRoleSheet m : members) {
            // Sorts functions by the text of their name, so a null name sorts as the string
            // "null"; a member whose function list is null adds no range rows.
            List<MemberRoleSheet.FunctionType> funs = m.getFuns() == null ? new ArrayList<>() : m.getFuns().stream()
                    .sorted(Comparator.comparing(f -> String.valueOf(f.getName()))).collect(Collectors.toList());
            for (MemberRoleSheet.FunctionType fun : funs) {
                // Each business unit becomes number【name】；, and the sorted texts are joined by
                // line breaks, so all units sit in one wrapped cell.
                String orgRange = fun.getBuOrgs().stream().map(PermSheetHelper::numberName).sorted()
                        .collect(Collectors.joining("\n"));
                // Drops dimensions that have no number and orders the rest by number.
                List<MemberRoleSheet.Dim> dims = fun.getDims().stream().filter(d -> Objects.nonNull(d.getNumber()))
                        .sorted(Comparator.comparing(MemberRoleSheet.Dim::getNumber)).collect(Collectors.toList());
                // A function with no usable dimension still gets one row, with empty dimension
                // cells, so its org range is still written.
                if (dims.isEmpty()) {
                    rangeRows.add(new String[]{m.getMemberNumber(), m.getMemberName(), m.getRoleNumber(), m.getRoleName(),
                            fun.getName(), orgRange, "", ""});
                }
                // Otherwise there is one row per dimension, each repeating the function and org
                // range; for example, two dimensions give two rows with the same org cell.
                for (MemberRoleSheet.Dim dim : dims) {
                    rangeRows.add(new String[]{m.getMemberNumber(), m.getMemberName(), m.getRoleNumber(), m.getRoleName(),
                            fun.getName(), orgRange, dim.getName(), dimValue(dim)});
                }
            }
        }
        addSheet(writer, ResManager.loadKDString("用户数据范围", "PermSheetHelper_65", PROJECT, new Object[0]),
                new String[]{"userNumber", "userName", "roleNumber", "roleName", "buCaFuncName", "orgRange", "dimName", "dimValue"},
                new String[]{"用户编码", "用户姓名", "角色编码", "角色名称", "职能类型", "业务组织范围", "维度", "维度值"},
                rangeRows);

        List<String[]> ruleRows = new ArrayList<>();
        List<String[]> bdRuleRows = new ArrayList<>();
        List<String[]> fieldRows = new ArrayList<>();
        for (MemberRoleSheet m : members) {
            // Sorts each member's rows by the whole row joined with "#"; the member columns are
            // equal within a member, so the order runs by application number and then the later
            // columns. Members keep their list order.
            m.getDataRules().stream().map(r -> new String[]{m.getMemberNumber(), m.getMemberName(), m.getRoleNumber(),
                    r.getAppNumber(), r.getAppName(), r.getEntityNumber(), r.getEntityName(), r.getPermItemNumber(),
                    r.getPermItemName(), r.getDataRuleNumber(), r.getDataRuleName()})
                    .sorted(Comparator.comparing(row -> String.join("#", row))).forEach(ruleRows::add);
            m.getBaseDataRules().stream().map(r -> new String[]{m.getMemberNumber(), m.getMemberName(), m.getRoleNumber(),
                    r.getAppNumber(), r.getAppName(), r.getEntityNumber(), r.getEntityName(), r.getPropKey(),
                    r.getPropEntityName(), r.getDataRuleNumber(), r.getDataRuleName()})
                    .sorted(Comparator.comparing(row -> String.join("#", row))).forEach(bdRuleRows::add);
            // The last two cells hold the allow or deny text for view and edit; true in noView or
            // noEdit gives the deny text.
            m.getFieldPerms().stream().map(f -> new String[]{m.getMemberNumber(), m.getMemberName(), m.getRoleNumber(),
                    f.getAppNumber(), f.getAppName(), f.getEntityNumber(), f.getEntityName(), f.getFieldNumber(),
                    f.getFieldName(), writer.getFieldBanStr(f.isNoView()), writer.getFieldBanStr(f.isNoEdit())})
                    .sorted(Comparator.comparing(row -> String.join("#", row))).forEach(fieldRows::add);
        }
        addSheet(writer, ResManager.loadKDString("用户数据规则", "PermSheetHelper_66", PROJECT, new Object[0]),
                new String[]{"userNumber", "userName", "roleNumber", "appNum", "appName", "entityNum", "entityName",
                        "permItemNumber", "permItemName", "dataRuleNumber", "dataRuleName"},
                new String[]{"用户编码", "用户姓名", "角色编码", "应用编码", "应用名称", "业务对象编码", "业务对象名称",
                        "权限项编码", "权限项名称", "数据规则编码", "数据规则名称"},
                ruleRows);
        addSheet(writer, ResManager.loadKDString("用户基础资料数据规则", "PermSheetHelper_67", PROJECT, new Object[0]),
                new String[]{"userNumber", "userName", "roleNumber", "appNum", "appName", "entityNum", "entityName",
                        "propKey", "propEntityName", "dataRuleNumber", "dataRuleName"},
                new String[]{"用户编码", "用户姓名", "角色编码", "应用编码", "应用名称", "业务对象编码", "业务对象名称",
                        "基础资料字段", "基础资料", "数据规则编码", "数据规则名称"},
                bdRuleRows);
        addSheet(writer, ResManager.loadKDString("用户字段权限", "PermSheetHelper_68", PROJECT, new Object[0]),
                new String[]{"userNumber", "userName", "roleNumber", "appNum", "appName", "entityNum", "entityName",
                        "fieldNumber", "fieldName", "view", "edit"},
                new String[]{"用户编码", "用户姓名", "角色编码", "应用编码", "应用名称", "业务对象编码", "业务对象名称",
                        "字段属性", "字段名称", "查看", "编辑"},
                fieldRows);
        // Second report, 100 of 100, sent after all five sheets exist.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("生成中", "PermSheetHelper_63", PROJECT, new Object[0]), 100L, 100L));
        return writer;
    }

    /** "ALL" for all values; else each value as number【name】, with an org dimension's values under their structure project. */
    private static String dimValue(MemberRoleSheet.Dim dim) {
        // A dimension granted in full is written as the fixed text ALL, whatever values it holds.
        if (dim.isAll()) {
            return "ALL";
        }
        // Skips null values; each entry shows its value first and its key in brackets, and the
        // texts are sorted.
        List<String> lines = dim.getDimValues().stream().filter(Objects::nonNull)
                .map(v -> numberName(Pair.of(v.getValue(), v.getKey()))).sorted().collect(Collectors.toList());
        // Each structure project adds one line, ordered by the triple's left part: its middle
        // part, a full-width colon, then its sorted values run together, each already ending in
        // numberName's separator.
        if (dim.getStructProject() != null) {
            dim.getStructProject().stream().sorted(Comparator.comparing(Triple::getLeft)).forEach(sp -> lines.add(
                    sp.getMiddle() + "：" + sp.getRight().stream().map(v -> numberName(Pair.of(v.getValue(), v.getKey())))
                            .sorted().collect(Collectors.joining())));
        }
        return String.join("\n", lines);
    }

    private static String numberName(Pair<String, String> numberName) {
        // The pattern is a localised resource; with the default text, the pair (A01, Sales) reads
        // A01【Sales】；.
        return String.format(ResManager.loadKDString("%1$s【%2$s】；", "RoleTemplateExcelWriter_66", PROJECT, new Object[0]),
                numberName.getKey(), numberName.getValue());
    }

    private static String date(Date date) {
        // A null date gives an empty cell; any other date is formatted as year-month-day.
        return date == null ? "" : HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    private static void addSheet(TemplateExcelWriter writer, String sheetName, String[] keys, String[] titles, List<String[]> rows) {
        // Creates the sheet on the XSSF workbook behind the writer's streaming workbook, because
        // the writer's cell helpers take an XSSFSheet.
        XSSFSheet sheet = writer.wb.getXSSFWorkbook().createSheet(sheetName);
        // Row 0 holds the notice that sheet names must not change; the white-border helper changes
        // the shared notice style itself, so every sheet's notice cell gets the same borders.
        writer.addCellRegionWithWhiteBorder(sheet, 0, 0, writer.styles.getTitleStyle(), ResManager.loadKDString(
                "注意事项：页签名称不允许修改", "PermSheetHelper_69", PROJECT, new Object[0]));
        CellStyle titleStyle = writer.styles.getTitleStyle("header");
        CellStyle bodyStyle = writer.styles.getTextStyle("body-common1");
        // For each column, row 1 gets the field key and row 2 the localised title (resource key
        // PermSheetHelper_ plus the field key, with the given title as default), and the column
        // width is set.
        for (int c = 0; c < keys.length; c++) {
            writer.addCellRegion(sheet, 1, c).setCellValue(keys[c]);
            writer.addCellRegion(sheet, 2, c, titleStyle, ResManager.loadKDString(titles[c], "PermSheetHelper_" + keys[c], PROJECT));
            // Width is in 1/256 of a character: the title's byte count in the default charset, at
            // least 12; under UTF-8 a four-character Chinese title is 12 bytes, giving 12 * 256 =
            // 3072.
            sheet.setColumnWidth(c, Math.max(titles[c].getBytes().length, 12) * 256);
        }
        // Row 1 exists only because the loop created cells in it, so keys must not be empty; the
        // row of keys stays in the file but is hidden.
        sheet.getRow(1).getCTRow().setHidden(true);
        // Freezes the top three rows (notice, keys, titles) so they stay above the data while
        // scrolling.
        sheet.createFreezePane(0, 3);
        // Data rows start directly below the three header rows.
        int r = 3;
        for (String[] row : rows) {
            for (int c = 0; c < row.length; c++) {
                // Writes null cells as empty text, using the shared text-format body style.
                writer.addCellRegion(sheet, r, c, bodyStyle, row[c] == null ? "" : row[c]);
            }
            r++;
        }
    }
}
