// Stand-in for the HR base platform (kd.hr.hbp): the request of a rule match: scheme id -> condition
// JSON, business object id -> its data rows, and rule parameter id -> rule parameter.
package kd.hr.hbp.business.extpoint.permission.dyna;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleMatchBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, String> conditionMap;

    private Map<Long, List<Map<String, Object>>> bizDataMap;

    private Map<String, DynamicObject> ruleParamMap;

    public Map<Long, String> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(Map<Long, String> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public Map<Long, List<Map<String, Object>>> getBizDataMap() {
        return bizDataMap;
    }

    public void setBizDataMap(Map<Long, List<Map<String, Object>>> bizDataMap) {
        this.bizDataMap = bizDataMap;
    }

    public Map<String, DynamicObject> getRuleParamMap() {
        return ruleParamMap;
    }

    public void setRuleParamMap(Map<String, DynamicObject> ruleParamMap) {
        this.ruleParamMap = ruleParamMap;
    }
}
