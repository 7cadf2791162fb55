// Stand-in for the HR base platform (kd.hr.hbp): the rule engine's answers.
package kd.hr.hbp.common.model.ruleengine;

import java.util.List;
import java.util.Map;

public class RuleEngineResponseUtils {

    /**
     * Reads a scene answer as the engine sends it: serialNumber, responseCode, errorMsg and
     * policyResults (each with ruleResults, each with matchResults).
     */
    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> map) {
        SceneResult result = new SceneResult();
        result.setSerialNumber(map.get("serialNumber") == null ? null : String.valueOf(map.get("serialNumber")));
        result.setResponseCode(map.get("responseCode") == null ? null : String.valueOf(map.get("responseCode")));
        result.setErrorMsg((String) map.get("errorMsg"));
        List<Map<String, Object>> policies = (List<Map<String, Object>>) map.get("policyResults");
        if (policies != null) {
            for (Map<String, Object> policy : policies) {
                PolicyResult policyResult = new PolicyResult();
                policyResult.setPolicyNumber((String) policy.get("policyNumber"));
                List<Map<String, Object>> rules = (List<Map<String, Object>>) policy.get("ruleResults");
                if (rules != null) {
                    for (Map<String, Object> rule : rules) {
                        RuleResult ruleResult = new RuleResult();
                        ruleResult.setRuleNumber((String) rule.get("ruleNumber"));
                        Map<String, Object> matches = (Map<String, Object>) rule.get("matchResults");
                        if (matches != null) {
                            ruleResult.getMatchResults().putAll(matches);
                        }
                        policyResult.getRuleResults().add(ruleResult);
                    }
                }
                result.getPolicyResults().add(policyResult);
            }
        }
        return result;
    }
}
