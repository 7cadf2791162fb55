package kd.hr.hrcs.bussiness.service.perm.check.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Entities the HR permission set-up exempts from data rules or from field permissions
 * (hrcs_ignorepermentity: entitytype = the entity number, ignoredatarule, ignorefieldperm).
 */
public class HREntityIgnorePermServiceHelperWithCache {

    private HREntityIgnorePermServiceHelperWithCache() {
    }

    /** Whether the entity's rows are not filtered by data rules. */
    public static boolean isIgnoreEntityDataRuleWithCache(String entityNumber) {
        return isIgnored(entityNumber, "ignoredatarule");
    }

    /** Whether the entity's fields are not controlled by field permissions. */
    public static boolean isIgnoreEntityFieldPermWithCache(String entityNumber) {
        return isIgnored(entityNumber, "ignorefieldperm");
    }

    /**
     * With several rows for the entity, any one with the flag set is enough. With no row, the
     * entity is not exempt.
     */
    private static boolean isIgnored(String entityNumber, String flag) {
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_ignorepermentity").queryOriginalCollection(
            "entitytype," + flag, new QFilter[] {new QFilter("entitytype", "=", entityNumber)})) {
            if (row.getBoolean(flag)) {
                return true;
            }
        }
        return false;
    }
}
