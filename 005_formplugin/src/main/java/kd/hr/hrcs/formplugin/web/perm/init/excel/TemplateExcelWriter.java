package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * The permission workbooks' writer: one .xlsx workbook, the shared cell styles of its notice,
 * title and body cells, cells with a tip (a comment), merged title cells, and the file, written
 * and handed to the temporary file cache for download.
 */
public class TemplateExcelWriter {

    /** Where the written files go (setting "hrcs.export.dir", else the system's temporary directory). */
    public static final String EXPORT_DIR = "hrcs.export.dir";

    /**
     * SXSSF keeps the workbook in temporary files until writeFile disposes of it. Each writer
     * therefore writes its file once, and after writeFile no cell or style can be added.
     */
    protected final SXSSFWorkbook wb = new SXSSFWorkbook();

    /**
     * Styles uses this writer's wb, so its styles belong to this workbook alone.
     */
    protected final Styles styles = new Styles();

    /** The cell at (rowIndex, colIndex), created when absent. */
    protected XSSFCell addCellRegion(XSSFSheet sheet, int rowIndex, int colIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        XSSFCell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    /** The cell with its style and text. */
    protected XSSFCell addCellRegion(XSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String content) {
        XSSFCell cell = addCellRegion(sheet, rowIndex, colIndex);
        cell.setCellStyle(style);
        cell.setCellValue(content);
        return cell;
    }

    /** The cell with its style and text, and the tip as its comment (none when the tip is empty). */
    protected XSSFCell addCellRegion(XSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String content, String tip) {
        XSSFCell cell = addCellRegion(sheet, rowIndex, colIndex, style, content);
        if (tip != null && !tip.isEmpty()) {
            XSSFDrawing drawing = sheet.createDrawingPatriarch();
            // The comment box sits right of the cell, over columns colIndex+1 to colIndex+4 and
            // rows rowIndex to rowIndex+4. For the cell at row 2, column 3 that is columns 4 to 7,
            // rows 2 to 6.
            ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, colIndex + 1, rowIndex, colIndex + 4, rowIndex + 4);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(new XSSFRichTextString(tip));
            cell.setCellComment(comment);
        }
        return cell;
    }

    /**
     * As below, with no tip.
     */
    protected XSSFCell addCellRegionWithWhiteBorder(XSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String content) {
        return addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex, style, content, null);
    }

    /**
     * whiteBorder changes the given style object itself. Styles shares one object per kind, so
     * every cell of that kind gets the white border, including cells written earlier.
     */
    protected XSSFCell addCellRegionWithWhiteBorder(XSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String content,
                                                    String tip) {
        whiteBorder(style);
        return addCellRegion(sheet, rowIndex, colIndex, style, content, tip);
    }

    protected void addMergedRegionWithWhiteBorder(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol,
                                                  CellStyle style, String content) {
        addMergedRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, style, content, null);
    }

    /** The text in the region's first cell, every cell of the region styled, the region merged. */
    protected void addMergedRegionWithWhiteBorder(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol,
                                                  CellStyle style, String content, String tip) {
        whiteBorder(style);
        // Every cell of the region gets the style, not only the first, so the fill and border
        // cover the whole merged area.
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                addCellRegion(sheet, r, c).setCellStyle(style);
            }
        }
        // Only the top-left cell holds the text and tip, since a merged region shows that cell's
        // value.
        addCellRegion(sheet, firstRow, firstCol, style, content, tip);
        // POI rejects a merged region of a single cell, so a one-cell region stays a plain cell.
        if (firstRow != lastRow || firstCol != lastCol) {
            sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
        }
    }

    /** "不允许" for a banned view/edit, else "允许". */
    protected String getFieldBanStr(boolean ban) {
        return ban ? ResManager.loadKDString("不允许", "RoleTemplateExcelWriter_54", "hrmp-hrcs-formplugin", new Object[0])
                : ResManager.loadKDString("允许", "RoleTemplateExcelWriter_53", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Thin white borders on all four sides, set on the style in place.
     */
    private static void whiteBorder(CellStyle style) {
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        style.setTopBorderColor(IndexedColors.WHITE.getIndex());
        style.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        style.setRightBorderColor(IndexedColors.WHITE.getIndex());
    }

    /**
     * Writes the workbook to "fileName.xlsx" in the export directory, keeps it in the temporary
     * file cache and returns its download url.
     */
    public String writeFile(String fileName) throws IOException {
        Path dir = Paths.get(System.getProperty(EXPORT_DIR, System.getProperty("java.io.tmpdir")));
        // Creates the directory and any missing parents. A file of the same name is overwritten.
        Files.createDirectories(dir);
        Path file = dir.resolve(fileName + ".xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            wb.write(out);
        } finally {
            // Runs in finally, so the temporary files are removed and the workbook closed even
            // when writing fails. The file is read back only if writing succeeded.
            wb.dispose();
            wb.close();
        }
        // Read only after the output stream is closed, so the cache gets the complete file under
        // its own file name.
        try (InputStream in = Files.newInputStream(file)) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getFileName().toString(), in, 5000);
        }
    }

    /** The workbook's cell styles, one per kind, shared by every cell of that kind. */
    public class Styles {
        private final Map<String, CellStyle> cache = new HashMap<>();
        private Font redFont;

        /** The notice row's style. */
        public CellStyle getTitleStyle() {
            return getTitleStyle("title");
        }

        /** A title cell's style (bold, grey), by kind, e.g. "header", "header-center". */
        public CellStyle getTitleStyle(String kind) {
            // One style per key, so repeated cells reuse one workbook style instead of adding one
            // each. The key is "title-" plus the kind; getTitleStyle() uses "title-title".
            return cache.computeIfAbsent("title-" + kind, k -> {
                CellStyle style = wb.createCellStyle();
                Font font = wb.createFont();
                font.setBold(true);
                style.setFont(font);
                style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                // startsWith, so any kind beginning with "header-center" is centred too.
                if (kind.startsWith("header-center")) {
                    style.setAlignment(HorizontalAlignment.CENTER);
                }
                return style;
            });
        }

        /** The title style of a column that must be filled in (red text). */
        public CellStyle getTitleMustInputStyle() {
            // Fetched before computeIfAbsent. Computing it inside the lambda would change the same
            // HashMap during its own computeIfAbsent, which HashMap rejects with
            // ConcurrentModificationException.
            CellStyle header = getTitleStyle("header");
            return cache.computeIfAbsent("title-must", k -> {
                CellStyle style = wb.createCellStyle();
                // Copies the header's fill and alignment. The font set next replaces only the
                // font, making it bold and red.
                style.cloneStyleFrom(header);
                Font font = wb.createFont();
                font.setBold(true);
                font.setColor(IndexedColors.RED.getIndex());
                style.setFont(font);
                return style;
            });
        }

        /** A body cell's style (text format), by kind, e.g. "body-common1". */
        public CellStyle getTextStyle(String kind) {
            // Every kind gets the same settings but its own style object, so a white border added
            // to one kind leaves the others unchanged.
            return cache.computeIfAbsent("text-" + kind, k -> {
                CellStyle style = wb.createCellStyle();
                // "@" is the text format, so entries such as numbers with leading zeros stay as
                // typed.
                style.setDataFormat(wb.createDataFormat().getFormat("@"));
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setWrapText(true);
                return style;
            });
        }

        /**
         * Created once and shared, so a change to it shows in every cell that uses it.
         */
        public Font getRedFont() {
            if (redFont == null) {
                redFont = wb.createFont();
                redFont.setColor(IndexedColors.RED.getIndex());
            }
            return redFont;
        }
    }
}
