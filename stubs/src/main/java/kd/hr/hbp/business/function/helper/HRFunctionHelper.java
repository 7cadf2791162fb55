// Stand-in for the HR base platform (kd.hr.hbp): the formula engine, for the logical expressions the
// project evaluates (true/false, variables from the given map, and/or/not, parentheses), run by the
// shared expression evaluator kd.bos.host.Expressions; a value that is not true/false is an error.
package kd.hr.hbp.business.function.helper;

import java.util.Map;

import kd.bos.host.Expressions;

public class HRFunctionHelper {

    public static Object executeFunction(String expression, Map<String, Object> params) {
        if (expression == null) {
            throw new IllegalArgumentException("no expression");
        }
        Object value = Expressions.eval(expression, params);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("not a true/false value: " + expression);
        }
        return value;
    }
}
