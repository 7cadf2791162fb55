// Stand-in for the host platform (kd.bos): a list cell's colours.
package kd.bos.entity.report;

import java.io.Serializable;

public class CellStyle implements Serializable {
    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** Applies the colours set so far (nothing more to do without a client). */
    public void setStyles() {
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "] " + foreColor;
    }
}
