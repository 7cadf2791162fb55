// Stand-in for the HR base platform (kd.hr.hbp): the answer of an HR micro-service or message consumer.
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String returnCode;

    private String message;

    private Object returnData;

    private Boolean success;

    public static HRMServiceResult success() {
        HRMServiceResult result = new HRMServiceResult();
        result.setReturnCode("success");
        return result;
    }

    public static HRMServiceResult success(Object returnData) {
        HRMServiceResult result = success();
        result.setReturnData(returnData);
        return result;
    }

    public static HRMServiceResult fail(String message) {
        HRMServiceResult result = new HRMServiceResult();
        result.setReturnCode("fail");
        result.setMessage(message);
        return result;
    }

    /**
     * Success as set, else as the return code says.
     */
    public boolean isSuccess() {
        return success != null ? success : "success".equals(returnCode);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public String toString() {
        return "HRMServiceResult{returnCode=" + returnCode + ", message=" + message + ", returnData=" + returnData + "}";
    }
}
