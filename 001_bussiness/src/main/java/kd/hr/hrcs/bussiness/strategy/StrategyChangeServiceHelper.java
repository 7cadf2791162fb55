/*
 * Compares each changed strategy's entry rows with the rows of the same org team before the
 * change. It reports every business field whose HR BU id differs. The originals are indexed by org
 * team id so that each modified strategy can find its earlier state. The list is logged with the
 * strategy type and then returned.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Announces management strategy changes: for each changed strategy, the business fields whose HR
 * BU moved.
 */
public class StrategyChangeServiceHelper {

    private static final Log LOG = LogFactory.getLog(StrategyChangeServiceHelper.class);

    private StrategyChangeServiceHelper() {
    }

    /**
     * @param strategyType "org" or "emp"
     * @param modified     the strategies after the change, by org team
     * @param originals    the same strategies before the change
     * @return the announced changes: orgTeamId, bussinessFieldId, oldHrBuId, newHrBuId
     */
    public static List<Map<String, Object>> publishMsg(String strategyType, Map<Long, DynamicObject> modified,
        DynamicObject[] originals) {
        List<Map<String, Object>> changes = new ArrayList<>(16);
        // A null or empty modified map gives an empty list, even when originals are given.
        if (modified == null || modified.isEmpty()) {
            return changes;
        }
        Map<Long, DynamicObject> before = new HashMap<>(16);
        if (originals != null) {
            for (DynamicObject original : originals) {
                // If two originals share an org team id, the later one replaces the earlier.
                before.put(original.getLong("orgteam.id"), original);
            }
        }
        for (Map.Entry<Long, DynamicObject> strategy : modified.entrySet()) {
            Map<Long, Long> oldHrBu = new HashMap<>(16);
            // With no original for this org team, every entry counts as changed, with a null
            // oldHrBuId.
            DynamicObject original = before.get(strategy.getKey());
            if (original != null) {
                original.getDynamicObjectCollection("entryentity")
                    .forEach(e -> oldHrBu.put(e.getLong("bussinessfield.id"), e.getLong("entryhrbu.id")));
            }
            for (DynamicObject entry : strategy.getValue().getDynamicObjectCollection("entryentity")) {
                Long field = entry.getLong("bussinessfield.id");
                Long newValue = entry.getLong("entryhrbu.id");
                // For example, field 7 moving from BU 100 to BU 200 gives one change {7, 100,
                // 200}. Only the new rows are walked, so a field dropped from the strategy is
                // never reported.
                if (!Objects.equals(oldHrBu.get(field), newValue)) {
                    Map<String, Object> change = new HashMap<>(8);
                    change.put("orgTeamId", strategy.getKey());
                    change.put("bussinessFieldId", field);
                    change.put("oldHrBuId", oldHrBu.get(field));
                    change.put("newHrBuId", newValue);
                    changes.add(change);
                }
            }
        }
        LOG.info("StrategyChangeServiceHelper.publishMsg() type:{} changes:{}", strategyType, changes);
        return changes;
    }
}
