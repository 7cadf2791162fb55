// Stand-in for the HR base platform (kd.hr.hbp): one condition of a join in a complex-object query.

package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

public class HRComplexObjConditionRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftField;
    private String rightField;
    private String compareOp;
    private String logicOp;
    private boolean rightFieldItem;

    public HRComplexObjConditionRow(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(String logicOp) {
        this.logicOp = logicOp;
    }

    public boolean isRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }
}
