/*
 * Holds one platform reply as the HTTP client fills it in. The client sets the HTTP status on each
 * reply it returns. It sets the code, message, request id and typed data only when it parsed a
 * body. Callers judge success from the code alone.
 */
package kd.hr.hrcs.esign3rd.fadada.bean.base;

/**
 * The platform's answer: its business code (100000 is success), message, request id and data,
 * with the HTTP status it came with.
 */
public class BaseRes<T> {

    public static final String SUCCESS_CODE = "100000";

    private Integer httpStatusCode;
    private String requestId;
    private String code;
    private String msg;
    private T data;

    /**
     * The constant is compared first, so a null code gives false instead of throwing. The client
     * leaves the code null on a non-200 or empty reply.
     */
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
