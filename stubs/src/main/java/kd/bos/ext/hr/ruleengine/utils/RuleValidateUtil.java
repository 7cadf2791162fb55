// Stand-in for the host platform (kd.bos): checks a rule-engine condition before it is saved.
// Every row needs a field and an operator; with checkValue, an operator that compares needs a value
// (operators naming null/empty test for absence and need none).
package kd.bos.ext.hr.ruleengine.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {

    private RuleValidateUtil() {
    }

    public static RuleValidateInfo validCondition(String conditionJson, boolean checkValue) {
        RuleValidateInfo result = new RuleValidateInfo();
        RuleConditionInfo info;
        try {
            info = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
        } catch (RuntimeException e) {
            result.addMsg("条件格式错误：" + e.getMessage());
            return result;
        }
        if (info == null || info.getConditionList() == null) {
            return result;
        }
        int row = 0;
        for (ConditionInfo c : info.getConditionList()) {
            row++;
            String name = isBlank(c.getDisplayParam()) ? (isBlank(c.getParam()) ? "#" + row : c.getParam()) : c.getDisplayParam();
            if (isBlank(c.getParam())) {
                result.addMsg(String.format("第%d行条件未选择字段。", row));
                continue;
            }
            if (isBlank(c.getOperators())) {
                result.addMsg(String.format("条件“%s”未选择比较符。", name));
                continue;
            }
            String op = c.getOperators().toLowerCase();
            boolean needsValue = !(op.contains("null") || op.contains("empty"));
            if (checkValue && needsValue && isBlank(c.getValue())) {
                result.addMsg(String.format("条件“%s”的值不能为空。", name));
            }
        }
        return result;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
