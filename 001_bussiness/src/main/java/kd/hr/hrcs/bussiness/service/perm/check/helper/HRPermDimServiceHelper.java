package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Dimension helpers of the data-permission check.
 */
public class HRPermDimServiceHelper {

    /**
     * Static helpers only; no instances.
     */
    private HRPermDimServiceHelper() {
    }

    /** The ids of all dimensions the roles bind to the entity's fields. */
    public static Set<Long> collectEntityDimIds(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        Set<Long> dimIds = Sets.newHashSet();
        for (List<RoleRuleInfo> rules : roleDimPropRelat.values()) {
            for (RoleRuleInfo rule : rules) {
                // Rules without a dimension are skipped; the set removes duplicates.
                if (rule.getDimensionId() != null) {
                    dimIds.add(rule.getDimensionId());
                }
            }
        }
        return dimIds;
    }
}
