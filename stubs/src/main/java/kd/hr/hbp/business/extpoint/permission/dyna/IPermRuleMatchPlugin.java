// Stand-in for the HR base platform (kd.hr.hbp): extension point of the dynamic-permission rule match.
package kd.hr.hbp.business.extpoint.permission.dyna;

import java.util.Map;

public interface IPermRuleMatchPlugin {

    /** scheme id -> business object id -> answer */
    Map<Long, Map<Long, RuleMatchResponseBO>> matchRule(RuleMatchBO ruleMatchBO);
}
