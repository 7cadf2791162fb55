// Stand-in for the host platform (kd.bos): what an operation did: success, the ids it handled, the errors.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfo = new ArrayList<>();
    private transient ValidateResultCollection validateResult = new ValidateResultCollection();
    private int billCount;
    private Map<String, String> customData = new HashMap<>();
    private Object returnData;

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public boolean isShowMessage() { return showMessage; }

    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }

    /** Errors added directly and the validators' messages. */
    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfo);
        if (validateResult != null) all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    public void addErrorInfo(IOperateInfo info) { errorInfo.add(info); }

    public ValidateResultCollection getValidateResult() { return validateResult; }

    public void setValidateResult(ValidateResultCollection v) { this.validateResult = v; }

    public int getBillCount() { return billCount; }

    public void setBillCount(int billCount) { this.billCount = billCount; }

    public Map<String, String> getCustomData() { return customData; }

    public Object getReturnData() { return returnData; }

    public void setReturnData(Object returnData) { this.returnData = returnData; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "success" : "failed");
        sb.append(" ids=").append(successPkIds);
        if (message != null) sb.append(" message=").append(message);
        for (IOperateInfo e : getAllErrorInfo()) sb.append("\n  ").append(e.getLevel()).append(": ").append(e.getMessage());
        return sb.toString();
    }
}
