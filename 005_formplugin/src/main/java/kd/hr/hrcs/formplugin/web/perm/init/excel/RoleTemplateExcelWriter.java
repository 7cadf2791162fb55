/*
 * Builds the role-initialization Excel template on the workbook inherited from
 * TemplateExcelWriter, adding one sheet per add*Sheet call: basic role info, function permission
 * items, role dimensions, data ranges and field permissions. Each sheet has a notice in row 0,
 * hidden machine keys in row 1, localized captions with tips and drop-downs below that, and then
 * data rows filled from a RoleExcel plus platform queries. With isShowErrMsg set, every sheet but
 * the data range one gains a leading error column. Formulas in the function item sheet point into
 * the role sheet, whose name must be the localized "角色基本信息", so addRoleSheet must run first.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleFuncService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 角色初始化数据导出模版
 */
public class RoleTemplateExcelWriter extends TemplateExcelWriter {

    private static final Log LOGGER = LogFactory.getLog(RoleTemplateExcelWriter.class);

    /**
     * Multiplier applied to a caption's byte length to get a column width in POI units of 1/256
     * character; with UTF-8, "角色名称" is 12 bytes, giving 12 * 192 = 2304, about 9 characters.
     */
    private static final int COL_WIDTH_NUM = 192;
    /**
     * Smaller multiplier for the per-language role name and description columns and the two
     * open-range columns; the same 12 bytes give 1440 units, about 5.6 characters.
     */
    private static final int COL_SHORT_WIDTH_NUM = 120;
    /**
     * When true, the template is written as an error report. The role, function item, dimension
     * and field permission sheets get an error column 0 and shift every other column right by one.
     * The data range sheet keeps its layout but gets no body rows. Set only through the
     * constructor.
     */
    private boolean isShowErrMsg = false;

    /**
     * Shared by the header and body writers for dimension lists, HR apps, entity groups, function
     * items and the exclusion maps applied to them.
     */
    final PermRoleFuncService permRoleFuncService = new PermRoleFuncService();

    public RoleTemplateExcelWriter() {
    }

    /**
     * Passing true switches every sheet writer into the error-report layout described on
     * isShowErrMsg.
     */
    public RoleTemplateExcelWriter(boolean isShowErrMsg) {
        this.isShowErrMsg = isShowErrMsg;
    }

    /**
     * Sheets here are created on the XSSFWorkbook behind this streaming workbook, so they are
     * ordinary XSSF sheets held fully in memory rather than rows flushed through the streaming
     * window.
     */
    public SXSSFWorkbook getWorkbook() {
        return wb;
    }

    /**
     * Writes the basic role sheet with captions ending at row 4 and one role per row from row 5.
     * When a function item sheet is also produced, this sheet's name must equal the localized
     * "角色基本信息", because the function item formulas reference it by that name.
     */
    public void addRoleSheet(String sheetName, RoleExcel roleExcel) {
        LOGGER.info("Begin add role sheet.");
        // Creating the sheet on the underlying XSSF workbook gives the XSSFSheet API used by the
        // writers: hidden CT rows, cell comments, validations and formula evaluation. The other
        // add*Sheet methods do the same.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        sheet.setZoom(80);
        addRoleHeader(sheet);
        addRoleBody(sheet, roleExcel);
        LOGGER.info("End add role sheet.");
    }

    /**
     * Must run after addRoleSheet. addFunctionItemBody evaluates header formulas that read the
     * role sheet to learn which role each checkbox column stands for, and a missing or empty role
     * sheet leaves those columns without a role number.
     */
    public void addFunctionItemSheet(String sheetName, RoleExcel roleExcel) {
        LOGGER.info("Begin add role function item sheet.");
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        sheet.setZoom(80);
        addFunctionItemHeader(sheet);
        addFunctionItemBody(sheet, roleExcel);
        LOGGER.info("End add role function item sheet.");
    }

    /**
     * The header writes dimensions from the platform list. The body then rewrites the dimension
     * key and name cells from RoleExcel's own dimension list before ticking each role row.
     */
    public void addDimSheet(String sheetName, RoleExcel roleExcel) {
        LOGGER.info("Begin add role dim sheet.");
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        sheet.setZoom(80);
        addDimHeader(sheet, roleExcel);
        addDimBody(sheet, roleExcel);
        LOGGER.info("End add role dim sheet.");
    }

    /**
     * Returns the column just past the last dimension column. For example, the four fixed columns,
     * then a dimension with three structure projects (columns 4 to 6) and one without (column 7),
     * give 8.
     */
    public int addDataRangeSheet(String sheetName, RoleExcel roleExcel) {
        LOGGER.info("Begin add role data range sheet.");
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        sheet.setZoom(80);
        // 写入表头，并返回最后一列之后的列索引
        int lastColumnIndex = addDataRangeHeader(sheet, roleExcel);
        // In error mode only the header is produced, and addDataRangeHeader also omits the "角色维度"
        // caption.
        if (!this.isShowErrMsg) {
            // 填充数据行
            addDataRangeBody(sheet, roleExcel, lastColumnIndex);
        }
        LOGGER.info("End add role data range sheet.");
        return lastColumnIndex;
    }

    /**
     * Writes a flat, one-row header followed by one row per field permission, starting at row 3.
     */
    public void addFieldPermSheet(String sheetName, RoleExcel roleExcel) {
        LOGGER.info("Begin add role field perm sheet.");
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        sheet.setZoom(80);
        addFieldPermHeader(sheet);
        addFieldPermBody(sheet, roleExcel);
        LOGGER.info("End add role field perm sheet.");
    }

    /**
     * The notice goes in row 0, the hidden keys in row 1 and the captions in row 2; the body
     * therefore starts at row 3.
     */
    private void addFieldPermHeader(XSSFSheet sheet) {
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
                "注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求", "RoleTemplateExcelWriter_41",
                "hrmp-hrcs-formplugin", new Object[0]));

        addFieldPermHeaderCol(sheet, 1, 0);
    }

    /**
     * Rows come out grouped by role, in the order of getRoleSet(), so field permissions whose role
     * number is absent from the role list are never written. A null roleExcel leaves only the
     * header.
     */
    private void addFieldPermBody(XSSFSheet sheet, RoleExcel roleExcel) {
        if (null != roleExcel) {
            CellStyle commonCellStyle = styles.getTextStyle("body-common1");
            commonCellStyle.setWrapText(false);
            // 构建Map便于快速查找: Key=角色编码，Value=该角色关联的所有 FieldPermSheet
            Map<String, List<RoleExcel.FieldPermSheet>> roleFieldPermMap = roleExcel.getFieldPermSet()
                    .stream()
                    .collect(Collectors.groupingBy(RoleExcel.FieldPermSheet::getRoleNumber));

            // 使用外部角色列表（角色基本信息）作为驱动，逐个角色处理。每处理一个角色，如果它关联了字段，就在循环内部完成所有字段行的输出
            int rowIndex = 3;
            // The column offset that makes room for the error column; every data column index
            // below is shifted by it.
            int draft = this.isShowErrMsg ? 1 : 0;
            for (RoleExcel.RoleSheet role : roleExcel.getRoleSet()) {
                List<RoleExcel.FieldPermSheet> fieldPerms = roleFieldPermMap.get(role.getRoleNumber());
                if (null != fieldPerms) {
                    for (RoleExcel.FieldPermSheet fieldPerm : fieldPerms) {
                        // In error mode each row gets its error text in column 0, styled red by
                        // getErrorCellStyle.
                        if (this.isShowErrMsg) {
                            addCellRegion(sheet, rowIndex, 0, getErrorCellStyle(),
                                    fieldPerm.getErrorMsg());
                        }
                        // These column positions must match the hidden keys written by
                        // addFieldPermHeaderCol: roleNumber, roleName, appNum, appName, entityNum,
                        // entityName, fieldNumber, fieldName, view and edit.
                        addCellRegion(sheet, rowIndex, 0 + draft, commonCellStyle, fieldPerm.getRoleNumber());
                        addCellRegion(sheet, rowIndex, 1 + draft, commonCellStyle, fieldPerm.getRoleName());
                        addCellRegion(sheet, rowIndex, 2 + draft, commonCellStyle, fieldPerm.getAppNumber());
                        addCellRegion(sheet, rowIndex, 3 + draft, commonCellStyle, fieldPerm.getAppName());
                        addCellRegion(sheet, rowIndex, 4 + draft, commonCellStyle, fieldPerm.getEntityNumber());
                        addCellRegion(sheet, rowIndex, 5 + draft, commonCellStyle, fieldPerm.getEntityName());
                        addCellRegion(sheet, rowIndex, 6 + draft, commonCellStyle, fieldPerm.getFieldNumber());
                        addCellRegion(sheet, rowIndex, 7 + draft, commonCellStyle, fieldPerm.getFieldName());
                        // The boolean flags for no-view and no-edit are turned into cell text by
                        // the inherited getFieldBanStr.
                        addCellRegion(sheet, rowIndex, 8 + draft, commonCellStyle,
                                getFieldBanStr(fieldPerm.isNoView()));
                        addCellRegion(sheet, rowIndex, 9 + draft, commonCellStyle,
                                getFieldBanStr(fieldPerm.isNoEdit()));
                        rowIndex++;
                    }
                }
            }
        }
    }

    /**
     * Fetches the shared "body-errormsg" text style and gives it the red font from styles; every
     * error cell in the sheets is written with it.
     */
    private CellStyle getErrorCellStyle() {
        // 设置错误提示单元格样式
        CellStyle commonCellStyle = styles.getTextStyle("body-errormsg");
        Font redFont = styles.getRedFont();
        commonCellStyle.setFont(redFont);
        return commonCellStyle;
    }

    /**
     * 设置header行 （角色数据范围页签）
     *
     * @param sheet
     * @param startRow
     * @param startCol
     */
    public Map<String, Integer> addDataRangeHeaderCol(XSSFSheet sheet, int startRow, int startCol) {
        // Writes four hidden keys in row startRow, with their captions merged over rows startRow+1
        // to startRow+3, and returns a map from key to column. The freeze pane (4, 5) is fixed:
        // with startRow 1 and startCol 0 the captions end at row 4, and data begins at row 5,
        // which addDataRangeBody uses.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        mustCellStyle.setWrapText(true);
        cellStyle.setWrapText(true);

        Map<String, Integer> colIndexMap = Maps.newHashMapWithExpectedSize(16);

        // 写入隐藏的字段标识行
        addCellRegion(sheet, startRow, startCol).setCellValue("roleNumber");
        colIndexMap.put("roleNumber", startCol);
        addCellRegion(sheet, startRow, startCol + 1).setCellValue("roleName");
        colIndexMap.put("roleName", startCol + 1);
        addCellRegion(sheet, startRow, startCol + 2).setCellValue("buCaFuncName");
        colIndexMap.put("buCaFuncName", startCol + 2);
        addCellRegion(sheet, startRow, startCol + 3).setCellValue("orgRange");
        colIndexMap.put("orgRange", startCol + 3);

        // The key row stays in the file but is hidden. Data range body writing reads dimension
        // keys from this same row, so these cells must stay plain, untranslated strings.
        getRow(sheet, startRow).getCTRow().setHidden(true);

        // 开始第 0 列
        String content = ResManager.loadKDString("*角色编码", "RoleTemplateExcelWriter_1",
                "hrmp-hrcs-formplugin", new Object[0]);
        String tip = ResManager.loadKDString(
                "1、必须是《角色基本信息》页签的角色\n2、《角色基本信息》中设置了“不允许自定义”的角色，必须设置数据范围；“允许自定义”的角色按需设置数据范围",
                "RoleTemplateExcelWriter_37", "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, startCol, startCol,
                mustCellStyle, content, tip);
        // Width follows the caption's byte length. With UTF-8, "*角色编码" is 1 + 12 = 13 bytes,
        // giving 13 * 192 = 2496 units.
        sheet.setColumnWidth(startCol, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 1 列
        content = ResManager.loadKDString("角色名称", "RoleTemplateExcelWriter_35", "hrmp-hrcs-formplugin",
                new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, startCol + 1, startCol + 1,
                cellStyle, content);
        sheet.setColumnWidth(startCol + 1, content.getBytes().length * COL_WIDTH_NUM);

        // 开始第 2 列
        content = ResManager.loadKDString("*职能类型", "RoleTemplateExcelWriter_36", "hrmp-hrcs-formplugin",
                new Object[0]);
        // 与《角色维度》保持一致
        tip = ResManager.loadKDString("与《角色维度》页签标记的职能保持一致", "RoleTemplateExcelWriter_59",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, startCol + 2, startCol + 2,
                mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + 2, content.getBytes().length * COL_WIDTH_NUM);

        // 开始第 3 列
        content = ResManager.loadKDString("*业务组织范围", "RoleTemplateExcelWriter_43", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString(
                "《角色基本信息》中设置了“不允许自定义范围”的角色，必须设置业务组织范围；“允许自定义范围”的角色按需设置数据范围",
                "RoleTemplateExcelWriter_55", "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, startCol + 3, startCol + 3,
                mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + 3, content.getBytes().length * COL_WIDTH_NUM);

        // Freezes the first four columns and rows 0 to 4, so the role columns and all header rows
        // stay visible while scrolling.
        sheet.createFreezePane(4, 5);
        return colIndexMap;
    }

    /**
     * 设置header行 （角色字段权限页签）
     *
     * @param sheet
     * @param startRow
     * @param startCol
     */
    public Map<String, Integer> addFieldPermHeaderCol(XSSFSheet sheet, int startRow, int startCol) {
        // Writes the hidden keys in row startRow, with an errorMsg key first in error mode, and
        // one unmerged caption row at startRow+1. It returns the key-to-column map. Unlike the
        // other sheets, no freeze pane is set here.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");

        Map<String, Integer> colIndexMap = Maps.newHashMapWithExpectedSize(16);

        int draft = 0;
        if (this.isShowErrMsg) {
            draft = 1;
            addCellRegion(sheet, startRow, startCol).setCellValue("errorMsg");
            colIndexMap.put("errorMsg", startCol);
        }
        addCellRegion(sheet, startRow, startCol + draft).setCellValue("roleNumber");
        colIndexMap.put("roleNumber", startCol + draft);
        addCellRegion(sheet, startRow, startCol + draft + 1).setCellValue("roleName");
        colIndexMap.put("roleName", startCol + draft + 1);
        addCellRegion(sheet, startRow, startCol + draft + 2).setCellValue("appNum");
        colIndexMap.put("appNum", startCol + draft + 2);
        addCellRegion(sheet, startRow, startCol + draft + 3).setCellValue("appName");
        colIndexMap.put("appName", startCol + draft + 3);
        addCellRegion(sheet, startRow, startCol + draft + 4).setCellValue("entityNum");
        colIndexMap.put("entityNum", startCol + draft + 4);
        addCellRegion(sheet, startRow, startCol + draft + 5).setCellValue("entityName");
        colIndexMap.put("entityName", startCol + draft + 5);
        addCellRegion(sheet, startRow, startCol + draft + 6).setCellValue("fieldNumber");
        colIndexMap.put("fieldNumber", startCol + draft + 6);
        addCellRegion(sheet, startRow, startCol + draft + 7).setCellValue("fieldName");
        colIndexMap.put("fieldName", startCol + draft + 7);
        addCellRegion(sheet, startRow, startCol + draft + 8).setCellValue("view");
        colIndexMap.put("view", startCol + draft + 8);
        addCellRegion(sheet, startRow, startCol + draft + 9).setCellValue("edit");
        colIndexMap.put("edit", startCol + draft + 9);

        // 隐藏字段标识行
        getRow(sheet, startRow).getCTRow().setHidden(true);

        // 开始第 0 列
        String content = "";
        if (this.isShowErrMsg) {
            // 错误信息列及说明行
            content = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57",
                    "hrmp-hrcs-formplugin", new Object[0]);
            // 设置错误说明单元格
            addCellRegion(sheet, startRow + 1, startCol, mustCellStyle, content, "");
            // The error column uses 400 units per byte. With UTF-8, "错误说明" is 12 bytes, so the
            // width is 4800 units, about 18.75 characters.
            sheet.setColumnWidth(0, content.getBytes().length * 400);
        }
        // 开始第 0 + draft 列
        content = ResManager.loadKDString("*角色编码", "RoleTemplateExcelWriter_1",
                "hrmp-hrcs-formplugin", new Object[0]);
        String tip = ResManager.loadKDString("必须是《角色基本信息》页签的角色", "RoleTemplateExcelWriter_56",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft, mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + draft, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 1 + draft 列
        content = ResManager.loadKDString("角色名称", "RoleTemplateExcelWriter_35", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 1, cellStyle, content);
        sheet.setColumnWidth(startCol + draft + 1, content.getBytes().length * COL_WIDTH_NUM);

        // 开始第 2 + draft 列
        content = ResManager.loadKDString("*应用编码", "RoleTemplateExcelWriter_44", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString("可参考《角色功能权限》页签", "RoleTemplateExcelWriter_45",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 2, mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + draft + 2, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 3 + draft 列
        content = ResManager.loadKDString("应用名称", "RoleTemplateExcelWriter_26", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 3, cellStyle, content);
        sheet.setColumnWidth(startCol + draft + 3, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 4 + draft 列
        content = ResManager.loadKDString("*业务对象编码", "RoleTemplateExcelWriter_46",
                "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("可参考《角色功能权限》页签", "RoleTemplateExcelWriter_45",
                "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 4, mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + draft + 4, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 5 + draft 列
        content = ResManager.loadKDString("业务对象名称", "RoleTemplateExcelWriter_28", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 5, cellStyle, content);
        sheet.setColumnWidth(startCol + draft + 5, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 6 + draft 列
        content = ResManager.loadKDString("*字段属性", "RoleTemplateExcelWriter_47", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 6, mustCellStyle, content);
        sheet.setColumnWidth(startCol + draft + 6, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 7 + draft 列
        content = ResManager.loadKDString("字段名称", "RoleTemplateExcelWriter_48", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 7, cellStyle, content);
        sheet.setColumnWidth(startCol + draft + 7, content.getBytes().length * COL_WIDTH_NUM);
        // 开始第 8 + draft 列
        content = ResManager.loadKDString("*查看", "RoleTemplateExcelWriter_49", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString("录入值：允许/不允许", "RoleTemplateExcelWriter_51", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 8, mustCellStyle, content, tip);
        // View and edit columns are a third wider. The product is computed before the division:
        // "*查看" is 7 bytes in UTF-8, so 7 * 192 * 4 / 3 = 1792.
        sheet.setColumnWidth(startCol + draft + 8, content.getBytes().length * COL_WIDTH_NUM * 4 / 3);
        // 开始第 9 + draft 列
        content = ResManager.loadKDString("*编辑", "RoleTemplateExcelWriter_50", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString("录入值：允许/不允许\n录入要求：不允许查看时，必须设置为不允许编辑",
                "RoleTemplateExcelWriter_52", "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, startRow + 1, startCol + draft + 9, mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + draft + 9, content.getBytes().length * COL_WIDTH_NUM * 4 / 3);

        // 对“查看”“编辑”列加入下拉框
        CellRangeAddressList cellRangeAddressList =
                new CellRangeAddressList(startRow + 2, 9999 + startRow, startCol + draft + 8, startCol + draft + 9);
        String allow = ResManager.loadKDString("允许", "RoleTemplateExcelWriter_53", "hrmp-hrcs-formplugin",
                new Object[0]);
        String notAllow = ResManager.loadKDString("不允许", "RoleTemplateExcelWriter_54",
                "hrmp-hrcs-formplugin", new Object[0]);
        String[] items = new String[] {allow, notAllow};
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(items);
        DataValidation dataScopeDataValidation =
                helper.createValidation(dataScopeValueConstraint, cellRangeAddressList);
        sheet.addValidationData(dataScopeDataValidation);

        return colIndexMap;
    }

    /**
     * 设置header行 （角色数据范围页签）
     *
     * @param sheet
     * @param roleExcel
     */
    public int addDataRangeHeader(XSSFSheet sheet, RoleExcel roleExcel) {
        // 第 0 行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
                "注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求",
                "RoleTemplateExcelWriter_41", "hrmp-hrcs-formplugin", new Object[0]));

        // 第 1 行
        addDataRangeHeaderCol(sheet, 1, 0);

        // Once the notice and the fixed columns are in place, adds one column per dimension, or
        // one per structure project when the dimension's team type has any. dimNumberSet stays
        // null when roleExcel is null and is passed to getDimList unchanged.
        Set<String> dimNumberSet = null;
        if (null != roleExcel) {
            // Each RoleExcel dimension entry is ((dimension number, dimension name), role row), so
            // the key of the inner pair is the dimension number.
            dimNumberSet = roleExcel.getDim().getList().stream().map(Pair::getKey).map(Pair::getKey)
                    .collect(Collectors.toSet());
        }

        // The order of this list fixes the left-to-right order of the dimension columns.
        List<DynamicObject> dimList = this.permRoleFuncService.getDimList(dimNumberSet);
        // 按维度的团队类型查询对应的结构项目
        List<Long> typeIdList = dimList.stream().map(dyn -> dyn.getLong("teamtype.id")).collect(Collectors.toList());
        // Structure projects are looked up by the team type of each dimension rather than by the
        // dimension itself.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Loads structure projects whose classification team type is one of the dimensions' team
        // types, excluding those with enable value "10". The createtime order is replaced later by
        // a sort on number.
        DynamicObject[] struct = serviceHelper.query(
                "id,name,number,otclassify.teamtype",
                new QFilter[] {
                        new QFilter("otclassify.teamtype.id", "in", typeIdList),
                        new QFilter("enable", "!=", "10")},
                        "createtime");

        // Projects are grouped by team type id, so several dimensions sharing a team type each get
        // the same set of project columns.
        Map<Long, List<DynamicObject>> structGroup = Arrays.stream(struct).collect(Collectors.groupingBy(dyn -> dyn.getLong("otclassify.teamtype.id")));

        CellStyle centerCellStyle = styles.getTitleStyle("header-center");
        centerCellStyle.setWrapText(true);

        // 维度列的起始索引
        int col = 4;
        // 获取所有的之前页签已经生成的维度
        for (DynamicObject dyn : dimList) {
            long typeId = dyn.getLong("teamtype.id");
            String dimName = dyn.getString("name");
            // 利用类型查出分类下的结构项目
            List<DynamicObject> structList = structGroup.getOrDefault(typeId, new ArrayList<>()).stream()
                    .sorted(Comparator.comparing(it -> it.getString("number")))
                    .collect(Collectors.toList());
            String dimNum = dyn.getString("number");

            // Projects are sorted by number before the columns are laid out; for example, numbers
            // "S02" and "S01" produce the S01 column first.
            if (!CollectionUtils.isEmpty(structList)) {
                // 有结构项目时，按结构项目拆分成多列
                if (structList.size() > 1) {
                    // For example, dimension D with projects S01, S02 and S03 at column 4 gets its
                    // name merged over columns 4 to 6 in row 3. Its keys "D#S01", "D#S02" and
                    // "D#S03" go in row 1 and the project names in row 4, and col then becomes 7.
                    addMergedRegionWithWhiteBorder(sheet, 3, 3, col, col + structList.size() - 1, centerCellStyle, dimName);
                } else {
                    addCellRegion(sheet, 3, col, centerCellStyle, dimName);
                }

                for (DynamicObject structDyn : structList) {
                    // This "dimensionNumber#projectNumber" key must equal the key addDataRangeBody
                    // builds from dim.getNumber() + '#' + the project key, or that column stays
                    // empty in every data row.
                    addCellRegion(sheet, 1, col, centerCellStyle, dimNum + "#" + structDyn.getString("number"));
                    addCellRegion(sheet, 4, col, centerCellStyle, structDyn.getString("name"));
                    col++;
                }
            } else {
                // A dimension without projects is keyed by its plain number and takes a single
                // column, with its name merged over rows 3 and 4.
                addCellRegion(sheet, 1, col, centerCellStyle, dimNum);
                addMergedRegionWithWhiteBorder(sheet, 3, 4, col, col, centerCellStyle, dimName);
                col++;
            }
        }
        XSSFRow row = sheet.getRow(4);
        // POI heights are in twentieths of a point, so 768 makes the project-name row 38.4 points
        // tall.
        row.setHeight((short)768);
        if (!this.isShowErrMsg) {
            // 创建角色维度的合并列
            String content = ResManager.loadKDString("角色维度", "RoleTemplateExcelWriter_39", "hrmp-hrcs-formplugin",
                    new Object[0]);
            String tip = ResManager.loadKDString("可根据《角色功能权限》页签获取色职能下的维度",
                    "RoleTemplateExcelWriter_40", "hrmp-hrcs-formplugin", new Object[0]);
            // The caption spans columns 4 to col - 1 when there are two or more dimensions, uses
            // one cell at column 4 when there is exactly one, and is omitted when the list is
            // empty.
            if (dimList.size() > 1) {
                addMergedRegionWithWhiteBorder(sheet, 2, 2, 4, col - 1, centerCellStyle, content, tip);
            } else if (dimList.size() > 0) {
                addCellRegionWithWhiteBorder(sheet, 2, 4, centerCellStyle, content, tip);
            }
        }
        // This exclusive bound is handed to addDataRangeBody through addDataRangeSheet.
        return col;
    }

    /**
     * 设置内容行
     *
     * @param sheet
     * @param roleExcel
     * @param lastColumnIndex
     */
    private void addDataRangeBody(XSSFSheet sheet, RoleExcel roleExcel, int lastColumnIndex) {
        // Writes rows from row 5, driven by the role list. Each role has function types, and each
        // function type yields one row per dimension group (dimensions sharing a groupId), or a
        // single row of fixed columns when it has no dimension with a number.
        if (null != roleExcel) {
            CellStyle commonCellStyle = styles.getTextStyle("body-common1");
            commonCellStyle.setWrapText(false);
            // 构建Map便于快速查找: Key=角色编码，Value=该角色的数据范围
            Map<String, RoleExcel.DataRangeSheet> roleDataRangeMap = roleExcel.getDataRangeSet()
                    .stream()
                    .collect(Collectors.toMap(RoleExcel.DataRangeSheet::getRoleNumber,
                            Function.identity(),
                            (oldValue, newValue) -> oldValue)); // 处理重复的key，保留旧值

            int rowIndex = 5; // 数据从索引为5的行开始
            // 使用外部角色列表（角色基本信息）作为驱动，逐个角色处理。每处理一个角色，如果它关联了权限，就在循环内部完成所有权限行的输出
            for (RoleExcel.RoleSheet role : roleExcel.getRoleSet()) {
                // A role without a data range entry gets a fresh DataRangeSheet instead of null,
                // so the loop below runs on its default function list.
                RoleExcel.DataRangeSheet dataRange = roleDataRangeMap.getOrDefault(role.getRoleNumber(),
                        new RoleExcel.DataRangeSheet());
                for (MemberRoleSheet.FunctionType fun : dataRange.getFuns()) {
                    // 根据 groupId 对维度进行分组，每个分组写一行
                    Collection<List<MemberRoleSheet.Dim>> listGroupDims =
                            fun.getDims().stream().filter(dim -> Objects.nonNull(dim) && Objects.nonNull(dim.getNumber()))
                                    .collect(Collectors.groupingBy(MemberRoleSheet.Dim::getGroupId)).values();
                    // Dimensions with a null number are dropped before grouping. For example,
                    // dimensions A and B in group 1 and C in group 2 produce two rows that repeat
                    // the same role and function cells.
                    if (kd.bos.util.CollectionUtils.isNotEmpty(listGroupDims)) {
                        for (List<MemberRoleSheet.Dim> groupDims : listGroupDims) {
                            // 编写该分组的维度信息
                            // 编写基础数据列
                            addCellRegion(sheet, rowIndex, 0, commonCellStyle, dataRange.getRoleNumber());
                            addCellRegion(sheet, rowIndex, 1, commonCellStyle, dataRange.getRoleName());
                            addCellRegion(sheet, rowIndex, 2, commonCellStyle, fun.getName());
                            // Each business-organization pair is shown as "key【value】；", and the
                            // pairs are joined by newlines. For example, (a, b) and (c, d) give
                            // "a【b】；\nc【d】；", and an empty list gives "".
                            addCellRegion(sheet, rowIndex, 3, commonCellStyle, fun.getBuOrgs()
                                    .stream()
                                    .map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；",
                                                    "RoleTemplateExcelWriter_66", "hrmp-hrcs-formplugin",
                                                    new Object[0]), it.getKey(), it.getValue()))
                                    .reduce((acc, item) -> acc + "\n" + item).orElse(""));
                            // Dimension values start in column 4, right after the four fixed
                            // columns from addDataRangeHeaderCol.
                            int dimNextColumnIndex = 4;
                            Map<String, MemberRoleSheet.Dim> allDimSet = new HashMap<>();
                            // 有结构项目的维度排在前面
                            List<MemberRoleSheet.Dim> sortedDimList =
                                    groupDims.stream().sorted(getDimComparator()).collect(Collectors.toList());
                            // The sort puts structure-project dimensions first, then higher enable
                            // values, then data source compared in lower case. Because put
                            // replaces on an equal key, the later dimension in this order wins
                            // when two map to the same column.
                            for (MemberRoleSheet.Dim dim : sortedDimList) {
                                // 有结构项目的维度按结构项目拆分，key为维度编码#结构项目编码；否则key为维度编码
                                if (null != dim.getStructProject() && !dim.getStructProject().isEmpty()) {
                                    // Each structure project becomes its own entry keyed
                                    // "dimensionNumber#projectKey", holding a copy of the
                                    // dimension whose values are its own values plus the project's
                                    // values. For example, D with {x} and project S01 with {y}
                                    // gives "D#S01" holding {x, y}.
                                    dim.getStructProject().forEach(cf -> {
                                        // 复制维度，并合并结构项目下的维度值
                                        Set<Pair<String, String>> classifyDimValues =
                                                new HashSet<>(dim.getDimValues());
                                        classifyDimValues.addAll(cf.getRight());
                                        MemberRoleSheet.Dim classifyDim = new MemberRoleSheet.Dim(dim.getGroupId(),
                                                dim.getId(), dim.getName(), dim.getNumber(), dim.getEnable(),
                                                dim.getDataSource(), new HashSet<>(dim.getStructProject()),
                                                dim.isAll(), classifyDimValues);
                                        allDimSet.put(dim.getNumber() + '#' + cf.getLeft(), classifyDim);
                                    });
                                } else {
                                    allDimSet.put(dim.getNumber(), dim);
                                }
                            }

                            // Walks every dimension column and finds its dimension through the
                            // hidden key that addDataRangeHeader wrote in row 1. A column whose
                            // key has no matching dimension in this group is left empty.
                            for (; dimNextColumnIndex < lastColumnIndex; dimNextColumnIndex++) {
                                MemberRoleSheet.Dim dim = allDimSet
                                        .get(sheet.getRow(1).getCell(dimNextColumnIndex).getStringCellValue());
                                if (Objects.nonNull(dim)) {
                                    // 全选时只写ALL，否则多个值分行展示
                                    String cellValue = "ALL";
                                    if (!dim.isAll()) {
                                        // A dimension marked all is written as "ALL". Otherwise
                                        // each value pair is shown value first: key "001" with
                                        // value "Sales" gives "Sales【001】；", the reverse of the
                                        // organization column's key-first order.
                                        cellValue = dim.getDimValues()
                                                .stream()
                                                .filter(Objects::nonNull)
                                                .map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；",
                                                                "RoleTemplateExcelWriter_66", "hrmp-hrcs-formplugin",
                                                                new Object[0]), it.getValue(),
                                                        it.getKey()))
                                                .reduce((acc, item) -> acc + "\n" + item)
                                                .orElse("");
                                    }
                                    addCellRegion(sheet, rowIndex, dimNextColumnIndex, commonCellStyle, cellValue);
                                }
                            }
                            // 递增到下一行，准备写入下一个维度
                            rowIndex++;
                        }
                    } else {
                        // 没有维度时，也需要一行来显示基础信息
                        // 编写基础数据列
                        addCellRegion(sheet, rowIndex, 0, commonCellStyle, dataRange.getRoleNumber());
                        addCellRegion(sheet, rowIndex, 1, commonCellStyle, dataRange.getRoleName());
                        addCellRegion(sheet, rowIndex, 2, commonCellStyle, fun.getName());
                        addCellRegion(sheet, rowIndex, 3, commonCellStyle, fun.getBuOrgs()
                                .stream()
                                .map(it -> String.format(ResManager.loadKDString("%1$s【%2$s】；",
                                                "RoleTemplateExcelWriter_66", "hrmp-hrcs-formplugin", new Object[0]),
                                        it.getKey(), it.getValue()))
                                .reduce((acc, item) -> acc + "\n" + item)
                                .orElse(""));
                        rowIndex++;
                    }
                }
            }
        }
    }

    /**
     * 设置header行 （角色维度页签）
     *
     * @param sheet
     * @param roleExcel
     */
    public void addDimHeader(XSSFSheet sheet, RoleExcel roleExcel) {
        // 第 0 行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
                "注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整维度列；4、勾选当前角色需要控权的维度；5、鼠标移到标题行可查看字段录入要求",
                "RoleTemplateExcelWriter_34", "hrmp-hrcs-formplugin", new Object[0]));

        // Writes the notice in row 0, the fixed columns from addDimHeaderCol, and then one column
        // per platform dimension starting at column 3 (4 in error mode). Each dimension column
        // gets its number in hidden row 1, its name in row 3, and a "√" drop-down.
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");
        centerCellStyle.setWrapText(true);

        // 第 1 行
        addDimHeaderCol(sheet, 1, 0);

        // The error-column offset applied to every dimension column index here, so these columns
        // line up with those addDimBody writes.
        int draft = this.isShowErrMsg ? 1 : 0;
        Set<String> dimNumberSet = null;
        if (null != roleExcel) {
            dimNumberSet = roleExcel.getDim().getList().stream().map(Pair::getKey).map(Pair::getKey)
                    .collect(Collectors.toSet());
        }
        // The same dimension lookup as the data range header, keyed by the dimension numbers found
        // in RoleExcel.
        List<DynamicObject> dimList = this.permRoleFuncService.getDimList(dimNumberSet);

        // 创建角色维度的合并列
        // 首行
        String content = ResManager.loadKDString("角色维度", "RoleTemplateExcelWriter_39", "hrmp-hrcs-formplugin",
                new Object[0]);
        String tip = ResManager.loadKDString("可根据《角色功能权限》页签获取色职能下的维度",
                "RoleTemplateExcelWriter_40", "hrmp-hrcs-formplugin", new Object[0]);
        // With no error column and four dimensions, the caption is merged over columns 3 to 2 + 4
        // = 6 in row 2.
        if (dimList.size() > 1) {
            addMergedRegionWithWhiteBorder(sheet, 2, 2, 3 + draft, 2 + dimList.size() + draft, centerCellStyle,
                    content, tip);
        } else if (dimList.size() > 0) {
            addCellRegionWithWhiteBorder(sheet, 2, 3 + draft, centerCellStyle, content, tip);
        }

        // 第 3 行
        int col = 3 + draft;

        // Row 3 holds the wrapped dimension names; 768 twentieths of a point makes it 38.4 points
        // tall.
        XSSFRow row = sheet.getRow(3);
        row.setHeight((short)768);

        // 获取所有的之前页签已经生成的维度
        for (DynamicObject dim : dimList) {
            // addDimBody later overwrites these row 1 and row 3 cells, starting at the same
            // column, with the distinct dimensions taken from RoleExcel's own list.
            addCellRegion(sheet, 1, col, centerCellStyle, dim.getString("number"));
            addCellRegion(sheet, 3, col, centerCellStyle, dim.getString("name"));
            col++;
        }

        // 展示控权维度
        if (dimList.size() > 0) {
            // The tick drop-down covers rows 4 to 99999 of every dimension column, starting at the
            // first body row.
            CellRangeAddressList cellRangeAddressList =
                    new CellRangeAddressList(4, 99999, 3 + draft, col - 1);
            fillGouCombo(sheet, cellRangeAddressList);
        }
    }

    /**
     * 设置内容行
     *
     * @param sheet
     * @param roleExcel
     */
    private void addDimBody(XSSFSheet sheet, RoleExcel roleExcel) {
        // First rewrites the dimension columns from RoleExcel's dimension list. It then writes one
        // row per distinct role row triple (role number, role name, function type) from row 4,
        // ticking each column whose hidden row 1 number that role row holds. In error mode, row
        // errors go to column 0 and error-only rows are appended at the end.
        if (null != roleExcel) {
            CellStyle commonCellStyle = styles.getTextStyle("body-common1");
            commonCellStyle.setWrapText(false);

            // Each entry pairs a dimension (number, name) with the role row (role number, role
            // name, function type) that uses it; one role row can appear once per dimension.
            List<Pair<Pair<String, String>, Triple<String, String, String>>> list = roleExcel.getDim().getList();

            // 列索引
            AtomicInteger columnIndex = new AtomicInteger(3 + (this.isShowErrMsg ? 1 : 0));

            // 角色维度，生成维度编码、维度名称列
            list.stream()
                    .filter(Objects::nonNull)
                    .map(Pair::getKey)
                    .distinct()
                    .filter(Objects::nonNull)
                    .forEach(dim -> {
                        // Numbers go to hidden row 1 and names to row 3. columnIndex ends one past
                        // the last dimension column, which the tick loop below uses as its
                        // inclusive end.
                        addCellRegion(sheet, 1, columnIndex.get()).setCellValue(dim.getKey());
                        addCellRegion(sheet, 3, columnIndex.getAndIncrement()).setCellValue(dim.getValue());
                    });

            // 初始化行索引
            AtomicInteger rowIndex = new AtomicInteger(4);

            // 按角色行信息聚合维度数据
            Map<Triple<String, String, String>, List<Pair<Pair<String, String>, Triple<String, String, String>>>> map =
                    list.stream().collect(Collectors.groupingBy(Pair::getValue));
            // Entries are grouped by role row triple, so each triple becomes exactly one sheet row
            // no matter how many dimensions it holds.
            List<Map.Entry<Triple<String, String, String>, List<Pair<Pair<String, String>, Triple<String, String, String>>>>> items =
                    new ArrayList<>(map.entrySet());
            // A source of "1" marks data generated from an import. Such rows are sorted by role
            // number concatenated with function type, so "R10"+"F1" = "R10F1" sorts before
            // "R1"+"F2" = "R1F2", because '0' is less than 'F'. Other sources follow the role list
            // order.
            if (!HRStringUtils.equals("1", roleExcel.getSource())) {
                // 非导入生成时，按角色基本信息中角色的顺序排序
                List<String> sortedRoleNumbers = roleExcel.getRoleSet().stream()
                        .map(RoleExcel.RoleSheet::getRoleNumber)
                        .collect(Collectors.toList());
                Comparator<Map.Entry<Triple<String, String, String>, List<Pair<Pair<String, String>, Triple<String, String, String>>>>> comparator =
                        Comparator.comparing(item -> {
                            // A role row's position is its role number's index in the role list; a
                            // role absent from the list gets Integer.MAX_VALUE. For example, with
                            // the list [R2, R1], R2 rows come first and unknown roles come last.
                            int index1 = sortedRoleNumbers.indexOf(item.getKey().getLeft());
                            return (-1 == index1 ? Integer.MAX_VALUE : index1);
                        });
                items = map.entrySet()
                        .stream()
                        .sorted(comparator)
                        .collect(Collectors.toList());
            } else {
                // 如果是从excel导入生成，则按照角色、职能类型进行排序
                items = map.entrySet()
                        .stream()
                        .sorted(Comparator.comparing(it -> it.getKey().getLeft() + it.getKey().getRight()))
                        .collect(Collectors.toList());
            }

            // 填充数据行
            int draft = this.isShowErrMsg ? 1 : 0;
            // Row errors are keyed "roleNumber#functionType", the same key built for each row
            // below.
            Map<String, String> roleDimErrMsgMap = roleExcel.getDim().getRoleDimErrMsgMap();
            for (Map.Entry<Triple<String, String, String>, List<Pair<Pair<String, String>, Triple<String, String, String>>>> item : items) {
                // For example, role R1 with function type F1 looks up "R1#F1".
                String rowKey = item.getKey().getLeft() + '#' + item.getKey().getRight();
                if (this.isShowErrMsg && roleDimErrMsgMap.get(rowKey) != null) {
                    // 设置错误提示单元格样式
                    addCellRegion(sheet, rowIndex.get(), 0, getErrorCellStyle(),
                            roleDimErrMsgMap.get(rowKey));
                }
                // 编写基础数据列
                addCellRegion(sheet, rowIndex.get(), 0 + draft, commonCellStyle, item.getKey().getLeft());
                addCellRegion(sheet, rowIndex.get(), 1 + draft, commonCellStyle, item.getKey().getMiddle());
                addCellRegion(sheet, rowIndex.get(), 2 + draft, commonCellStyle, item.getKey().getRight());
                // 角色拥有的维度
                Set<String> dimSet = item.getValue().stream()
                        .map(it -> it.getKey().getKey())
                        .collect(Collectors.toSet());
                // 维度列填充
                for (int index = 3 + draft; index <= columnIndex.get(); index++) {
                    // Ticks a column only when its row 1 cell exists and holds a number in this
                    // role row's dimension set. Every other column in the range, including the one
                    // past the last dimension, gets an empty cell.
                    Cell tempCell = sheet.getRow(1).getCell(index);
                    if (null != tempCell && dimSet.contains(tempCell.getStringCellValue())) {
                        addCellRegion(sheet, rowIndex.get(), index, commonCellStyle, "√");
                    } else {
                        addCellRegion(sheet, rowIndex.get(), index, commonCellStyle, "");
                    }
                }
                rowIndex.incrementAndGet();
            }

            // Error-only rows come after all data rows. Each triple supplies the role number
            // (left), the function type (middle) and the message (right).
            if (this.isShowErrMsg) {
                List<Triple<String, String, String>> appendErrMsgs = roleExcel.getDim().getAppendErrMsgs();
                for (Triple<String, String, String> item : appendErrMsgs) {
                    // 第 0 列显示错误说明
                    addCellRegion(sheet, rowIndex.get(), 0, getErrorCellStyle(), item.getRight());
                    // 第 1 列显示角色编码
                    addCellRegion(sheet, rowIndex.get(), draft, commonCellStyle, item.getLeft());
                    // 职能类型列
                    addCellRegion(sheet, rowIndex.get(), 2 + draft, commonCellStyle, item.getMiddle());
                    rowIndex.incrementAndGet();
                }
            }
        }
    }

    /**
     * 设置header行 （角色维度页签）
     *
     * @param sheet
     * @param startRow
     * @param startCol
     */
    public Map<String, Integer> addDimHeaderCol(XSSFSheet sheet, int startRow, int startCol) {
        // Writes three hidden keys in row startRow and captions merged over rows startRow+1 to
        // startRow+2, shifted right by one in error mode. It freezes the first 3 + draft columns
        // and rows 0 to 3, so with startRow 1 the body starts at row 4.
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        CellStyle cellStyle = styles.getTitleStyle("header");
        mustCellStyle.setWrapText(true);
        cellStyle.setWrapText(true);

        int draft = this.isShowErrMsg ? 1 : 0;

        Map<String, Integer> colIndexMap = Maps.newHashMapWithExpectedSize(16);
        addCellRegion(sheet, startRow, startCol + draft).setCellValue("roleNumber");
        colIndexMap.put("roleNumber", startCol);

        addCellRegion(sheet, startRow, startCol + draft + 1).setCellValue("roleName");
        colIndexMap.put("roleName", startCol + draft + 1);

        addCellRegion(sheet, startRow, startCol + draft + 2).setCellValue("buCaFuncName");
        colIndexMap.put("buCaFuncName", startCol + draft + 2);

        getRow(sheet, startRow).getCTRow().setHidden(true);

        // 第 0 列前加入错误信息列
        if (this.isShowErrMsg) {
            // 增加错误说明
            String content = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57",
                    "hrmp-hrcs-formplugin", new Object[0]);
            // The error caption takes column 0 over the same two caption rows; its width uses 400
            // units per byte.
            addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 2, startCol, startCol, mustCellStyle,
                    content, "");
            sheet.setColumnWidth(0, content.getBytes().length * 400);
        }

        // 第 1 列
        String content = ResManager.loadKDString("*角色编码", "RoleTemplateExcelWriter_1",
                "hrmp-hrcs-formplugin", new Object[0]);
        String tip = ResManager.loadKDString("必须是《角色基本信息》页签的角色", "RoleTemplateExcelWriter_56",
                "hrmp-hrcs-formplugin", new Object[0]);
        // The role number caption comes first after the optional error column, with a must-input
        // style and a tip.
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 2, startCol + draft, startCol + draft,
                mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + draft, content.getBytes().length * COL_WIDTH_NUM);

        // 第 2 列
        content = ResManager.loadKDString("角色名称", "RoleTemplateExcelWriter_35", "hrmp-hrcs-formplugin",
                new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 2, startCol + draft + 1,
                startCol + draft + 1, cellStyle, content);
        sheet.setColumnWidth(startCol + draft + 1, content.getBytes().length * COL_WIDTH_NUM);

        // 第 3 列
        content = ResManager.loadKDString("*职能类型", "RoleTemplateExcelWriter_36", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString("可根据《角色功能权限》页签获取角色的职能类型", "RoleTemplateExcelWriter_38",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 2, startCol + draft + 2,
                startCol + draft + 2, mustCellStyle, content, tip);
        sheet.setColumnWidth(startCol + draft + 2, content.getBytes().length * COL_WIDTH_NUM);
        // The freeze pane is fixed at row 4, matching the call with startRow 1, where captions
        // occupy rows 2 and 3.
        sheet.createFreezePane(3 + draft, 4);
        return colIndexMap;
    }

    /**
     * 设置头行
     *
     * @param sheet
     */
    public void addFunctionItemHeader(XSSFSheet sheet) {
        // 第 0 行
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
                "注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、灰色列为系统自动加载数据不允许调整；4、请按角色勾选功能权限项；5、当调整了《角色基本信息》后，请检查当前页签的角色与对应的功能权限项是否正确",
                "RoleTemplateExcelWriter_21", "hrmp-hrcs-formplugin", new Object[0]));

        // 第 1 行
        addFunctionItemHeaderCol(sheet, 1, 0);

        // After the notice and the fixed columns from addFunctionItemHeaderCol, columns 9 to 308
        // (10 to 309 in error mode) become 300 role checkbox columns. In each, row 2 gets a
        // formula showing a role number and row 3 one showing a role name, both read from the role
        // sheet.
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");
        // Formulas reference the role sheet by this localized name, so the sheet created by
        // addRoleSheet must carry exactly this name.
        String roleSheetName = ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin",
                new Object[0]);

        // 设置动态列
        int index = this.isShowErrMsg ? 1 : 0;
        // For i = 6 + index, the formula cell is column i + 3 = 9 + index and reads role sheet row
        // i - index = 6 (Excel's 1-based numbering), i.e. row index 5, where addRoleBody writes
        // the first role. The last column reads row 305, the 300th role.
        for (int i = 6 + index; i < 306 + index; i++) {
            // 第 2 行
            Cell cel1 = addCellRegion(sheet, 2, i + 3);
            cel1.setCellType(CellType.STRING);
            cel1.setCellStyle(centerCellStyle);
            // 直接使用字符串拼接生成公式字符串
            String str = "IF(COUNTBLANK(" + roleSheetName + (this.isShowErrMsg ? "!B" : "!A") + (i - index) + "),\"\",TRANSPOSE("
                    + roleSheetName + (this.isShowErrMsg ? "!B" : "!A") + (i - index) + "))";
            // With a role sheet named S and no error column, the first number formula is
            // IF(COUNTBLANK(S!A6),"",TRANSPOSE(S!A6)): empty text for a blank role row, the role
            // number otherwise. addFunctionItemBody relies on this exact shape. In error mode it
            // reads column B.
            cel1.setCellFormula(str);

            // 第 3 行
            Cell cel2 = addCellRegion(sheet, 3, i + 3);
            cel2.setCellStyle(centerCellStyle);
            cel2.setCellType(CellType.STRING);
            // The name formula reads the next column: B without an error column (the first,
            // current-language name column) and C with one.
            str = "IF(COUNTBLANK(" + roleSheetName + (this.isShowErrMsg ? "!C" : "!B") + (i - index) + "),\"\",TRANSPOSE("
                    + roleSheetName + (this.isShowErrMsg ? "!C" : "!B") + (i - index) + "))";
            cel2.setCellFormula(str);
        }

        // 对角色列加入勾选下拉框
        CellRangeAddressList cellRangeAddressList =
                new CellRangeAddressList(4 + index, 99999 + index, 9 + index, 308 + index);
        // The tick drop-down covers the 300 role columns from row 4 (row 5 in error mode) down to
        // row 99999 (100000).
        fillGouCombo(sheet, cellRangeAddressList);
    }

    /**
     * Writes nine hidden keys in row startRow, a bold "功能菜单" caption merged over those nine
     * columns in row startRow+1, and one caption per column in row startRow+2. In error mode
     * everything moves one column right, and column 0 gets an error caption over rows startRow+1
     * to startRow+2.
     */
    public Map<String, Integer> addFunctionItemHeaderCol(XSSFSheet sheet, int startRow, int startCol) {
        Map<String, Integer> colIndexMap = Maps.newHashMapWithExpectedSize(16);

        int draft = this.isShowErrMsg ? 1 : 0;
        addCellRegion(sheet, startRow, startCol + draft).setCellValue("cloudNum");
        colIndexMap.put("cloudNum", startCol + draft);
        addCellRegion(sheet, startRow, startCol + 1 + draft).setCellValue("cloudName");
        colIndexMap.put("cloudName", startCol + 1 + draft);
        addCellRegion(sheet, startRow, startCol + 2 + draft).setCellValue("appNum");
        colIndexMap.put("appNum", startCol + 2 + draft);
        addCellRegion(sheet, startRow, startCol + 3 + draft).setCellValue("appName");
        colIndexMap.put("appName", startCol + 3 + draft);
        addCellRegion(sheet, startRow, startCol + 4 + draft).setCellValue("entityNum");
        colIndexMap.put("entityNum", startCol + 4 + draft);
        addCellRegion(sheet, startRow, startCol + 5 + draft).setCellValue("entityName");
        colIndexMap.put("entityName", startCol + 5 + draft);
        addCellRegion(sheet, startRow, startCol + 6 + draft).setCellValue("name");
        colIndexMap.put("name", startCol + 6 + draft);
        addCellRegion(sheet, startRow, startCol + 7 + draft).setCellValue("buCaFuncName");
        colIndexMap.put("buCaFuncName", startCol + 7 + draft);
        addCellRegion(sheet, startRow, startCol + 8 + draft).setCellValue("dimName");
        colIndexMap.put("dimName", startCol + 8 + draft);

        // 隐藏字段标识行
        getRow(sheet, startRow).getCTRow().setHidden(true);

        // Bold and 12 point are set on the font object this style already uses, so any other style
        // pointing at the same workbook font changes along with it.
        XSSFCellStyle centerCellStyle = (XSSFCellStyle)styles.getTitleStyle("header-center2");
        // 自定义边框样式
        centerCellStyle.setBorderBottom(BorderStyle.THIN);
        centerCellStyle.setBottomBorderColor(IndexedColors.WHITE.getIndex()); // 设置边框为白色
        centerCellStyle.setBorderTop(BorderStyle.THIN);
        centerCellStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
        centerCellStyle.setBorderRight(BorderStyle.THIN);
        centerCellStyle.setRightBorderColor(IndexedColors.WHITE.getIndex());
        centerCellStyle.setBorderLeft(BorderStyle.THIN);
        centerCellStyle.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        centerCellStyle.setAlignment(HorizontalAlignment.CENTER);
        // 设置字体加粗
        Font headerCellFont = centerCellStyle.getFont();
        headerCellFont.setBold(true);
        headerCellFont.setFontHeightInPoints((short)12);

        String content = ResManager.loadKDString("功能菜单", "RoleTemplateExcelWriter_22", "hrmp-hrcs-formplugin",
                new Object[0]);
        String tip = ResManager.loadKDString("灰色列是系统数据，请勿修改",
                "PermImportRoleFailedSheetHandler_1", "hrmp-hrcs-formplugin", new Object[0]);
        // index tracks the next caption column. In the error merge, startCol + index++ spans
        // startCol to startCol, since index is still 0, and then leaves index at 1, so the normal
        // captions start at column 1.
        int index = 0;
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 1, startCol + draft,
                startCol + 8 + draft, centerCellStyle, content, tip);
        if (this.isShowErrMsg) {
            content = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57",
                    "hrmp-hrcs-formplugin", new Object[0]);
            addMergedRegionWithWhiteBorder(sheet, startRow + 2 - draft, startRow + 2, startCol, startCol + index++,
                    centerCellStyle, content, content);
            sheet.setColumnWidth(0, content.getBytes().length * 400);
        }

        content = ResManager.loadKDString("云编码", "RoleTemplateExcelWriter_23", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("云名称", "RoleTemplateExcelWriter_24", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("应用编码", "RoleTemplateExcelWriter_25", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("应用名称", "RoleTemplateExcelWriter_26", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("业务对象编码", "RoleTemplateExcelWriter_27", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("业务对象名称", "RoleTemplateExcelWriter_28", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("权限项", "RoleTemplateExcelWriter_31", "hrmp-hrcs-formplugin",
                new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("职能类型", "RoleTemplateExcelWriter_29", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString("业务对象所属的职能类型，配置《角色数据范围》时可参考",
                "RoleTemplateExcelWriter_32", "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content, tip);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        content = ResManager.loadKDString("维度", "RoleTemplateExcelWriter_30", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString(
                "当前业务对象的数据控权维度，标红色维度为必选维度，如果勾选了当前业务对象的角色，需要在《角色维度》页签勾选对应维度",
                "RoleTemplateExcelWriter_33", "hrmp-hrcs-formplugin", new Object[0]);
        addCellRegion(sheet, startRow + 2, startCol + index, centerCellStyle, content, tip);
        sheet.setColumnWidth(startCol + index++, content.getBytes().length * COL_WIDTH_NUM);

        // Freezes the nine fixed columns, plus the error column when present, and rows 0 to 3.
        int idx = this.isShowErrMsg ? 1 : 0;
        sheet.createFreezePane(9 + idx, 4);

        return colIndexMap;
    }

    /**
     * Writes one row per function permission item, grouped by app and entity, starting at row 4 (5
     * in error mode). The columns are cloud, app and entity number and name, item name, function
     * type and a dimension list. With a roleExcel, an app's entity list is replaced by the
     * entities the listed roles already hold permissions on.
     */
    public void doAddFunctionItemBody(XSSFSheet sheet, RoleExcel roleExcel) {
        CellStyle commonCellStyle = styles.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);

        // 查询所有的应用，用应用来查询所有的实体
        Map<String, DynamicObject> hrAppMap = this.permRoleFuncService.getHRAppMap();
        // 获取应用下的数据实体
        Map<String, List<String>> entityGroup = this.permRoleFuncService.getEntityGroup(hrAppMap.keySet());
        // App and entity lists come from PermRoleFuncService before this branch, so a null
        // roleExcel writes every HR app's entities.
        if (null != roleExcel) {
            Set<String> roleIds = roleExcel.getRoleSet().stream()
                    .map(RoleExcel.RoleSheet::getRoleId)
                    .collect(Collectors.toSet());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_roleperm");
            // 查询角色已授权的权限项
            DynamicObject[] rolePerms = serviceHelper.query(
                    "roleid.id,roleid.number,roleid.name,roleperm.entity,roleperm.permitem,roleperm.bizapp",
                    new QFilter[] {new QFilter("roleid.id", "in", roleIds)});
            // Permission entries of all roles are flattened and keyed "permItemId#entityId#appId",
            // so the same item granted to several roles counts once. Each value is the pair
            // (entity id, app object).
            Map<String, Pair<String, DynamicObject>> rolePermMap = Arrays.stream(rolePerms)
                    .flatMap(it -> it.getDynamicObjectCollection("roleperm").stream())
                    .collect(Collectors.toMap(
                            it -> it.getString("permitem.id") + "#" + it.getString("entity.id") + "#"
                                    + it.getString("bizapp.id"),
                            it -> Pair.of(it.getString("entity.id"), it.getDynamicObject("bizapp")),
                            (oldValue, newValue) -> oldValue));
            List<Pair<String, DynamicObject>> distinctValue =
                    rolePermMap.values().stream().distinct().collect(Collectors.toList());
            // Groups entity ids by app id. The putAll below replaces, rather than merges, the
            // entity list of every app that appears here; apps with no role permission keep their
            // full list.
            Map<String, List<String>> linkedEntityGroup = distinctValue.stream()
                    .collect(Collectors.groupingBy(it -> it.getValue().getString("id"),
                            Collectors.mapping(Pair::getKey, Collectors.toList())));
            // 用角色权限中的应用实体覆盖对应应用的实体
            entityGroup.putAll(linkedEntityGroup);
        }

        // Collects every entity of every app into one set, which is used to query function items,
        // dimensions and entity metadata.
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(16);
        entityGroup.forEach((key, value) -> entityNumSet.addAll(value));
        // 查询实体下的功能权限项
        Map<String, List<DynamicObject>> hrFuncItemGroup = this.permRoleFuncService.getHRFuncItemGroup(entityNumSet);
        // 移除被禁用的功能项
        permRoleFuncService.removeFuncItemByForbid(hrFuncItemGroup);
        // 获取功能菜单禁用的功能项关系
        Map<String, Map<String, List<String>>> removeFuncItemByForbid = permRoleFuncService.getRemoveFuncItemByForbid();
        // 获取策略排除的关系，排除不需要生成的功能菜单和功能项
        Map<String, List<String>> removeRelItemMap = permRoleFuncService.getRemoveRelItemMap(entityGroup);

        // Maps app id to entity to function type object; the per-entity lookup feeds the function
        // type column.
        Map<String, Map<String, DynamicObject>> funcMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityGroup);
        // 获取维度实体。用于获取维度的展示
        Map<String, DynamicObject> dimMap = this.permRoleFuncService.getDimMap(entityNumSet);
        HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper("bos_entityobject");
        // 查询实体信息
        DynamicObject[] entityResults =
                entityServiceHelper.query("id,number,name,dentityid", new QFilter[] {new QFilter("id", "in", entityNumSet)});
        // Entities are keyed by their bos_entityobject id, and the values in entityGroup are used
        // directly as those ids both here and in the id filter above.
        Map<String, DynamicObject> entityMap =
                Arrays.stream(entityResults).collect(Collectors.toMap(er -> er.getString("id"), er -> er));

        // Each entity is wrapped in single quotes so the set can be joined straight into the SQL
        // IN list below.
        Set<String> entities = entityGroup.values().stream().flatMap(Collection::stream).map(it -> "'" + it + "'").collect(
                Collectors.toSet());
        Set<String> notAllowedEntities = new HashSet<>();
        // 查询不控制功能权限的实体
        String sql = "SELECT FNUMBER from T_META_ENTITY WHERE FKEY = 'CtrlType' AND FTYPE = '24' "
                + "AND FDATA like '%\"controlFunction\":false%' AND FNUMBER in (" + String.join(",", entities) + ")";
        // Entities returned here carry the "controlFunction":false control flag in their metadata
        // and are skipped below; the DataSet is closed by try-with-resources.
        try (DataSet ds = HRDBUtil.queryDataSet("queryMetasByApp", DBRoute.meta, sql, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                notAllowedEntities.add(row.getString("FNUMBER"));
            }
        }

        // In error mode, row 4 stays free for the per-role error messages that addFunctionItemBody
        // writes above each role column.
        int rowIndex = this.isShowErrMsg ? 5 : 4;
        // 遍历
        for (Map.Entry<String, List<String>> entry : entityGroup.entrySet()) {
            String appId = entry.getKey();
            List<String> entityNumList = entry.getValue();
            Map<String, DynamicObject> entityFuncMap = funcMap.get(appId);
            DynamicObject app = hrAppMap.get(appId);
            // An app id in the entity map that is missing from hrAppMap is logged and its entities
            // are not written.
            if (null == app) {
                LOGGER.info("Got empty app with appId: {} and entityNumList: {}.", appId, entityNumList);
                continue;
            }
            // An app with a master id shows the master app's number and name, looked up in the
            // same map. The cloud columns still come from the app itself.
            String masterId = app.getString("masterid");
            String appNum;
            String appName;
            if (HRStringUtils.isEmpty(masterId)) {
                appNum = app.getString("number");
                appName = app.getString("name");
            } else {
                DynamicObject originApp = hrAppMap.get(masterId);
                appNum = originApp.getString("number");
                appName = originApp.getString("name");
            }
            for (String entityNum : entityNumList) {
                try {
                    // 跳过不控制功能权限的实体
                    if (notAllowedEntities.contains(entityNum)) {
                        continue;
                    }
                } catch (Exception e) {
                    // 判断出现异常时跳过该实体
                    LOGGER.error("Get data entity type error.", e);
                    continue;
                }
                // Entities with no function items are skipped.
                List<DynamicObject> itemList = hrFuncItemGroup.get(entityNum);
                if (null == itemList) {
                    continue;
                }
                // 根据禁用功能项移出不需要处理的
                Map<String, List<String>> entityItemMap = removeFuncItemByForbid.get(appId);
                // Items disabled for this app and entity are matched by permitem.id and removed in
                // place, from the list held in hrFuncItemGroup. The exclusion applied further down
                // matches by permitem.number instead.
                if (entityItemMap != null) {
                    List<String> removeItemList = entityItemMap.get(entityNum);
                    if (removeItemList != null) {
                        itemList.removeIf(item -> removeItemList.contains(item.getString("permitem.id")));
                    }
                }
                DynamicObject dim = dimMap.get(entityNum);
                DynamicObject func = entityFuncMap.get(entityNum);
                DynamicObject entity = entityMap.get(entityNum);
                // An entity with no metadata record is logged and skipped.
                if (null == entity) {
                    LOGGER.info("Got empty entity from entityMap with entityNum: {}.", entityNum);
                    continue;
                }
                String dEntityId = entity.getString("dentityid");
                // 获取排除的功能项关系
                List<String> removeItemList = removeRelItemMap.get(appId + "#" + entityNum);
                // 逐个功能项生成一行
                for (DynamicObject item : itemList) {
                    // Only items whose entitytypeid equals this entity's dentityid are written,
                    // and items excluded by removeRelItemMap under "appId#entityNumber" are left
                    // out.
                    String itemNum = item.getString("permitem.number");
                    String entityTypeId = item.getString("entitytypeid");
                    // 只导出属于当前实体且未被排除的功能项
                    if (!HRStringUtils.equals(dEntityId, entityTypeId)
                            || ((removeItemList != null && removeItemList.contains(itemNum)))) {
                        continue;
                    }
                    // The cell order must match the hidden keys from addFunctionItemHeaderCol.
                    // addFunctionItemBody reads columns 0, 2, 4 and 6 (plus the offset) back as
                    // cloud, app, entity and item.
                    int colIndex = this.isShowErrMsg ? 1 : 0;
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, app.getString("bizcloud.number"));
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, app.getString("bizcloud.name"));
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, appNum);
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, appName);
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, entity.getString("number"));
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, entity.getString("name"));
                    // 去除权限项名称首尾空格
                    String itemName = item.getString("permitem.name") == null ? "" : item.getString("permitem.name").trim();
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, itemName);
                    addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, func.getString("name"));
                    // Builds a comma-separated list of distinct, non-empty dimension names and
                    // marks the required ones red. For example, A (must), BC and D (must) give
                    // "A,BC,D" with red ranges (0, 1) and (5, 6).
                    if (dim != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        DynamicObjectCollection dimEntry = dim.getDynamicObjectCollection("entryentity");
                        List<Pair<Integer, Integer>> redIndexList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                        int redStartIndex = 0;
                        Set<String> nameSet = Sets.newHashSetWithExpectedSize(dimEntry.size());
                        for (DynamicObject row : dimEntry) {
                            boolean isMust = row.getBoolean("ismust");
                            String name = row.getString("dimension.name");
                            // 去重拼接维度名，并记录必选维度标红的位置
                            if (!HRStringUtils.isEmpty(name) && nameSet.add(name)) {
                                stringBuilder.append(name).append(",");
                                if (isMust) {
                                    // The red range is [start, start + length); each name advances
                                    // the start by its length plus one for the comma.
                                    redIndexList.add(Pair.of(redStartIndex, (redStartIndex + name.length())));
                                }
                                redStartIndex = redStartIndex + name.length() + 1;
                            }
                        }
                        // With no usable names the dimension cell is not written at all.
                        if (stringBuilder.length() > 0) {
                            Cell cell8 = addCellRegion(sheet, rowIndex, colIndex, commonCellStyle, "");
                            Font originalFont = wb.createFont(); // 创建新的字体对象
                            originalFont.setFontHeightInPoints((short)12);
                            originalFont.setColor(IndexedColors.RED.getIndex()); // 将字体颜色改为红色
                            // The substring drops the trailing comma left by the last append.
                            XSSFRichTextString richTextString =
                                    new XSSFRichTextString(stringBuilder.substring(0, stringBuilder.length() - 1));
                            // applyFont takes an exclusive end index, matching the pairs recorded
                            // above.
                            for (Pair<Integer, Integer> pair : redIndexList) {
                                richTextString.applyFont(pair.getKey(), pair.getValue(), originalFont);
                            }
                            cell8.setCellValue(richTextString);
                        }
                    }
                    rowIndex++;
                }
            }
        }
    }

    /**
     * 设置内容行
     *
     * @param sheet
     * @param roleExcel
     */
    private void addFunctionItemBody(XSSFSheet sheet, RoleExcel roleExcel) {
        // 填充基本数据
        doAddFunctionItemBody(sheet, roleExcel);
        // After doAddFunctionItemBody, ticks role columns. A row's key "cloud#app#entity#itemName"
        // is built from columns 0, 2, 4 and 6 (plus the offset) and matched to RoleExcel's items
        // keyed the same way. A null roleExcel returns here and leaves the rows unticked.
        if (null == roleExcel) {
            return;
        }
        // 按角色列进行勾选
        CellStyle commonCellStyle = styles.getTextStyle("body-common1");
        commonCellStyle.setWrapText(false);
        // 创建错误单元格样式
        CellStyle errorCellStyle = wb.getXSSFWorkbook().createCellStyle();
        // Error cells use text format "@", vertical centring and a bold red font.
        errorCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        errorCellStyle.setDataFormat(wb.getXSSFWorkbook().createDataFormat().getFormat("@"));
        errorCellStyle.setAlignment(HorizontalAlignment.GENERAL);
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.RED.getIndex());
        errorCellStyle.setFont(font);

        // Key=云编码#应用编码#实体编码#权限项名称，Value=拥有该权限项的角色编码
        Map<String, Set<String>> roleNumberMap = roleExcel.getFunctionItemSet().stream()
                .collect(Collectors.toMap(
                        it -> it.getCloudNumber() + "#" + it.getAppNumber() + "#" + it.getEntityNumber() + "#"
                                + it.getName(),
                        it -> it.getRoleSet().stream().map(Pair::getKey).collect(Collectors.toSet()), (oldValue, newValue) -> oldValue));

        // Role error messages from all items are merged into one map; a later item's message
        // replaces an earlier one for the same role.
        Map<String, String> allRoleErrMsgMap = new HashMap<>();
        roleExcel.getFunctionItemSet().forEach(it -> allRoleErrMsgMap.putAll(it.getRoleErrMsg()));

        // Item error messages are keyed like the rows. On duplicate keys the merge lambda returns
        // its first argument, so the earliest item's message is kept.
        Map<String, String> permErrMap = roleExcel.getFunctionItemSet().stream()
                .filter(it -> HRStringUtils.isNotEmpty(it.getPermErrMsg()))
                .collect(Collectors.toMap(it -> it.getCloudNumber() + "#" + it.getAppNumber() + "#"
                        + it.getEntityNumber() + "#" + it.getName(), it -> it.getPermErrMsg(), (newVal, oldVal) -> newVal));

        // The evaluator works on the XSSF workbook, so it can resolve references into the role
        // sheet created earlier.
        XSSFFormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
        // 创建缓存，用于存储（列索引 -> 角色编码）的映射关系
        Map<Integer, String> roleNumberCache = new HashMap<>();
        // 开始配置勾选的字段信息
        // 获取最后一行的行索引
        int lastRow = sheet.getLastRowNum();
        // The role columns run from 9 + index to 8 + index + role count. For example, three roles
        // and no error column give columns 9, 10 and 11. This matches because addRoleBody writes
        // roles in this same list order.
        int lastColumn = roleExcel.getRoleSet().size();
        // 遍历每一行
        int rowIndex = this.isShowErrMsg ? 5 : 4;

        // 记录添加错误信息的列
        List<Integer> hasRoleErrorColumnList = Lists.newArrayListWithExpectedSize(lastColumn);
        // Visits every row from the first data row to the last row in the sheet; in error mode
        // that starts at 5, since row 4 holds the column errors.
        for (; rowIndex <= lastRow; rowIndex++) {
            XSSFRow row = sheet.getRow(rowIndex);
            int index = this.isShowErrMsg ? 1 : 0;
            // Builds the key from the cloud number, app number, entity number and item name cells,
            // as written by doAddFunctionItemBody.
            String key = row.getCell(index).getStringCellValue() + '#' + row.getCell(2 + index).getStringCellValue()
                    + '#' + row.getCell(4 + index).getStringCellValue() + '#' + row.getCell(6 + index).getStringCellValue();

            // 第 0 列放权限项的错误提示
            if (this.isShowErrMsg && permErrMap.containsKey(key)) {
                // Item errors go to column 0 of the item's row.
                addCellRegion(sheet, rowIndex, 0, errorCellStyle, permErrMap.get(key));
            }
            // 拥有该权限项的角色编码
            Set<String> roleNumberSet = roleNumberMap.getOrDefault(key, new HashSet<>());

            // 遍历角色列
            for (int columnIndex = 9 + index; columnIndex <= 8 + index + lastColumn; columnIndex++) {
                // 通过公式获取角色编码
                String roleNumber = roleNumberCache.computeIfAbsent(columnIndex, ci -> {
                    // The number formula is evaluated once per column, and the result is cached
                    // for all rows.
                    XSSFCell cell1 = getRow(sheet, 2).getCell(ci);
                    String originalFormula = cell1.getCellFormula();
                    // Stripping the parentheses and taking the text after "TRANSPOSE" leaves the
                    // bare reference. For example, IF(COUNTBLANK(S!A6),"",TRANSPOSE(S!A6)) becomes
                    // IFCOUNTBLANKS!A6,"",TRANSPOSES!A6, and the cut leaves S!A6.
                    String tempFormula = originalFormula.replaceAll("\\(", "").replaceAll("\\)", "");
                    cell1.setCellFormula(tempFormula.substring(tempFormula.indexOf("TRANSPOSE") + 9));
                    // Evaluating the bare reference yields the role number. The original IF
                    // formula is put back right after, so the saved file keeps the blank-safe
                    // formula.
                    String cellRoleNumber = evaluator.evaluate(cell1).getStringValue();
                    // 恢复原始公式
                    cell1.setCellFormula(originalFormula);
                    return cellRoleNumber;
                });
                // 角色拥有该权限项时勾选
                if (roleNumberSet.contains(roleNumber)) {
                    // A tick means the role in this column holds the item on this row.
                    addCellRegion(sheet, rowIndex, columnIndex, commonCellStyle, "√");
                }
                // Writes a role's error message into row 4 above its column, at most once per
                // column.
                if (this.isShowErrMsg && allRoleErrMsgMap.containsKey(roleNumber)
                        && !hasRoleErrorColumnList.contains(columnIndex)) {
                    Font redFont = wb.createFont(); // 创建新的字体对象
                    redFont.setBold(true);
                    redFont.setColor(IndexedColors.RED.getIndex()); // 将字体颜色改为红色
                    errorCellStyle.setFont(redFont);
                    // 设置对应错误信息
                    addCellRegion(sheet, 4, columnIndex, errorCellStyle, allRoleErrMsgMap.get(roleNumber));
                }
                hasRoleErrorColumnList.add(columnIndex);
            }
        }
    }

    /**
     * 设置header行
     *
     * @param sheet
     */
    public void addRoleHeader(XSSFSheet sheet) {
        // Writes the notice in row 0 and the columns from addRoleHeaderCol at row 1. Its captions
        // fill rows 2 to 4, so roles start at row 5, the row the function item formulas read
        // first.
        LOGGER.info("Begin  addRoleHeader.");
        // 创建header
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString(
                "注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求；4、一次最多导入300个角色；5、当调整了《角色基本信息》后，请检查《角色功能权限》页签中角色列勾选的权限项是否正确",
                "RoleTemplateExcelWriter_0", "hrmp-hrcs-formplugin", new Object[0]));
        addRoleHeaderCol(sheet, 1, 0);
    }

    /**
     * 设置内容行
     *
     * @param sheet
     * @param roleExcel
     */
    private void addRoleBody(XSSFSheet sheet, RoleExcel roleExcel) {
        // Writes one row per role from row 5, in role list order, following the column order of
        // addRoleHeaderCol: optional error, number, one name per language, group number and name,
        // member range property, restriction, scope, admin group number and name, view and edit
        // open ranges, then one description per language.
        if (null != roleExcel) {
            InteServiceImpl intService = new InteServiceImpl();
            List<EnabledLang> enabledLangList = intService.getEnabledLang();
            // 与表头一致：当前语言优先
            Lang lang = RequestContext.get().getLang();
            // List.sort is stable, so only the current language moves to the front. For example,
            // [en_US, zh_CN, zh_TW] with current zh_CN becomes [zh_CN, en_US, zh_TW], the same
            // order addRoleHeaderCol uses.
            enabledLangList.sort((x1, x2) -> lang.name().equals(x2.getNumber()) ? 1
                    : (lang.name().equals(x1.getNumber()) ? -1 : 0));
            // This metadata turns stored combo values into display names through getItemByName,
            // for the property, restriction and scope columns.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("hrcs_roleinitdemo_role");
            CellStyle commonCellStyle = styles.getTextStyle("body-common1");
            commonCellStyle.setWrapText(false);
            int rowIndex = 5;
            for (RoleExcel.RoleSheet role : roleExcel.getRoleSet()) {
                // Starting at -1 and incrementing before each write puts the role number in column
                // 0, or in column 1 after the error column.
                int startIndex = -1;
                if (this.isShowErrMsg) {
                    startIndex++;
                    // 设置错误提示单元格样式
                    addCellRegion(sheet, rowIndex, startIndex, getErrorCellStyle(),
                            role.getErrorMsg());
                }
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle, role.getRoleNumber());
                for (EnabledLang enabledLang : enabledLangList) {
                    startIndex++;
                    addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                            role.getRoleName().get(enabledLang.number));
                }
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                        role.getRoleGroupNumber());
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle, role.getRoleGroupName());
                startIndex++;
                // The stored member range property value is shown as its combo display name.
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle, ((ComboProp)mainType.getAllFields()
                        .get("roleproperty")).getItemByName(role.getRoleProperty()));
                startIndex++;
                // 如果没有允许自定义范围则置空
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                        HRStringUtils.equals("0", role.getRoleProperty()) ? ""
                                : ((ComboProp)mainType.getAllFields().get("rolecbisintersection"))
                                        .getItemByName(role.getRoleCBisIntersection()));
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle, ((ComboProp)mainType.getAllFields()
                        .get("usescope")).getItemByName(role.getUseScope()));
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                        role.getCreateAdminGrpNumber());
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                        role.getCreateAdminGrpName());
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                        role.getOpenRangeWithView());
                startIndex++;
                addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                        role.getOpenRangeWithEdit());
                for (EnabledLang enabledLang : enabledLangList) {
                    startIndex++;
                    addCellRegion(sheet, rowIndex, startIndex, commonCellStyle,
                            role.getRoleRemark().get(enabledLang.number));
                }
                rowIndex++;
            }
        }
    }

    /**
     * 设置header行
     *
     * @param sheet
     * @param startRow
     * @param startCol
     */
    public Map<String, Integer> addRoleHeaderCol(XSSFSheet sheet, int startRow, int startCol) {
        // Writes the hidden keys in row startRow and captions merged over rows startRow+1 to
        // startRow+3. It adds combo drop-downs for the member range property, restriction and
        // scope columns, and returns the key-to-column map. In error mode the keys start one
        // column right and column 0 gets the error caption.
        LOGGER.info("Begin  addRoleHeader 2.");
        // Shifting startCol here moves every key one column right so that column 0 is free for
        // errors.
        if (this.isShowErrMsg) {
            startCol++;
        }
        addCellRegion(sheet, startRow, startCol).setCellValue("roleNumber");
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        // 设置 roleName_
        int i = startCol + 1;
        // RequestContext中获取当前语言
        Lang lang = RequestContext.get().getLang();

        // 根据当前语言调整排序策略
        enabledLangList.sort((x1, x2) -> {
            // Puts the current language first and keeps the others in their given order, since the
            // list sort is stable; the body writer uses the same rule.
            if (lang.name().equals(x2.getNumber())) {
                // 当前语言优先，x2应该排在前面
                return 1;
            } else if (lang.name().equals(x1.getNumber())) {
                // 当前语言优先，x1应该排在前面
                return -1;
            } else {
                // 保持原有顺序
                return 0;
            }
        });

        Map<String, Integer> colIndexMap = Maps.newHashMapWithExpectedSize(16);
        String key;
        for (EnabledLang enabledLang : enabledLangList) {
            // Each language adds one key from its number, for example "roleName_zh_CN", so the
            // number of name columns equals the number of enabled languages.
            key = "roleName_" + enabledLang.getNumber();
            addCellRegion(sheet, startRow, i).setCellValue(key);
            colIndexMap.put(key, i);
            i++;
        }
        addCellRegion(sheet, startRow, i).setCellValue("roleGroupNumber");
        colIndexMap.put("roleGroupNumber", i);
        i++;
        addCellRegion(sheet, startRow, i).setCellValue("roleGroupName");
        colIndexMap.put("roleGroupName", i);
        i++;
        addCellRegion(sheet, startRow, i).setCellValue("roleProperty");
        colIndexMap.put("roleProperty", i);
        i++;
        addCellRegion(sheet, startRow, i).setCellValue("roleCBisIntersection");
        colIndexMap.put("roleCBisIntersection", i);
        i++;
        addCellRegion(sheet, startRow, i).setCellValue("useScope");
        colIndexMap.put("useScope", i);

        i++;
        addCellRegion(sheet, startRow, i).setCellValue("createAdminGrpNumber");
        colIndexMap.put("createAdminGrpNumber", i);

        i++;
        addCellRegion(sheet, startRow, i).setCellValue("createAdminGrpName");
        colIndexMap.put("createAdminGrpName", i);
        // 插入公开状态 查看，编辑范围
        i++;
        addCellRegion(sheet, startRow, i).setCellValue("openRangeWithView");
        colIndexMap.put("openRangeWithView", i);
        i++;
        addCellRegion(sheet, startRow, i).setCellValue("openRangeWithEdit");
        colIndexMap.put("openRangeWithEdit", i);
        // 设置角色描述
        for (EnabledLang enabledLang : enabledLangList) {
            key = "roleRemark_" + enabledLang.getNumber();
            i++;
            addCellRegion(sheet, startRow, i).setCellValue(key);
            colIndexMap.put(key, i);
        }
        // 隐藏字段标识行
        getRow(sheet, startRow).getCTRow().setHidden(true);

        LOGGER.info("Begin  addRoleHeader3.");
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
        mustCellStyle.setAlignment(HorizontalAlignment.CENTER);
        CellStyle cellStyle = styles.getTitleStyle("header");
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setWrapText(true);
        mustCellStyle.setWrapText(true);
        // 第 1 列
        int j = this.isShowErrMsg ? 0 : startCol;
        String content = "";
        String tip = "";
        // In error mode j starts at 0 for the error caption, because startCol was already moved to
        // 1; otherwise it starts at startCol.
        if (this.isShowErrMsg) {
            content = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57",
                    "hrmp-hrcs-formplugin", new Object[0]);
            tip = ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57",
                    "hrmp-hrcs-formplugin", new Object[0]);
            addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content, tip);
            sheet.setColumnWidth(0, content.getBytes().length * COL_WIDTH_NUM);
            j++;
        }
        content = ResManager.loadKDString("*角色编码", "RoleTemplateExcelWriter_1", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString("编码不允许重复", "RoleTemplateExcelWriter_13",
                "hrmp-hrcs-formplugin", new Object[0]);
        // Every caption is merged over three rows, which is why addRoleBody starts writing at row
        // 5 when startRow is 1.
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, mustCellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);

        tip = ResManager.loadKDString("名称不允许重复", "RoleTemplateExcelWriter_14", "hrmp-hrcs-formplugin",
                new Object[0]);
        // 第 2+ 列
        j++;
        CellStyle style;
        for (EnabledLang enabledLang : enabledLangList) {
            // Only the current language's name is required. The format "%1$s角色名称（%2$s）" gets "*"
            // as its first argument for that language and "" for the others.
            if (lang.name().equals(enabledLang.getNumber())) {
                content = String.format(ResManager.loadKDString("%1$s角色名称（%2$s）",
                        "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin", new Object[0]), "*",
                        enabledLang.getName());
                style = mustCellStyle;
            } else {
                content = String.format(ResManager.loadKDString("%1$s角色名称（%2$s）",
                        "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin", new Object[0]), "",
                        enabledLang.getName());
                style = cellStyle;
            }
            addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, style, content, tip);
            // Name columns use the short multiplier, since each caption includes a language name.
            sheet.setColumnWidth(j, content.getBytes().length * COL_SHORT_WIDTH_NUM);
            j++;
        }

        content = ResManager.loadKDString("角色组编码", "RoleTemplateExcelWriter_3", "hrmp-hrcs-formplugin",
                new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);
        j++;
        content = ResManager.loadKDString("角色组名称", "RoleTemplateExcelWriter_4", "hrmp-hrcs-formplugin",
                new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);

        j++;
        content = ResManager.loadKDString("*角色成员范围属性", "RoleTemplateExcelWriter_5", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString(
                "是否允许角色下用户自定义范围。\n录入值：允许自定义范围；不允许自定义；", "RoleTemplateExcelWriter_15",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, mustCellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);
        // Drop-down choices come from the hrcs_role combo properties, shown as their localized
        // item names through fillCombo.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrcs_role");
        // 特殊处理下拉框，需要通过平台提供的方法获取平台提供的字段信息
        ComboProp property = (ComboProp)mainEntityType.getProperty("property");
        // 对成员范围属性列加入下拉框
        CellRangeAddressList cellRangeAddressList =
                new CellRangeAddressList(4 + startRow, 9999 + startRow, j, j);
        // The validation covers rows startRow+4 to startRow+9999, i.e. 5 to 10000 for startRow 1,
        // beginning at the first body row.
        fillCombo(sheet, property, cellRangeAddressList);

        // 自定义范围是否受限于角色范围
        j++;
        content = ResManager.loadKDString("自定义范围是否受限于角色范围",
                "RoleTemplateExcelWriter_62", "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("当角色成员范围属性值为：允许自定义时，必需设值；\n录入值：\n自定义范围不受角色限制\n自定义范围受角色限制\n仅自定义数据范围受角色限制\n仅自定义字段权限受角色限制",
                "RoleTemplateExcelWriter_63", "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);
        // 特殊处理下拉框，需要通过平台提供的方法获取平台提供的字段信息
        ComboProp isIntersection = (ComboProp)mainEntityType.getProperty("isintersection");
        // 对策略列加入下拉框
        CellRangeAddressList cellRangeAddressList2 =
                new CellRangeAddressList(4 + startRow, 9999 + startRow, j, j);
        // The restriction column gets the same row range as the property column, with choices from
        // the isintersection combo.
        fillCombo(sheet, isIntersection, cellRangeAddressList2);

        // 公开状态
        j++;
        content = ResManager.loadKDString("*公开状态", "RoleTemplateExcelWriter_7", "hrmp-hrcs-formplugin",
                new Object[0]);
        tip = ResManager.loadKDString(
                "状态值：公开、私有、分配\n【公开状态】值为私有、分配时，必须设置所属管理员组", "RoleTemplateExcelWriter_64",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, mustCellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);
        // 特殊处理下拉框，需要通过平台提供的方法获取平台提供的字段信息
        ComboProp userScope = (ComboProp)mainEntityType.getProperty("usescope");
        // 对公开状态列加入下拉框
        CellRangeAddressList cellRangeAddressList3 =
                new CellRangeAddressList(4 + startRow, 9999 + startRow, j, j);
        // Public status choices come from the usescope combo.
        fillCombo(sheet, userScope, cellRangeAddressList3);

        // 所属管理员组
        j++;
        content = ResManager.loadKDString("所属管理员组编码", "RoleTemplateExcelWriter_8",
                "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString(
                "【公开状态】值为私有、分配时，必须设置所属管理员组", "RoleTemplateExcelWriter_65",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);
        j++;
        content = ResManager.loadKDString("所属管理员组名称", "RoleTemplateExcelWriter_9",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content);
        sheet.setColumnWidth(j, content.getBytes().length * COL_WIDTH_NUM);
        j++;
        content = ResManager.loadKDString("角色公开范围（查看）", "RoleTemplateExcelWriter_10",
                "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString("【公开状态】值为分配时，可设置其他管理员组查看当前角色",
                "RoleTemplateExcelWriter_19", "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_SHORT_WIDTH_NUM);
        j++;
        content = ResManager.loadKDString("角色公开范围（编辑）", "RoleTemplateExcelWriter_11",
                "hrmp-hrcs-formplugin", new Object[0]);
        tip = ResManager.loadKDString(
                "【公开状态】值为公开或分配时，可设置管理员分组编辑角色", "RoleTemplateExcelWriter_20",
                "hrmp-hrcs-formplugin", new Object[0]);
        addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content, tip);
        sheet.setColumnWidth(j, content.getBytes().length * COL_SHORT_WIDTH_NUM);

        j++;
        // One description column per enabled language, in the same sorted order as the description
        // keys written above.
        for (EnabledLang enabledLang : enabledLangList) {
            content = ResManager.loadKDString("角色描述（%s）", "RoleTemplateExcelWriter_12",
                    "hrmp-hrcs-formplugin", new Object[] {enabledLang.getName()});
            addMergedRegionWithWhiteBorder(sheet, startRow + 1, startRow + 3, j, j, cellStyle, content);
            sheet.setColumnWidth(j, content.getBytes().length * COL_SHORT_WIDTH_NUM);
            j++;
        }

        LOGGER.info("End  addRoleHeader.");
        return colIndexMap;
    }

    /**
     * Returns row r, creating it when absent. Index 1048576 and above, which lies past the last
     * .xlsx row (index 1048575), raises a KDBizException with a localized message instead.
     */
    private static XSSFRow getRow(XSSFSheet sheet, int r) {
        // Excel 最大行数 1048576
        if (r >= 1048576) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                            "ExportDataTask_3", "bos-export", new Object[0]), 1048576));
        } else {
            XSSFRow row = sheet.getRow(r);
            if (row == null) {
                // 创建新行
                row = sheet.createRow(r);
            }

            return row;
        }
    }

    /**
     * Adds a list validation whose choices are the combo items' names in the current locale, so
     * the cells accept only those display texts.
     */
    private void fillCombo(XSSFSheet sheet, ComboProp prop, CellRangeAddressList cellRangeAddressList) {
        // 维护下拉框可选内容
        String[] items = prop.getComboItems().stream()
                .map(item -> item.getName().getLocaleValue())
                .toArray(String[]::new);
        // 加载下拉列表内容
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(items);
        DataValidation dataScopeDataValidation =
                helper.createValidation(dataScopeValueConstraint, cellRangeAddressList);
        // 数据有效性对象绑定到单元格
        sheet.addValidationData(dataScopeDataValidation);
    }

    /**
     * The only choice offered is the localized "√", the same mark the body writers put into ticked
     * cells.
     */
    private void fillGouCombo(Sheet sheet, CellRangeAddressList cellRangeAddressList) {
        // 维护下拉框可选内容
        String[] items = new String[] {ResManager.loadKDString("√",
                "RoleTemplateExcelWriter_58", "hrmp-hrcs-formplugin", new Object[0])};
        // 加载下拉列表内容
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint dataScopeValueConstraint = helper.createExplicitListConstraint(items);
        DataValidation dataScopeDataValidation =
                helper.createValidation(dataScopeValueConstraint, cellRangeAddressList);
        // 数据有效性对象绑定到单元格
        sheet.addValidationData(dataScopeDataValidation);
    }

    /**
     * Orders dimensions with non-empty structure projects first, then by enable value descending,
     * then by data source in lower case. For example, two dimensions without projects and with
     * equal enable values put "abc" before "Xyz".
     */
    private Comparator<MemberRoleSheet.Dim> getDimComparator() {
        // 有结构项目的维度在前面
        Comparator<MemberRoleSheet.Dim> comparator = (it1, it2) -> {
            // When both have projects, or neither does, this step ties, and the enable and data
            // source comparisons decide the order.
            if (kd.bos.util.CollectionUtils.isNotEmpty(it1.getStructProject())
                    && kd.bos.util.CollectionUtils.isNotEmpty(it2.getStructProject())) {
                return 0;
            } else if (kd.bos.util.CollectionUtils.isNotEmpty(it1.getStructProject())) {
                return -1;
            } else if (kd.bos.util.CollectionUtils.isNotEmpty(it2.getStructProject())) {
                return 1;
            } else {
                return 0;
            }
        };
        // 再按启用状态倒序，最后按数据源的小写字典序
        comparator = comparator.thenComparing(MemberRoleSheet.Dim::getEnable, Comparator.reverseOrder())
                .thenComparing(it -> it.getDataSource().toLowerCase());
        return comparator;
    }
}
