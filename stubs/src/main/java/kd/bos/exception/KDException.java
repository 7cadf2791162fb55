// Stand-in for the host platform (kd.bos): the host's exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) return null;
        String m = code.getMessage();
        if (m != null && args != null && args.length > 0) {
            try {
                return String.format(m, args);
            } catch (java.util.IllegalFormatException e) {
                return m;
            }
        }
        return m;
    }

    public ErrorCode getErrorCode() { return errorCode; }

    public Object[] getArgs() { return args; }
}
