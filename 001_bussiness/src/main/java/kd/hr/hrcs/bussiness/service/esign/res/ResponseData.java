/*
 * Carries one call's outcome as a code, a message and a payload. Only the code decides the
 * outcome: "0" means success and anything else, including null, means failure.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

import java.io.Serializable;

/**
 * The answer of an e-sign platform call: success or failure, a message and the platform's data.
 */
public class ResponseData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SUCCESS_CODE = "0";
    public static final String FAIL_CODE = "1";

    private String code;
    private String msg;
    private T data;

    /**
     * Leaves the code null, so an instance built this way reports isFail until setCode("0") is
     * called.
     */
    public ResponseData() {
    }

    public ResponseData(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResponseData<T> success() {
        return new ResponseData<>(SUCCESS_CODE, "success", null);
    }

    public static <T> ResponseData<T> success(T data) {
        return new ResponseData<>(SUCCESS_CODE, "success", data);
    }

    /**
     * A failure without a payload, as used when the call threw and no platform answer exists.
     */
    public static <T> ResponseData<T> invokeFail(String msg) {
        return new ResponseData<>(FAIL_CODE, msg, null);
    }

    /**
     * A failure that still carries the platform's answer, so that callers can read its codes.
     */
    public static <T> ResponseData<T> invokeFail(String msg, T data) {
        return new ResponseData<>(FAIL_CODE, msg, data);
    }

    /**
     * Compares starting from SUCCESS_CODE, so a null code gives false instead of throwing.
     */
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public boolean isFail() {
        return !isSuccess();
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

    @Override
    public String toString() {
        // Embeds the data's own toString, so a logged response shows whatever the platform answer
        // prints.
        return "ResponseData{code=" + code + ", msg=" + msg + ", data=" + data + '}';
    }
}
