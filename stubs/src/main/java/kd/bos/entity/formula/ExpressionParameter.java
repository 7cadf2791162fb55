// Stand-in for the host platform (kd.bos): an expression of the formula engine with the entry row it is
// evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class ExpressionParameter {
    private final String expression;
    private final RowDataModel rowModel;
    private int rowIndex;
    private DynamicObject activeRow;

    public ExpressionParameter(String expression, RowDataModel rowModel) {
        this.expression = expression;
        this.rowModel = rowModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowModel() {
        return rowModel;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }
}
