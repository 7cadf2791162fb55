package kd.hr.hrcs.bussiness.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on the condition JSON of a dynamic-permission rule (a PermRuleConditionInfo).
 */
public class PermRuleValidateUtil {

    private PermRuleValidateUtil() {
    }

    /**
     * True when the rule sets no condition: the JSON is blank, or it has no condition list, or
     * the list is empty.
     */
    public static boolean isDecisionSetConditionEmpty(String conditionJson) {
        if (StringUtils.isBlank(conditionJson)) {
            return true;
        }
        // A document that parses to null counts as empty. Invalid JSON throws fastjson's exception
        // instead of returning.
        PermRuleConditionInfo conditionInfo = JSON.parseObject(conditionJson, PermRuleConditionInfo.class);
        if (conditionInfo == null) {
            return true;
        }
        List<PermConditionInfo> conditionList = conditionInfo.getConditionList();
        return conditionList == null || conditionList.isEmpty();
    }
}
