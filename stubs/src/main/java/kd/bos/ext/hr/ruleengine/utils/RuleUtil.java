// Stand-in for the host platform (kd.bos): rule-engine helpers.
package kd.bos.ext.hr.ruleengine.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;

public class RuleUtil {

    private RuleUtil() {
    }

    /** A stored condition value in the current format: read and written again as RuleConditionInfo. */
    public static String getNewestConditionValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        RuleConditionInfo info = SerializationUtils.fromJsonString(value, RuleConditionInfo.class);
        return info == null ? value : SerializationUtils.toJsonString(info);
    }
}
