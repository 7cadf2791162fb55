// Stand-in for the HR base platform (kd.hr.hbp): the result of checking a contract file's keywords: passed or not, the known and the unknown words
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.List;

public class CheckVariableResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean checkResult;

    private List<String> successWords;

    private List<String> errorWords;

    public Boolean getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(Boolean checkResult) {
        this.checkResult = checkResult;
    }

    public List<String> getSuccessWords() {
        return successWords;
    }

    public void setSuccessWords(List<String> successWords) {
        this.successWords = successWords;
    }

    public List<String> getErrorWords() {
        return errorWords;
    }

    public void setErrorWords(List<String> errorWords) {
        this.errorWords = errorWords;
    }
}
