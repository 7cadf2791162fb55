package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.label.LabelResultInfo;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * Computes the labels of a label policy's run through the rule engine.
 */
public interface ILabelTaskProcessService {

    /**
     * The labels of one object from its parameter rows (cacheMap remembers answers of single-row
     * objects by their parameter values), or null.
     */
    LabelResultInfo getRuleResult(List<Map<String, Object>> paramsList, Map<String, Object> cacheMap);

    /**
     * The labels of many objects (object id -> parameter rows); only objects that got a label are
     * answered.
     */
    List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> paramMap,
        Map<String, List<PolicyResult>> lruCacheMap);

    /**
     * Marks the run finished and makes it the policy's last run.
     */
    void finish();
}
