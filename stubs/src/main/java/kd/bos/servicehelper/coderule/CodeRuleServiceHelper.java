// Stand-in for the host platform (kd.bos): coding rules. A rule is a "bos_coderule" row of the
// store (entity, prefix, length, next serial); without one no number is given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's coding rule, or null when it has none. */
    public static synchronized String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "entity,prefix,length,serial",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        int length = Math.max(rule.getInt("length"), 1);
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%0" + length + "d", serial);
    }
}
