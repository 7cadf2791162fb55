// Stand-in for the host platform (kd.bos): the formula engine's evaluation of a condition
// ("field like '%A%' and age >= '30'") on the active entry row.
package kd.bos.entity.formula;

import kd.bos.orm.query.QFilter;

public final class CalcExprParser {
    private CalcExprParser() {
    }

    /** The condition's value on the parameter's active row (null without a row). */
    public static Object getExpressionValue(ExpressionParameter parameter) {
        if (parameter.getActiveRow() == null) {
            return null;
        }
        return QFilter.test(new QFilter[] {QFilter.of(parameter.getExpression())}, parameter.getActiveRow());
    }
}
