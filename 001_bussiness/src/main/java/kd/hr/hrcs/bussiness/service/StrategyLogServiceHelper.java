/*
 * Compares each modified strategy with its stored original, matched by org team id, and writes one
 * log row for every business field whose HR BU differs. All rows are saved in a single batch.
 * entryHrBu flattens a strategy's entry rows into business field id -> HR BU id for the
 * comparison.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes the modification log of management strategies (hrcs_strategylog): one row per business
 * field whose HR BU changed, with the HR BU before and after.
 */
public class StrategyLogServiceHelper {

    private static final String LOG_ENTITY = "hrcs_strategylog";

    private StrategyLogServiceHelper() {
    }

    /**
     * @param modified  the strategies after the change, by org team
     * @param originals the same strategies as stored before the change
     */
    public static void writeModifyLog(Map<Long, DynamicObject> modified, DynamicObject[] originals) {
        if (modified == null || modified.isEmpty()) {
            return;
        }
        // Originals are keyed by org team id so each modified strategy finds its earlier version.
        // A team without an original compares against an empty map, so every one of its fields is
        // logged with a null before value.
        Map<Long, DynamicObject> before = new HashMap<>(16);
        if (originals != null) {
            for (DynamicObject original : originals) {
                before.put(original.getLong("orgteam.id"), original);
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(LOG_ENTITY);
        List<DynamicObject> logs = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> entry : modified.entrySet()) {
            Map<Long, Long> oldHrBu = entryHrBu(before.get(entry.getKey()));
            Map<Long, Long> newHrBu = entryHrBu(entry.getValue());
            // Only fields present in the new strategy are walked, so a field removed by the change
            // produces no log row.
            for (Map.Entry<Long, Long> field : newHrBu.entrySet()) {
                Long oldValue = oldHrBu.get(field.getKey());
                // Objects.equals treats two nulls as equal, so unchanged and still-empty fields
                // are skipped. For example, old 5 and new 7 logs 5 -> 7.
                if (Objects.equals(oldValue, field.getValue())) {
                    continue;
                }
                DynamicObject log = helper.generateEmptyDynamicObject();
                log.set("orgteam", entry.getKey());
                log.set("strategy", entry.getValue().getLong("id"));
                log.set("bussinessfield", field.getKey());
                log.set("beforehrbu", oldValue);
                log.set("afterhrbu", field.getValue());
                log.set("createtime", TimeServiceHelper.now());
                logs.add(log);
            }
        }
        // No save is issued when no field changed.
        if (!logs.isEmpty()) {
            helper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    private static Map<Long, Long> entryHrBu(DynamicObject strategy) {
        Map<Long, Long> result = new HashMap<>(16);
        if (strategy == null) {
            return result;
        }
        for (DynamicObject entry : strategy.getDynamicObjectCollection("entryentity")) {
            // When two entries share a business field, the later one overwrites the earlier in the
            // map.
            result.put(entry.getLong("bussinessfield.id"), entry.getLong("entryhrbu.id"));
        }
        return result;
    }
}
