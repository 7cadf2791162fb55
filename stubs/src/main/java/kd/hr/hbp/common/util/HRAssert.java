// Stand-in for the HR base platform (kd.hr.hbp): argument assertions.
package kd.hr.hbp.common.util;

public class HRAssert {

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
