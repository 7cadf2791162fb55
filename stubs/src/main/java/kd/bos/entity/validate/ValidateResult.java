// Stand-in for the host platform (kd.bos): the messages one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String validatorKey;

    public List<IOperateInfo> getAllErrorInfo() { return errors; }

    public void addErrorInfo(IOperateInfo info) { errors.add(info); }

    public boolean isSuccess() {
        return errors.stream().noneMatch(e -> e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError);
    }

    public String getValidatorKey() { return validatorKey; }

    public void setValidatorKey(String validatorKey) { this.validatorKey = validatorKey; }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo e : errors) sb.append(e.getMessage()).append('\n');
        return sb.toString().trim();
    }
}
