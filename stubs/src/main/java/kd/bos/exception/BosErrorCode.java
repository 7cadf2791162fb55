// Stand-in for the host platform (kd.bos): the host's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("downloadFailed", "%s");
}
