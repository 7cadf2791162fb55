/*
 * Holds one grey-text CellStyle template and hands out independent copies of it, each placed at a
 * given row and field key, for callers that collect styles for report cells.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import java.util.List;

import kd.bos.entity.report.CellStyle;

import org.apache.commons.lang3.SerializationUtils;

public final class PermLogHelper {

    private PermLogHelper() {
    }

    public static String CONTENT_NULL = "-";
    /**
     * Shared template that is set up once in the static block and never handed out directly;
     * callers get clones only.
     */
    private static CellStyle oriCellStyle = new CellStyle();

    static {
        oriCellStyle.setForeColor("#b2b2b2");
        oriCellStyle.setStyles();
    }

    public static CellStyle cloneCellStyle() {
        // Serialization gives a deep copy, so setting the row or field key on the result never
        // changes the shared template.
        return SerializationUtils.clone(oriCellStyle);
    }

    public static void addCellStyle(List<CellStyle> cellStyleList, String fieldKey, int row) {
        CellStyle cellStyle = PermLogHelper.cloneCellStyle();
        cellStyle.setRow(row);
        cellStyle.setFieldKey(fieldKey);
        cellStyleList.add(cellStyle);
    }


}
