// Stand-in for the HR base platform (kd.hr.hbp): the rule engine's answers.
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of one policy of a scene that matched.
 */
public class PolicyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String policyNumber;
    private List<RuleResult> ruleResults = new ArrayList<>();

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }
}
