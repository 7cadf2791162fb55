// Stand-in for the HR base platform (kd.hr.hbp): the rule engine's answers.
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer for one request to a scene: "200" or an error code with its message, the request's
 * serial number, and the policies that matched.
 */
public class SceneResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serialNumber;
    private String responseCode;
    private String errorMsg;
    private List<PolicyResult> policyResults = new ArrayList<>();

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<PolicyResult> getPolicyResults() {
        return policyResults;
    }

    public void setPolicyResults(List<PolicyResult> policyResults) {
        this.policyResults = policyResults;
    }

    @Override
    public String toString() {
        return "SceneResult{serialNumber=" + serialNumber + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg + '}';
    }
}
