// Stand-in for the host platform (kd.bos): formats an error for a log.
package kd.bos.exception;

public class KDExceptionKit {

    /** "[code] message" followed by the cause's class and message. */
    public static String formatErrorMessage(ErrorCode errorCode, Throwable e) {
        StringBuilder sb = new StringBuilder();
        if (errorCode != null) {
            sb.append('[').append(errorCode.getCode()).append("] ").append(errorCode.getMessage());
        }
        if (e != null) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(e.getClass().getName()).append(": ").append(e.getMessage());
        }
        return sb.toString();
    }
}
