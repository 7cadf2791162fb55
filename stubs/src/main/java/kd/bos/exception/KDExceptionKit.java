// Stand-in for the host platform (kd.bos): formats an error for logs.
package kd.bos.exception;

public class KDExceptionKit {
    public static String formatErrorMessage(ErrorCode code, Throwable e) {
        String m = code == null ? "" : code.getMessage();
        return (code == null ? "" : "[" + code.getCode() + "] ") + m + (e == null ? "" : ": " + e);
    }
}
