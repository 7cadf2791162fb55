package kd.hr.hrcs.bussiness.service.perm.check.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Tells dynamic forms and reports (entities without a table of their own) from stored entities.
 */
public class DynamicFormHelper {

    /**
     * Static helpers only; no instances.
     */
    private DynamicFormHelper() {
    }

    /** Whether the entity is a dynamic form or a report, i.e. has no table of its own. */
    public static boolean isDynamicFormOrReport(String entityNum) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        // An entity with no metadata is treated as a dynamic form as well.
        return type == null || type.getAlias() == null || type.getAlias().isEmpty();
    }

    /**
     * The entity a field of a dynamic form refers to, following a dotted path through its base-data
     * fields ("org.parent"); null when a step is no base-data field.
     */
    public static String getPropTypeFromDynamicForm(String formNumber, String propKey) {
        if (HRStringUtils.isEmpty(formNumber) || HRStringUtils.isEmpty(propKey)) {
            return null;
        }
        String entityNumber = formNumber;
        // Each step starts from the entity of the previous one. For "org.parent", "org" is
        // resolved on the form and "parent" on the entity that org refers to.
        for (String key : propKey.split("\\.")) {
            entityNumber = EntityPropParser.getBaseEntityId(entityNumber, key);
            if (entityNumber == null) {
                return null;
            }
        }
        return entityNumber;
    }
}
