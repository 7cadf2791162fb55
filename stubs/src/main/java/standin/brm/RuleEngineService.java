// Stand-in for the rule engine (outside server, service IBRMRuleService): evaluates the rules of a scene
// (store entity brm_rule: scenenumber, number, param, op, value, labelvalue) on each request's inputParams
// and answers, per request, the rules that matched with what they give (the label value).
package standin.brm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RuleEngineService {

    public List<Map<String, Object>> batchCallRuleEngine(List<Map<String, Object>> requests) {
        List<Map<String, Object>> answers = new ArrayList<>(requests.size());
        HRBaseServiceHelper rules = new HRBaseServiceHelper("brm_rule");
        HRBaseServiceHelper scenes = new HRBaseServiceHelper("brm_scene");
        for (Map<String, Object> request : requests) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("serialNumber", request.get("serialNumber"));
            String sceneNumber = (String) request.get("sceneNumber");
            if (!scenes.isExists(new QFilter[] {new QFilter("number", "=", sceneNumber)})) {
                answer.put("responseCode", "404");
                answer.put("errorMsg", "scene not found: " + sceneNumber);
                answers.add(answer);
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> inputs = (Map<String, Object>) request.get("inputParams");
            List<Map<String, Object>> matched = new ArrayList<>();
            for (DynamicObject rule : rules.loadDynamicObjectArray(new QFilter[] {new QFilter("scenenumber", "=", sceneNumber)})) {
                Object actual = inputs == null ? null : inputs.get(rule.getString("param"));
                if (test(actual, rule.getString("op"), rule.getString("value"))) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("labelValue", rule.getDynamicObject("labelvalue"));
                    result.put("bizLabelValue", null);
                    Map<String, Object> ruleResult = new LinkedHashMap<>();
                    ruleResult.put("ruleNumber", rule.getString("number"));
                    ruleResult.put("matchResults", result);
                    matched.add(ruleResult);
                }
            }
            Map<String, Object> policy = new LinkedHashMap<>();
            policy.put("policyNumber", sceneNumber);
            policy.put("ruleResults", matched);
            List<Map<String, Object>> policies = new ArrayList<>();
            policies.add(policy);
            answer.put("responseCode", "200");
            answer.put("policyResults", policies);
            answers.add(answer);
        }
        return answers;
    }

    private static boolean test(Object actual, String op, String expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (actual == null) {
            return "isnull".equals(op);
        }
        String text = String.valueOf(actual);
        switch (op) {
            case "=":
                return compare(text, expected) == 0;
            case "!=":
                return compare(text, expected) != 0;
            case ">":
                return compare(text, expected) > 0;
            case ">=":
                return compare(text, expected) >= 0;
            case "<":
                return compare(text, expected) < 0;
            case "<=":
                return compare(text, expected) <= 0;
            case "in":
                return Arrays.asList(expected.split(",")).contains(text);
            default:
                return false;
        }
    }

    private static int compare(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
