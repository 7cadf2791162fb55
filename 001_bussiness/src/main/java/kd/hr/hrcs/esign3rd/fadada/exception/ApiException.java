/*
 * Unchecked, so callers need no throws clause. The client raises it for an unusable server URL or
 * for a failed connection, write or read.
 */
package kd.hr.hrcs.esign3rd.fadada.exception;

/**
 * The platform could not be reached.
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
