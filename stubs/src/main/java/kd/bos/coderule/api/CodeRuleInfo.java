// Stand-in for the host platform (kd.bos): a coding rule (a "bos_coderule" row of the store:
// entity, prefix, length, next serial, whether a given number may be changed).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public Boolean getIsModifiable() {
        return "1".equals(rule.getString("modifiable")) || "true".equalsIgnoreCase(rule.getString("modifiable"));
    }
}
