package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The rule scene of a label (hrcs_labelscene: the rule engine's scene, brmscene, that computes a
 * label for a label object) and the label's values (hrcs_labelvalue).
 */
public class LblStrategyServiceHelper {

    private LblStrategyServiceHelper() {
    }

    public static DynamicObject getRuleScene(Long labelId, Long labelObjectId) {
        // Both the label and the label object must match; one scene is read for the pair.
        return new HRBaseServiceHelper("hrcs_labelscene").loadDynamicObject(new QFilter[] {
            new QFilter("label", "=", labelId), new QFilter("labelobject", "=", labelObjectId)});
    }

    public static DynamicObject[] getLabelValues(Long labelId) {
        // Only id, value and number can be read on the returned rows.
        return new HRBaseServiceHelper("hrcs_labelvalue").query("id,value,number",
            new QFilter[] {new QFilter("label", "=", labelId)});
    }
}
