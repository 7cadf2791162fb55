// Stand-in for the host platform (kd.bos): the validators' results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() { return results; }

    public void addValidateError(ValidateResult r) { results.add(r); }

    public int getErrorCount() {
        int n = 0;
        for (ValidateResult r : results) n += r.getAllErrorInfo().size();
        return n;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult r : results) all.addAll(r.getAllErrorInfo());
        return all;
    }

    public boolean isSuccess() {
        return results.stream().allMatch(ValidateResult::isSuccess);
    }
}
